/*
 * Restarts the vendor alert foreground service after a boot, a locked boot or an app update, but
 * only when alerts are enabled in AlertPreferences; any other broadcast action is ignored.
 */
package live.agentjack.noqueueeats.vendor.alerts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class AlertBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in ALLOWED_ACTIONS) return
        if (!AlertPreferences(context).enabled) return
        // Any exception from starting the service is discarded, so the broadcast still finishes
        // normally.
        runCatching {
            ContextCompat.startForegroundService(
                context,
                VendorAlertService.startIntent(context),
            )
        }
    }

    private companion object {
        val ALLOWED_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
        )
    }
}
