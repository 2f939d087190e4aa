/*
 * Tracks the subscription tier and daily image quota in private shared preferences, and checks
 * activation codes against the Firestore "activation_keys" collection. activateCode validates a
 * code document, binds it to this device's ANDROID_ID on first use, then writes tier, code and
 * expiry locally. getSubscriptionInfo rebuilds the state from those keys. Only canGenerateImage
 * resets the daily counters, so it has to run on a new day before incrementImageCount. watchAd
 * turns ads into extra credits that outlast the daily reset.
 */
package com.example.modena.core.subscription

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.tasks.await

class SubscriptionManager(private val context: Context) {

    /**
     * Every counter and subscription field below is kept in this one private preference file.
     */
    private val prefs = context.getSharedPreferences("modena_prefs", Context.MODE_PRIVATE)
    private val db = FirebaseFirestore.getInstance()

    companion object {
        private const val KEY_TIER = "subscription_tier"
        private const val KEY_ACTIVATION_CODE = "activation_code"
        private const val KEY_EXPIRY_DATE = "expiry_date"
        private const val KEY_IMAGE_COUNT = "image_count"
        private const val KEY_ADS_WATCHED = "ads_watched"
        private const val KEY_USAGE_DATE = "usage_date"
        private const val KEY_EXTRA_CREDITS = "extra_credits"
    }

    fun getSubscriptionInfo(): SubscriptionInfo {
        val tierName = prefs.getString(KEY_TIER, Tier.FREE.name) ?: Tier.FREE.name
        // A stored name that matches no Tier constant falls back to FREE instead of throwing.
        val tier = try { Tier.valueOf(tierName) } catch (e: Exception) { Tier.FREE }
        val code = prefs.getString(KEY_ACTIVATION_CODE, null)
        // contains() separates a missing expiry, which becomes null and counts as never expiring,
        // from a stored value.
        val expiry = if (prefs.contains(KEY_EXPIRY_DATE)) prefs.getLong(KEY_EXPIRY_DATE, 0) else null
        
        return SubscriptionInfo(
            tier = tier,
            activationCode = code,
            expiryDate = expiry,
            deviceId = getDeviceId(),
            isActive = isStillValid(expiry)
        )
    }

    suspend fun activateCode(code: String): Result<SubscriptionInfo> {
        return try {
            // Upper-casing and trimming make "  ab12 " and "AB12" look up the same document ID.
            val cleanCode = code.uppercase().trim()
            val deviceId = getDeviceId()
            val docRef = db.collection("activation_keys").document(cleanCode)
            val snapshot = docRef.get().await()

            if (!snapshot.exists()) return Result.failure(Exception("Geçersiz aktivasyon kodu."))

            // A missing status becomes empty and fails the ACTIVE check below.
            val status = snapshot.getString("status") ?: ""
            val assignedDeviceId = snapshot.getString("device_id")
            val tierType = snapshot.getString("tier_type") ?: Tier.FREE.name
            // A missing expiry timestamp becomes 0, which the check below treats as no expiry.
            val expiry = snapshot.getTimestamp("expiry_date")?.toDate()?.time ?: 0L

            if (status != "ACTIVE") return Result.failure(Exception("Bu kod artık aktif değil."))
            // A code bound to another device is rejected, while an unbound one (null) passes.
            if (assignedDeviceId != null && assignedDeviceId != deviceId) {
                return Result.failure(Exception("Bu kod başka bir cihaza kayıtlı."))
            }
            if (expiry != 0L && System.currentTimeMillis() > expiry) {
                return Result.failure(Exception("Abonelik süresi dolmuş."))
            }

            // First activation binds the code to this device
            if (assignedDeviceId == null) docRef.update("device_id", deviceId).await()

            // An unknown tier_type falls back to FREE, as in getSubscriptionInfo.
            val newTier = try { Tier.valueOf(tierType) } catch (e: Exception) { Tier.FREE }
            // Local state is written only after every check and the device binding have succeeded.
            prefs.edit().apply {
                putString(KEY_TIER, newTier.name)
                // The code is stored as entered, not in its cleaned form.
                putString(KEY_ACTIVATION_CODE, code)
                putLong(KEY_EXPIRY_DATE, expiry)
                apply()
            }
            // The result is re-read from preferences, so isActive reflects the stored expiry.
            Result.success(getSubscriptionInfo())
        } catch (e: Exception) {
            // Firestore errors from either await become a failure instead of propagating.
            Result.failure(e)
        }
    }

    /**
     * With GOLD, a count of 3 and 1 credit, this returns true because credits bypass the limit.
     */
    fun canGenerateImage(): Boolean {
        resetDailyIfNecessary()
        val info = getSubscriptionInfo()
        val count = prefs.getInt(KEY_IMAGE_COUNT, 0)
        val credits = prefs.getInt(KEY_EXTRA_CREDITS, 0)
        return count < info.tier.dailyLimit || credits > 0
    }

    /**
     * Credits are spent before the count grows, so with 2 credits two generations leave the count
     * unchanged.
     */
    fun incrementImageCount() {
        val credits = prefs.getInt(KEY_EXTRA_CREDITS, 0)
        if (credits > 0) {
            prefs.edit().putInt(KEY_EXTRA_CREDITS, credits - 1).apply()
        } else {
            val count = prefs.getInt(KEY_IMAGE_COUNT, 0)
            prefs.edit().putInt(KEY_IMAGE_COUNT, count + 1).apply()
        }
    }

    // Every third watched ad grants one extra credit
    fun watchAd(): Int {
        // Returns progress toward the next credit: 1, 2, then 0 once the third ad grants it.
        val watched = prefs.getInt(KEY_ADS_WATCHED, 0) + 1
        if (watched >= 3) {
            val current = prefs.getInt(KEY_EXTRA_CREDITS, 0)
            // Both keys go in one edit, so the counter reset and the credit grant are applied
            // together.
            prefs.edit().putInt(KEY_ADS_WATCHED, 0).putInt(KEY_EXTRA_CREDITS, current + 1).apply()
            return 0
        } else {
            prefs.edit().putInt(KEY_ADS_WATCHED, watched).apply()
            return watched
        }
    }

    fun getAdsWatchedCount() = prefs.getInt(KEY_ADS_WATCHED, 0)

    /**
     * Only PREMIUM unlocks these two features, and any other name is never locked.
     */
    fun isFeatureLocked(featureName: String): Boolean {
        val info = getSubscriptionInfo()
        return when (featureName) {
            "DRESSING_ROOM", "CALENDAR" -> info.tier != Tier.PREMIUM
            else -> false
        }
    }

    private fun resetDailyIfNecessary() {
        // The device's default time zone sets the date, so the quota rolls over at local midnight.
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val lastUsedDate = prefs.getString(KEY_USAGE_DATE, "")
        // When no date is stored yet, the default never matches a formatted date, so the counters
        // reset.
        if (today != lastUsedDate) {
            prefs.edit().apply {
                putString(KEY_USAGE_DATE, today)
                putInt(KEY_IMAGE_COUNT, 0)
                // Ad progress resets daily, but extra credits carry over across days.
                putInt(KEY_ADS_WATCHED, 0)
                apply()
            }
        }
    }

    private fun isStillValid(expiry: Long?): Boolean {
        // A null expiry counts as valid, and otherwise validity holds only strictly before the
        // expiry instant.
        return if (expiry == null) true else System.currentTimeMillis() < expiry
    }

    @SuppressLint("HardwareIds")
    private fun getDeviceId(): String {
        // Activation codes are bound to this ANDROID_ID in Firestore.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
