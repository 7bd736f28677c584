/*
 * Robolectric tests of answering a fired alert. answerScreenFor creates the default alerts, loads
 * a session, fires one alert type and builds the answer screen that firing started. forResult
 * walks each child screen started for a result, so the nested chain of action result, pain zones
 * and pain list is driven from the outside in. Each child must finish before its result is handed
 * back. The outcome is read from the single report of the current session. Answers too late are
 * checked against a ten-minute limit measured from the alertDate extra.
 */
package garnerio.info.Garnerio

import android.app.Activity
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.controller.ActionResultActivity
import garnerio.info.Garnerio.controller.AlertActionsActivity
import garnerio.info.Garnerio.controller.PainListActivity
import garnerio.info.Garnerio.controller.PainZonesActivity
import garnerio.info.Garnerio.model.BruxismData
import garnerio.info.Garnerio.model.Report
import garnerio.info.Garnerio.service.SessionService
import garnerio.info.Garnerio.services.AlarmService
import garnerio.info.Garnerio.widget.ImageMap

import io.realm.Realm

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
import org.robolectric.shadows.ShadowDialog

/** Answer an alert. */
@RunWith(RobolectricTestRunner::class)
class AnswerJobTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = newProcess()

    /** The alert of this type fires; returns the answer screen the receiver opened. */
    private fun answerScreenFor(type: String): AlertActionsActivity {
        AlarmService.createDeafultAlarms()
        SessionService.loadSession()
        fire(armAlert(type))
        return startNext(AlertActionsActivity::class.java).get()
    }

    /**
     * Idles first so the list has laid out its rows before a holder is looked up.
     */
    private fun tapRow(activity: Activity, list: Int, row: Int) {
        idle()
        activity.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
    }

    /** Starts the screen [parent] started for a result, lets [act] work on it, and hands its result back. */
    private fun <T : Activity> forResult(parent: Activity, type: Class<T>, act: (T) -> Unit) {
        val request = shadowOf(parent).nextStartedActivityForResult
        assertEquals(type.name, request.intent.component!!.className)
        val child = Robolectric.buildActivity(type, request.intent).setup().get()
        idle()
        act(child)
        // Each child must finish itself before its result is passed back.
        assertTrue(child.isFinishing)
        // Passes the child's result code and data to the parent, as the system would on return.
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }

    /**
     * Exactly one report must exist for the session; single throws otherwise.
     */
    private fun todaysData(): List<BruxismData> {
        val session = SessionService.currentSession!!.sessionID
        return Realm.getDefaultInstance().where(Report::class.java).equalTo("sessionID", session)
                .findAll().single().bruxismData!!
    }

    @Test
    fun answeringWithPainStoresTheConditionAndZonesOnTodaysReport() {
        val actions = answerScreenFor("1")
        // Row 3 opens the teeth-clenching result page, as the checks inside show.
        tapRow(actions, R.id.actionListView, 3)
        forResult(actions, ActionResultActivity::class.java) { result ->
            assertTrue(shadowOf(result.findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith("/conditions-teeth-clenching.html"))
            assertEquals(app.getString(R.string.teeth_clenched), result.findViewById<TextView>(R.id.pageTitle).text)
            // Checking the pain box starts PainZonesActivity for a result.
            result.findViewById<CheckBox>(R.id.feelThePain).performClick()
            forResult(result, PainZonesActivity::class.java) { zones ->
                val map = zones.findViewById<ImageMap>(R.id.map)
                // The map must be laid out, since the touch point is a fraction of its size.
                assertTrue(map.width > 0 && map.height > 0)
                // inside the jaw zone (id 2) of res/xml/pain_zones.xml
                val x = map.width * 0.5f
                val y = map.height * 0.11f
                // A down and then an up at the same point; the map acts only on the up.
                map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
                map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
                forResult(zones, PainListActivity::class.java) { intensities ->
                    assertEquals(5, intensities.findViewById<RecyclerView>(R.id.painListView).adapter!!.itemCount)
                    tapRow(intensities, R.id.painListView, 2)
                }
                zones.findViewById<Button>(R.id.buttonPainZonesDone).performClick()
            }
            result.findViewById<Button>(R.id.buttonSettingsDone).performClick()
        }

        // Returning from the result screen also closes the answer screen.
        assertTrue(actions.isFinishing)
        val data = todaysData().single()
        assertTrue(data.teethClenched && !data.relaxed && data.hasPain == true)
        assertEquals(1, data.alert_type)
        assertEquals(listOf(2 to 3), data.painZones!!.map { it.painZone to it.painIntensity })
        // The report counts this one answer as confirmed.
        assertEquals(1, Realm.getDefaultInstance().where(Report::class.java).findFirst()!!.alertsConfirmed)
    }

    @Test
    fun anAwakeningAlertAnsweredRelaxedIsStoredAsTypeThreeWithoutPain() {
        val actions = answerScreenFor("3")
        // Row 0 gives the relaxed answer.
        tapRow(actions, R.id.actionListView, 0)
        forResult(actions, ActionResultActivity::class.java) { result ->
            assertEquals(View.GONE, result.findViewById<CheckBox>(R.id.feelThePain).visibility)
            result.findViewById<Button>(R.id.buttonSettingsDone).performClick()
        }

        val data = todaysData().single()
        assertTrue(data.relaxed && data.hasPain == false)
        assertEquals(3, data.alert_type)
        assertEquals(0, data.painZones!!.size)
    }

    @Test
    fun anAlertOlderThanTenMinutesIsClosedOrRefused() {
        AlarmService.createDeafultAlarms()
        SessionService.loadSession()
        fire(armAlert("1"))
        val fired = shadowOf(app).nextStartedActivity
        val tenMinutes = 10 * 60 * 1000L

        // An alertDate just over ten minutes old makes the screen close at once.
        fired.putExtra("alertDate", System.currentTimeMillis() - tenMinutes - 1000)
        assertTrue(Robolectric.buildActivity(AlertActionsActivity::class.java, fired).setup().get().isFinishing)

        // opened just in time, but an action chosen once the limit has passed is refused
        val openedAt = System.currentTimeMillis()
        // Opened 3 s before the limit, so the screen stays open.
        fired.putExtra("alertDate", openedAt - tenMinutes + 3000)
        val late = Robolectric.buildActivity(AlertActionsActivity::class.java, fired).setup().get()
        assertFalse(late.isFinishing)
        // Example: the limit falls at openedAt + 3000 ms, so the test sleeps until openedAt + 3100
        // ms and the tap lands just past it.
        Thread.sleep(maxOf(0, openedAt + 3100 - System.currentTimeMillis()))
        shadowOf(app).clearNextStartedActivities()
        tapRow(late, R.id.actionListView, 0)
        // No result screen starts; a too-late dialog is shown instead.
        assertNull(shadowOf(late).nextStartedActivityForResult)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.reply_to_late), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(late.isFinishing)
        // Confirming closes the screen, and no answer is stored.
        assertEquals(0, Realm.getDefaultInstance().where(BruxismData::class.java).findAll().size)
    }
}
