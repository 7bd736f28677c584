/*
 * Reopens the app's main screen once the device finishes booting; any other broadcast action is
 * only logged.
 */
package garnerio.info.Garnerio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import garnerio.info.Garnerio.controller.MainActivity

class GarnerioBootReceiver : BroadcastReceiver() {

    private val TAG = GarnerioBootReceiver::class.java.simpleName

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive - Intent Action: ${intent.action!!}")
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            val mainActivityIntent = Intent(context, MainActivity::class.java)
            // NEW_TASK is needed to start an activity from a receiver's context, and SINGLE_TOP
            // reuses MainActivity if it is already on top.
            mainActivityIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(mainActivityIntent)
        }
    }
}
