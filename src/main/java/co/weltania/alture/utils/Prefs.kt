/*
 * Wraps the private "credentials" SharedPreferences in typed properties, each reading and writing
 * its own key directly, with setters saved asynchronously by apply. Construction first runs a
 * version check: when this build's number exceeds the stored one, the base URL is reset to
 * DEFAULT_URL unless retainBaseUrl is set.
 */
package co.weltania.alture.utils

import android.content.Context

import timber.log.Timber

const val DEFAULT_URL = "https://alture-app.example/landing/app"

class Prefs(context: Context) {

    private val prefs = context.getSharedPreferences("credentials",Context.MODE_PRIVATE)

    val optimizeProductMode = "optimize"
    val maintainProductMode = "maintain"

    /**
     * Reads DEFAULT_URL until a value has been stored.
     */
    var baseUrl: String
        get() = prefs.getString("baseUrl", DEFAULT_URL)!!
        set(value) {prefs.edit().putString("baseUrl", value).apply()}

    var lastLaunchedVersion: Int
        get() = prefs.getInt("lastLaunchedVersion", 0)
        set(value) {prefs.edit().putInt("lastLaunchedVersion", value).apply()}

    var lastUserName: String
        get() = prefs.getString("lastUsedUsername", "")!!
        set(value) {prefs.edit().putString("lastUsedUsername", value).apply()}

    var lastToken: String
        get() = prefs.getString("token", "")!!
        set(value) {prefs.edit().putString("token", value).apply()}

    var productMode: String
        get() = prefs.getString("productMode", "")!!
        set(value) {prefs.edit().putString("productMode", value).apply()}

    var retainBaseUrl: Boolean
        get() = prefs.getBoolean("retainBaseUrl", false)
        set(value) {prefs.edit().putBoolean("retainBaseUrl", value).apply()}

    init {
        val currentVersion = 208
        val lastLaunchedVersion = prefs.getInt("lastLaunchedVersion", 0)
        Timber.d("lastLaunchedVersion: %s", "$lastLaunchedVersion")
        Timber.d("currentVersion: %s", "$currentVersion")

        val editor = prefs.edit()

        // Example: a fresh install stores 0, and 208 > 0, so the URL is reset; a relaunch of the
        // same build sees 208 > 208 as false and keeps any stored URL.
        if (currentVersion > lastLaunchedVersion && !retainBaseUrl) {
           Timber.d("Launched new version of the app. Overriding baseUrl in shared Preferences")
           editor.putString("baseUrl", DEFAULT_URL)
        }

        // Written even when the reset is skipped, so the next launch of this build no longer
        // counts as new.
        editor.putInt("lastLaunchedVersion", currentVersion)
        editor.apply()
    }
}
