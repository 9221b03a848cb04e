/*
 * Runs a foreground service that polls the vendor API for new order notifications every 20 seconds
 * and posts each one it gets back as a high-priority alert. onCreate sets up the channels,
 * preferences and API client. onStartCommand either handles a stop request or enters the
 * foreground with the last saved status and launches a single poll loop. Each pollOnce holds a
 * partial wake lock, records the response in AlertPreferences, shows the alerts, and writes a
 * status string both to preferences and to the ongoing monitor notification. The loop ends when
 * alerts are disabled, the scope is cancelled, or the server answers 401.
 */
package live.agentjack.noqueueeats.vendor.alerts

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import live.agentjack.noqueueeats.vendor.BuildConfig
import live.agentjack.noqueueeats.vendor.MainActivity
import live.agentjack.noqueueeats.vendor.R
import live.agentjack.noqueueeats.vendor.data.VendorApiClient
import live.agentjack.noqueueeats.vendor.data.VendorApiException
import live.agentjack.noqueueeats.vendor.data.VendorNotification

class VendorAlertService : Service() {
    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope, and the IO dispatcher
     * carries the blocking network work of each poll.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Kept so that repeated start commands reuse the running loop instead of launching a second
     * one.
     */
    private var pollJob: Job? = null
    private lateinit var preferences: AlertPreferences
    private lateinit var api: VendorApiClient

    override fun onCreate() {
        super.onCreate()
        VendorNotificationChannels.create(this)
        preferences = AlertPreferences(this)
        api = VendorApiClient.create()
        // Marks the service as alive in preferences, and onDestroy clears the mark again.
        preferences.running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The "Stop alerts" action of the monitor notification arrives here, and turning enabled
        // off also makes a running pollLoop exit at its next check.
        if (intent?.action == ACTION_DISABLE) {
            preferences.enabled = false
            stopSelf()
            return START_NOT_STICKY
        }
        // A start after alerts were turned off, including a sticky restart with a null intent,
        // only stops the service.
        if (!preferences.enabled) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Called on every start, before the loop check, so the service goes foreground at once
        // with the last saved status text.
        startMonitorForeground(preferences.lastStatus)
        // A new loop is launched only when none exists or the previous one has finished, for
        // example after a 401 ended it.
        if (pollJob?.isActive != true) {
            pollJob = scope.launch { pollLoop() }
        }
        // Asks the system to recreate the service if it is killed, and onStartCommand then runs
        // with a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        pollJob?.cancel()
        // Cancels the whole scope as well, so no work launched in it outlives the service.
        scope.coroutineContext[Job]?.cancel()
        preferences.running = false
        super.onDestroy()
    }

    private suspend fun pollLoop() {
        // enabled is read before each poll, so disabling takes effect within one 20 second
        // interval.
        while (scope.coroutineContext.isActive && preferences.enabled) {
            val keepPolling = pollOnce()
            if (!keepPolling) {
                stopSelf()
                return
            }
            delay(BuildConfig.ALERT_POLL_INTERVAL_MS)
        }
    }

    // Returns false when polling should stop (the vendor must sign in again).
    private suspend fun pollOnce(): Boolean {
        // Taken before the request so the device stays awake through the network call, and
        // released in finally on every path.
        val wakeLock = acquirePollWakeLock()
        return try {
            val response = api.notifications()
            val now = System.currentTimeMillis()
            val delivered = preferences.recordNotifications(response, now)
            delivered.forEach(::showAlert)

            // With 0 alerts this gives "Watching for new paid orders", with 1 "Delivered 1 new
            // alert", and with 3 "Delivered 3 new alerts".
            val status = if (delivered.isEmpty()) {
                "Watching for new paid orders"
            } else {
                "Delivered ${delivered.size} new alert${if (delivered.size == 1) "" else "s"}"
            }
            preferences.updateStatus(status, now)
            updateMonitorNotification(status)
            true
        } catch (error: VendorApiException) {
            // 401 is the only status that ends polling, and every other server error keeps the
            // loop running.
            if (error.statusCode == 401) {
                preferences.updateStatus("Sign in to resume order alerts")
                updateMonitorNotification("Sign in to resume order alerts")
                false
            } else {
                preferences.updateStatus("Server unavailable - retrying")
                updateMonitorNotification("Server unavailable - retrying")
                true
            }
        } catch (error: Exception) {
            // Any other failure, such as no network, is treated as temporary, and the loop retries
            // after the usual delay.
            preferences.updateStatus("Offline - retrying")
            updateMonitorNotification("Offline - retrying")
            true
        } finally {
            if (wakeLock.isHeld) wakeLock.release()
        }
    }

    private fun acquirePollWakeLock(): PowerManager.WakeLock {
        val powerManager = getSystemService(PowerManager::class.java)
        return powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$packageName:vendor-alert-poll",
        ).apply {
            // Because the lock is not reference counted, one release clears it, and the 15 second
            // timeout frees it even if release is never reached.
            setReferenceCounted(false)
            acquire(WAKE_LOCK_TIMEOUT_MS)
        }
    }

    private fun startMonitorForeground(status: String) {
        ServiceCompat.startForeground(
            this,
            MONITOR_NOTIFICATION_ID,
            monitorNotification(status),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            } else {
                0
            },
        )
    }

    private fun updateMonitorNotification(status: String) {
        // On API 33 and later without POST_NOTIFICATIONS the update is skipped, but the status is
        // still saved in preferences.
        if (!canPostNotifications()) return
        // Failures from notify are swallowed so that a notification problem never ends the poll.
        runCatching {
            NotificationManagerCompat.from(this).notify(MONITOR_NOTIFICATION_ID, monitorNotification(status))
        }
    }

    private fun monitorNotification(status: String): Notification {
        // A fixed request code with FLAG_UPDATE_CURRENT makes each rebuild replace the same
        // PendingIntent instead of adding new ones.
        val openIntent = PendingIntent.getActivity(
            this,
            REQUEST_OPEN,
            MainActivity.intentForPath(this, "/vendor/orders"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val disableIntent = PendingIntent.getService(
            this,
            REQUEST_DISABLE,
            Intent(this, VendorAlertService::class.java).setAction(ACTION_DISABLE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The notification is ongoing and alerts only once, so the status refresh after each poll
        // swaps the text without sound.
        return NotificationCompat.Builder(this, VendorNotificationChannels.MONITOR)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("NoQueueEats Partner alerts")
            .setContentText(status)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, "Stop alerts", disableIntent)
            .build()
    }

    private fun showAlert(notification: VendorNotification) {
        if (!canPostNotifications()) return
        // The request code comes from the notification id, so alerts with different hashes each
        // keep their own PendingIntent and extras.
        val openIntent = PendingIntent.getActivity(
            this,
            notification.id.hashCode(),
            MainActivity.intentForNotification(this, notification),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val alert = NotificationCompat.Builder(this, VendorNotificationChannels.ALERTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFFF5A623.toInt())
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setGroup(ALERT_GROUP)
            .build()
        // Masking with Int.MAX_VALUE clears the sign bit, so the id is never negative: a hash of
        // -5 becomes 2147483643.
        runCatching {
            NotificationManagerCompat.from(this)
                .notify(notification.id.hashCode() and Int.MAX_VALUE, alert)
        }
    }

    private fun canPostNotifications(): Boolean {
        // Before API 33, posting notifications needs no runtime permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        const val ACTION_DISABLE = "live.agentjack.noqueueeats.vendor.action.DISABLE_ALERTS"
        private const val MONITOR_NOTIFICATION_ID = 17001
        /**
         * The timeout is shorter than the 20 second poll period, so a lock from one poll lapses
         * before the next poll starts.
         */
        private const val WAKE_LOCK_TIMEOUT_MS = 15_000L
        private const val REQUEST_OPEN = 1
        private const val REQUEST_DISABLE = 2
        private const val ALERT_GROUP = "noqueueeats_vendor_orders"

        fun startIntent(context: Context): Intent =
            Intent(context, VendorAlertService::class.java)
    }
}
