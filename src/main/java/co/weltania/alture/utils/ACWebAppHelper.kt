/*
 * Pushes native values into the web app's localStorage and checks connectivity. The push-token and
 * product-mode setters both go through setLocalStorage, which builds a localStorage.setItem script
 * under a fixed key and runs it in the given WebView. The connectivity check reads the active
 * network from the system ConnectivityManager.
 */
package co.weltania.alture.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebView

import org.json.JSONObject

class ACWebAppHelper {

    companion object {
        const val localStoragePushTokenKey = "native:pushToken"
        const val localStorageProductModeKey = "native:productMode"

        fun isInternetAvailable(activity: Activity): Boolean {
            val connectivityManager: ConnectivityManager? = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val activeNetworkInfo = connectivityManager?.activeNetworkInfo
            // A missing service, no active network, or a network that is not connected all yield
            // false.
            return activeNetworkInfo?.isConnected == true
        }

        fun setPushToken(webView: WebView, token: String) {
            setLocalStorage(webView, localStoragePushTokenKey, token)
        }

        fun setProductMode(webView: WebView, productMode: String) {
            setLocalStorage(webView, localStorageProductModeKey, productMode)
        }

        private fun setLocalStorage(webView: WebView, key: String, value: String) {
            // Quote key and value as JS string literals so they cannot break out of the script
            val event = "localStorage.setItem(${JSONObject.quote(key)},${JSONObject.quote(value)});"
            webView.evaluateJavascript(event, null)
        }
    }
}
