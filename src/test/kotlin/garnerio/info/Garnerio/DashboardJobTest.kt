/*
 * Exercises the dashboard through its screens and then calls Statistics directly. The UI tests
 * seed answers with answerAlerts and edit stored reports inside write blocks. They then follow
 * dashboard rows and buttons into the saved-data, pain-zone and diagnosis screens and read their
 * text. The Statistics tests build the class on the default Realm for one session. They check
 * per-report counts, session totals, rounded-down means and the not-relaxed thresholds of
 * diagnosisCode.
 */
package garnerio.info.Garnerio

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.controller.DiagnosisActivity
import garnerio.info.Garnerio.controller.PainZonesActivity
import garnerio.info.Garnerio.controller.SavedDataActivity
import garnerio.info.Garnerio.model.PainZone
import garnerio.info.Garnerio.model.PainZoneItem
import garnerio.info.Garnerio.model.Report
import garnerio.info.Garnerio.model.Statistics
import garnerio.info.Garnerio.service.ReportService
import garnerio.info.Garnerio.service.SessionService
import garnerio.info.Garnerio.tools.BruxismDiagnosis

import io.realm.Realm
import io.realm.RealmList

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Dashboard and diagnosis, with the statistics and diagnosis rules they show. */
@RunWith(RobolectricTestRunner::class)
class DashboardJobTest {

    @Before
    fun setUp() = newProcess()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    @Test
    fun dashboardOpensConditionStatisticsAndTheSessionsPainZones() {
        val main = mainScreen()
        openDrawerItem(main, R.id.navigation_dashboard)
        val actions = main.findViewById<RecyclerView>(R.id.dashboardListView)
        // There are six dashboard actions: row 1 opens the condition statistics and row 5 opens
        // the session's pain zones.
        assertEquals(6, actions.adapter!!.itemCount)
        clickRow(actions, 1)
        // With no reports yet, row 1 only shows a toast and starts no screen.
        assertEquals(app.getString(R.string.no_reports_for_session_message), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        // An earlier day gets one relaxed and two muscle tension answers, and today gets one
        // tension answer. Today's first answer then gets pain zone 4 at intensity 2.
        answerAlerts(1, "1", "2", "2")
        val today = answerAlerts(0, "2")
        write { today.bruxismData!!.first()!!.painZones!!.add(PainZone().apply { painZone = 4; painIntensity = 2 }) }

        clickRow(actions, 1)
        val saved = startNext(SavedDataActivity::class.java).get()
        assertEquals("MUSCLE TENSION", text(saved.window.decorView, R.id.frequencySubtitle))
        assertEquals("Alerts programmed: 20", text(saved.window.decorView, R.id.programmedAlertsLabel))
        // This is the session total: 3 tension answers of 4 answered, or 75 %.
        assertEquals("3 - 4 (75%)", text(saved.window.decorView, R.id.reportDateLabel))
        assertEquals("file:///android_asset/html/en/legend.html",
                shadowOf(saved.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        val rows = saved.findViewById<RecyclerView>(R.id.savedDataList)
        // Rows come newest first. Today has 1 of 1, which is 100 %. The earlier day has 2 of 3, or
        // 66.7 %, shown and set on the bar as 66, so percents are rounded down.
        val newest = rowView(rows, 0)
        assertEquals("1 - 1 (100%)", text(newest, R.id.valuesField))
        assertEquals(100, newest.findViewById<ProgressBar>(R.id.percentField).progress)
        val older = rowView(rows, 1)
        assertEquals("2 - 3 (66%)", text(older, R.id.valuesField))
        assertEquals(66, older.findViewById<ProgressBar>(R.id.percentField).progress)

        clickRow(actions, 5)
        val painZones = startNext(PainZonesActivity::class.java).get()
        // Opened from the dashboard, the pain zones screen is read-only: there is no data input
        // and its Done button is gone. It receives the stored zone as a (zone, intensity) pair.
        assertFalse(painZones.intent.getBooleanExtra("allowDataInput", true))
        val zones = painZones.intent.getParcelableArrayListExtra<PainZoneItem>("painZones")!!
        assertEquals(listOf(4 to 2), zones.map { it.painZone to it.painIntensity })
        assertEquals(View.GONE, painZones.findViewById<View>(R.id.buttonPainZonesDone).visibility)
    }

    @Test
    fun conditionStatisticsOfASessionWithoutReportsOrWithoutProgrammedAlerts() {
        SessionService.loadSession()
        // Builds the saved-data screen directly, with extras choosing the relaxed field of the
        // current session.
        fun open() = Robolectric.buildActivity(SavedDataActivity::class.java, Intent(app, SavedDataActivity::class.java)
                .putExtra("titleView", "teeth_relaxed").putExtra("dataField", "relaxed")
                .putExtra("sessionID", SessionService.currentSession!!.sessionID)).setup().get()
        assertEquals("Alerts programmed: 0", text(open().window.decorView, R.id.programmedAlertsLabel))

        // A day without programmed alerts is under the 60 % threshold.
        val day = ReportService.reportForToday(SessionService.currentSession!!)
        write { day.alertsProgrammed = 0 }
        val row = rowView(open().findViewById(R.id.savedDataList), 0)
        assertEquals("0 - 0 (0%)", text(row, R.id.valuesField))
        // Zero programmed alerts gives 0 - 0 (0%) instead of failing, and the row shows its
        // below-threshold text.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.trashHoldText).visibility)
    }

    @Test
    fun diagnosisButtonOpensTheDiagnosisPageOnlyForAValidSession() {
        val main = mainScreen()
        openDrawerItem(main, R.id.navigation_dashboard)
        val button = main.findViewById<View>(R.id.diagnosisButton)
        // Each day gets twelve answers: six relaxed ("1") and six muscle tension ("2").
        val halfRelaxed = Array(12) { if (it < 6) "1" else "2" }
        (1..6).forEach { answerAlerts(it, *halfRelaxed) }
        button.performClick()
        // Six days of answers are not enough for a diagnosis, so the button shows a toast and
        // opens no screen.
        assertEquals(app.getString(R.string.insufficient_data_bruxism_message), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        // 7 days at 12 of 20 answered, half of them not relaxed: 50 % gives moderate
        answerAlerts(7, *halfRelaxed)
        button.performClick()
        val page = startNext(DiagnosisActivity::class.java).get()
        assertEquals("diagnosis-moderate-bruxism", page.intent.getStringExtra("page"))
        val url = shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertTrue(url, url.endsWith("/html/en/diagnosis-moderate-bruxism.html"))
    }

    @Test
    fun diagnosisCodeBucketsTheNotRelaxedPercentAtItsThresholds() {
        SessionService.loadSession()
        val session = SessionService.currentSession!!
        // A single report of 100 type-one answers is enough for diagnosisCode to grade, and each
        // not-relaxed count equals its percent.
        val report: Report = answerAlerts(0, *Array(100) { "2" })
        val reports = session.reports!!.where().findAll()
        val statistics = Statistics(Realm.getDefaultInstance(), session)
        // Marks the first notRelaxed answers as muscle tension and the rest as relaxed, then
        // grades the session's reports.
        fun codeAt(notRelaxed: Int): BruxismDiagnosis {
            write {
                report.bruxismData!!.forEachIndexed { i, data ->
                    data.muscleTension = i < notRelaxed
                    data.relaxed = i >= notRelaxed
                }
            }
            return statistics.diagnosisCode(reports)
        }
        // The pairs sit on both sides of each boundary: NONE up to 20, OCCASIONAL for 21-40,
        // MODERATE for 41-50, SEVER for 51-60 and VERY_SEVER above 60.
        val expected = listOf(0 to BruxismDiagnosis.NONE, 20 to BruxismDiagnosis.NONE,
                21 to BruxismDiagnosis.OCCASIONAL, 40 to BruxismDiagnosis.OCCASIONAL,
                41 to BruxismDiagnosis.MODERATE, 50 to BruxismDiagnosis.MODERATE,
                51 to BruxismDiagnosis.SEVER, 60 to BruxismDiagnosis.SEVER,
                61 to BruxismDiagnosis.VERY_SEVER, 100 to BruxismDiagnosis.VERY_SEVER)
        assertEquals(expected, expected.map { it.first to codeAt(it.first) })

        // 20 not relaxed of 99 confirmed is 20.2 %, rounded down to 20: still none
        codeAt(21)
        write { report.alertsConfirmed = 99 }
        assertEquals(BruxismDiagnosis.NONE, statistics.diagnosisCode(reports))

        // Zero confirmed alerts gives INSUFFICIENT_DATA instead of a grade, and so does a null
        // report list.
        write { report.alertsConfirmed = 0 }
        assertEquals(BruxismDiagnosis.INSUFFICIENT_DATA, statistics.diagnosisCode(reports))
        assertEquals(BruxismDiagnosis.INSUFFICIENT_DATA, statistics.diagnosisCode(null))
    }

    @Test
    fun statisticsCountTypeOneAnswersPerFieldAndMeansRoundDown() {
        SessionService.loadSession()
        val session = SessionService.currentSession!!
        // Today gets code n answered n times, for n = 1 to 5. That makes 15 answers, with counts
        // of 1 to 5 for relaxed through grinding.
        val today = answerAlerts(0, "1", "2", "2", "3", "3", "3", "4", "4", "4", "4", "5", "5", "5", "5", "5")
        // A type-3 tension answer today and a grinding answer on an earlier day bring the session
        // to 17 answers.
        answerAlerts(0, "2", alertType = 3)
        answerAlerts(1, "5")
        val statistics = Statistics(Realm.getDefaultInstance(), session)
        val id = today.reportID
        assertEquals(listOf(1, 2, 3, 4, 5), listOf(statistics.statisticsForRelaxed(id),
                statistics.statisticsForTension(id), statistics.statisticsForContact(id),
                statistics.statisticsForClenched(id), statistics.statisticsForGrinding(id)))
        // The third argument picks the alert type: type 3 holds the one tension answer and no
        // grinding.
        assertEquals(1, statistics.statisticsForField("muscleTension", id, 3))
        assertEquals(0, statistics.statisticsForField("teethGrinding", id, 3))
        // A null report ID counts across the whole session: 5 today plus 1 on the earlier day.
        assertEquals(6, statistics.statisticsForGrinding(null))

        val reports = session.reports
        assertEquals(17, statistics.totalAlertsResponded(reports))
        assertEquals(6, statistics.totalAlertsRespondedForField("teethGrinding", reports))
        // Means are a per cent of all 17 answers, rounded down. Grinding is 6/17 = 35.3, giving
        // 35. Tension counts only its 2 type-one answers: 2/17 = 11.8, giving 11. So the type-3
        // answer stays out of the numerator but counts in the total.
        assertEquals(35, statistics.meanForField("teethGrinding", reports))
        assertEquals(11, statistics.meanForField("muscleTension", reports))
        // A null or an empty report list gives 0.
        assertEquals(0, statistics.meanForField("relaxed", null))
        assertEquals(0, statistics.meanForField("relaxed", RealmList()))

        // session-wide counts stay within their session
        SessionService.closeSession()
        SessionService.loadSession()
        assertEquals(0, Statistics(Realm.getDefaultInstance(), SessionService.currentSession!!).statisticsForGrinding(null))
        // A Statistics object keeps the session it was built with. The new session has no grinding
        // answers, while the old object still counts 6.
        assertEquals(6, statistics.statisticsForGrinding(null))
    }
}
