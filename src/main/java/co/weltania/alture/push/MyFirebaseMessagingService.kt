/*
 * Receives Firebase Cloud Messaging callbacks: new tokens are saved to the shared Prefs, and
 * pushes carrying a notification payload are shown as system notifications that open WebActivity
 * with the push's url data value. On Android O and later it registers the notification channel
 * before each post, and the small icon depends on the stored product mode.
 */
package co.weltania.alture.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import co.weltania.alture.AltureWrapper
import co.weltania.alture.R
import co.weltania.alture.webView.WebActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The token is dropped silently if AltureWrapper.prefs has not been set.
     */
    override fun onNewToken(token: String) {
        Timber.d("NEW_TOKEN %s", token)
        super.onNewToken(token)
        AltureWrapper.prefs?.lastToken = token
    }

    /**
     * Data-only pushes are ignored; only a message with a notification payload reaches
     * sendNotificationMessage.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        if (remoteMessage!!.notification != null) {
            sendNotificationMessage(remoteMessage)
        }
    }

    internal fun sendNotificationMessage(remoteMessage: RemoteMessage?) {
        val intent = Intent(this, WebActivity::class.java)
        // CLEAR_TASK together with NEW_TASK makes a tap on the notification start WebActivity in a
        // fresh task, discarding the activities that were already there.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // A push without a url key still opens WebActivity, with an empty url extra.
        val urlFromPush = remoteMessage!!.data["url"] ?: ""
        Timber.d("SEND NOTIFICATION MESSAGE URL FROM PUSH %s", urlFromPush)
        intent.putExtra("url", urlFromPush)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "atlas_copco"
            val description = "Updates from the service"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // The channel id and name are both atlas_copco, the same id the builder below uses;
            // the vibration pattern alternates off and on durations in milliseconds.
            val mChannel = NotificationChannel(name.toString(), name, importance)
            mChannel.description = description
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            mChannel.enableVibration(true)
            mChannel.vibrationPattern = longArrayOf(
                100, 200, 300, 400, 500,
                400, 300, 200, 400
            )
            mChannel.setShowBadge(false)
            manager.createNotificationChannel(mChannel)
        }
        // The id is the low 32 bits of the clock, so each push adds a notification; two in the
        // same millisecond replace each other. It is also the request code, so each notification
        // keeps its own PendingIntent and opens its own push URL.
        val notificationId = System.currentTimeMillis().toInt()
        val contentIntent = PendingIntent.getActivity(
            this, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(this, "atlas_copco")
        val productMode = AltureWrapper.prefs?.productMode
        // If prefs is null, both sides are null and equal, so the optimize icon is chosen;
        // otherwise the maintain icon shows whenever productMode differs from optimizeProductMode.
        builder.setSmallIcon(if (productMode == AltureWrapper.prefs?.optimizeProductMode) R.mipmap.ic_launcher_optimize else R.mipmap.ic_launcher_maintain)
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        // These non-null assertions rely on the notification check in onMessageReceived.
        builder.setContentText(remoteMessage.notification!!.body)
        builder.setContentTitle(remoteMessage.notification!!.title)
        builder.setContentIntent(contentIntent)
        builder.setAutoCancel(true)
        manager.notify(notificationId, builder.build())
    }
}
