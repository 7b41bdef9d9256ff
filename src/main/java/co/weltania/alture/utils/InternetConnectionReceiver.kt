/*
 * Forwards connectivity-change broadcasts to a listener; intents with any other action are
 * ignored, and no network details are passed, so the listener must query the state itself.
 */
package co.weltania.alture.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class InternetConnectionReceiver(private val listener: ConnectionChangedListener) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) {
            listener.onConnectivityChanged()
        }
    }

    interface ConnectionChangedListener {
        fun onConnectivityChanged()
    }
}
