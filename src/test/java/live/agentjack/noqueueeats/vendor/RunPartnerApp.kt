package live.agentjack.noqueueeats.vendor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.CookieManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here, against the server that BuildConfig points at
 * (README). Not part of the test suite: it plays the host's and the WebView's part only, then prints
 * what the screen shows and writes target/partner-app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunPartnerApp {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // The WebView's part: the vendor signs in on the site's form, and the session cookie is kept.
        System.getProperty("vendor.signIn")?.let { vendor ->
            val signIn = URI("${BuildConfig.BASE_URL}/api/auth/sign-in").toURL().openConnection() as HttpURLConnection
            signIn.instanceFollowRedirects = false
            signIn.doOutput = true
            signIn.outputStream.use { it.write("vendor=${java.net.URLEncoder.encode(vendor, "UTF-8")}".toByteArray()) }
            CookieManager.getInstance().setCookie(BuildConfig.BASE_URL, signIn.getHeaderField("Set-Cookie"))
        }
        val webView = app.activity.window.decorView.findWebView()!!
        // Robolectric's WebView loads nothing: the page is reported finished, as a WebView would.
        app.runOnUiThread { shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl) }
        repeat(30) { Thread.sleep(100); app.waitForIdle() }

        println("Screen: " + texts())
        println("Alerts: " + app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription))
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.ContentDescription] })
        println("WebView loaded: " + shadowOf(webView).lastLoadedUrl)
        val screen = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/partner-app.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/partner-app.png")

        app.onNodeWithContentDescription("Alert health and updates").performClick()
        println("Partner tools: " + texts())
    }

    private fun texts() = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
}
