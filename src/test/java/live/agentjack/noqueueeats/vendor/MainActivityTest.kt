package live.agentjack.noqueueeats.vendor

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.security.MessageDigest
import live.agentjack.noqueueeats.vendor.alerts.AlertPreferences
import live.agentjack.noqueueeats.vendor.alerts.VendorAlertService
import live.agentjack.noqueueeats.vendor.alerts.VendorNotificationChannels
import live.agentjack.noqueueeats.vendor.data.VendorNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The WebView that VendorWebContent hosts. */
internal fun View.findWebView(): WebView? = when (this) {
    is WebView -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
    else -> null
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val server = VendorServerRule()

    // A process has one Application; Robolectric makes one a test, so the factory that hands it to
    // VendorViewModel must not keep the first.
    @get:Rule(order = 1)
    val freshViewModelFactory = object : ExternalResource() {
        override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    private val home = "${BuildConfig.BASE_URL}/vendor"
    private val activity get() = compose.activity
    private val application get() = shadowOf(activity.application)
    private val preferences get() = AlertPreferences(activity.application)

    private fun webView() = activity.window.decorView.findWebView()

    private fun web() = shadowOf(webView()!!)

    private fun finishPage(url: String = home) {
        compose.runOnUiThread { web().webViewClient.onPageFinished(webView()!!, url) }
    }

    // Frame by frame, so a message is seen before its snackbar times out.
    private fun waitForText(text: String) {
        compose.mainClock.autoAdvance = false
        compose.waitUntil(5_000) {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
        compose.mainClock.autoAdvance = true
    }

    // The system's answer to the last permission request, delivered as Android delivers it.
    private fun answerPermissions(granted: Boolean) {
        val request = shadowOf(activity as Activity).lastRequestedPermission
        if (granted) application.grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        compose.runOnUiThread {
            Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
                .apply { isAccessible = true }
                .invoke(activity, request.requestCode, answer)
        }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun openTools() = compose.onNodeWithContentDescription("Alert health and updates").performClick()

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun manifest(versionCode: Int, sha256: String) = """{"versionCode":$versionCode,"versionName":"1.$versionCode.0",
        "packageName":"live.agentjack.noqueueeats.vendor","sha256":"$sha256","releaseNotes":"Faster alerts.",
        "apkUrl":"https://downloads.example/downloads/vendor-app/partner-$versionCode.apk"}"""

    @Test
    fun startsAsTheAppWithChannelsTopBarAndVendorHome() {
        assertTrue(activity.application is NoQueueVendorApp)
        val channels = shadowOf(activity.getSystemService(android.app.NotificationManager::class.java))
            .notificationChannels.map { it.id }
        assertTrue(channels.containsAll(listOf(VendorNotificationChannels.ALERTS, VendorNotificationChannels.MONITOR)))
        compose.onNodeWithText("NoQueueEats Partner").assertExists()
        compose.onNodeWithText("Secure vendor sign-in").assertExists()
        assertEquals(home, web().lastLoadedUrl)
        compose.waitUntil(5_000) { server.received("GET /downloads/vendor-app/update.json").isNotEmpty() }
    }

    @Test
    fun internalLinksLoadInsideAndTheRestGoOut() {
        val client = web().webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView()!!, request("$home/orders")))
        assertFalse(client.shouldOverrideUrlLoading(webView()!!, request("${BuildConfig.BASE_URL}/api/auth/sign-in")))
        assertTrue(client.shouldOverrideUrlLoading(webView()!!, request("https://maps.example/place")))
        assertEquals("https://maps.example/place", application.nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView()!!, request("${BuildConfig.BASE_URL}/admin")))
        assertEquals(Intent.ACTION_VIEW, application.nextStartedActivity.action)
        web().downloadListener.onDownloadStart("$home/report.pdf", "", "", "application/pdf", 0)
        assertEquals("$home/report.pdf", application.nextStartedActivity.dataString)
    }

    @Test
    fun backWalksTheWebHistory() {
        web().pushEntryToHistory(home)
        web().pushEntryToHistory("$home/orders")
        finishPage("$home/orders")
        compose.waitForIdle()
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, web().goBackInvocations)
        assertEquals(home, webView()!!.url)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun mainFrameErrorsShowAndSubresourceErrorsDoNot() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        compose.runOnUiThread { web().webViewClient.onReceivedError(webView()!!, request("$home/logo.png", false), error) }
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("net::ERR_NAME_NOT_RESOLVED").fetchSemanticsNodes().isEmpty())
        compose.runOnUiThread { web().webViewClient.onReceivedError(webView()!!, request(home), error) }
        waitForText("net::ERR_NAME_NOT_RESOLVED")
    }

    @Test
    fun finishedPagesCheckTheSessionAndRestartAlerts() {
        server.respond("GET /api/mobile/vendor/profile", 401, """{"error":"Sign in required"}""")
        finishPage()
        compose.waitUntil(5_000) { server.received("GET /api/mobile/vendor/profile").isNotEmpty() }
        compose.onNodeWithText("Secure vendor sign-in").assertExists()
        assertNull(application.nextStartedService)

        preferences.enabled = true
        server.signedIn()
        finishPage()
        waitForText("Vendor workspace")
        assertEquals(VendorAlertService::class.java.name, application.nextStartedService.component!!.className)
    }

    @Test
    fun reloadReloadsTheInternalPageElseTheVendorHome() {
        finishPage("$home/orders?status=paid")
        compose.onNodeWithContentDescription("Reload vendor dashboard").performClick()
        compose.waitForIdle()
        assertEquals("$home/orders?status=paid", web().lastLoadedUrl)
        finishPage("https://maps.example/place")
        compose.onNodeWithContentDescription("Reload vendor dashboard").performClick()
        compose.waitForIdle()
        assertEquals(home, web().lastLoadedUrl)
    }

    @Test
    fun alertsTurnOnOnlyWhenNotificationsAreAllowed() {
        compose.onNodeWithContentDescription("Turn on order alerts").performClick()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity as Activity).lastRequestedPermission.requestedPermissions.single())
        answerPermissions(granted = false)
        waitForText("Order alerts need permission to show notifications.")
        assertFalse(preferences.enabled)
        assertNull(application.nextStartedService)

        compose.onNodeWithContentDescription("Turn on order alerts").performClick()
        answerPermissions(granted = true)
        waitForText("Order alerts are on.")
        assertTrue(preferences.enabled)
        assertEquals(VendorAlertService::class.java.name, application.nextStartedService.component!!.className)
        compose.onNodeWithContentDescription("Order alerts on").assertExists()
    }

    @Test
    fun partnerToolsTurnAlertsOff() {
        preferences.enabled = true
        openTools()
        compose.onNodeWithText("Order alerts are on").assertExists()
        click("Turn alerts off")
        waitForText("Order alerts are off.")
        assertFalse(preferences.enabled)
        assertEquals(VendorAlertService::class.java.name, application.nextStoppedService.component!!.className)
    }

    @Test
    fun anAlertOpensItsPageAndIsMarkedRead() {
        server.respond("PATCH /api/mobile/vendor/notifications", 200, "{}")
        val alert = VendorNotification("n-42", "New paid order", "Order 42", "order.paid", "42", "/vendor/orders/42", null, "2026-12-18T10:00:00Z")
        compose.runOnUiThread {
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(activity, MainActivity.intentForNotification(activity, alert))
        }
        compose.waitForIdle()
        assertEquals("$home/orders/42", web().lastLoadedUrl)
        compose.waitUntil(5_000) { server.received("PATCH /api/mobile/vendor/notifications").isNotEmpty() }
        val body = server.received("PATCH /api/mobile/vendor/notifications").single().body!!.utf8()
        assertEquals("""{"notificationIds":["n-42"]}""", body)
    }

    @Test
    fun settingsButtonsOpenTheAppAndBatterySettings() {
        openTools()
        click("Open Android app settings")
        val details = application.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:${activity.packageName}", details.dataString)
        click("Open battery settings")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, application.nextStartedActivity.action)
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun chosenFilesReachThePageAndCancelGivesNone() {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val results = mutableListOf<List<Uri>?>()
        repeat(2) { attempt ->
            compose.runOnUiThread {
                assertTrue(web().webChromeClient.onShowFileChooser(webView()!!, { results += it?.toList() }, params))
            }
            val chooser = shadowOf(activity as Activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
            val picked = Intent().setData(Uri.parse("content://media/picked/menu.jpg"))
            compose.runOnUiThread {
                shadowOf(activity as Activity).receiveResult(chooser, if (attempt == 0) Activity.RESULT_OK else Activity.RESULT_CANCELED, picked)
            }
        }
        assertEquals(listOf(listOf(Uri.parse("content://media/picked/menu.jpg")), null), results)
    }

    @Test
    fun onlyTheVendorOriginMayAskForLocation() {
        val answers = mutableListOf<Pair<String, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        compose.runOnUiThread { web().webChromeClient.onGeolocationPermissionsShowPrompt("https://maps.example/", callback) }
        assertEquals(listOf("https://maps.example/" to false), answers)
        compose.runOnUiThread { web().webChromeClient.onGeolocationPermissionsShowPrompt("${BuildConfig.BASE_URL}/", callback) }
        answerPermissions(granted = true)
        assertEquals("${BuildConfig.BASE_URL}/" to true, answers.last())
    }

    @Test
    fun thePageSurvivesRecreationWithoutReloading() {
        web().pushEntryToHistory("$home/menu")
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        assertEquals("$home/menu", webView()!!.url)
    }

    @Test
    fun testAlertNeedsASessionAndReachesTheServer() {
        openTools()
        compose.onNodeWithText("Send test alert").assertIsNotEnabled()
        compose.onNodeWithText("Close").performClick()
        preferences.enabled = true
        openTools()
        click("Send test alert")
        waitForText("Sign in before sending a test alert.")

        server.signedIn()
        finishPage()
        waitForText("Vendor workspace")
        server.respond("POST /api/mobile/vendor/notifications/test", 503, """{"error":"Alerts are paused"}""")
        click("Send test alert")
        waitForText("Alerts are paused")
        server.respond("POST /api/mobile/vendor/notifications/test", 201, """{"queued":true}""")
        click("Send test alert")
        waitForText("Test alert queued. It should arrive within 20 seconds.")
    }

    @Test
    fun checkUpdatesTellsWhetherANewerVerifiedBuildExists() {
        openTools()
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Not found").fetchSemanticsNodes().isEmpty())
        server.respond("GET /downloads/vendor-app/update.json", 200, manifest(5, "a".repeat(64)))
        click("Check updates")
        waitForText("No update is available.")
        server.respond("GET /downloads/vendor-app/update.json", 200, manifest(6, "a".repeat(64)))
        click("Check updates")
        waitForText("Update 1.6.0 is available.")
        compose.onNodeWithText("Faster alerts.").assertExists()
    }

    @Test
    fun downloadedUpdatesInstallOnlyWithTheManifestChecksum() {
        val apk = "partner build 6".toByteArray()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        server.respond("GET /downloads/vendor-app/update.json", 200, manifest(6, sha256))
        openTools()
        click("Check updates")
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        for ((id, bytes) in listOf(0L to "tampered".toByteArray(), 1L to apk)) {
            waitForText("Download update")
            click("Download update")
            waitForText("Update download started.")
            val request = shadowOf(downloads.getRequest(id))
            assertEquals("https://downloads.example/downloads/vendor-app/partner-6.apk", request.uri.toString())
            assertEquals(activity.getString(R.string.update_download_title), request.title)
            assertEquals(activity.getString(R.string.update_download_description), request.description)
            val file = File(request.destination.path!!).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
            request.status = DownloadManager.STATUS_SUCCESSFUL
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            compose.waitForIdle()
            if (id == 0L) {
                waitForText("The downloaded update failed verification and was deleted.")
                assertFalse(file.exists())
                assertNull(application.nextStartedActivity)
            }
        }
        val installer = application.nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content", installer.data!!.scheme)
    }
}

/** Plays the WebView provider's part in FileChooserParams.parseResult, which Robolectric lacks. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
