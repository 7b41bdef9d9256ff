// Stand-in for the views that the Kotlin Android Extensions compiler plugin generated for
// layout/preferences.xml; that plugin cannot run with this build's compiler. Each view is looked
// up by its id on the Activity, typed as the layout declares it.
package kotlinx.android.synthetic.main.preferences

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import co.weltania.alture.R

val Activity.baseUrlEt: EditText get() = findViewById(R.id.baseUrlEt)
val Activity.retainBaseUrlSwitch: Switch get() = findViewById(R.id.retainBaseUrlSwitch)
val Activity.setBaseUrlButton: Button get() = findViewById(R.id.setBaseUrlButton)
val Activity.prefsProgressBar: ProgressBar get() = findViewById(R.id.prefsProgressBar)
val Activity.settingsFormScrollView: ScrollView get() = findViewById(R.id.settingsFormScrollView)
