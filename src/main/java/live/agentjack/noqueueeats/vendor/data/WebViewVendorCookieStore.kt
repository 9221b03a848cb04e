/*
 * Backs VendorCookieStore with the app-wide WebView CookieManager, so cookies stored here are
 * shared with WebViews in the same process.
 */
package live.agentjack.noqueueeats.vendor.data

import android.webkit.CookieManager

class WebViewVendorCookieStore : VendorCookieStore {
    private val manager = CookieManager.getInstance()

    override fun cookieHeader(url: String): String? = manager
        .getCookie(url)
        ?.takeIf(String::isNotBlank)

    override fun store(url: String, setCookieHeaders: List<String>) {
        setCookieHeaders.forEach { header ->
            manager.setCookie(url, header)
        }
        // Flushing writes cookies to persistent storage; it is skipped when no header was set.
        if (setCookieHeaders.isNotEmpty()) {
            manager.flush()
        }
    }
}
