/*
 * Keeps alert settings and sync state in a private SharedPreferences file and connects it to
 * NotificationLedger. recordNotifications loads the seen ids and the initialized flag, lets the
 * ledger pick the new notifications, then writes the updated ids back. resetLedger clears that
 * state, so the next record call acts as a first run again.
 */
package live.agentjack.noqueueeats.vendor.alerts

import android.content.Context
import android.content.SharedPreferences
import live.agentjack.noqueueeats.vendor.data.VendorNotification

class AlertPreferences(context: Context) {
    private val preferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = preferences.getBoolean(KEY_ENABLED, false)
        set(value) {
            preferences.edit().putBoolean(KEY_ENABLED, value).apply()
        }

    var running: Boolean
        get() = preferences.getBoolean(KEY_RUNNING, false)
        set(value) {
            preferences.edit().putBoolean(KEY_RUNNING, value).apply()
        }

    val lastStatus: String
        get() = preferences.getString(KEY_LAST_STATUS, "Not started") ?: "Not started"

    val lastSyncAt: Long
        get() = preferences.getLong(KEY_LAST_SYNC_AT, 0L)

    fun recordNotifications(
        notifications: List<VendorNotification>,
        nowMillis: Long,
    ): List<VendorNotification> {
        // Stays false until the first recordNotifications write, so on that first run the ledger
        // applies its age window to every unseen notification.
        val initialized = preferences.getBoolean(KEY_INITIALIZED, false)
        val previous = preferences.getStringSet(KEY_SEEN_IDS, emptySet()).orEmpty()
        val result = NotificationLedger.record(
            notifications = notifications,
            previouslySeen = previous,
            initialized = initialized,
            nowMillis = nowMillis,
        )
        // The flag is set on every call, so from the second call on each unseen id is returned
        // whatever its age.
        preferences.edit()
            .putBoolean(KEY_INITIALIZED, true)
            .putStringSet(KEY_SEEN_IDS, result.seenIds)
            .putLong(KEY_LAST_SYNC_AT, nowMillis)
            .apply()
        return result.newNotifications
    }

    fun updateStatus(status: String, syncedAt: Long? = null) {
        preferences.edit().apply {
            putString(KEY_LAST_STATUS, status)
            // A null syncedAt leaves the stored sync time as it was.
            syncedAt?.let { putLong(KEY_LAST_SYNC_AT, it) }
        }.apply()
    }

    fun resetLedger() {
        preferences.edit()
            .remove(KEY_INITIALIZED)
            .remove(KEY_SEEN_IDS)
            .remove(KEY_LAST_SYNC_AT)
            .apply()
    }

    private companion object {
        const val PREFERENCES = "vendor_alerts"
        const val KEY_ENABLED = "enabled"
        const val KEY_RUNNING = "running"
        const val KEY_INITIALIZED = "ledger_initialized"
        const val KEY_SEEN_IDS = "seen_notification_ids"
        const val KEY_LAST_STATUS = "last_status"
        const val KEY_LAST_SYNC_AT = "last_sync_at"
    }
}
