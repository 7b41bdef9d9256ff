/*
 * Covers the settings screen reached through ACTION_APPLICATION_PREFERENCES, the version check the
 * Application runs in onCreate, and SnackBarFactory returning no snackbar for a finishing or
 * destroyed activity. Values are read through AltureWrapper.prefs and, in the upgrade test,
 * written straight into the "credentials" SharedPreferences file, so both views of the same stored
 * data are checked. Timed UI steps are driven with idle from the WebView tests.
 */
package co.weltania.alture.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import co.weltania.alture.AltureWrapper
import co.weltania.alture.R
import co.weltania.alture.launchApp
import co.weltania.alture.shown
import co.weltania.alture.utils.DEFAULT_URL
import co.weltania.alture.utils.SnackBarFactory
import co.weltania.alture.webView.idle
import co.weltania.alture.webView.loadedUrl
import com.google.android.material.snackbar.Snackbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val snackbarText = com.google.android.material.R.id.snackbar_text

    private fun openSettings(): Activity {
        val intent = Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.packageName)
        // Resolving the intent first proves that the manifest routes the settings action to
        // PreferencesActivity, not just that the class can be built.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(PreferencesActivity::class.java.name, target)
        return Robolectric.buildActivity(PreferencesActivity::class.java, intent).setup().get()
    }

    @Test
    fun settingsScreenSavesUrlAndRetainSwitch() {
        val activity = openSettings()
        val urlField = activity.findViewById<EditText>(R.id.baseUrlEt)
        val retain = activity.findViewById<Switch>(R.id.retainBaseUrlSwitch)
        // With nothing saved yet, the field shows DEFAULT_URL and retain is off.
        assertEquals(DEFAULT_URL, urlField.text.toString())
        assertFalse(retain.isChecked)

        urlField.setText("https://staging.alture-app.example/app")
        // Saving writes the preference at once and hides the form behind a progress bar until a
        // delay has passed.
        activity.findViewById<Button>(R.id.setBaseUrlButton).performClick()
        assertEquals("https://staging.alture-app.example/app", AltureWrapper.prefs!!.baseUrl)
        assertTrue(activity.shown(R.id.prefsProgressBar))
        assertFalse(activity.shown(R.id.settingsFormScrollView))

        // Half a second is enough for the form to return and the snackbar to appear.
        idle(500)
        assertTrue(activity.shown(R.id.settingsFormScrollView))
        assertFalse(activity.shown(R.id.prefsProgressBar))
        val message = activity.findViewById<TextView>(snackbarText)
        assertEquals("Changed url, please restart app", message.text.toString())
        // The message text is white, 0xFFFFFFFF read as an ARGB int.
        assertEquals(0xFFFFFFFF.toInt(), message.currentTextColor)
        // The coloured background is read from the message text view's grandparent.
        val bar = message.parent.parent as View
        assertEquals(app.getColor(R.color.ac_active_blue), (bar.background as ColorDrawable).color)
        val close = activity.findViewById<Button>(com.google.android.material.R.id.snackbar_action)
        // The close action's label holds an image span over its first character rather than plain
        // text.
        assertEquals(1, (close.text as Spanned).getSpans(0, 1, ImageSpan::class.java).size)
        close.performClick()
        // Dismissal does not remove the view at once, so the looper runs for a second before the
        // text view is gone.
        idle(1000)
        assertNull(activity.findViewById(snackbarText))

        retain.performClick()
        assertTrue(AltureWrapper.prefs!!.retainBaseUrl)
        // A launch after saving loads the saved base URL with the mode query added.
        assertEquals("https://staging.alture-app.example/app?mode=optimize", launchApp().loadedUrl)
    }

    @Test
    fun appStartResetsCustomUrlOnUpgradeUnlessRetained() {
        val stored = app.getSharedPreferences("credentials", Context.MODE_PRIVATE)
        // Each case writes a last launched version, a retain flag and a custom URL, reruns
        // Application.onCreate, then checks the URL and that the stored version has become 208.
        // Version 207 with retain off resets to DEFAULT_URL, 207 with retain on keeps the custom
        // URL, and 208 keeps it as well.
        for ((lastVersion, retainUrl, expectedUrl) in listOf(
            Triple(207, false, DEFAULT_URL),
            Triple(207, true, "https://custom.example"),
            Triple(208, false, "https://custom.example"))) {
            // commit writes synchronously, so onCreate sees these values straight away.
            stored.edit().putInt("lastLaunchedVersion", lastVersion).putBoolean("retainBaseUrl", retainUrl)
                .putString("baseUrl", "https://custom.example").commit()
            app.onCreate()
            assertEquals(expectedUrl, AltureWrapper.prefs!!.baseUrl)
            assertEquals(208, stored.getInt("lastLaunchedVersion", 0))
        }
    }

    @Test
    fun noSnackbarForFinishingOrDestroyedActivity() {
        val factory = SnackBarFactory()
        // Once finish() has been called, the factory returns null instead of a snackbar.
        val finishing = openSettings().apply { finish() }
        assertNull(factory.createErrorSnackBar("message", finishing, Snackbar.LENGTH_LONG))
        // The same holds for an activity taken through its whole lifecycle to destroy.
        val destroyed = Robolectric.buildActivity(PreferencesActivity::class.java).setup().destroy().get()
        assertNull(factory.createErrorSnackBar("message", destroyed, Snackbar.LENGTH_LONG))
    }
}
