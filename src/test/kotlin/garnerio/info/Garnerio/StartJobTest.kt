/*
 * Tests of what launching the app does. The first test starts a fresh install through the launcher
 * intent and checks the main screen, the three default alerts stored in Realm and the guide opened
 * next. The second test completes a first launch through the guide's result, then checks that the
 * app asks for login and schedules nothing while signed out, and that a login followed by another
 * launch schedules the report alert.
 */
package garnerio.info.Garnerio

import android.app.AlarmManager
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView

import garnerio.info.Garnerio.controller.GuideActivity
import garnerio.info.Garnerio.controller.LoginActivity
import garnerio.info.Garnerio.controller.MainActivity
import garnerio.info.Garnerio.model.Alert
import garnerio.info.Garnerio.service.AuthenticationService
import garnerio.info.Garnerio.services.AlarmService

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Start the app. */
@RunWith(RobolectricTestRunner::class)
class StartJobTest {

    /**
     * Resets the session and user objects, which outlive each test's new application.
     */
    @Before
    fun setUp() = newProcess()

    @Test
    fun firstLaunchShowsMainScreenWithDefaultAlertsAndOpensTheGuide() {
        val main = launchApp().get()
        assertTrue(main is MainActivity)
        assertNotNull(main.findViewById<Toolbar>(R.id.toolbar))
        // The drawer's menu has five entries.
        assertEquals(5, main.findViewById<NavigationView>(R.id.navigation).menu.size())
        assertEquals("GarneRio v.2.6.4 Research (2200)", main.findViewById<TextView>(R.id.versionLabel).text)

        // Sorted, so the check does not depend on the order Realm returns.
        val types = Realm.getDefaultInstance().where(Alert::class.java).findAll().map { it.type!! }.sorted()
        assertEquals(listOf("1", "3", "4"), types)
        val list = main.findViewById<RecyclerView>(R.id.alertListView)
        // One row for each default alert.
        assertEquals(3, list.adapter!!.itemCount)

        // nextStartedActivity takes the first activity the app started; on a first launch that is
        // the guide.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(GuideActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun laterLaunchAsksForLoginWhenSignedOutAndSchedulesWhenSignedIn() {
        completeFirstLaunch()
        assertEquals(LoginActivity::class.java.name,
                shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        // Signed out, no alarm is armed and the report alert holds no schedule.
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        assertNull(alarms.nextScheduledAlarm)
        assertFalse(AlarmService.reportAlert()!!.hasSchedule())

        AuthenticationService.login("me@example.org", "PASSWORD_PLACEHOLDER")
        // A later launch while signed in, which should arm an alarm or keep the report's schedule.
        launchApp()
        // From 22:00 to 23:00 the report's entry is tomorrow's, kept for later, and no alarm is armed.
        assertTrue(alarms.nextScheduledAlarm != null || AlarmService.reportAlert()!!.hasSchedule())
    }
}
