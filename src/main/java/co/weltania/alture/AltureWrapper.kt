/*
 * Application class that, at startup, creates the shared Prefs held in the companion's prefs field
 * and stores the manifest's productMode meta-data in it; prefs stays null until onCreate runs.
 */
package co.weltania.alture

import android.app.Application
import android.content.pm.PackageManager
import co.weltania.alture.utils.Prefs

class AltureWrapper : Application() {
    companion object {
        var prefs: Prefs? = null
    }

    override fun onCreate() {
        super.onCreate()
        val packageManager = applicationContext.packageManager
        val metaData = packageManager.getApplicationInfo(applicationContext.packageName,
                PackageManager.GET_META_DATA).metaData
        prefs = Prefs(this)
        prefs!!.productMode = metaData.getString("productMode")
    }
}
