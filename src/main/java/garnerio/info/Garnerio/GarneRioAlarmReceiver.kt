/*
 * Handles each fired alarm and arms the next one. onReceive loads the session if needed and
 * returns while it is paused. Otherwise it finds the Alert whose type equals the alertID extra and
 * plays its sound. By type, it then decides whether to create tomorrow's alerts, whether to arm
 * the next schedule and which activity to open. scheduleAlarms points its PendingIntent back at
 * this receiver, so each alarm it arms returns here and can arm the following one. Both paths read
 * SessionService state, so loadSession runs before isPaused or isFinishedSession are checked.
 */
package garnerio.info.Garnerio

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log

import garnerio.info.Garnerio.controller.AlertActionsActivity
import garnerio.info.Garnerio.controller.MainActivity
import garnerio.info.Garnerio.controller.ReportDetailActivity
import garnerio.info.Garnerio.model.Alert
import garnerio.info.Garnerio.model.Report
import garnerio.info.Garnerio.model.Scheduler
import garnerio.info.Garnerio.model.Sound
import garnerio.info.Garnerio.service.ReportService
import garnerio.info.Garnerio.service.SessionService
import garnerio.info.Garnerio.services.AlarmService
import garnerio.info.Garnerio.tools.GarnerioVersion

import io.realm.Realm

import java.util.Calendar
import java.util.Date

class GarneRioAlarmReceiver : BroadcastReceiver() {
    
    val TAG = GarneRioAlarmReceiver::class.java.simpleName
    /**
     * Context of the current broadcast, set in onReceive after the pause check. playSound and the
     * intent builders read it, so playSound relies on onReceive having run first.
     */
    private var ctx : Context? = null
    
    override fun onReceive(context: Context, intent: Intent) {

        Log.d(TAG, "onReceive")
        if(SessionService.shouldLoadSession) {
            SessionService.loadSession()
        }
        // A paused session, or none, stops here, before any sound or rescheduling, so no further
        // alarm is armed from this broadcast.
        if(SessionService.isPaused) {
            return
        }

        this.ctx = context

        val realm = Realm.getDefaultInstance()
        // The alertID extra is matched against Alert.type, and the first matching Alert drives the
        // sound, the schedule and the choice of activity.
        val alertID = intent.getStringExtra("alertID")
        val alertForNotification = realm!!.where(Alert::class.java).equalTo("type",alertID).findFirst()!!
        playSound(alertForNotification.sound)
        // With no current session the modality falls back to 0, so the activity-opening path below
        // runs unless the session's modality is RIEDUCATION.
        val modality = SessionService.currentSession?.modality ?: 0
        var nextSchedule = alertForNotification.schedule()
        // Each branch yields the activity to open, or null for none. Type 4 opens the report
        // detail without rescheduling, types 1 and 3 rearm alarms, and any other type opens
        // nothing.
        val nextIntent = when(alertID)  {
            "4" -> {
                Intent(ctx!!, ReportDetailActivity::class.java)
            }
            "1" ->
            {
                if(!SessionService.isFinishedSession) {
                    Log.d(TAG, "schedule "+nextSchedule)
                    if (nextSchedule == null) {
                        // we need to add one for starting next day tomorow
                        AlarmService.createAlertsForTomorow(alertForNotification,ctx!!)
                        // schedule() is read again so the schedulers just added for tomorrow can
                        // be armed in this same broadcast.
                        nextSchedule = alertForNotification.schedule()
                        Log.d(TAG, "schedule "+nextSchedule)
                    }
                    if (nextSchedule != null) {
                        Log.d(TAG, "OK we have schedule ${nextSchedule.fireDate}")
                        scheduleAlarms(ctx!!, nextSchedule)
                    } else {
                        Log.e(TAG, "Something very wrong succeeded ${alertForNotification.toString()}")
                    }
                    if (SessionService.shouldShowAlert()) {
                        Log.d(TAG, "Prepared intent")
                        Intent(ctx!!, AlertActionsActivity::class.java)
                    }
                    else {
                        null
                    }
                }
                else {
                    Log.v(TAG,"Still have some alerts for today ${alertForNotification.scheduler?.toString()}")
                    // Even in a finished session, remaining schedulers keep the chain going: the
                    // next one is armed. The user lands on MainActivity only when none are left.
                    if(alertForNotification.scheduler!!.size > 0) {
                        scheduleAlarms(ctx!!, alertForNotification.schedule()!!)
                        if (SessionService.shouldShowAlert()) {
                            Intent(ctx!!, AlertActionsActivity::class.java)
                        }
                        else {
                            null
                        }
                    }
                    else {
                        Intent(ctx!!, MainActivity::class.java)
                    }

                }
            }
            "3" ->
            {
                if (!SessionService.isFinishedSession) {
                    // Type 3 only creates tomorrow's alerts here and does not call scheduleAlarms
                    // itself.
                    AlarmService.createAlertsForTomorow(alertForNotification,ctx!!)
                    Log.d(TAG, "schedule "+alertForNotification.schedule())
                    if(SessionService.shouldShowAlert()) {
                        Intent(ctx!!, AlertActionsActivity::class.java)
                    }
                    else {
                        null
                    }
                }
                else {
                    null
                }
            }
            else -> {
                null
            }
        }
        // In RIEDUCATION modality the chosen intent is dropped, so no activity opens, though the
        // sound and any rescheduling above have already happened.
        if(modality == GarnerioVersion.RIEDUCATION.version) {
            Log.d(TAG,"Modality Rieducation $modality")
            // TODO if rieducation action is needed we should process that here
        }
        else {
            if (nextIntent != null) {
                nextIntent.putExtra("id", alertID)
                // NEW_TASK is needed to start an activity from a receiver's context. The extras
                // carry the alert type, the firing time in epoch milliseconds and, when the
                // session has reports, the last report's ID.
                nextIntent.flags = Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                val now = Date()
                nextIntent.putExtra("alertDate", now.time)
                val reports = ReportService.reportsForCurrentSession()
                if (reports != null && reports.size > 0) {
                    val lastReport: Report? = reports.last()
                    val lastReportID = lastReport?.reportID
                    if (lastReportID != null) {
                        nextIntent.putExtra("reportID", lastReportID)
                    }
                }
                Log.d(TAG, "Starting intent $nextIntent")

                ctx!!.startActivity(nextIntent)
            }
        }
        realm.close()
    }

    /**
     * A null sound plays nothing. Otherwise identifier() supplies the resource passed to
     * MediaPlayer.create, and any exception while starting is only printed.
     */
    fun playSound(currentSound: Sound?) {
        if(currentSound != null) {
            val currentSoundIdentifier = currentSound.identifier()
            var mp: MediaPlayer = MediaPlayer.create(ctx,currentSoundIdentifier)
            try {
                if (mp.isPlaying) {
                    mp.stop();
                    mp.release();
                    mp = MediaPlayer.create(ctx,currentSoundIdentifier)
                }
                // The player is released once the sound has played.
                mp.setOnCompletionListener { it.release() }
                mp.start();
            } catch (e: Exception) {
                e.printStackTrace();
            }
        }
    }
    companion object {
        /**
         * Arms one exact wake-up alarm at schedule.fireDate, and does nothing while the session is
         * paused.
         */
        fun scheduleAlarms(ctxt: Context, schedule: Scheduler) {
            if(SessionService.shouldLoadSession) {
                SessionService.loadSession()
            }
            if(!SessionService.isPaused) {
                Log.d("GarneRioAlarmReceiver","schedule "+schedule.requestCode)
                val alarmManager = ctxt.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val alarmIntent = Intent(ctxt, GarneRioAlarmReceiver::class.java)
                alarmIntent.data = Uri.parse("alarmId://${schedule.requestCode}")
                alarmIntent.putExtra("alertID", schedule.alertID)
                alarmIntent.putExtra("requestCode",schedule.requestCode)
                val pending = PendingIntent.getBroadcast(ctxt, schedule.requestCode, alarmIntent, 0)
                val calendar: Calendar = Calendar.getInstance()
                Log.v("GarneRioAlarmReceiver",schedule.toString())
                Log.v("GarneRioAlarmReceiver","this alert fire date ${schedule.fireDate?.toString()}")
                calendar.time = schedule.fireDate!!
                val alarmClock = AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), null)
                // setExactAndAllowWhileIdle fires at the exact time even in Doze. AlarmClockInfo
                // only carries the trigger time here, and nextAlarmClock is read just for logging.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmClock.triggerTime, pending)
                val nextAlert = alarmManager.nextAlarmClock?.triggerTime
                if (nextAlert != null) {
                    Log.v("GarneRioAlarmReceiver","Next Alert scheduled "+Date(nextAlert).toString())
                }
                else {
                    Log.v("GarneRioAlarmReceiver","Oooops! No Next Alert scheduled ")
                }
            }
            else {
                Log.v("GarneRioAlarmReceiver","Session in pause or null")
            }
        }
    }
}
