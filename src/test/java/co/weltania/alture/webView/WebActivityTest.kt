/*
 * Tests WebActivity's page lifecycle by calling the client that the WebView shadow recorded, which
 * simulates pages finishing, resources loading and errors. The connectivity shadow is switched
 * between online and offline. ScriptLog replaces the stock WebView shadow so every
 * evaluateJavascript call is kept in order. The extension helpers here are shared with the push
 * and settings tests, and finishPage has to be called after launch for anything that depends on a
 * finished page.
 */
package co.weltania.alture.webView

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import co.weltania.alture.AltureWrapper
import co.weltania.alture.R
import co.weltania.alture.launchApp
import co.weltania.alture.shown
import co.weltania.alture.utils.DEFAULT_URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** Keeps every script the WebView is asked to evaluate; Robolectric's own shadow keeps the last. */
@Implements(WebView::class)
class ScriptLog : ShadowWebView() {
    /**
     * Each shadowed WebView has its own list, which Shadow.extract reaches.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps the stock shadow's record of the last script working as well.
        super.evaluateJavascript(script, callback)
    }
}

val Activity.webView: WebView get() = findViewById(R.id.webview)
val Activity.loadedUrl: String? get() = shadowOf(webView).lastLoadedUrl
/**
 * This is the client the activity installed on its WebView, as captured by the shadow.
 */
val Activity.client get() = shadowOf(webView).webViewClient
val Activity.scripts get() = Shadow.extract<ScriptLog>(webView).scripts
/**
 * Reports the WebView's current URL as finished, which is what triggers the script injection and
 * the view swap.
 */
fun Activity.finishPage() = client.onPageFinished(webView, webView.url)
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
/**
 * Runs main-looper tasks that fall due within the given time while advancing the clock. idle(0)
 * runs only the tasks already due.
 */
fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class WebActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val startUrl = "$DEFAULT_URL?mode=optimize"

    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    // Captured while the default network is up, so setOnline(true) can restore it. Null network
    // info means offline.
    private val connected = connectivity.activeNetworkInfo

    private fun setOnline(online: Boolean) = shadowOf(connectivity).setActiveNetworkInfo(if (online) connected else null)

    @Test
    fun finishedPageShowsWebViewAndHandsTokenAndModeToPage() {
        AltureWrapper.prefs!!.lastToken = "token-1"
        val activity = launchApp()
        activity.finishPage()

        // After a finished page only the web view shows; the loader, logo and error view are all
        // hidden.
        assertEquals(listOf(true, false, false, false),
            listOf(R.id.webview, R.id.loaderProgressView, R.id.weltaNiaLogoIv, R.id.errorStateContainer).map { activity.shown(it) })
        // The token comes first and then the product mode, each as a localStorage call with
        // JSON-quoted strings. The token is taken from prefs.lastToken.
        assertEquals(listOf(
            "localStorage.setItem(\"native:pushToken\",\"token-1\");",
            "localStorage.setItem(\"native:productMode\",\"optimize\");"), activity.scripts)

        // Loading a resource sets the mode again, so it is the newest script.
        activity.client.onLoadResource(activity.webView, "$DEFAULT_URL/app.js")
        assertEquals("localStorage.setItem(\"native:productMode\",\"optimize\");", activity.scripts.last())
    }

    @Test
    fun offlineLaunchShowsErrorAndRetryLoadsTwoSecondsLater() {
        setOnline(false)
        val activity = launchApp()
        assertTrue(activity.shown(R.id.errorStateContainer))
        assertEquals(app.getString(R.string.internet_offline), activity.text(R.id.errorStateTitleTv))
        assertEquals(app.getString(R.string.check_network_connection), activity.text(R.id.errorStateMessageTv))
        // No URL is loaded at all while offline.
        assertNull(activity.loadedUrl)

        setOnline(true)
        activity.findViewById<android.view.View>(R.id.errorStateRetryBn).performClick()
        assertTrue(activity.shown(R.id.loaderProgressView))
        assertFalse(activity.shown(R.id.errorStateContainer))
        // Retry shows the loader at once but loads only after 2000 ms: at 1999 ms the URL is still
        // null, and one more millisecond loads it.
        idle(1999)
        assertNull(activity.loadedUrl)
        idle(1)
        assertEquals(startUrl, activity.loadedUrl)
    }

    @Test
    fun connectivityBroadcastReloadsOnlyFromErrorView() {
        setOnline(false)
        val activity = launchApp()
        setOnline(true)
        // When the error view is up, restored connectivity reloads the start URL.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle(0)
        assertEquals(startUrl, activity.loadedUrl)
        assertTrue(activity.shown(R.id.loaderProgressView))

        activity.finishPage()
        // When the page is already showing, the same broadcast leaves the web view in place.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle(0)
        assertTrue(activity.shown(R.id.webview))
        assertFalse(activity.shown(R.id.loaderProgressView))
    }

    @Test
    fun loadErrorsPickTheirMessage() {
        val activity = launchApp() as WebActivity
        // Each call reloads first so an earlier error does not decide the text, because the error
        // view keeps its first error, as the last test shows.
        fun errorFor(code: Int, description: String): List<String> {
            activity.loadInitialURL()
            activity.client.onReceivedError(activity.webView, code, description, startUrl)
            return listOf(activity.text(R.id.errorStateTitleTv), activity.text(R.id.errorStateMessageTv))
        }
        val offline = listOf(app.getString(R.string.internet_offline), app.getString(R.string.check_network_connection))
        val later = app.getString(R.string.try_again_later)
        // The description decides before the code does. ERR_INTERNET_DISCONNECTED gives the
        // offline text even with -12, while -12 with ERR_BAD_URL and -4 give server error, and -2
        // with ERR_NAME_NOT_RESOLVED gives unknown error.
        assertEquals(offline, errorFor(-12, "net::ERR_INTERNET_DISCONNECTED"))
        assertEquals(listOf(app.getString(R.string.server_error), later), errorFor(-12, "net::ERR_BAD_URL"))
        assertEquals(listOf(app.getString(R.string.server_error), later), errorFor(-4, "auth"))
        assertEquals(listOf(app.getString(R.string.unknown_error), later), errorFor(-2, "net::ERR_NAME_NOT_RESOLVED"))
    }

    @Test
    fun backKeyNavigatesInPageUnlessOnLoginOrWithoutHistory() {
        val inPage = launchApp()
        shadowOf(inPage.webView).setCanGoBack(true)
        inPage.onBackPressed()
        // Going back within the page shows up as a javascript: URL load, and the activity stays
        // open.
        assertTrue(inPage.loadedUrl!!.startsWith("javascript:"))
        assertFalse(inPage.isFinishing)

        val onLogin = launchApp()
        shadowOf(onLogin.webView).setCanGoBack(true)
        // On the /login page, back closes the activity even though history exists.
        onLogin.webView.loadUrl("$DEFAULT_URL/login")
        onLogin.onBackPressed()
        assertTrue(onLogin.isFinishing)

        val noHistory = launchApp()
        shadowOf(noHistory.webView).setCanGoBack(false)
        noHistory.onBackPressed()
        assertTrue(noHistory.isFinishing)
    }

    @Test
    fun loginResultReloadsStartPageForAnyResultCode() {
        val activity = launchApp()
        val login = Intent("login")
        // Request code 1234 reloads the start URL whatever the result code is. Any other request
        // code leaves the current page loaded.
        for ((requestCode, resultCode, expected) in listOf(
            Triple(1234, Activity.RESULT_OK, startUrl),
            Triple(1234, Activity.RESULT_CANCELED, startUrl),
            Triple(99, Activity.RESULT_OK, "$DEFAULT_URL/other"))) {
            activity.webView.loadUrl("$DEFAULT_URL/other")
            activity.startActivityForResult(login, requestCode)
            shadowOf(activity).receiveResult(login, resultCode, null)
            assertEquals(expected, activity.loadedUrl)
        }
    }

    @Test
    fun baseUrlWithQueryGetsModeAfterAmpersand() {
        AltureWrapper.prefs!!.baseUrl = "https://alture-app.example/app?lang=en"
        // A base URL that already has a query gets &mode=optimize instead of ?mode=optimize.
        assertEquals("https://alture-app.example/app?lang=en&mode=optimize", launchApp().loadedUrl)
    }

    @Test
    fun errorViewStaysForFinishedPageAndKeepsFirstErrorShown() {
        val activity = launchApp()
        activity.client.onReceivedError(activity.webView, -2, "net::ERR_INTERNET_DISCONNECTED", startUrl)
        // A page finishing after an error does not replace the error view.
        activity.finishPage()
        assertTrue(activity.shown(R.id.errorStateContainer))
        assertFalse(activity.shown(R.id.webview))

        activity.client.onReceivedError(activity.webView, -12, "net::ERR_BAD_URL", startUrl)
        assertTrue(activity.shown(R.id.errorStateContainer))
        // A second error does not change the text: the offline title from the first error stays.
        assertEquals(app.getString(R.string.internet_offline), activity.text(R.id.errorStateTitleTv))
    }
}
