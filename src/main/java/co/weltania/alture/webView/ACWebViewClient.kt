/*
 * Drives a WebView's page lifecycle. On each page start it checks connectivity and calls the
 * offline callback. On finish it writes the stored push token and product mode into the page's
 * localStorage, enables and flushes cookies, then notifies the navigation provider. Product mode
 * is also rewritten on every resource load. Load errors are logged and passed to the provider,
 * while HTTP and auth events are only logged before the default handling runs.
 */
package co.weltania.alture.webView

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import co.weltania.alture.AltureWrapper
import co.weltania.alture.utils.ACWebAppHelper

import timber.log.Timber

class ACWebViewClient(
    private val navigationProvider: ACNavigationProvider,
    private val onInternetUnavailable: () -> Unit,
    private val activity: Activity,
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Timber.d("onPageStarted Loading page at: $url")

        // This only warns; super still runs and the load continues either way.
        if (!ACWebAppHelper.isInternetAvailable(activity)) {
            onInternetUnavailable.invoke()
        }

        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        Timber.d("onPageFinished Loading page at: $url")
        val token = getToken()
        val productMode = getProductMode()
        // A null token only skips the push-token write, while the product mode is written every
        // time.
        token?.let { ACWebAppHelper.setPushToken(view!!, it) }
        ACWebAppHelper.setProductMode(view!!, productMode!!)

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.acceptCookie()
        // flush persists cookies to storage before the provider is told that the load finished.
        cookieManager.flush()

        super.onPageFinished(view, url)

        navigationProvider.webviewClientFinishedLoading()
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        // Runs for every resource, so the product mode is reapplied many times per page.
        val productMode = getProductMode()
        ACWebAppHelper.setProductMode(view!!, productMode!!)

        super.onLoadResource(view, url)
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        Timber.d(
            "onReceivedError: $description \nat URL: $failingUrl"
        )
        navigationProvider.webviewClientReceivedError(errorCode, description)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        Timber.d("onReceivedHttpError")
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ) {
        Timber.d("onReceivedHttpAuthRequest")
        super.onReceivedHttpAuthRequest(view, handler, host, realm)
    }

    private fun getToken(): String? {
        // Reads through AltureWrapper.prefs, which may be null, so both getters return nullable
        // values.
        return AltureWrapper.prefs?.lastToken
    }

    private fun getProductMode(): String? {
        return AltureWrapper.prefs?.productMode
    }
}
