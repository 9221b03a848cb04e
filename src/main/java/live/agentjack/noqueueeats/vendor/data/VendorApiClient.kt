/*
 * Calls the vendor mobile API over OkHttp and turns its JSON replies into notifications, update
 * info or raw objects. Each public suspend method switches to the IO dispatcher and builds a
 * request through requestBuilder. requestBuilder resolves relative paths against baseUrl and adds
 * Origin, tenant and cookie headers only for same-origin URLs. executeJson then runs the request
 * and gives every response's Set-Cookie headers to the cookie store before checking the status.
 * Because of this, cookies received on one call are sent with later same-origin requests.
 * Instances come only from the companion's create or createForTesting.
 */
package live.agentjack.noqueueeats.vendor.data

import java.io.IOException
import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.agentjack.noqueueeats.vendor.BuildConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class VendorApiClient private constructor(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val cookieStore: VendorCookieStore,
) {
    suspend fun profile(): JSONObject = withContext(Dispatchers.IO) { getJson("/api/mobile/vendor/profile") }

    /**
     * A missing notifications array makes getJSONArray throw JSONException. Each entry must have
     * id, title, body and createdAt. Event and orderId are read from an optional metadata object,
     * and targetPath falls back to /vendor.
     */
    suspend fun notifications(): List<VendorNotification> = withContext(Dispatchers.IO) {
        getJson("/api/mobile/vendor/notifications").getJSONArray("notifications").objects().map { json ->
            val metadata = json.optJSONObject("metadata")
            VendorNotification(
                id = json.getString("id"),
                title = json.getString("title"),
                body = json.getString("body"),
                event = metadata?.optNullableString("event"),
                orderId = metadata?.optNullableString("orderId"),
                targetPath = json.optString("targetPath", "/vendor"),
                readAt = json.optNullableString("readAt"),
                createdAt = json.getString("createdAt"),
            )
        }
    }

    suspend fun markNotificationsRead(ids: List<String>): Unit = withContext(Dispatchers.IO) {
        // An empty list returns without any network call.
        if (ids.isEmpty()) return@withContext
        val request = requestBuilder("/api/mobile/vendor/notifications")
            .patch(JSONObject().put("notificationIds", JSONArray(ids)).toString().toRequestBody(JSON))
            .header("Content-Type", "application/json")
            .build()
        executeJson(request)
    }

    suspend fun sendTestNotification(): JSONObject = withContext(Dispatchers.IO) {
        postJson("/api/mobile/vendor/notifications/test", JSONObject())
    }

    /**
     * The manifest address is used as given, so it gets session cookies and tenant headers only
     * when it shares the API's origin.
     */
    suspend fun appUpdateInfo(): AppUpdateInfo = withContext(Dispatchers.IO) {
        parseAppUpdate(getJson(BuildConfig.UPDATE_MANIFEST_URL))
    }

    private fun getJson(pathOrUrl: String): JSONObject =
        executeJson(requestBuilder(pathOrUrl).get().build())

    private fun postJson(path: String, body: JSONObject): JSONObject {
        val request = requestBuilder(path)
            .post(body.toString().toRequestBody(JSON))
            .header("Content-Type", "application/json")
            .build()
        return executeJson(request)
    }

    private fun requestBuilder(pathOrUrl: String): Request.Builder {
        val url = url(pathOrUrl)
        val builder = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
        // Session cookies and tenant headers are only sent to the API's own origin.
        if (sameOrigin(url, baseUrl)) {
            builder.header("Origin", baseUrl.trimEnd('/'))
                .header("x-agent-jack-tenant", BuildConfig.TENANT_SLUG)
            // When the store returns null, no Cookie header is sent.
            cookieStore.cookieHeader(url)?.let { builder.header("Cookie", it) }
        }
        return builder
    }

    private fun executeJson(request: Request): JSONObject {
        client.newCall(request).execute().use { response ->
            cookieStore.store(request.url.toString(), response.headers("Set-Cookie"))
            // A blank body becomes an empty JSONObject. A non-blank body that is not a JSON object
            // makes the constructor throw JSONException, even on an error status.
            val body = response.body.string().takeIf { it.isNotBlank() }
            val json = body?.let(::JSONObject) ?: JSONObject()
            if (!response.isSuccessful) {
                // The message is the body's error field, or the HTTP reason phrase when that field
                // is absent.
                throw VendorApiException(response.code, json.optString("error", response.message))
            }
            return json
        }
    }

    private fun url(pathOrUrl: String): String =
        if (pathOrUrl.startsWith("https://") || pathOrUrl.startsWith("http://")) pathOrUrl
        else baseUrl.trimEnd('/') + pathOrUrl

    /**
     * Required fields are read with getInt and getString, which throw JSONException when a field
     * is missing, and each failed rule below throws IOException. versionCode must be at least 1.
     * minimumSupportedVersionCode defaults to 1 and must lie between 1 and versionCode, so
     * versionCode 5 with minimum 6 fails. versionName must not be blank.
     */
    internal fun parseAppUpdate(json: JSONObject): AppUpdateInfo {
        val versionCode = json.getInt("versionCode")
        val minimumSupportedVersionCode = json.optInt("minimumSupportedVersionCode", 1)
        val packageName = json.getString("packageName")
        val apkUrl = json.getString("apkUrl")
        // The checksum is lowercased first so that uppercase hex still matches the lowercase-only
        // SHA256 pattern.
        val sha256 = json.getString("sha256").lowercase(Locale.ROOT)
        val versionName = json.getString("versionName")
        // A malformed apkUrl gives null here, which the URL check below rejects.
        val url = runCatching { URI(apkUrl) }.getOrNull()
        if (!(versionCode >= 1 && minimumSupportedVersionCode in 1..versionCode && versionName.isNotBlank())) {
            throw IOException("The update manifest returned an invalid version.")
        }
        if (packageName != BuildConfig.APPLICATION_ID) throw IOException("The update manifest belongs to a different app.")
        // Accepts only https links whose lowercased host is in UPDATE_HOSTS and that carry no user
        // info.
        if (url == null || url.scheme?.equals("https", true) != true || url.host?.lowercase(Locale.ROOT) !in UPDATE_HOSTS || url.userInfo != null) {
            throw IOException("The update manifest returned an untrusted APK URL.")
        }
        if (!SHA256.matches(sha256)) throw IOException("The update manifest returned an invalid checksum.")
        return AppUpdateInfo(
            versionCode = versionCode,
            versionName = versionName,
            minimumSupportedVersionCode = minimumSupportedVersionCode,
            packageName = packageName,
            apkUrl = apkUrl,
            sha256 = sha256,
            releaseNotes = json.optNullableString("releaseNotes"),
        )
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val UPDATE_HOSTS = setOf("downloads.example", "portal.example")
        /**
         * Exactly 64 lowercase hex digits, since matches tests the whole string.
         */
        private val SHA256 = Regex("[0-9a-f]{64}")

        /**
         * Production instance with fixed connect, read and whole-call timeouts, and cookies held
         * by WebViewVendorCookieStore.
         */
        fun create(): VendorApiClient = VendorApiClient(
            client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .build(),
            baseUrl = BuildConfig.BASE_URL,
            cookieStore = WebViewVendorCookieStore(),
        )

        /**
         * Uses a default OkHttpClient with the caller's base URL and cookie store.
         */
        internal fun createForTesting(baseUrl: String, cookieStore: VendorCookieStore): VendorApiClient =
            VendorApiClient(OkHttpClient.Builder().build(), baseUrl, cookieStore)

        /**
         * Scheme and host are compared case-insensitively, and ports are compared after
         * defaulting. For example, https with no port matches https on port 443, but http and
         * https on the same host do not match.
         */
        private fun sameOrigin(left: String, right: String): Boolean {
            val leftUri = URI(left)
            val rightUri = URI(right)
            return leftUri.scheme.equals(rightUri.scheme, true) && leftUri.host.equals(rightUri.host, true) &&
                effectivePort(leftUri) == effectivePort(rightUri)
        }

        /**
         * A URI with no port reports -1, which becomes 443 for https and 80 for any other scheme.
         */
        private fun effectivePort(uri: URI): Int = when {
            uri.port >= 0 -> uri.port
            uri.scheme.equals("https", true) -> 443
            else -> 80
        }
    }
}
