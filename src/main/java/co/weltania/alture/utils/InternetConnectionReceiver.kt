package co.weltania.alture.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class InternetConnectionReceiver(private val receiver: ConnectionChangedListener) : BroadcastReceiver() {

    /**
     * Other actions and a null intent are ignored. The listener gets no details, only a signal to
     * check again.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) {
            receiver.onConnectivityChanged()
        }
    }

    interface ConnectionChangedListener {
        fun onConnectivityChanged()
    }
}
