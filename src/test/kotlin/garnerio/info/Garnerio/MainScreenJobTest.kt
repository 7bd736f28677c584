/*
 * Checks the main screen's navigation. Each drawer item puts its own fragment into the fragment
 * holder, where it must be resumed and attached. The alert list shows three rows whose picture,
 * count and bell icon come from drawable resources. Tapping a row starts its editor with the
 * alert's ID. Rows are matched by name, so their order is not fixed by the test.
 */
package garnerio.info.Garnerio

import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView

import garnerio.info.Garnerio.controller.AlertListActivity
import garnerio.info.Garnerio.controller.AwakeningAlertActivity
import garnerio.info.Garnerio.controller.DailyAlertActivity
import garnerio.info.Garnerio.controller.DashboardActivity
import garnerio.info.Garnerio.controller.HomeActivity
import garnerio.info.Garnerio.controller.MenuActivity
import garnerio.info.Garnerio.controller.ReportAlertActivity
import garnerio.info.Garnerio.controller.ReportListActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drawer navigation and the alert list. */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobTest {

    @Before
    fun setUp() = newProcess()

    @Test
    fun eachDrawerItemShowsItsFragment() {
        val main = completeFirstLaunch().get() as AppCompatActivity
        val drawer = main.findViewById<NavigationView>(R.id.navigation).menu
        val expected = listOf(
                R.id.navigation_report to ReportListActivity::class.java,
                R.id.navigation_dashboard to DashboardActivity::class.java,
                R.id.navigation_menu to MenuActivity::class.java,
                R.id.navigation_home to HomeActivity::class.java,
                R.id.navigation_alert to AlertListActivity::class.java)
        for ((item, screen) in expected) {
            // True means the menu handled the item.
            assertTrue(drawer.performIdentifierAction(item, 0))
            idle()
            val shown: Fragment = main.supportFragmentManager.findFragmentById(R.id.frame_fragmentholder)!!
            assertEquals(screen, shown.javaClass)
            // The fragment must be resumed and its view attached, not just added.
            assertTrue(shown.isResumed && shown.view!!.isAttachedToWindow)
        }
    }

    @Test
    fun alertListShowsTheThreeAlertsAndOpensTheirEditors() {
        val main = launchApp().get()
        val list = main.findViewById<RecyclerView>(R.id.alertListView)
        val app = RuntimeEnvironment.getApplication()
        // name -> picture, count, bell, editor, type
        val expected = mapOf(
                "Daily alerts" to listOf(R.drawable.sun_7, "20", R.drawable.bell_7, DailyAlertActivity::class.java, "1"),
                "Awakening alert" to listOf(R.drawable.clock_alarm_7, "1", R.drawable.bell_off_7, AwakeningAlertActivity::class.java, "3"),
                "Daily report" to listOf(R.drawable.file_time_7, "1", R.drawable.bell_7, ReportAlertActivity::class.java, "4"))
        assertEquals(3, list.adapter!!.itemCount)
        val seen = mutableSetOf<String>()
        for (i in 0 until 3) {
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            val name = row.findViewById<TextView>(R.id.alertName).text.toString()
            // Kotlin lists destructure into at most five components, which is why each expected
            // row holds five values. They are typed Any, so the editor needs a cast below.
            val (picture, count, bell, editor, type) = expected.getValue(name)
            seen += name
            // createdFromResId tells which drawable resource the image was loaded from.
            assertEquals(picture, shadowOf(row.findViewById<ImageView>(R.id.alertImage).drawable).createdFromResId)
            assertEquals(count, row.findViewById<TextView>(R.id.alertCount).text.toString())
            assertEquals(bell, shadowOf(row.findViewById<ImageView>(R.id.alertEnabledImage).drawable).createdFromResId)

            // Cleared each time so that the intent read below is the one this row started.
            shadowOf(app).clearNextStartedActivities()
            row.performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals((editor as Class<*>).name, intent.component!!.className)
            // The alertID extra tells the editor which alert to edit: 1 is daily, 3 is awakening
            // and 4 is report.
            assertEquals(type, intent.getStringExtra("alertID"))
        }
        // Every expected name was met, so with three rows none appears twice and none is missing.
        assertEquals(expected.keys, seen)
    }
}
