/*
 * Robolectric tests of AlarmService scheduling, checked against the shadow alarm manager. Each
 * test starts from newProcess, and every test except the boot test creates the default alerts and
 * loads a session. The tests then check three things: the armed alarm, the stored Scheduler
 * entries, and what firing starts. Alerts are addressed by string type "1" to "5". Sound is
 * checked through the MediaPlayer instances that ShadowMediaPlayer's create listener collects.
 * Times are compared as milliseconds since midnight through timeOfDay, so the calendar date does
 * not matter.
 */
package garnerio.info.Garnerio

import android.content.Intent
import android.media.MediaPlayer

import garnerio.info.Garnerio.controller.AlertActionsActivity
import garnerio.info.Garnerio.controller.MainActivity
import garnerio.info.Garnerio.controller.ReportDetailActivity
import garnerio.info.Garnerio.model.Scheduler
import garnerio.info.Garnerio.service.ReportService
import garnerio.info.Garnerio.service.SessionService
import garnerio.info.Garnerio.services.AlarmService

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

import java.util.Calendar
import java.util.Date

/** Schedule and fire alerts. */
@RunWith(RobolectricTestRunner::class)
class AlarmJobTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L

    @Before
    fun setUp() = newProcess()

    /**
     * Milliseconds since local midnight; for example, 01:30:00.250 gives (90 × 60) × 1000 + 250 =
     * 5 400 250.
     */
    private fun timeOfDay(date: Date) = Calendar.getInstance().run {
        time = date
        ((get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE)) * 60 + get(Calendar.SECOND)) * 1000L + get(Calendar.MILLISECOND)
    }

    private fun defaults() {
        AlarmService.createDeafultAlarms()
        SessionService.loadSession()
    }

    @Test
    fun schedulingArmsTheFirstEntryAndFiringPlaysRearmsAndOpensTheAnswerScreen() {
        defaults()
        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // Runs before scheduleAlerts, so the schedule is built from the times it sets.
        setAlertTimesAfterNow("1")
        AlarmService.scheduleAlerts(app)

        val daily = alert("1")
        val alarm = armedAlarm("1")!!
        val entries = daily.scheduler!!.map { it.fireDate!! }
        // The 19 stored entries plus the armed one make the 20 checked below; the armed one is
        // earlier than every stored entry.
        assertEquals(19, entries.size)
        // The alarm must be exact and allowed to fire while the device idles.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        assertTrue(alarm.isAllowWhileIdle)
        assertTrue(entries.all { it.time > alarm.triggerAtMs })
        // 20 entries within 24 hours, shared 1h : 2h between the spans before and after the quiet hours.
        val all = entries + Date(alarm.triggerAtMs)
        assertTrue(all.all { it.time > System.currentTimeMillis() && it.time < System.currentTimeMillis() + 24 * hour })
        // until excludes each span's end, so an entry exactly at the start of the quiet hours
        // counts in neither span.
        val before = all.count { timeOfDay(it) in timeOfDay(daily.startTime!!) until timeOfDay(daily.startNoAlertTime!!) }
        val after = all.count { timeOfDay(it) in timeOfDay(daily.endNoAlertTime!!) until timeOfDay(daily.endTime!!) }
        // 6 + 14 = 20: six entries fall before the quiet hours and fourteen after them.
        assertEquals(listOf(6, 14), listOf(before, after))

        val firedAt = System.currentTimeMillis()
        // Firing must start exactly one player, arm the earliest stored entry and remove it from
        // the list, leaving 18.
        fire(alarm)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)
        assertEquals(entries.minOf { it.time }, armedAlarm("1")!!.triggerAtMs)
        assertEquals(18, daily.scheduler!!.size)
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(AlertActionsActivity::class.java.name, screen.component!!.className)
        assertEquals("1", screen.getStringExtra("id"))
        // alertDate must be the firing time, so it must lie between the moment before fire and
        // now.
        assertTrue(screen.getLongExtra("alertDate", 0) in firedAt..System.currentTimeMillis())
    }

    @Test
    fun awakeningAndReportAlarmsOpenTheirScreens() {
        defaults()
        // Today's report is made first, so the report alarm's reportID can be compared with it.
        val report = ReportService.reportForToday(SessionService.currentSession!!)

        // Types 3 and 4 are fired one at a time, so each started screen is read before the next
        // fire.
        fire(armAlert("3"))
        val answer = shadowOf(app).nextStartedActivity
        assertEquals(AlertActionsActivity::class.java.name, answer.component!!.className)
        assertEquals("3", answer.getStringExtra("id"))
        assertTrue(answer.getLongExtra("alertDate", 0) > 0)

        fire(armAlert("4"))
        val detail = shadowOf(app).nextStartedActivity
        assertEquals(ReportDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("4", detail.getStringExtra("id"))
        assertEquals(report.reportID, detail.getStringExtra("reportID"))
    }

    @Test
    fun firingTheDaysLastEntryMakesTomorrowsEntriesAndArmsTheFirst() {
        defaults()
        // With frequency 1, arming leaves the scheduler empty, so the armed alarm is the day's
        // last entry.
        write { alert("1").frequency = 1 }
        val last = armAlert("1")
        assertEquals(0, alert("1").scheduler!!.size)

        fire(last)
        val next = armedAlarm("1")!!.triggerAtMs
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        val armedDay = Calendar.getInstance().apply { timeInMillis = next }
        // Compares day of year; both sides come from Calendar, so a year boundary still matches.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), armedDay.get(Calendar.DAY_OF_YEAR))
        assertTrue(timeOfDay(Date(next)) in timeOfDay(alert("1").endNoAlertTime!!) until timeOfDay(alert("1").endTime!!))
    }

    @Test
    fun staleHeadEntriesAreDroppedByDailyAndNightlyButStopTheOtherTypes() {
        defaults()
        val realm = Realm.getDefaultInstance()
        // Types 2 and 5 are created here on top of the defaults.
        AlarmService.createNightlyAlert(realm)
        AlarmService.createBiteAlert(realm)
        val now = System.currentTimeMillis()
        write {
            for (type in listOf("1", "2", "3", "4", "5")) {
                // Each type gets two entries in the past and then one an hour ahead, in that
                // order.
                for (at in listOf(now - 2 * hour, now - hour, now + hour)) {
                    alert(type).scheduler!!.add(realm.createObject(Scheduler::class.java).apply { fireDate = Date(at) })
                }
            }
        }

        for (type in listOf("1", "2")) {
            // For daily and nightly alerts, schedule() skips the past entries, returns the future
            // one and removes all three.
            assertEquals(now + hour, alert(type).schedule()!!.fireDate!!.time)
            assertEquals(0, alert(type).scheduler!!.size)
        }
        for (type in listOf("3", "4", "5")) {
            // For the other types, a past entry at the head makes schedule() return null and
            // leaves all three entries in place.
            assertNull(alert(type).schedule())
            assertEquals(3, alert(type).scheduler!!.size)
        }
    }

    @Test
    fun awakeningAndReportAlarmsGoToTheNextOccurrenceOfTheirTime() {
        defaults()
        val now = System.currentTimeMillis()
        write {
            // Type 3 is inactive by default, so it is activated here in order to be armed.
            alert("3").active = true
            // Two hours ago must roll over to tomorrow; the report time an hour ahead stays today.
            alert("3").awakeningTime = Date(now - 2 * hour)
            alert("4").reportAlertTime = Date(now + hour)
        }
        AlarmService.scheduleAlerts(app)

        for ((type, time) in listOf("3" to alert("3").awakeningTime!!, "4" to alert("4").reportAlertTime!!)) {
            val armed = armedAlarm(type)!!.triggerAtMs
            assertTrue(armed > now && armed <= now + 24 * hour)
            // Only the time of day is compared, since the armed date may be today or tomorrow.
            assertEquals(timeOfDay(time), timeOfDay(Date(armed)))
        }
    }

    @Test
    fun nightlyEntriesFallInTheNightAroundItsQuietHours() {
        defaults()
        AlarmService.createNightlyAlert(Realm.getDefaultInstance())
        // 22:00-06:00 with quiet hours 02:00-05:00 and 2 alerts: one in each 4h and 1h span.
        AlarmService.createScheduler(alert("2"), app)
        val entries = alert("2").scheduler!!.map { it.fireDate!! }
        assertEquals(2, entries.size)
        // The first entry falls between 22:00 and 02:00, possibly after midnight.
        assertTrue(timeOfDay(entries[0]) >= 22 * hour || timeOfDay(entries[0]) < 2 * hour)
        assertTrue(timeOfDay(entries[1]) in 5 * hour until 6 * hour)
        // Less than 8 hours apart keeps both entries inside one night.
        assertTrue(entries[1].time - entries[0].time < 8 * hour)
    }

    @Test
    fun quietHoursCoveringTheWholeWindowAreRefused() {
        defaults()
        val daily = alert("1")
        // Only the hour is set; the date, minutes and seconds stay those of now.
        fun at(hourOfDay: Int) = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hourOfDay) }.time
        write {
            // Quiet hours from 09:00 to 13:00 cover the whole window from 10:00 to 12:00.
            daily.startTime = at(10)
            daily.endTime = at(12)
            daily.startNoAlertTime = at(9)
            daily.endNoAlertTime = at(13)
        }

        // Turning the alert on must fail with the scheduling-error toast, store no entries and arm
        // nothing.
        AlarmService.toggleAlert(daily, app)
        assertEquals(app.getString(R.string.alert_scheduling_erorr), ShadowToast.getTextOfLatestToast())
        assertEquals(0, daily.scheduler!!.size)
        assertNull(armedAlarm("1"))
    }

    @Test
    fun pausedSessionNeitherFiresNorArms() {
        defaults()
        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val alarm = armAlert("1")
        // Paused after arming, so the armed alarm is still there to fire.
        SessionService.pauseSession()

        // Firing while paused starts no screen, plays no sound, does not rearm and keeps all 19
        // entries.
        fire(alarm)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(players.isEmpty())
        assertNull(armedAlarm("1"))
        assertEquals(19, alert("1").scheduler!!.size)

        AlarmService.scheduleAlerts(app)
        // The report alarm is not armed while paused either.
        assertNull(armedAlarm("4"))

        // Nor does its broadcast when no session is loaded.
        SessionService.currentSession = null
        SessionService.shouldLoadSession = false
        // Sends the alarm's PendingIntent directly; idle then lets the broadcast run before the
        // checks.
        alarm.operation!!.send()
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(players.isEmpty())
    }

    @Test
    fun bootCompletedOpensTheMainScreen() {
        launchApp()
        // Clears what the launch started, so the next started activity comes from the boot
        // broadcast.
        shadowOf(app).clearNextStartedActivities()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
