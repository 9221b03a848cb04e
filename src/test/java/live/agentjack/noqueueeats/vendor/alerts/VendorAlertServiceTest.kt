/*
 * Exercises the order-alert service under Robolectric against the notifications route of
 * VendorServerRule. Before each test, alerts are switched on and the notification permission is
 * granted. Services are started through ServiceControllers that are destroyed afterwards. Each
 * service test then polls until both the status saved in AlertPreferences and the text of the
 * monitor notification equal the expected status. The tests cover which alerts are posted and that
 * none repeats, how sign-out, server errors and offline differ, and the stop action. They also
 * cover which broadcasts restart the service, and how NotificationLedger orders and caps new
 * alerts.
 */
package live.agentjack.noqueueeats.vendor.alerts

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import live.agentjack.noqueueeats.vendor.VendorServerRule
import live.agentjack.noqueueeats.vendor.data.VendorNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class VendorAlertServiceTest {
    @get:Rule
    val server = VendorServerRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val preferences = AlertPreferences(app)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun alertsOn() {
        preferences.enabled = true
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Builds one unread paid-order notification in the server's JSON, dated secondsAgo before now.
     * This lets a test place orders on either side of the service's recency cutoff: the first test
     * expects ages of 30 and 60 seconds to be posted and 600 not.
     */
    private fun order(id: String, secondsAgo: Long) = """{"id":"$id","title":"Order $id","body":"Paid order $id",
        "metadata":{"event":"order.paid","orderId":"$id"},"targetPath":"/vendor/orders/$id","readAt":null,
        "createdAt":"${Instant.now().minusSeconds(secondsAgo)}"}"""

    /**
     * Replaces the notifications route with the given orders, in the order given. With no
     * arguments, the list is empty.
     */
    private fun serve(vararg orders: String) =
        server.respond("GET /api/mobile/vendor/notifications", 200, """{"notifications":[${orders.joinToString(",")}]}""")

    private val started = mutableListOf<ServiceController<VendorAlertService>>()

    /**
     * Flags are 0 and the start id is 1. The stop-action test later delivers start id 2 to the
     * same controller.
     */
    private fun startService() =
        Robolectric.buildService(VendorAlertService::class.java).create().startCommand(0, 1).also { started += it }

    @After
    fun stopServices() = started.forEach { it.destroy() }

    // The service's last status, saved and shown on the monitor notification.
    private fun waitForStatus(status: String) {
        // Gives the service five seconds. check throws IllegalStateException naming the last saved
        // status.
        val deadline = System.currentTimeMillis() + 5_000
        // Both the saved status and the monitor text must match, so the loop stops only once the
        // service has stored the status and also shown it.
        while (preferences.lastStatus != status || monitorText() != status) {
            check(System.currentTimeMillis() < deadline) { "status stayed ${preferences.lastStatus}" }
            // Idling the main looper runs posted work, and the short sleep lets work off the main
            // thread finish between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun alertTitles() = notifications.allNotifications
        .filter { it.channelId == VendorNotificationChannels.ALERTS }
        .map { it.extras.getString(Notification.EXTRA_TITLE) }
        .toSet()

    /**
     * This is the text of the notification posted under id 17001, or null when none is posted.
     */
    private fun monitorText() = notifications.getNotification(17001)?.extras?.getString(Notification.EXTRA_TEXT)

    /**
     * alertTitles is a set over every posted alert, so the second comparison proves that n4 was
     * added and n2 and n3 are still shown. The status "Delivered 1 new alert" proves that the
     * re-served n2 and n3 were not posted again by the second service instance.
     */
    @Test
    fun postsOnlyRecentNewOrdersAndNeverTwice() {
        serve(order("n3", 30), order("n2", 60), order("old", 600))
        val first = startService()
        // Read right after start, before any poll result has been saved.
        assertEquals("Not started", shadowOf(first.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        waitForStatus("Delivered 2 new alerts")
        assertEquals(setOf("Order n2", "Order n3"), alertTitles())

        serve(order("n4", 5), order("n3", 30), order("n2", 60), order("old", 600))
        startService()
        waitForStatus("Delivered 1 new alert")
        assertEquals(setOf("Order n2", "Order n3", "Order n4"), alertTitles())
    }

    @Test
    fun signedOutStopsWhileServerAndNetworkErrorsRetry() {
        // A 500 is retried and the service keeps running, while a 401 makes the service stop
        // itself.
        server.respond("GET /api/mobile/vendor/notifications", 500, """{"error":"Database busy"}""")
        val failing = startService()
        waitForStatus("Server unavailable - retrying")
        assertFalse(shadowOf(failing.get()).isStoppedBySelf)

        server.respond("GET /api/mobile/vendor/notifications", 401, """{"error":"Sign in required"}""")
        val signedOut = startService()
        waitForStatus("Sign in to resume order alerts")
        assertTrue(shadowOf(signedOut.get()).isStoppedBySelf)

        // With the server closed, the request fails at the connection, which takes the offline
        // path rather than the HTTP-error path.
        server.after()
        val offline = startService()
        waitForStatus("Offline - retrying")
        assertFalse(shadowOf(offline.get()).isStoppedBySelf)
    }

    @Test
    fun stopAlertsActionTurnsAlertsOffAndStops() {
        serve()
        val service = startService()
        // Exactly one action on the foreground notification must be titled "Stop alerts". Its
        // PendingIntent's saved intent is redelivered as start id 2, as a tap would deliver it.
        val stop = shadowOf(service.get()).lastForegroundNotification.actions.single { it.title == "Stop alerts" }
        service.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertFalse(preferences.enabled)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun bootRestartsAlertsOnlyWhenTheyAreOn() {
        // No service start may follow these broadcasts while alerts are off. nextStartedService
        // gives null when nothing was started.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        preferences.enabled = false
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        // With alerts on, a package-replaced broadcast must start VendorAlertService.
        preferences.enabled = true
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VendorAlertService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun ledgerAlertsOldestFirstAndKeepsEveryCurrentIdPastTheCap() {
        // A fixed instant makes every age exact. Alert nK is K seconds old, so n1 is the newest of
        // the 301.
        val now = Instant.parse("2026-12-18T12:00:00Z")
        fun alert(id: String, secondsAgo: Long) = VendorNotification(
            id, id, id, null, null, "/vendor", null, now.minusSeconds(secondsAgo).toString(),
        )
        val current = (1..301).map { alert("n$it", it.toLong()) }
        // The seen set holds only an id that is not current, and the ledger is not yet
        // initialized.
        val result = NotificationLedger.record(current, setOf("older"), initialized = false, nowMillis = now.toEpochMilli())
        // Only the 120 newest alerts come back, ordered oldest first: n120 down to n1.
        assertEquals((120 downTo 1).map { "n$it" }, result.newNotifications.map { it.id })
        // The seen set holds all 301 current ids, including those beyond the 120 cap, and "older"
        // is gone because it is no longer current.
        assertEquals(current.map { it.id }.toSet(), result.seenIds)
        // Recording the same list again, now initialized with those seen ids, must yield nothing
        // new.
        assertTrue(NotificationLedger.record(current, result.seenIds, true, now.toEpochMilli()).newNotifications.isEmpty())
    }
}
