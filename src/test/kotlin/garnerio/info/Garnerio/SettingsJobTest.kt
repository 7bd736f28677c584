/*
 * Exercises the settings screen reached from the drawer menu: pausing and resuming a session,
 * starting or restarting one behind a confirmation dialog, switching to the re-education modality,
 * and coming back from the guide. openSettings opens row 3 of the menu list and returns the
 * activity it started. answerDialog presses a button on the latest dialog and then idles, and tap
 * sends a down event followed by an up event. Tests check both Realm state, reached through
 * SessionService, and the widgets' text and icons.
 */
package garnerio.info.Garnerio

import android.app.Activity
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import garnerio.info.Garnerio.controller.AppSettingsActivity
import garnerio.info.Garnerio.controller.GuideActivity
import garnerio.info.Garnerio.model.BruxismData
import garnerio.info.Garnerio.model.Report
import garnerio.info.Garnerio.model.Scheduler
import garnerio.info.Garnerio.service.AuthenticationService
import garnerio.info.Garnerio.service.SessionService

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

/** Settings. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {

    @Before
    fun setUp() = newProcess()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Row 3 of the drawer's menu list starts the settings activity.
     */
    private fun openSettings(main: Activity): AppSettingsActivity {
        openDrawerItem(main, R.id.navigation_menu)
        clickRow(main.findViewById(R.id.menuListView), 3)
        return startNext(AppSettingsActivity::class.java).get()
    }

    private fun answerDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    /** A finger tap: the view is pressed while its click runs, as on a device. */
    private fun tap(view: View) {
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; a down at 0 ms
        // and an up at 50 ms at the same point make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun pauseAndResumeDropAndRebuildTheAlertSchedule() {
        completeFirstLaunch()
        AuthenticationService.login("me@example.org", "PASSWORD_PLACEHOLDER")
        val main = launchApp().get()
        shadowOf(app).clearNextStartedActivities()
        // This is one live Realm result set, so the later assertions on it see the schedule
        // emptied by the pause and refilled by the resume.
        val schedule = Realm.getDefaultInstance().where(Scheduler::class.java).findAll()
        assertTrue(schedule.isNotEmpty())

        val settings = openSettings(main)
        val pages = mapOf(R.id.durationWebView to "settings-duration", R.id.newSessionWebView to "settings-new-session",
                R.id.resetSessionWebView to "settings-restart-session",
                R.id.toggleSessionWebView to "settings-pause-resume-session",
                R.id.rieducationVersionWebView to "settings-rieducation-version")
        // The network is not switched off in this test, so each help web view loads its English
        // page from the online base.
        pages.forEach { (id, page) ->
            assertEquals("https://www.sleepguide.example/guide/android/research/html/en/$page.html",
                    shadowOf(settings.findViewById<WebView>(id)).lastLoadedUrl)
        }

        val toggle = settings.findViewById<CheckBox>(R.id.settingstoggleSession)
        assertEquals("Pause session", toggle.text.toString())
        // Pausing marks the session paused, leaves no Scheduler rows, shows a toast and switches
        // the label and icon to the resume state; the second click reverses each of these.
        toggle.performClick()
        assertTrue(SessionService.currentSession!!.paused!!)
        assertTrue(schedule.isEmpty())
        assertEquals("Session paused", toast())
        assertEquals("Resume session", toggle.text.toString())
        assertEquals(R.drawable.ic_play_circle_outline_white_36dp, shadowOf(toggle.buttonDrawable).createdFromResId)

        toggle.performClick()
        assertFalse(SessionService.currentSession!!.paused!!)
        assertTrue(schedule.isNotEmpty())
        assertEquals("Session resumed", toast())
        assertEquals("Pause session", toggle.text.toString())
        assertEquals(R.drawable.ic_pause_circle_outline_white_36dp, shadowOf(toggle.buttonDrawable).createdFromResId)
    }

    @Test
    fun newAndRestartSessionActOnlyWhenConfirmed() {
        val main = mainScreen()
        val first = SessionService.currentSession!!
        answerAlerts(0, "2", "5")
        val settings = openSettings(main)
        val newSession = settings.findViewById<View>(R.id.settingsNewSession)
        newSession.performClick()
        // Cancelling keeps the first session active. Only the positive button closes it and makes
        // a different, active session current.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(first.active!!)
        newSession.performClick()
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertFalse(first.active!!)
        val second = SessionService.currentSession!!
        assertNotEquals(first.sessionID, second.sessionID)
        assertTrue(second.active!!)

        // The second session gets one report, which the cancelled restart must keep.
        answerAlerts(0, "1", "3", "4")
        val restart = settings.findViewById<View>(R.id.settingsResetSession)
        restart.performClick()
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, second.reports!!.size)
        restart.performClick()
        // A confirmed restart deletes the second session's reports from Realm, so only the first
        // session's report is left, and two BruxismData rows remain.
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, second.reports!!.size)
        val realm = Realm.getDefaultInstance()
        assertEquals(listOf(first.sessionID), realm.where(Report::class.java).findAll().map { it.sessionID })
        assertEquals(2, realm.where(BruxismData::class.java).findAll().size)
    }

    @Test
    fun rieducationStartsAContinuousSessionWithItsOwnDuration() {
        val main = mainScreen()
        val first = SessionService.currentSession!!
        val settings = openSettings(main)
        val rieducation = settings.findViewById<CheckBox>(R.id.settingsRieducation)
        val duration = settings.findViewById<TextView>(R.id.durationText)
        assertEquals("7 days", duration.text.toString())

        // Once confirmed, checking re-education closes the current session and starts one with
        // modality 3 and duration 999, shown as continuous, and toasts that data was saved.
        tap(rieducation)
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertFalse(first.active!!)
        val session = SessionService.currentSession!!
        assertEquals(listOf(3, 999), listOf(session.modality, session.duration))
        assertEquals("Data saved", toast())
        assertEquals("Continuous, no data collection", duration.text.toString())

        duration.performClick()
        idle()
        val choice = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The duration dialog opens with position 4, the continuous duration, checked; picking
        // position 1 and confirming sets 15 days.
        assertEquals(4, choice.checkedItemPosition)
        choice.performItemClick(null, 1, 1)
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(15, session.duration)
        assertEquals("15 days", duration.text.toString())

        // Unchecking re-education shows no dialog and keeps the same session, setting it back to
        // modality 2 and 7 days, so the 15 days chosen above are replaced.
        tap(rieducation)
        assertEquals(session.sessionID, SessionService.currentSession!!.sessionID)
        assertEquals(listOf(2, 7), listOf(session.modality, session.duration))
        assertEquals("7 days", duration.text.toString())
    }

    @Test
    fun guidesSimpleSettingsShowBundledHelpOfflineAndReturnOnDone() {
        // Connectivity is cleared before launch, so the settings page reached from the guide loads
        // the bundled asset.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        launchApp()
        val guide = startNext(GuideActivity::class.java).get()
        val next = guide.findViewById<View>(R.id.buttonNext)
        next.performClick()
        // Each of the two middle guide steps starts an activity for result, and feeding RESULT_OK
        // back to the guide lets the next click move on.
        repeat(2) {
            next.performClick()
            shadowOf(guide).receiveResult(shadowOf(guide).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            idle()
        }
        // Clearing the recorded starts leaves the settings activity from the final Next click as
        // the next recorded start.
        shadowOf(app).clearNextStartedActivities()
        next.performClick()

        val settings = startNext(AppSettingsActivity::class.java).get()
        assertEquals("file:///android_asset/html/en/settings-duration.html",
                shadowOf(settings.findViewById<WebView>(R.id.durationWebView)).lastLoadedUrl)
        // Done finishes settings with RESULT_OK, handing control back to the guide that opened it.
        settings.findViewById<View>(R.id.buttonSettingsDone).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertTrue(settings.isFinishing)
    }
}
