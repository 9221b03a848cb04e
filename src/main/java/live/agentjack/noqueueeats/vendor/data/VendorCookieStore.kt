/*
 * Builds Cookie headers per URL and records received Set-Cookie headers.
 */
package live.agentjack.noqueueeats.vendor.data

interface VendorCookieStore {
    fun cookieHeader(url: String): String?
    fun store(url: String, setCookieHeaders: List<String>)
}
