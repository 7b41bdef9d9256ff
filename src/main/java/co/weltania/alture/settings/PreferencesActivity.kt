/*
 * Settings screen that shows and edits the stored base URL and the retain-base-URL flag in the
 * shared Prefs. Saving the URL shows a progress bar in place of the form, then restores the form
 * after half a second with a snackbar.
 */
package co.weltania.alture.settings

import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import co.weltania.alture.AltureWrapper
import co.weltania.alture.R
import co.weltania.alture.utils.SnackBarFactory
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.preferences.*

class PreferencesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.preferences)
        setViewState()
        setupEvents()
    }

    // Missing prefs fall back to an empty field and an unchecked switch.
    private fun setViewState() {
        val currentBaseUrl = AltureWrapper.prefs?.baseUrl ?: ""
        baseUrlEt.setText(currentBaseUrl)
        val retainBaseUrlDefaultValue = AltureWrapper.prefs?.retainBaseUrl ?: false
        retainBaseUrlSwitch.isChecked = retainBaseUrlDefaultValue
    }

    // The URL is written to prefs at once, unchecked, even if empty; the 500 ms delay only keeps
    // the progress bar visible before the snackbar appears.
    private fun setBaseUrl() {
        val baseUrl = baseUrlEt.text.toString()
        AltureWrapper.prefs?.baseUrl = baseUrl
        runOnUiThread {
            Handler().postDelayed({
                showProgress(false)
                val snackBarFactory = SnackBarFactory()
                val snackBar = snackBarFactory.createErrorSnackBar("Changed url, please restart app", this, Snackbar.LENGTH_LONG)
                snackBar?.show()
            }, 500)
        }
    }

    private fun setupEvents() {
        setBaseUrlButton.setOnClickListener {
            runOnUiThread {
                showProgress(true)
            }
            setBaseUrl()
        }
        // The flag is saved on every toggle, independent of the save button.
        retainBaseUrlSwitch.setOnCheckedChangeListener { _, isChecked ->
            AltureWrapper.prefs?.retainBaseUrl = isChecked
        }
    }

    // The progress bar and the form are shown alternately, never together.
    private fun showProgress(show: Boolean) {
        runOnUiThread {
            prefsProgressBar.visibility = if (show) View.VISIBLE else View.GONE
            settingsFormScrollView.visibility = if (show) View.GONE else View.VISIBLE
        }
    }
}
