/*
 * Runs queued background work that looks up an Alert in Realm by the type named in the intent and
 * posts a notification for it. Callers go through enqueueWork; onHandleWork opens its own Realm,
 * hands the alert to raiseNotification, then closes that Realm.
 */
package garnerio.info.Garnerio.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.controller.AlertActionsActivity
import garnerio.info.Garnerio.model.Alert

import io.realm.Realm

open class NotificationService: JobIntentService() {

    val UNIQUE_JOB_ID = 1337

    companion object {
        /**
         * JobIntentService requires every enqueue for one service class to use the same job ID.
         */
        fun enqueueWork(ctxt: Context, intent: Intent) {
            enqueueWork(ctxt, NotificationService::class.java, 1337, intent)
        }
    }

    override fun onHandleWork(intent: Intent) {
        Log.d(javaClass.simpleName, "I ran!")

        val realm = Realm.getDefaultInstance()

        val alertID = intent.getStringExtra("alertID")

        // The alertID extra is matched against the type field; the !! below throws if no alert has
        // that type.
        val alert = realm.where(Alert::class.java).equalTo("type", alertID).findFirst()

        raiseNotification(alert!!, null)
        realm.close()
    }

    private val CHANNEL_GARNERIO = "channel_garnerio"

    private fun raiseNotification(alert: Alert, e: Exception?) {

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O on, and the lookup avoids creating one that already
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_GARNERIO) == null) {
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_GARNERIO, "GARNERIO", NotificationManager.IMPORTANCE_DEFAULT))
        }

        val builder = NotificationCompat.Builder(this, CHANNEL_GARNERIO)

        builder.setAutoCancel(true)
        // The platform shows no notification without a small icon; the text names the alert.
        builder.setSmallIcon(R.drawable.tooth)
        builder.setContentTitle(getString(R.string.app_name))
        builder.setContentText(getString(alert.helpTitle()))

        if (e == null) {
            val intent = Intent(this, AlertActionsActivity::class.java)
            intent.putExtra("id", alert.type)
            intent.putExtra("alertDate", System.currentTimeMillis())
            // Request code 1 with FLAG_UPDATE_CURRENT makes every posted notification share one
            // PendingIntent, so an older notification opens with the newest alert's extras.
            val pending = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            builder.setContentIntent (pending)
        }

        // Using the type ID as the notification ID makes a new alert of a type replace that type's
        // earlier notification.
        notificationManager.notify(alert.typeID(), builder.build())
    }

}
