/*
 * Checks the app's first screen by starting the activity the manifest marks as launcher, then
 * reading the URL that Robolectric's WebView shadow recorded and which views are visible. The
 * launchApp and shown helpers are imported by the other test classes, so any change to them
 * affects every suite.
 */
package co.weltania.alture

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import co.weltania.alture.utils.DEFAULT_URL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the launcher activity resolved from the manifest, as Android's launcher does. */
fun launchApp(): Activity {
    val app = RuntimeEnvironment.getApplication()
    // The !! fails the test at once if the manifest has no launcher activity. The class is loaded
    // by name, so the test follows whatever activity the manifest names.
    val intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}

/**
 * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as false.
 */
fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchLoadsBaseUrlWithModeBehindLoader() {
        val activity = launchApp()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val url = shadowOf(webView).lastLoadedUrl
        val screen = listOf(R.id.loaderProgressView to "loader", R.id.webview to "web view", R.id.errorStateContainer to "error view")
            .filter { activity.shown(it.first) }.joinToString { it.second }
        println("Launched ${activity.javaClass.simpleName}: showing [$screen]; WebView asked to load $url")

        // The start URL is the base URL with mode=optimize added as its first query parameter.
        // While the load runs, the loader and logo cover the page.
        assertEquals("$DEFAULT_URL?mode=optimize", url)
        assertEquals(listOf(true, true, false, false),
            listOf(R.id.loaderProgressView, R.id.weltaNiaLogoIv, R.id.webview, R.id.errorStateContainer).map { activity.shown(it) })
    }
}
