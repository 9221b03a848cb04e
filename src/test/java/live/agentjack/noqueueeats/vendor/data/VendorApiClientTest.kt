/*
 * Checks VendorApiClient against VendorServerRule. The first test covers the headers and cookies
 * that go out and come back, how an error body becomes a VendorApiException, and what is withheld
 * from another origin. The second test covers which update manifests parseAppUpdate refuses. The
 * suspend calls run inside runBlocking, while parseAppUpdate is called directly on JSON built in
 * the test.
 */
package live.agentjack.noqueueeats.vendor.data

import android.webkit.CookieManager
import java.io.IOException
import kotlinx.coroutines.runBlocking
import live.agentjack.noqueueeats.vendor.BuildConfig
import live.agentjack.noqueueeats.vendor.VendorServerRule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VendorApiClientTest {
    @get:Rule
    val server = VendorServerRule()

    private val api = VendorApiClient.create()

    @Test
    fun sessionGoesOnlyToTheBaseOriginAndErrorsCarryTheServerMessage() = runBlocking {
        // The old session is seeded in the WebView cookie store and the server answers with a new
        // one. The request must carry the old cookie, the tenant header and Origin, and afterwards
        // the store must hold the new session.
        CookieManager.getInstance().setCookie(BuildConfig.BASE_URL, "session=old")
        server.respond("GET /api/mobile/vendor/profile", 200, "{}", "Set-Cookie", "session=new; Path=/")
        api.profile()
        val profile = server.received("GET /api/mobile/vendor/profile").single().headers
        assertEquals("session=old", profile["Cookie"])
        assertEquals("noqueueeats", profile["x-agent-jack-tenant"])
        assertEquals(BuildConfig.BASE_URL, profile["Origin"])
        assertTrue(CookieManager.getInstance().getCookie(BuildConfig.BASE_URL).contains("session=new"))

        // The status and the "error" field of the JSON body must end up as statusCode and message.
        server.respond("POST /api/mobile/vendor/notifications/test", 403, """{"error":"Vendor suspended"}""")
        val error = assertThrows(VendorApiException::class.java) { runBlocking { api.sendTestNotification() } }
        assertEquals(403 to "Vendor suspended", error.statusCode to error.message)

        // For a client of the same server under another host name, the manifest URL is another origin.
        val elsewhere = VendorApiClient.createForTesting(BuildConfig.BASE_URL.replace("localhost", "127.0.0.1"), WebViewVendorCookieStore())
        // No route is registered for the manifest, so the 404 makes the call throw, but the
        // request still reaches the server and can be inspected.
        assertThrows(VendorApiException::class.java) { runBlocking { elsewhere.appUpdateInfo() } }
        val outside = server.received("GET /downloads/vendor-app/update.json").single().headers
        // This is null only when neither the Cookie header nor the tenant header was sent.
        assertNull(outside["Cookie"] ?: outside["x-agent-jack-tenant"])
    }

    @Test
    fun updateManifestsBreakingARuleAreRefused() {
        // The checksum is 64 uppercase hex characters, and parsing returns it in lowercase.
        val valid = JSONObject(
            """{"versionCode":6,"versionName":"1.2.0","minimumSupportedVersionCode":5,"releaseNotes":"Faster alerts.",
            "packageName":"live.agentjack.noqueueeats.vendor","sha256":"${"AB".repeat(32)}",
            "apkUrl":"https://downloads.example/downloads/vendor-app/partner-6.apk"}""",
        )
        assertEquals("ab".repeat(32), api.parseAppUpdate(valid).sha256)
        // Each key is a (field, value) pair, so both apkUrl cases stay in the map. Each case
        // changes one field of a copy of the valid manifest and expects an IOException with that
        // exact message. For example, a minimum of 7 above versionCode 6 counts as an invalid
        // version, and a six-character checksum is rejected.
        mapOf(
            "versionCode" to 0 to "The update manifest returned an invalid version.",
            "minimumSupportedVersionCode" to 7 to "The update manifest returned an invalid version.",
            "packageName" to "live.agentjack.other" to "The update manifest belongs to a different app.",
            "apkUrl" to "http://downloads.example/partner-6.apk" to "The update manifest returned an untrusted APK URL.",
            "apkUrl" to "https://mirror.example/partner-6.apk" to "The update manifest returned an untrusted APK URL.",
            "sha256" to "abc123" to "The update manifest returned an invalid checksum.",
        ).forEach { (change, message) ->
            val manifest = JSONObject(valid.toString()).put(change.first, change.second)
            // The copy is made through toString, so every case starts from the unchanged valid
            // manifest.
            assertEquals(message, assertThrows(IOException::class.java) { api.parseAppUpdate(manifest) }.message)
        }
    }
}
