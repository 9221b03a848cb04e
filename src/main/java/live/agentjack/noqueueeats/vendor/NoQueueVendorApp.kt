/*
 * Application startup turns on WebView cookie acceptance and registers the vendor notification
 * channels before any component runs.
 */
package live.agentjack.noqueueeats.vendor

import android.app.Application
import android.webkit.CookieManager
import live.agentjack.noqueueeats.vendor.alerts.VendorNotificationChannels

class NoQueueVendorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CookieManager.getInstance().setAcceptCookie(true)
        VendorNotificationChannels.create(this)
    }
}
