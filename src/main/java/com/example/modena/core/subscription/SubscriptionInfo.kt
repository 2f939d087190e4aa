/*
 * Holds one snapshot of a user's tier, activation code, expiry, device and validity.
 */
package com.example.modena.core.subscription

data class SubscriptionInfo(
    val tier: Tier = Tier.FREE,
    val activationCode: String? = null,
    val expiryDate: Long? = null,
    val deviceId: String? = null,
    val isActive: Boolean = true
)
