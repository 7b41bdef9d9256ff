/*
 * Hosts one WebView and lays a native logo, progress bar and error panel over it, switching
 * between them through a small state machine. Only transitionToState changes viewState and the
 * visibility of those views, and isValidStateTransition lets WebView follow Loading alone. Loads
 * start in loadInitialURL, which enters Loading; the ACWebViewClient set up in configureWebView
 * reports back through webviewClientFinishedLoading and webviewClientReceivedError, which move to
 * WebView or go through showError to Error. A connectivity receiver, registered on resume and
 * unregistered on pause, reloads from the Error state, and a URL carried in the launch intent is
 * replayed once a matching page has loaded.
 */
package co.weltania.alture.webView

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.FragmentActivity

import co.weltania.alture.AltureWrapper
import co.weltania.alture.R
import co.weltania.alture.utils.ACWebAppHelper
import co.weltania.alture.utils.InternetConnectionReceiver
import co.weltania.alture.utils.SnackBarFactory

import com.google.android.material.snackbar.Snackbar

import java.net.URI

import timber.log.Timber

/**
 * Shows the webview and renders native UI components (loader, error view)
 *  on top of it.
 */
class WebActivity : AppCompatActivity(),
        InternetConnectionReceiver.ConnectionChangedListener, ACNavigationProvider {
    /**
     * Assigned in configureWebView, which onCreate calls before any page load, so no callback can
     * reach the activity before the client exists.
     */
    private lateinit var webViewClient: ACWebViewClient
    /**
     * Request code matched in onActivityResult; results that carry any other code are only logged.
     */
    private val kLoginRequest: Int = 1234

    /**
     * Intent extra key, read by setUrlFromPush and removed from the intent once its URL has been
     * replayed.
     */
    private val payloadUrlKey = "url"
    /**
     * Pending relative URL; it is set by setUrlFromPush and stays non-null until a finished load
     * on a matching host consumes it.
     */
    private var urlFromPush: String? = null

    /**
     * Runs in onCreate and again in each onResume. Once the extra has been removed, a resume
     * leaves the field untouched; an extra holding an empty string clears any pending value.
     */
    private fun setUrlFromPush() {
        // If a push message passed a URL to us, send it along to the
        // webview once it has done the initial load.
        if (intent.hasExtra(payloadUrlKey)) {
            val url: String = intent.getStringExtra(payloadUrlKey)
            if (url.isNotEmpty()) {
                urlFromPush = url
            } else {
                urlFromPush = null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        // Read the extra before the first load starts, so the first finished page can pick it up.
        setUrlFromPush()
        // Must come before loadInitialURL, because it installs the client that reports load
        // completion and errors.
        configureWebView()

        // Offline at launch, viewState is still Initial, so showError moves straight to Error and
        // no load is attempted.
        if (isInternetAvailable()) {
            loadInitialURL()
        } else {
            showErrorOffline()
        }

        val retryBn: AppCompatButton = findViewById(R.id.errorStateRetryBn)
        // Retry shows the loader at once and reloads after 2000 ms. The Loading transition inside
        // loadInitialURL is then rejected as same-state and changes nothing.
        retryBn.setOnClickListener {
            transitionToState(State.Loading)
            Handler().postDelayed({
                this.loadInitialURL()
            }, 2000L)
        }
    }

    private var internetConnectionReceiver: InternetConnectionReceiver? = null

    override fun onPause() {
        super.onPause()
        // The same receiver instance is unregistered on each pause and registered again in
        // onResume.
        internetConnectionReceiver?.let { unregisterReceiver(it) }
    }

    override fun onResume() {
        super.onResume()
        Timber.d("-- WEB ACTIVITY RESUMED…")
        listenForConnectivityChanges(this)
        setUrlFromPush()
    }

    /**
     * Reloads only while the error panel is showing; a returning network is ignored in Loading or
     * WebView.
     */
    override fun onConnectivityChanged() {
        if (isInternetAvailable()) {
            Timber.d("Network became Available")
            if (viewState == State.Error) {
                loadInitialURL()
            }
        }
    }

    // Error shown by the error view when entering the Error state.
    private var errorToDisplay: ErrorMessage? = null

    /**
     * Handed to ACWebViewClient as a callback, and also used at launch and for the offline
     * description in webviewClientReceivedError.
     */
    private fun showErrorOffline() {
        showError(ErrorMessage(getText(R.string.internet_offline).toString(),
                getString(R.string.check_network_connection))
        )
    }

    /**
     * The message is stored before the transition because the Error branch of transitionToState
     * reads errorToDisplay to fill the panel. When the state is already Error, only the field
     * changes, since Error to Error is rejected and the shown texts stay as they are.
     */
    private fun showError(message: ErrorMessage) {
        Timber.d("SHOWING ERROR, CURRENT STATE $viewState")
        when (viewState) {
            State.Loading -> {
                // Loading + Error = Error
                errorToDisplay = message
                transitionToState(State.Error)
            }
            State.Initial -> {
                errorToDisplay = message
                transitionToState(State.Error)
            }
            State.Error -> {
                errorToDisplay = message
            }
            State.WebView -> {
                errorToDisplay = message
                transitionToState(State.Error)
            }
            else -> {
                val snackBarFactory = SnackBarFactory()
                val snackBar = snackBarFactory.createErrorSnackBar(
                        message.title,
                        this,
                        Snackbar.LENGTH_LONG
                )
                snackBar?.show()
            }
        }
    }

    /**
     * Initial is only the starting value; isValidStateTransition never accepts it as a target.
     */
    enum class State {
        Initial,
        Loading, // Transition to WebView from Loading
        WebView,
        Error,
    }

    private var viewState: State = State.Initial

    /**
     * Worked cases: Error to Loading passes, Loading to WebView passes, Error to WebView fails the
     * third check, and Loading to Loading fails the second.
     */
    private fun isValidStateTransition(fromState: State, toState: State): Boolean {
        if (toState == State.Initial) {
            Timber.d("Transitioning to Initial state is invalid")
            return false
        }
        if (fromState == toState) {
            Timber.d("Transitioning to current state is invalid")
            return false
        }
        if (fromState != State.Loading && toState == State.WebView) {
            Timber.d("Transition to WebView must be from Loading")
            return false
        }

        return true
    }

    /**
     * Every branch sets all four overlay views, so the screen never depends on the previous state.
     * viewState is written last, and only for transitions that passed validation.
     */
    fun transitionToState(state: State) {
        if (!isValidStateTransition(viewState, state)) {
            return
        }

        Timber.d("TRANSITIONING TO STATE $state")
        when (state) {
            State.Loading -> { // Loading
                val webview = findViewById<WebView>(R.id.webview)
                // INVISIBLE keeps the WebView's space in the layout while the page loads behind
                // the loader.
                webview.visibility = View.INVISIBLE

                val logoImageView = findViewById<ImageView>(R.id.weltaNiaLogoIv)
                logoImageView.visibility = View.VISIBLE

                val loaderProgressView = findViewById<ProgressBar>(R.id.loaderProgressView)
                loaderProgressView.visibility = View.VISIBLE

                val errorStateContainer = findViewById<LinearLayout>(R.id.errorStateContainer)
                errorStateContainer.visibility = View.GONE
            }
            State.Error -> { // Error
                val webview = findViewById<WebView>(R.id.webview)
                webview.visibility = View.INVISIBLE

                // Logo view
                val weltaNiaLogoIv = findViewById<ImageView>(R.id.weltaNiaLogoIv)
                weltaNiaLogoIv.visibility = View.INVISIBLE

                val loaderProgressView = findViewById<ProgressBar>(R.id.loaderProgressView)
                loaderProgressView.visibility = View.INVISIBLE

                // Error View
                val errorStateContainer = findViewById<LinearLayout>(R.id.errorStateContainer)
                errorStateContainer.visibility = View.VISIBLE

                val errorStateTitleTv = findViewById<TextView>(R.id.errorStateTitleTv)
                // Fallback texts are used when no message was stored before entering Error.
                errorStateTitleTv.text =
                        errorToDisplay?.title ?: getString(R.string.unknown_error)

                val errorStateMessageTv = findViewById<TextView>(R.id.errorStateMessageTv)
                errorStateMessageTv.text =
                        errorToDisplay?.message ?: getString(R.string.try_again_later)

            }
            State.WebView -> { // WebView
                val webview = findViewById<WebView>(R.id.webview)
                webview.visibility = View.VISIBLE

                // Logo view
                val weltaNiaLogoIv = findViewById<ImageView>(R.id.weltaNiaLogoIv)
                weltaNiaLogoIv.visibility = View.INVISIBLE

                val loaderProgressView = findViewById<ProgressBar>(R.id.loaderProgressView)
                loaderProgressView.visibility = View.INVISIBLE

                // Error View
                val errorStateContainer = findViewById<LinearLayout>(R.id.errorStateContainer)
                errorStateContainer.visibility = View.GONE

            }
            else -> {
                Timber.d("Ignoring transition to an invalid state.")
            }
        }

        viewState = state
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results that carry kLoginRequest lead to a reload of the base URL.
        if (requestCode == kLoginRequest) {
            // Returning from Login-ACTIVITY
            if (resultCode == Activity.RESULT_OK) {
                Timber.d("Returning from LoginActivity, assuming login was a success, loading base URL")
                loadInitialURL()
            } else {
                Timber.d("Returning from LoginActivity, looks like something went wrong though: $resultCode")
            }
            loadInitialURL()
        } else {
            Timber.d("Returned from an activity, but didn't recognise the requestCode")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        // JavaScript and DOM storage are on; zoom, multiple windows and script-opened windows are
        // off; file URLs get no universal access.
        val wv = findViewById<WebView>(R.id.webview)
        wv.settings.setSupportZoom(false)
        wv.settings.setSupportMultipleWindows(false)
        wv.settings.builtInZoomControls = false
        wv.settings.databaseEnabled = true
        wv.settings.javaScriptEnabled = true
        wv.settings.javaScriptCanOpenWindowsAutomatically = false
        wv.settings.domStorageEnabled = true
        wv.settings.setAppCacheEnabled(true)
        wv.settings.loadWithOverviewMode = true
        wv.settings.allowUniversalAccessFromFileURLs = false
        wv.settings.allowContentAccess = true
        wv.settings.layoutAlgorithm = android.webkit.WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING

        // client
        webViewClient = ACWebViewClient(this, ::showErrorOffline, this)
        wv.webViewClient = webViewClient
    }

    /**
     * Loads the base URL from the preferences, with the product mode appended.
     */
    fun loadInitialURL() {
        Timber.d("Loading page, Initial page")
        // Enters Loading before loadUrl so the loader covers the page. From WebView or Error this
        // succeeds; from Loading it is a no-op.
        transitionToState(State.Loading)
        // Without prefs, the base URL is empty and only the mode query is loaded.
        val baseUrl: String = AltureWrapper.prefs?.baseUrl ?: ""
        val fullUrl = addProductModeToUrl(baseUrl)

        findViewById<WebView>(R.id.webview).loadUrl(fullUrl)
    }

    private fun addProductModeToUrl(url: String): String {
        val productMode = "mode=${AltureWrapper.prefs?.productMode}"
        return if (url.contains("?")) {
            "$url&$productMode"
        } else {
            "$url?$productMode"
        }
    }

    // MARK: Connectivity
    private fun isInternetAvailable(): Boolean {
        return ACWebAppHelper.isInternetAvailable(this)
    }

    private fun listenForConnectivityChanges(activity: FragmentActivity?) {

        // Created once and reused, so repeated resumes register the same receiver object.
        if (internetConnectionReceiver == null) {
            internetConnectionReceiver = InternetConnectionReceiver(this)
        }

        if (activity != null) {
            val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            activity.registerReceiver(internetConnectionReceiver, intentFilter)
        }
    }

    // WebViewClient calls to update our native UI.
    // WebView Client
    override fun webviewClientFinishedLoading() {
        // This succeeds only from Loading, so a finished load in Error or WebView leaves the
        // overlay as it is, while the push check below still runs.
        transitionToState(State.WebView)

        // Did we arrive here due to a push message?
        val wv = findViewById<WebView>(R.id.webview)
        val host = getHost(wv.url)
        val nativeAppHost = "-customerapp"
        // The push URL is replayed only once a page from a host containing "-customerapp" has
        // loaded, and it is cleared after use, the intent's extra too, so neither later page loads
        // nor a resume open it again.
        if (host.contains(nativeAppHost) && urlFromPush != null) {
            loadRelativeUrl(urlFromPush!!)
            urlFromPush = null
            intent.removeExtra(payloadUrlKey)
        }
    }

    override fun webviewClientReceivedError(errorCode: Int, description: String?) {
        Timber.d("webview error. code: $errorCode, $description")

        // Offline Error
        val offlineErrorCode = "net::ERR_INTERNET_DISCONNECTED"
        // Offline is recognised by the description text, not the code, and is checked before the
        // code-based cases.
        if (description == offlineErrorCode) {
            showErrorOffline()
            return
        }

        // Server Error
        val badUrlErrorCode = WebViewClient.ERROR_BAD_URL
        val authenticationErrorCode = WebViewClient.ERROR_AUTHENTICATION
        // Bad-URL and authentication codes get the server-error title; every other code falls
        // through to the generic message.
        if (errorCode == badUrlErrorCode || errorCode == authenticationErrorCode) {
            showError(ErrorMessage(getString(R.string.server_error), getString(R.string.try_again_later)))
            return
        }

        // Generic Error
        showError(ErrorMessage(getString(R.string.unknown_error), getString(R.string.try_again_later)))
    }

    // Called when the Android "back-button" is clicked.
    override fun onBackPressed() {
        // Hands back navigation to the web app while it has history and is not on a login page;
        // otherwise the default activity behaviour applies.
        if (findViewById<WebView>(R.id.webview).canGoBack() && !isOnLoginPage()) {
            // Let the web app navigate back: click its nav link, or go back in history
            findViewById<WebView>(R.id.webview).loadUrl("javascript:(function(){var nav = document.getElementsByClassName(\"nav-link\");if (nav.length > 0) {nav[0].click(); }else { history.go(-1); }})()")
        } else {
            super.onBackPressed()
        }
    }

    private fun isOnLoginPage(): Boolean {
        val currentUrl = findViewById<WebView>(R.id.webview).url
        // Substring match on the whole URL, so "login" in a path segment or a query value counts
        // too.
        return currentUrl.contains("login")
    }

    //---------------------- Utility Functions --------------------//
    private fun loadRelativeUrl(relativeUrl: String) {
        val wv = findViewById<WebView>(R.id.webview)
        var newUrl = URI(wv.url).resolve("/").toString()
        if (newUrl.last() != '/') {
            newUrl += "/"
        }

        // trimStart removes every leading slash, so "//a/b" also becomes "a/b".
        val sanitizedUrl = if (relativeUrl.first() == '/'){
            relativeUrl.trimStart('/')
        } else {
            relativeUrl
        }

        // Example: a page on "https://h:8443/x" and "/a/b" give "https://h:8443/a/b?mode=X". The
        // leading slash is trimmed so the path does not get a double slash.
        newUrl += addProductModeToUrl(sanitizedUrl)

        findViewById<WebView>(R.id.webview).loadUrl(newUrl)
    }

    private fun getHost(urlString: String): String {
        // The host is taken from the page URL and checked against the native-app marker in
        // webviewClientFinishedLoading.
        return URI(urlString).host
    }

}
