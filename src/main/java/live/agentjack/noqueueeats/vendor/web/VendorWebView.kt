/*
 * Shows the vendor site in one WebView that is created once per Context, so recompositions reuse
 * it. Navigation requests are checked against urlPolicy: internal URLs load in place, while other
 * URLs and downloads go to onExternalUrl. Page start, finish and error events are passed up
 * through callbacks, as are file picking and geolocation prompts. Other permission requests are
 * refused. While the WebView is in the composition, the host holds a reference to it; on disposal
 * that reference is cleared before the view is stopped and destroyed.
 */
package live.agentjack.noqueueeats.vendor.web

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import live.agentjack.noqueueeats.vendor.BuildConfig

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun VendorWebContent(
    targetUrl: String,
    navigationToken: Long,
    initialState: Bundle?,
    urlPolicy: VendorUrlPolicy,
    modifier: Modifier = Modifier,
    onPageStarted: (String) -> Unit,
    onPageFinished: (String) -> Unit,
    onPageError: (String) -> Unit,
    onExternalUrl: (String) -> Unit,
    onFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    onGeolocationPermission: (String, GeolocationPermissions.Callback) -> Unit,
    onWebViewAvailable: (WebView?) -> Unit,
) {
    // Refreshed when each page starts and finishes. While it is false, BackHandler is disabled, so
    // a back press goes to the host instead of the WebView history.
    val canGoBack = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The tag records which navigation the WebView has loaded, so it only reloads when it changes.
    val targetTag = "$navigationToken:$targetUrl"
    // The clients below capture the callbacks and urlPolicy from the composition that created the
    // view. Later values are used only if the Context changes and a new WebView is built.
    val webView = remember(context) {
        // This is a static call, so it applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false)
        WebView(context).apply {
            setBackgroundColor(Color.rgb(23, 23, 23))
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                setGeolocationEnabled(true)
                useWideViewPort = true
                loadWithOverviewMode = false
                allowFileAccess = false
                allowContentAccess = true
                // An HTTPS page cannot pull in HTTP subresources.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                mediaPlaybackRequiresUserGesture = true
                setSafeBrowsingEnabled(true)
                // Keeps the platform user agent and appends an app marker with the build's version
                // name.
                userAgentString = "$userAgentString NoQueueEatsVendor/${BuildConfig.VERSION_NAME}"
            }
            CookieManager.getInstance().also {
                it.setAcceptCookie(true)
                // Third-party cookies are turned off for this WebView only.
                it.setAcceptThirdPartyCookies(this, false)
            }
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    val url = request.url.toString()
                    // Returning false lets the WebView load the URL itself; returning true cancels
                    // the load after the URL has been handed off.
                    return if (urlPolicy.isInternal(url)) {
                        false
                    } else {
                        onExternalUrl(url)
                        true
                    }
                }

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    canGoBack.value = view.canGoBack()
                    onPageStarted(url)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // Writes cookies to storage after every page, so the session is not lost if
                    // the process dies.
                    CookieManager.getInstance().flush()
                    canGoBack.value = view.canGoBack()
                    onPageFinished(url)
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // Failed subresources such as images or scripts are ignored; only a main-frame
                    // failure is reported.
                    if (request.isForMainFrame) {
                        onPageError(
                            error.description?.toString() ?: "Vendor page could not load.",
                        )
                    }
                }

                override fun onReceivedSslError(
                    view: WebView,
                    handler: SslErrorHandler,
                    error: SslError,
                ) {
                    // Aborts the load rather than continuing past a certificate that failed
                    // checks.
                    handler.cancel()
                    onPageError("The vendor site certificate could not be verified.")
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams,
                ): Boolean = onFileChooser(filePathCallback, fileChooserParams)

                override fun onGeolocationPermissionsShowPrompt(
                    origin: String,
                    callback: GeolocationPermissions.Callback,
                ) {
                    onGeolocationPermission(origin, callback)
                }

                // Every media or device permission request from page content is refused.
                override fun onPermissionRequest(request: PermissionRequest) {
                    request.deny()
                }
            }
            setDownloadListener { url, _, _, _, _ -> onExternalUrl(url) }
            // restoreState returns null when it fails. The tag is set only on success, so update
            // does not reload targetUrl over a restored page. After a failed restore the tag stays
            // null, and targetUrl is loaded.
            if (initialState != null && restoreState(initialState) != null) {
                tag = targetTag
            }
        }
    }

    BackHandler(canGoBack.value) { webView.goBack() }

    AndroidView(
        modifier = modifier,
        factory = { webView },
        update = { view ->
            if (view.tag != targetTag) {
                view.tag = targetTag
                view.loadUrl(targetUrl)
            }
        },
    )

    DisposableEffect(webView) {
        onWebViewAvailable(webView)
        // The host reference is cleared first. The clients are then detached so no callback
        // reaches a disposed composition, and destroy runs last.
        onDispose {
            onWebViewAvailable(null)
            webView.stopLoading()
            webView.webChromeClient = null
            webView.webViewClient = WebViewClient()
            webView.destroy()
        }
    }
}
