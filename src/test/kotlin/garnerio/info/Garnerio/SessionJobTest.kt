/*
 * Takes sessions through their lifecycle: a week of answered alerts, closing a finished session on
 * relaunch, listing closed sessions in the archive, and the validity and finishing rules in
 * SessionService. halfRelaxedDay is the set of answers passed to answerAlerts for each day, and
 * seven days of it give the moderate diagnosis. The validity test then edits stored reports, and
 * the session's modality and duration, inside write blocks. After each edit it reads
 * isValidSession and isFinishedSession again.
 */
package garnerio.info.Garnerio

import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.controller.DashbordFragmentBasedActivity
import garnerio.info.Garnerio.controller.DiagnosisActivity
import garnerio.info.Garnerio.controller.SessionListActivity
import garnerio.info.Garnerio.model.Session
import garnerio.info.Garnerio.service.SessionService
import garnerio.info.Garnerio.services.AlarmService
import garnerio.info.Garnerio.tools.BruxismDiagnosis
import garnerio.info.Garnerio.tools.GarnerioVersion

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.text.SimpleDateFormat
import java.util.Date

/** Session end and archived sessions, with the session validity rules. */
@RunWith(RobolectricTestRunner::class)
class SessionJobTest {

    @Before
    fun setUp() = newProcess()

    private val app get() = RuntimeEnvironment.getApplication()

    /** A day of 12 answered alerts (of 20), six of them relaxed. */
    private val halfRelaxedDay = Array(12) { if (it < 6) "1" else "2" }

    @Test
    fun finishedValidSessionIsClosedWithItsDiagnosisAndANewOneOffered() {
        mainScreen()
        val session = SessionService.currentSession!!
        (1..7).forEach { answerAlerts(it, *halfRelaxedDay) }

        // A relaunch with a finished, valid session deactivates it and stores its diagnosis before
        // the dialog offering a new session appears.
        launchApp()
        assertFalse(session.active!!)
        assertEquals(BruxismDiagnosis.MODERATE.value, session.diagnosisCode)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.ask_garnerio_termine_sessione),
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming must leave exactly one active session, a new one, which is also
        // SessionService's current session.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        val active = Realm.getDefaultInstance().where(Session::class.java).equalTo("active", true).findAll()
        assertEquals(1, active.size)
        assertNotEquals(session.sessionID, active.first()!!.sessionID)
        assertEquals(active.first()!!.sessionID, SessionService.currentSession!!.sessionID)
        // The check passes if either condition holds, so it succeeds at any time of day the test
        // runs.
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From 22:00 to 23:00 the report's entry is tomorrow's, kept for later, and no alarm is armed.
        assertTrue(shadowOf(alarms).scheduledAlarms.isNotEmpty() || AlarmService.reportAlert()!!.hasSchedule())
    }

    @Test
    fun archiveListsClosedSessionsAndOpensTheirDashboard() {
        val main = mainScreen()
        // The first session is closed with no reports and so is listed as Not enough data; the
        // second gets a full week and is listed as Moderate bruxism.
        SessionService.closeSession()
        SessionService.loadSession()
        val valid = SessionService.currentSession!!
        (1..7).forEach { answerAlerts(it, *halfRelaxedDay) }
        SessionService.closeSession()
        SessionService.loadSession()

        openDrawerItem(main, R.id.navigation_menu)
        // Row 1 of the drawer's menu list opens the session list.
        clickRow(main.findViewById(R.id.menuListView), 1)
        val list = startNext(SessionListActivity::class.java).get().findViewById<RecyclerView>(R.id.sessionListView)
        assertEquals(2, list.adapter!!.itemCount)
        val rows = (0..1).map { rowView(list, it) }
        val today = SimpleDateFormat("dd MMM yyyy").format(Date())
        // Both sessions were created today, so every row is named with today's date in dd MMM
        // yyyy.
        rows.forEach { assertEquals(today, it.findViewById<TextView>(R.id.sessionName).text.toString()) }
        val labels = rows.map { it.findViewById<TextView>(R.id.diagnosisTextView) }
        assertEquals(listOf("Not enough data", "Moderate bruxism"), labels.map { it.text.toString() })

        // A session without enough data shows a toast instead of opening a diagnosis page.
        labels[0].performClick()
        assertEquals("Not enough data", ShadowToast.getTextOfLatestToast())
        labels[1].performClick()
        assertEquals("diagnosis-moderate-bruxism", startNext(DiagnosisActivity::class.java).get().intent.getStringExtra("page"))

        // Tapping the session name opens that session's dashboard with its sessionID extra, and
        // the dashboard's diagnosis button opens the same page as the archive label.
        rows[1].findViewById<View>(R.id.sessionName).performClick()
        val dashboard = startNext(DashbordFragmentBasedActivity::class.java).get()
        assertEquals(valid.sessionID, dashboard.intent.getStringExtra("sessionID"))
        dashboard.findViewById<View>(R.id.diagnosisButton).performClick()
        assertEquals("diagnosis-moderate-bruxism", startNext(DiagnosisActivity::class.java).get().intent.getStringExtra("page"))
    }

    @Test
    fun sessionIsValidPerModalityAndFinishedAtItsDuration() {
        SessionService.loadSession()
        val session = SessionService.currentSession!!
        // Six days of answers are not enough; the seventh makes the session valid and also
        // finished at the default duration.
        val reports = (1..6).map { answerAlerts(it, *halfRelaxedDay) }.toMutableList()
        assertFalse(SessionService.isValidSession())
        reports += answerAlerts(7, *halfRelaxedDay)
        assertTrue(SessionService.isValidSession())
        assertTrue(SessionService.isFinishedSession)

        // research: every report at 60 % or more, the percent rounded down
        fun researchWith(programmed: Int, confirmed: Int): Boolean {
            write { reports[0].alertsProgrammed = programmed; reports[0].alertsConfirmed = confirmed }
            return SessionService.isValidSession()
        }
        // Worked cases of the 60 % rule on report 0: 5 of 8 is 62.5 % and passes; 4 of 7 is 57.1 %
        // and fails; 120 of 200 is exactly 60 % and passes; 119 of 200 is 59.5 %, rounded down to
        // 59, and fails; 0 of 0 fails.
        assertEquals(listOf(true, false, true, false, false), listOf(researchWith(8, 5), researchWith(7, 4),
                researchWith(200, 120), researchWith(200, 119), researchWith(0, 0)))
        // With report 0 left at 0 of 0 the session is invalid, so the diagnosis is insufficient
        // data and the session is not finished.
        assertEquals(BruxismDiagnosis.INSUFFICIENT_DATA, SessionService.diagnosisCode())
        assertFalse(SessionService.isFinishedSession)

        // advanced: 12 confirmed alerts on each of 7 reports, whatever was programmed
        write { session.modality = GarnerioVersion.ADVANCED.version; reports.forEach { it.alertsProgrammed = 100; it.alertsConfirmed = 12 } }
        assertTrue(SessionService.isValidSession())
        write { reports[0].alertsConfirmed = 11 }
        assertFalse(SessionService.isValidSession())

        // other modalities: any 7 reports
        for (modality in listOf(GarnerioVersion.BASIC, GarnerioVersion.RIEDUCATION)) {
            // Confirmations are set to zero, so validity here rests only on there being seven
            // reports.
            write { session.modality = modality.version; reports.forEach { it.alertsConfirmed = 0 } }
            assertTrue(SessionService.isValidSession())
        }

        // a valid session finishes only once it has its duration's reports; continuous ones never
        fun finishedWith(duration: Int): Boolean {
            write { session.duration = duration }
            return SessionService.isFinishedSession
        }
        // With seven reports, duration 7 finishes; 15 needs more reports; -1 and 999 both give
        // false.
        assertEquals(listOf(true, false, false, false), listOf(7, 15, -1, 999).map { finishedWith(it) })
    }
}
