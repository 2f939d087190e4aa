/*
 * Each tier's label, daily image limit and whether ads apply.
 */
package com.example.modena.core.subscription

enum class Tier(val label: String, val dailyLimit: Int, val requiresAds: Boolean) {
    FREE("Free", 1, true),
    GOLD("Gold", 3, true),
    PREMIUM("Premium", 25, false)
}
