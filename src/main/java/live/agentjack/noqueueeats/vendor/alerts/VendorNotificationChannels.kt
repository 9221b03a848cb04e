/*
 * Registers the two notification channels the alert service posts to. One is a high-importance
 * channel for order alerts, with vibration and an amber light. The other is a low-importance
 * channel without badges for the ongoing monitor notification.
 */
package live.agentjack.noqueueeats.vendor.alerts

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import live.agentjack.noqueueeats.vendor.R

object VendorNotificationChannels {
    const val ALERTS = "vendor_order_alerts"
    const val MONITOR = "vendor_order_monitor"

    fun create(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // IMPORTANCE_HIGH lets order alerts play sound and show as heads-up notifications.
        val alerts = NotificationChannel(
            ALERTS,
            context.getString(R.string.alert_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.alert_channel_description)
            enableVibration(true)
            enableLights(true)
            lightColor = Color.rgb(245, 166, 35)
        }
        val monitor = NotificationChannel(
            MONITOR,
            context.getString(R.string.monitor_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = context.getString(R.string.monitor_channel_description)
            setShowBadge(false)
        }
        // This runs in every onCreate of the service, and creating a channel whose id already
        // exists keeps the importance the user has chosen for it.
        manager.createNotificationChannels(listOf(alerts, monitor))
    }
}
