/*
 * Robolectric tests of the alert editor screens. The tall h2000dp screen lets every RecyclerView
 * row lay out, so a view holder exists for each position. Editors for types 1, 3 and 4 are reached
 * by clicking rows of the alert list. Types 2 and 5 are created and opened directly. Each check
 * goes through the views and dialogs a user would touch, then reads the stored alert through
 * alert() and the armed alarms through the shadow AlarmManager. Child screens started for a result
 * are built from the parent's request intent and handed back through returnResult.
 */
package garnerio.info.Garnerio

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.controller.AlertActivity
import garnerio.info.Garnerio.controller.BiteAlertActivity
import garnerio.info.Garnerio.controller.HelpActivity
import garnerio.info.Garnerio.controller.NightlyAlertActivity
import garnerio.info.Garnerio.controller.SoundListActivity
import garnerio.info.Garnerio.controller.shared.TimePickerActivity
import garnerio.info.Garnerio.services.AlarmService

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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

import java.text.SimpleDateFormat
import java.util.Calendar

/** Edit an alert. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AlertEditorJobTest {

    @Before
    fun setUp() = newProcess()

    /**
     * A getter, so every use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Uses the default locale and time zone, matching the HH:mm text the screens show.
     */
    private val hhmm = SimpleDateFormat("HH:mm")

    /**
     * Alarms for one alert, picked out by the alertID extra in each alarm's saved intent.
     */
    private fun alarmsFor(type: String) =
            shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
                    .filter { shadowOf(it.operation).savedIntent.getStringExtra("alertID") == type }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** The editors that the alert list's rows open. */
    private fun editorsFromList(): Map<String, AlertActivity> {
        // Launching the app shows the alert list, one row per existing alert.
        val list = launchApp().get().findViewById<RecyclerView>(R.id.alertListView)
        return (0 until list.adapter!!.itemCount).associate { i ->
            shadowOf(app).clearNextStartedActivities()
            list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            val intent = shadowOf(app).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<AlertActivity>
            // setup() takes the editor through creation to resumed, so its views are filled before
            // they are read.
            intent.getStringExtra("alertID")!! to Robolectric.buildActivity(type, intent).setup().get()
        }
    }

    /**
     * Opens an editor by alertID without the list; used for types 2 and 5, which are created after
     * the list is read.
     */
    private fun <T : AlertActivity> editor(type: Class<T>, alertID: String): T =
            Robolectric.buildActivity(type, Intent(app, type).putExtra("alertID", alertID)).setup().get()

    /**
     * Unchecking asks for confirmation. answer is the dialog button to press, and idle runs after
     * each click so the dialog and its outcome are processed.
     */
    private fun uncheck(box: CheckBox, answer: Int) {
        box.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(answer).performClick()
        idle()
    }

    @Test
    fun eachEditorShowsItsAlert() {
        val editors = editorsFromList()
        AlarmService.createNightlyAlert(Realm.getDefaultInstance())
        AlarmService.createBiteAlert(Realm.getDefaultInstance())
        val all = editors + mapOf("2" to editor(NightlyAlertActivity::class.java, "2"),
                "5" to editor(BiteAlertActivity::class.java, "5"))
        // type -> active, start time, frequency where shown
        val expected = mapOf("1" to Triple(true, "08:00", "20"), "3" to Triple(false, "07:30", null),
                "4" to Triple(true, "22:00", null), "2" to Triple(false, "22:00", "2"), "5" to Triple(false, "20:00", "30"))
        // The keys must match exactly: types 1, 3 and 4 from the list plus the two opened
        // directly.
        assertEquals(expected.keys, all.keys)
        for ((type, screen) in all) {
            val (active, start, frequency) = expected.getValue(type)
            val box = screen.findViewById<CheckBox>(R.id.alertActive)
            assertEquals(type, active, box.isChecked)
            // The box label follows its checked state.
            assertEquals(if (active) "Active" else "Inactive", box.text.toString())
            assertEquals(type, start, text(screen, R.id.timeStart))
            // Frequency is checked only for types that show one, so not for 3 or 4.
            frequency?.let { assertEquals(type, it, text(screen, R.id.frequency)) }
        }
        val daily = all.getValue("1")
        // End time and quiet hours are checked only for type 1.
        assertEquals(listOf("22:00", "12:30", "14:30"),
                listOf(R.id.timeEnd, R.id.timeNoAlertStart, R.id.timeNoAlertEnd).map { text(daily, it) })
        assertEquals("Day sound 1", text(daily, R.id.sound))
    }

    @Test
    fun dailyEditorOpensHelpAndSoundButNotItsTimes() {
        // Every media source gets a 200 ms duration and no preparation delay; without media info
        // the shadow player cannot take a data source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val daily = editorsFromList().getValue("1")

        // Type 1 keeps its research times and frequency.
        shadowOf(app).clearNextStartedActivities()
        // Clicking each time field and the frequency field must neither start a screen nor open a
        // dialog.
        listOf(R.id.timeStart, R.id.timeEnd, R.id.timeNoAlertStart, R.id.timeNoAlertEnd, R.id.frequency)
                .forEach { daily.findViewById<TextView>(it).performClick() }
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(ShadowDialog.getLatestDialog())

        daily.findViewById<Button>(R.id.buttonHelp).performClick()
        val help = startNext(HelpActivity::class.java).get()
        // Only the help page's file name is checked, not its base location.
        assertTrue(shadowOf(help.findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith("/garnerio-setting-alert-diurni.html"))
        assertEquals("Daily alerts", text(help, R.id.pageTitle))

        daily.findViewById<TextView>(R.id.sound).performClick()
        // The sound list is built from the intent the editor started for a result.
        val sounds = Robolectric.buildActivity(SoundListActivity::class.java,
                shadowOf(daily).nextStartedActivityForResult.intent).setup().get()
        val list = sounds.findViewById<RecyclerView>(R.id.soundListView)
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
                .first { it.findViewById<TextView>(R.id.soundName).text == "Day sound 5" }.performClick()
        sounds.findViewById<Button>(R.id.buttonSettingsDone).performClick()
        // After Done, the result goes back to the editor, which stores the sound's id and shows
        // its name.
        returnResult(daily, sounds)
        assertEquals("5", alert("1").sound!!.soundID)
        assertEquals("Day sound 5", text(daily, R.id.sound))
    }

    @Test
    fun biteEditorChangesTimeFrequencyAndState() {
        AlarmService.createBiteAlert(Realm.getDefaultInstance())
        val bite = editor(BiteAlertActivity::class.java, "5")
        val box = bite.findViewById<CheckBox>(R.id.alertActive)

        // A time two hours from now is always in the future, today or tomorrow.
        val hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24
        val time = "%02d:15".format(hour)
        bite.findViewById<TextView>(R.id.timeStart).performClick()
        // The time field starts TimePickerActivity for a result and names the alert field it
        // fills.
        val started = shadowOf(bite).nextStartedActivityForResult.intent
        assertEquals(TimePickerActivity::class.java.name, started.component!!.className)
        assertEquals("biteAlertTime", started.getStringExtra("resultField"))
        val picker = Robolectric.buildActivity(TimePickerActivity::class.java, started).setup().get()
        picker.findViewById<TimePicker>(R.id.timePicker).apply { this.hour = hour; minute = 15 }
        picker.findViewById<Button>(R.id.buttonSettingsDone).performClick()
        returnResult(bite, picker)
        assertEquals(time, hhmm.format(alert("5").biteAlertTime!!))
        assertEquals(time, text(bite, R.id.timeStart))
        // Choosing a time while the alert is inactive arms nothing.
        assertTrue(alarmsFor("5").isEmpty())

        // Activating saves and arms the alarm at that time.
        box.performClick()
        assertTrue(alert("5").active!!)
        assertEquals("Active", box.text.toString())
        // The alarm's trigger time, formatted as HH:mm, equals the time chosen.
        assertEquals(time, hhmm.format(alarmsFor("5").single().triggerAtTime))

        // The frequency dialog saves the choice and reschedules.
        bite.findViewById<TextView>(R.id.frequency).performClick()
        idle()
        val frequencies = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks the first frequency; the check below shows it is 10.
        frequencies.listView.performItemClick(null, 0, 0)
        frequencies.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(10, alert("5").frequency)
        assertEquals("10", text(bite, R.id.frequency))
        assertEquals("Bite alerts rescheduled", ShadowToast.getTextOfLatestToast())
        // Rescheduling keeps exactly one alarm, at the same time.
        assertEquals(time, hhmm.format(alarmsFor("5").single().triggerAtTime))

        // Deactivating asks: "no" keeps it on, "yes" saves and cancels the alarm.
        uncheck(box, DialogInterface.BUTTON_NEGATIVE)
        // The negative answer leaves the box, the stored state and the alarm all unchanged.
        assertTrue(box.isChecked)
        assertTrue(alert("5").active!!)
        assertEquals(time, hhmm.format(alarmsFor("5").single().triggerAtTime))
        uncheck(box, DialogInterface.BUTTON_POSITIVE)
        assertFalse(box.isChecked)
        assertFalse(alert("5").active!!)
        assertEquals("Inactive", box.text.toString())
        // The positive answer stores the alert as inactive and removes its alarm.
        assertTrue(alarmsFor("5").isEmpty())
    }
}
