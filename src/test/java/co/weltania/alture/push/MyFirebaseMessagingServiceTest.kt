/*
 * Calls the push service directly with RemoteMessage bundles and checks what Robolectric's
 * NotificationManager shadow records. It then opens WebActivity with a tapped notification's saved
 * intent to see which URL is loaded. ScriptLog is registered so the token test can read every
 * evaluated script. The tests change AltureWrapper.prefs partway through, setting product mode and
 * base URL, so where each change sits relative to the pushes and launches decides what is
 * asserted.
 */
package co.weltania.alture.push

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import co.weltania.alture.AltureWrapper
import co.weltania.alture.R
import co.weltania.alture.launchApp
import co.weltania.alture.webView.ScriptLog
import co.weltania.alture.webView.WebActivity
import co.weltania.alture.webView.finishPage
import co.weltania.alture.webView.idle
import co.weltania.alture.webView.loadedUrl
import co.weltania.alture.webView.scripts
import co.weltania.alture.webView.webView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class MyFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test method, so every test gets a freshly created
     * service.
     */
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    /**
     * This is a getter, so each read asks the shadow again and sees notifications posted since the
     * previous read.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Hands the service a push as the platform does; pushes arrive a second apart. */
    private fun push(url: String, title: String? = null, body: String? = null) {
        val bundle = Bundle().apply {
            putString("url", url)
            if (title != null) {
                // Only a push given a title gets these notification keys. Without them the bundle
                // holds just the url, and the "/ignored" push relies on that to show that a
                // data-only push posts nothing.
                putString("gcm.n.e", "1")
                putString("gcm.n.title", title)
                putString("gcm.n.body", body)
            }
        }
        service.onMessageReceived(RemoteMessage(bundle))
        // The main looper runs one second per push, which gives the pushes the one-second spacing
        // named above. The first test sorts its notifications by when.
        idle(1000)
    }

    private fun Notification.openedUrl() = shadowOf(contentIntent).savedIntent.getStringExtra("url")

    @Test
    fun eachNotificationPushOpensItsOwnUrl() {
        push("/orders/7", "Order shipped", "Your order is on its way")
        // Changing the mode between pushes shows that the icon follows the mode current at each
        // push: the optimize icon for the first push and the maintain icon for the second.
        AltureWrapper.prefs!!.productMode = "maintain"
        push("invoices/3", "Invoice ready", "Invoice 3 is ready")
        push("/ignored")

        // Destructuring needs at least two entries. Sorting by when puts them back in push order.
        val (order, invoice) = notifications.sortedBy { it.`when` }
        assertEquals(2, notifications.size)
        assertEquals("Order shipped", order.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your order is on its way", order.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("atlas_copco", order.channelId)
        assertEquals(R.mipmap.ic_launcher_optimize, order.smallIcon.resId)
        assertEquals(R.mipmap.ic_launcher_maintain, invoice.smallIcon.resId)
        assertEquals(WebActivity::class.java.name, shadowOf(order.contentIntent).savedIntent.component!!.className)
        // Each intent carries the URL exactly as it was sent, with or without a leading slash.
        assertEquals(listOf("/orders/7", "invoices/3"), listOf(order.openedUrl(), invoice.openedUrl()))
    }

    @Test
    fun pushedPathOpensOnceOnCustomerAppOrigin() {
        push("invoices/3", "Invoice ready", "Invoice 3 is ready")
        val tapped = shadowOf(notifications.single().contentIntent).savedIntent
        AltureWrapper.prefs!!.baseUrl = "https://shop-customerapp.example:8443/home?lang=en"
        val controller = Robolectric.buildActivity(WebActivity::class.java, tapped).setup()
        val activity = controller.get()
        activity.finishPage()
        assertEquals("https://shop-customerapp.example:8443/invoices/3?mode=optimize", activity.loadedUrl)

        activity.webView.loadUrl("https://shop-customerapp.example:8443/orders")
        // After the user has navigated, pausing and resuming must not reload the pushed path. The
        // WebView stays on its current page.
        controller.pause().resume()
        activity.finishPage()
        assertEquals("https://shop-customerapp.example:8443/orders", activity.loadedUrl)

        // With this base URL the same tapped intent loads only the base plus the mode query, so
        // the pushed path is not applied here.
        AltureWrapper.prefs!!.baseUrl = "https://alture-app.example/app"
        val otherHost = Robolectric.buildActivity(WebActivity::class.java, tapped).setup().get()
        otherHost.finishPage()
        assertEquals("https://alture-app.example/app?mode=optimize", otherHost.loadedUrl)
    }

    @Test
    fun newTokenReachesTheNextFinishedPage() {
        // The token is stored in prefs at once. The page only receives it when a later page
        // finishes loading.
        service.onNewToken("token-2")
        assertEquals("token-2", AltureWrapper.prefs!!.lastToken)
        val activity = launchApp()
        activity.finishPage()
        // ScriptLog keeps every script, so contains finds the token call even if other scripts ran
        // after it.
        assertTrue(activity.scripts.contains("localStorage.setItem(\"native:pushToken\",\"token-2\");"))
    }
}
