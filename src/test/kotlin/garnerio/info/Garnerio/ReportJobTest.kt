/*
 * Covers the daily Report records: ReportService creates and reuses them, ReportDetailActivity
 * edits one, and the main screen's drawer lists them. Each test takes its session from
 * SessionService.loadSession. Results are then read back from the default Realm, so assertions
 * check what screens and services stored and not just view state. Dates for other days are built
 * by subtracting the day constant from the current time.
 */
package garnerio.info.Garnerio

import android.content.DialogInterface
import android.content.Intent
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView

import garnerio.info.Garnerio.controller.ReportDetailActivity
import garnerio.info.Garnerio.model.Report
import garnerio.info.Garnerio.model.Session
import garnerio.info.Garnerio.service.ReportService
import garnerio.info.Garnerio.service.SessionService
import garnerio.info.Garnerio.services.AlarmService

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.text.SimpleDateFormat
import java.util.Date

/** Day report and report list. */
@RunWith(RobolectricTestRunner::class)
class ReportJobTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * 24 × 3,600,000 ms = 86,400,000 ms, one day; subtracting it from now gives a moment on the
     * previous day.
     */
    private val day = 24 * 3_600_000L

    @Before
    fun setUp() = newProcess()

    /**
     * The session is loaded before it is read, and the !! fails the test at once if no current
     * session results.
     */
    private fun session(): Session {
        SessionService.loadSession()
        return SessionService.currentSession!!
    }

    @Test
    fun dayPressureAndCheckBoxesAreSavedToTheReport() {
        val report = ReportService.reportForToday(session())
        val detail = Robolectric.buildActivity(ReportDetailActivity::class.java,
                Intent(app, ReportDetailActivity::class.java).putExtra("reportID", report.reportID)).setup().get()

        val dayType = detail.findViewById<TextView>(R.id.dayTypeReport)
        dayType.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks list position 2 and confirms. The test then expects dayPressure 2 and the stressed
        // label, so the chosen position is stored as the pressure value.
        dialog.listView.performItemClick(null, 2, 2L)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        for (box in listOf(R.id.toothacheReport, R.id.openMouthPainReport, R.id.dificultyOpenMouthReport)) {
            detail.findViewById<CheckBox>(box).performClick()
        }

        // The report is looked up again by reportID through a Realm query, so the assertions check
        // the stored object.
        val saved = Realm.getDefaultInstance().where(Report::class.java).equalTo("reportID", report.reportID).findFirst()!!
        assertEquals(2, saved.dayPressure)
        assertEquals(app.getString(R.string.stressed), dayType.text)
        assertTrue(saved.toothache && saved.mouthPain && saved.openMouthDificulty)
    }

    @Test
    fun reportListShowsTheSessionsReportsNewestFirstAndOpensOne() {
        val session = session()
        val yesterday = ReportService.reportForDate(Date(System.currentTimeMillis() - day), session)
        val today = ReportService.reportForToday(session)
        // lateinit is needed because the session is created inside the write block. It is left
        // inactive, so its report must not appear in the current session's list.
        lateinit var closed: Session
        write {
            closed = Realm.getDefaultInstance().createObject(Session::class.java, "closed")
            closed.active = false
        }
        ReportService.reportForToday(closed)

        val main = launchApp().get()
        // Clearing the recorded starts makes the later nextStartedActivity the one launched by the
        // row click, not one started while the app was launching.
        shadowOf(app).clearNextStartedActivities()
        main.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(R.id.navigation_report, 0)
        idle()
        val list = main.findViewById<RecyclerView>(R.id.reportListView)
        val format = SimpleDateFormat("dd MMM yyyy")
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the !!
        // expects both reports to be bound on screen.
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // Rows come newest first, today then yesterday, and each reads the report name plus the
        // date in dd MMM yyyy; the closed session's report is not among them.
        assertEquals(listOf(today.date, yesterday.date).map { "GarneRio Report " + format.format(it) },
                rows.map { it.findViewById<TextView>(R.id.reportName).text.toString() + " " +
                        it.findViewById<TextView>(R.id.reportDateLabel).text })

        rows[0].performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ReportDetailActivity::class.java.name, opened.component!!.className)
        assertEquals(today.reportID, opened.getStringExtra("reportID"))

        // A report without a date is listed without one.
        write { yesterday.date = null }
        // After the date is cleared inside a write, idling gives the list a chance to rebind
        // before its second row is read.
        idle()
        assertEquals("", rowView(list, 1).findViewById<TextView>(R.id.reportDateLabel).text.toString())
    }

    @Test
    fun oneReportPerDayAndSessionCountingTheDailyAlertsFrequency() {
        // The default alarms are created so that alert "1" exists and can have its frequency set
        // to 15 below.
        AlarmService.createDeafultAlarms()
        val session = session()
        lateinit var other: Session
        write {
            alert("1").frequency = 15
            other = Realm.getDefaultInstance().createObject(Session::class.java, "other")
            other.active = false
        }

        val today = ReportService.reportForToday(session)
        // Asking for today twice in the same session returns the same reportID: one report per day
        // and session.
        assertEquals(today.reportID, ReportService.reportForToday(session).reportID)
        // alertsProgrammed comes from the daily alert's frequency, 15 here.
        assertEquals(15, today.alertsProgrammed)
        val yesterday = ReportService.reportForDate(Date(System.currentTimeMillis() - day), session)
        assertNotEquals(today.reportID, yesterday.reportID)
        assertNotEquals(today.reportID, ReportService.reportForToday(other).reportID)
        // The session's reports list holds today's report, then yesterday's, in the order they
        // were created; the other session holds only its own report.
        assertEquals(listOf(today.reportID, yesterday.reportID), session.reports!!.map { it.reportID })
        assertEquals(1, other.reports!!.size)
    }
}
