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
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val server = VendorServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val home = "${BuildConfig.BASE_URL}/vendor"
    private val activity get() = compose.activity
    private val application get() = shadowOf(activity.application)

    private fun webView(root: View = activity.window.decorView): WebView? = when (root) {
        is WebView -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { webView(root.getChildAt(it)) }
        else -> null
    }

    private fun web() = shadowOf(webView()!!)

    private fun finishPage(url: String = home) {
        compose.runOnUiThread { web().webViewClient.onPageFinished(webView()!!, url) }
    }

    private fun waitForText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun answerPermissions(granted: Boolean) {
        val request = shadowOf(activity as Activity).lastRequestedPermission
        if (granted) application.grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        compose.runOnUiThread {
            activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { result },
            )
        }
    }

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
}
