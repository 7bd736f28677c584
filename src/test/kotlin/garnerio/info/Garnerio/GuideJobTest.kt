/*
 * Walks through the first-launch guide. The launched main screen starts GuideActivity for a
 * result, and Next and Previous move between titled web pages. Each settings page opens its
 * settings screen for a result marked modal, which openModal checks and builds. Results are
 * delivered by hand. The final RESULT_OK, handed to the main screen, clears the first-launch flag
 * and leads to login.
 */
package garnerio.info.Garnerio

import android.app.Activity
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import garnerio.info.Garnerio.controller.AppSettingsActivity
import garnerio.info.Garnerio.controller.DailyAlertActivity
import garnerio.info.Garnerio.controller.GuideActivity
import garnerio.info.Garnerio.controller.LoginActivity
import garnerio.info.Garnerio.controller.ReportAlertActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The first-launch guide. */
@RunWith(RobolectricTestRunner::class)
class GuideJobTest {

    @Before
    fun setUp() = newProcess()

    @Test
    fun guideWalksThroughItsPagesAndSettingsThenLoginFollows() {
        val main = launchApp().get()
        val guideStart = shadowOf(main).nextStartedActivityForResult
        val guide = Robolectric.buildActivity(GuideActivity::class.java, guideStart.intent).setup().get()
        idle()
        val next = guide.findViewById<Button>(R.id.buttonNext)
        val previous = guide.findViewById<Button>(R.id.buttonPrevious)

        assertPage(guide, "guide-welcome", "Welcome")
        // The first page cannot go back.
        assertFalse(previous.isEnabled)
        next.performClick()
        assertPage(guide, "guide-daily-alert", "Daily alerts")
        previous.performClick()
        assertPage(guide, "guide-welcome", "Welcome")
        next.performClick()

        // Each settings page opens its screen modally; cancelling stays, OK advances.
        next.performClick()
        val daily = openModal(guide, DailyAlertActivity::class.java)
        assertEquals("1", daily.intent.getStringExtra("alertID"))
        shadowOf(guide).receiveResult(daily.intent, Activity.RESULT_CANCELED, null)
        assertPage(guide, "guide-daily-alert", "Daily alerts")
        daily.findViewById<Button>(R.id.buttonHelp).performClick()
        returnResult(guide, daily)
        assertPage(guide, "guide-report-alert", "Report alert")

        next.performClick()
        val report = openModal(guide, ReportAlertActivity::class.java)
        assertEquals("4", report.intent.getStringExtra("alertID"))
        report.findViewById<Button>(R.id.buttonHelp).performClick()
        returnResult(guide, report)
        assertPage(guide, "guide-global-settings", "Settings")

        next.performClick()
        val settings = openModal(guide, AppSettingsActivity::class.java)
        assertEquals(1, settings.intent.getIntExtra("simple", 0))
        settings.findViewById<Button>(R.id.buttonSettingsDone).performClick()
        returnResult(guide, settings)
        assertPage(guide, "guide-done", "All set")

        next.performClick()
        assertTrue(guide.isFinishing)
        // Finishing on the last page returns RESULT_OK for the main screen's request.
        assertEquals(Activity.RESULT_OK, shadowOf(guide).resultCode)

        // The guide's result is passed to the main screen by hand, because Robolectric does not
        // deliver it between built activities.
        shadowOf(main).receiveResult(guideStart.intent, Activity.RESULT_OK, null)
        idle()
        // Only after that result is the first launch recorded in myPreferences and login started
        // for a result.
        assertFalse(main.getSharedPreferences("myPreferences", 0).getBoolean("isFirstLaunch", true))
        assertEquals(LoginActivity::class.java.name,
                shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }

    /**
     * Only the end of the url is checked, so the language folder in front of the page does not
     * matter.
     */
    private fun assertPage(guide: Activity, page: String, title: String) {
        val url = shadowOf(guide.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertTrue(url, url.endsWith("/$page.html"))
        assertEquals(title, guide.findViewById<TextView>(R.id.pageTitle).text.toString())
    }

    private fun <T : Activity> openModal(guide: Activity, type: Class<T>): T {
        // Takes the newest activity started for a result and checks that it is the expected screen
        // opened modally. It then builds that screen so its buttons can be used.
        val started = shadowOf(guide).nextStartedActivityForResult
        assertEquals(type.name, started.intent.component!!.className)
        assertEquals(1, started.intent.getIntExtra("modal", 0))
        val screen = Robolectric.buildActivity(type, started.intent).setup().get()
        idle()
        return screen
    }
}
