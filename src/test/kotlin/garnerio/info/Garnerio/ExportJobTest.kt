/*
 * Tests the dashboard's export button. A tap writes a CSV into the garnerio_docs folder under
 * filesDir and toasts its file name. It also starts a chooser around an ACTION_SEND whose stream
 * is a content uri for that file. export() follows this path back to the file and splits it into
 * cells. Rows are compared with the header and with what each report holds, whether answered
 * through the alert screens or seeded and edited directly.
 */
package garnerio.info.Garnerio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.controller.ActionResultActivity
import garnerio.info.Garnerio.controller.AlertActionsActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.util.Date

/** Export data (CSV rows per report and alert type). */
@RunWith(RobolectricTestRunner::class)
class ExportJobTest {

    @Before
    fun setUp() = newProcess()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * There are thirteen columns. Each exported row must split into exactly this many cells, which
     * holds only while no cell contains a comma.
     */
    private val header = listOf("Date", "Alert type", "Alerts programmed", "Alerts confirmed", "Relaxed",
            "Muscle tension", "Teeth contact", "Teeth clenching", "Teeth grinding", "Day type", "Mouth pain",
            "Teeth soreness", "Difficulty opening the mouth")

    /** Answers an alert of the given type as the receiver opens it: action row, then Done. */
    private fun answerAlert(type: String, actionRow: Int) {
        val intent = Intent(app, AlertActionsActivity::class.java)
                .putExtra("id", type).putExtra("alertDate", Date().time)
        val actions = Robolectric.buildActivity(AlertActionsActivity::class.java, intent).setup().get()
        clickRow(actions.findViewById<RecyclerView>(R.id.actionListView), actionRow)
        // Tapping an action row starts ActionResultActivity for a result, and its request intent
        // is used to build that screen.
        val request = shadowOf(actions).nextStartedActivityForResult.intent
        val result = Robolectric.buildActivity(ActionResultActivity::class.java, request).setup().get()
        result.findViewById<View>(R.id.buttonSettingsDone).performClick()
        // Robolectric does not carry a result between separately built activities, so it is handed
        // back to the action list by hand.
        shadowOf(actions).receiveResult(request, shadowOf(result).resultCode, shadowOf(result).resultIntent)
        idle()
    }

    /** Taps the dashboard's export button; returns the shared uri and the CSV rows as cells. */
    private fun export(main: Activity): Pair<Uri, List<List<String>>> {
        main.findViewById<View>(R.id.exportDataButton).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared uri's last path segment has to be the file's name in garnerio_docs.
        val file = File(File(app.filesDir, "garnerio_docs"), uri.lastPathSegment!!)
        assertEquals(uri.lastPathSegment, ShadowToast.getTextOfLatestToast())
        return uri to file.readText().split("\n").map { it.split(",") }
    }

    @Test
    fun exportSharesACsvWithARowPerReportAndAlertType() {
        val main = mainScreen()
        // Action row 1 of a daily alert is recorded as muscle tension, and action row 4 of a
        // type-3 alert as teeth grinding.
        answerAlert("1", 1)
        answerAlert("3", 4)
        openDrawerItem(main, R.id.navigation_dashboard)

        val (uri, rows) = export(main)
        assertEquals("content", uri.scheme)
        assertEquals("garnerio.info.GarnerioResearch.fileprovider", uri.authority)
        assertEquals(header, rows[0])
        // The header is followed by one row per alert type of today's report.
        assertEquals(3, rows.size)
        assertEquals(listOf("1", "20", "2", "0", "1", "0", "0", "0"), rows[1].subList(1, 9))
        // Type-3 rows leave the programmed and confirmed cells empty.
        assertEquals(listOf("3", "", "", "0", "0", "0", "0", "1"), rows[2].subList(1, 9))
        // Equal cell counts in every row also show that the file has no trailing empty line.
        rows.forEach { assertEquals(it.toString(), header.size, it.size) }
    }

    @Test
    fun exportRowsCarryEachReportsDayAnswersUnderTheirHeader() {
        val main = mainScreen()
        openDrawerItem(main, R.id.navigation_dashboard)
        main.findViewById<View>(R.id.exportDataButton).performClick()
        // With nothing answered, the button only shows a toast: no chooser opens, and the docs
        // folder is never created.
        assertEquals(app.getString(R.string.no_exported_data), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(File(app.filesDir, "garnerio_docs").exists())

        val older = answerAlerts(1, "1", "4")
        answerAlerts(1, "1", alertType = 3)
        val today = answerAlerts(0, "5")
        write {
            older.dayPressure = 2
            older.mouthPain = true
            today.toothache = true
            today.openMouthDificulty = true
        }
        val rows = export(main).second
        // Rows run oldest report first, with each report's type-1 row before its type-3 row. The
        // last four columns hold day type, mouth pain, toothache and difficulty opening the mouth,
        // filled only on type-1 rows.
        assertEquals(5, rows.size)
        assertEquals(listOf(older.date.toString(), "1", "20", "3", "1", "0", "0", "1", "0", "2", "true", "false", "false"), rows[1])
        assertEquals(listOf(older.date.toString(), "3", "", "", "1", "0", "0", "0", "0", "", "", "", ""), rows[2])
        assertEquals(listOf(today.date.toString(), "1", "20", "1", "0", "0", "0", "0", "1", "0", "false", "true", "true"), rows[3])
        assertEquals(listOf(today.date.toString(), "3", "", "", "0", "0", "0", "0", "0", "", "", "", ""), rows[4])
    }
}
