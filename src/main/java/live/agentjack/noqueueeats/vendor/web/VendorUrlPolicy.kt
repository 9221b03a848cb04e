/*
 * Checks URLs against the scheme, host and effective port of the base URL. isInternal and
 * vendorUrl both require that origin with no user info, then test the decoded path from safePath
 * against fixed prefixes. vendorUrl rebuilds an accepted destination on the base URL and returns
 * the vendor home for anything else, including unparseable input. isTrustedOrigin accepts only a
 * bare origin with no path beyond "/", query or fragment.
 */
package live.agentjack.noqueueeats.vendor.web

import java.net.URI

class VendorUrlPolicy(private val baseUrl: String) {
    private val base: URI = URI(baseUrl)
    private val vendorHome: String get() = "${baseUrl.trimEnd('/')}/vendor"

    fun isInternal(url: String): Boolean {
        val uri = url.asUriOrNull() ?: return false
        if (!hasBaseOrigin(uri)) return false
        val path = safePath(uri) ?: return false
        return path == "/vendor" || path.startsWith("/vendor/") ||
            path == "/api/auth" || path.startsWith("/api/auth/") || path == "/forbidden"
    }

    fun isTrustedOrigin(origin: String): Boolean {
        val uri = origin.asUriOrNull() ?: return false
        return hasBaseOrigin(uri) && uri.userInfo == null && uri.rawQuery == null &&
            uri.rawFragment == null && (uri.path.isNullOrBlank() || uri.path == "/")
    }

    fun vendorUrl(destination: String): String {
        val uri = destination.asUriOrNull() ?: return vendorHome
        // A reference with no scheme and no authority, such as "/vendor/orders?id=3", is joined
        // onto the base URL. A scheme-relative "//host/vendor" has an authority, so it goes to the
        // origin check below.
        if (!uri.isAbsolute && uri.rawAuthority == null) {
            val path = safePath(uri) ?: return vendorHome
            if (path != "/vendor" && !path.startsWith("/vendor/")) return vendorHome
            return baseUrl.trimEnd('/') + relativeReference(uri)
        }
        return if (hasBaseOrigin(uri)) {
            safePath(uri)?.takeIf { it == "/vendor" || it.startsWith("/vendor/") }
                ?.let { baseUrl.trimEnd('/') + relativeReference(uri) }
                ?: vendorHome
        } else vendorHome
    }

    private fun String.asUriOrNull(): URI? = runCatching { URI(this) }.getOrNull()

    private fun hasBaseOrigin(uri: URI): Boolean =
        uri.userInfo == null &&
            uri.scheme.equals(base.scheme, ignoreCase = true) &&
            uri.host.equals(base.host, ignoreCase = true) &&
            effectivePort(uri) == effectivePort(base)

    private fun relativeReference(uri: URI): String = buildString {
        // Raw forms keep the destination's own percent-encoding in the rebuilt URL.
        append((uri.rawPath ?: "").ifBlank { "/" })
        uri.rawQuery?.let { append('?').append(it) }
        uri.rawFragment?.let { append('#').append(it) }
    }

    // Rejects backslashes and dot segments so a path cannot escape the allowed prefixes.
    private fun safePath(uri: URI): String? {
        val path = uri.path?.ifBlank { "/" } ?: "/"
        // uri.path is decoded, so "%2e%2e" counts as ".." and is rejected.
        if (path.contains('\\') || path.split('/').any { it == "." || it == ".." }) return null
        return path
    }

    private fun effectivePort(uri: URI): Int = when {
        uri.port >= 0 -> uri.port
        uri.scheme.equals("https", ignoreCase = true) -> 443
        else -> 80
    }
}
