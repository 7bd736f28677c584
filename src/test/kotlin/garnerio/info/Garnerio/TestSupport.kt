package garnerio.info.Garnerio

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView

import garnerio.info.Garnerio.model.Alert
import garnerio.info.Garnerio.model.BruxismData
import garnerio.info.Garnerio.model.Report
import garnerio.info.Garnerio.service.AuthenticationService
import garnerio.info.Garnerio.service.ReportService
import garnerio.info.Garnerio.service.SessionService
import garnerio.info.Garnerio.services.AlarmService

import io.realm.Realm

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer

import java.time.Duration
import java.util.Calendar
import java.util.Date

/**
 * Robolectric gives each test a new BruxApplication and files dir, as a new process would have,
 * but the app's Kotlin objects outlive it in the test JVM: put them back as a new process has them.
 */
fun newProcess() {
    // The session is cleared and marked for loading, so the next use reads it from this test's
    // storage and not the previous test's.
    SessionService.currentSession = null
    SessionService.shouldLoadSession = true
    AuthenticationService.loadUser()
    // androidx's FileProvider keeps the roots it read (with the files dir of then) in a static map.
    FileProvider::class.java.getDeclaredField("sCache").let {
        // sCache is a private static field, so it is read through reflection.
        it.isAccessible = true
        (it.get(null) as MutableMap<*, *>).clear()
    }
}

/**
 * Runs everything queued on the main looper up to now: posted work, activity starts and results.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts the app as its launcher does: the activity of the manifest's launcher intent. */
fun launchApp(): ActivityController<out Activity> {
    val app = RuntimeEnvironment.getApplication()
    // This fails if the manifest declares no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val controller = Robolectric.buildActivity(
            Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup()
    // Work posted during startup, such as starting the next screen, runs before the controller is
    // returned.
    idle()
    return controller
}

/** Starts the activity that the last screen started, with the intent it was given. */
fun <T : Activity> startNext(type: Class<T>): ActivityController<T> {
    // Takes the started intent off the queue, so a second call sees the next start, or nothing.
    val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            ?: throw AssertionError("no activity started")
    org.junit.Assert.assertEquals(type.name, intent.component?.className)
    val controller = Robolectric.buildActivity(type, intent).setup()
    idle()
    return controller
}

/** The stored alert of a type. */
fun alert(type: String): Alert = Realm.getDefaultInstance().where(Alert::class.java).equalTo("type", type).findFirst()!!

/** Hands the result of a finished screen to the screen that started it for a result. */
fun returnResult(caller: Activity, screen: Activity) {
    // A result only exists once the screen has called finish().
    org.junit.Assert.assertTrue(screen.isFinishing)
    // The request code is looked up from the intent the screen was started with, so it has to be
    // the screen's own intent.
    shadowOf(caller).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    idle()
}

/**
 * A first launch whose guide was gone through: MainActivity gets the guide's result, clears its
 * first-launch flag and asks for login. Returns the main screen.
 */
fun completeFirstLaunch(): ActivityController<out Activity> {
    val main = launchApp()
    // On first launch this is the guide's intent. RESULT_OK with no data counts as going through
    // the guide.
    val guide = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    shadowOf(main.get()).receiveResult(guide, Activity.RESULT_OK, null)
    idle()
    return main
}

/** Selects an entry of the main screen's drawer, as a tap on it does. */
fun openDrawerItem(main: Activity, itemId: Int) {
    // Runs the item's selection handler as a tap on it would. The drawer itself is not opened.
    main.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(itemId, 0)
    idle()
}

/** Row i of a list, scrolled into view (a frame passes). */
fun rowView(list: RecyclerView, i: Int): View {
    list.scrollToPosition(i)
    // Lets one frame pass so the scrolled-to row gets laid out. Without it,
    // findViewHolderForAdapterPosition gives null and !! throws.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    return list.findViewHolderForAdapterPosition(i)!!.itemView
}

/** Taps row i of a list. */
fun clickRow(list: RecyclerView, i: Int) {
    rowView(list, i).performClick()
    idle()
}

/** Runs block in one Realm write transaction, as the app writes its model objects. */
fun write(block: () -> Unit) {
    val realm = Realm.getDefaultInstance()
    // Realm objects may only be created or changed inside a write transaction.
    realm.beginTransaction()
    block()
    realm.commitTransaction()
}

/**
 * Answers alerts of the current session on the day daysAgo days back as AlertActionsActivity
 * stores an answer: the day's report from ReportService, then for each action ID ("1" relaxed,
 * "2" muscle tension, "3" teeth contact, "4" clenching, "5" grinding) a BruxismData of alertType
 * on it and one more confirmed alert. Returns the report.
 */
fun answerAlerts(daysAgo: Int, vararg actionIDs: String, alertType: Int = 1): Report {
    val day = Calendar.getInstance()
    day.add(Calendar.DAY_OF_YEAR, -daysAgo)
    // Noon keeps the time well inside that day. For example, with daysAgo 1 at 00:30, it gives
    // yesterday at 12:30.
    day.set(Calendar.HOUR_OF_DAY, 12)
    val report = ReportService.reportForDate(day.time, SessionService.currentSession!!)
    write {
        for (id in actionIDs) {
            val data = Realm.getDefaultInstance().createObject(BruxismData::class.java)
            data.alert_type = alertType
            // Any ID other than "1" to "4" is stored as grinding.
            when (id) {
                "1" -> data.relaxed = true
                "2" -> data.muscleTension = true
                "3" -> data.teethContact = true
                "4" -> data.teethClenched = true
                else -> data.teethGrinding = true
            }
            report.bruxismData!!.add(data)
            // Each answer counts as one confirmed alert, so N action IDs add N.
            report.alertsConfirmed += 1
        }
    }
    return report
}

/** The main screen after a completed first launch; the login it then asks for is left aside. */
fun mainScreen(): Activity {
    val main = completeFirstLaunch().get()
    // Drops the pending login start, so later startNext calls see only what the test causes.
    shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    return main
}

/** The alarm the app armed for an alert type (its PendingIntent's data is alarmId://type), or null. */
fun armedAlarm(type: String): ShadowAlarmManager.ScheduledAlarm? {
    val alarms = RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager
    return shadowOf(alarms).scheduledAlarms.firstOrNull {
        shadowOf(it.operation).savedIntent.data == Uri.parse("alarmId://$type")
    }
}

/**
 * Saves the alert of this type active with times after now, as its editor would. Type 1 gets
 * 13:00-17:00 with quiet hours 14:00-15:00 before noon, else 06:00-10:00 with quiet hours
 * 07:00-08:00 (so tomorrow); the other types fire in an hour.
 */
fun setAlertTimesAfterNow(type: String): Alert {
    val alert = alert(type)
    val now = Calendar.getInstance()
    // Before noon the times are 13:00, 14:00, 15:00 and 17:00, all still ahead today. At or after
    // noon they are 06:00, 07:00, 08:00 and 10:00 today, already past, so they fall tomorrow.
    val first = if (now.get(Calendar.HOUR_OF_DAY) < 12) 13 else 6
    fun at(hour: Int) = (now.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0) }.time
    write {
        alert.active = true
        if (type == "1") {
            alert.startTime = at(first)
            alert.startNoAlertTime = at(first + 1)
            alert.endNoAlertTime = at(first + 2)
            alert.endTime = at(first + 4)
        } else {
            // 3_600_000 ms is one hour from now. Seconds are not rounded off.
            val inAnHour = Date(now.timeInMillis + 3_600_000)
            alert.awakeningTime = inAnHour
            alert.reportAlertTime = inAnHour
            alert.biteAlertTime = inAnHour
        }
    }
    return alert
}

/** setAlertTimesAfterNow, then schedules the alert as saving it does; returns its alarm. */
fun armAlert(type: String): ShadowAlarmManager.ScheduledAlarm {
    AlarmService.toggleAlert(setAlertTimesAfterNow(type), RuntimeEnvironment.getApplication())
    // Fails the test if toggleAlert armed nothing for this type.
    return armedAlarm(type) ?: throw AssertionError("no alarm armed for alert type $type")
}

/** AlarmManager fires the alarm: it is taken off and its PendingIntent sent (sounds made playable). */
fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) {
    // Set again because the fired alert may create players that have to start.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
    val alarms = RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager
    shadowOf(alarms).fireAlarm(alarm)
    idle()
}
