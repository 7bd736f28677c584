/*
 * Checks the condition pie charts on the home screen and on the global-data screen. pages() steps
 * the condition pager through every page and picks the chart whose data set is labelled with the
 * page title. It reduces that chart to its title, centre text, slice values and summary text. The
 * home screen, the global screen and the re-created global screen are all compared against one
 * table. The second test checks that, with no answers, every chart is left without data.
 */
package garnerio.info.Garnerio

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.github.mikephil.charting.charts.PieChart

import garnerio.info.Garnerio.controller.PieChartActivity
import garnerio.info.Garnerio.service.SessionService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Charts (home and the dashboard's global data). */
@RunWith(RobolectricTestRunner::class)
class ChartsJobTest {

    @Before
    fun setUp() = newProcess()

    /**
     * Walks the view tree depth first and returns every PieChart in it. A pager can hold more than
     * its current page's chart, which is why pages() picks one by label.
     */
    private fun charts(view: View): List<PieChart> = when (view) {
        is PieChart -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { charts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Each page's title with its chart's centre text, slices (other, condition) and summary. */
    private fun pages(root: View): List<List<Any>> {
        val pager = root.findViewById<ViewPager>(R.id.conditionChooser)
        return (0 until pager.adapter!!.count).map { i ->
            pager.setCurrentItem(i, false)
            idle()
            val title = pager.adapter!!.getPageTitle(i).toString()
            // single() fails when no chart carries the page title as its label, and also when more
            // than one does.
            val chart = charts(pager).single { it.data?.dataSet?.label == title }
            // The summary is looked up in the chart's parent, so it has to sit in the same page
            // layout as the chart.
            val summary = (chart.parent as View).findViewById<TextView>(R.id.summary).text.toString()
            listOf(title, chart.centerText.toString(), chart.data.dataSet.values.map { it.value.toInt() }, summary)
        }
    }

    /**
     * There are six answers in all: one relaxed ("1"), two muscle tension ("2") and three grinding
     * ("5"). Slices are [others, condition], so tension gives 6 - 2 = 4 against 2. The centre text
     * is the share rounded down: 1/6 = 16.7 % is shown as 16%.
     */
    private val expected = listOf(
            listOf("Relaxed", "16%", listOf(5, 1), "Alerts for this condition: 1/6"),
            listOf("Muscle tension", "33%", listOf(4, 2), "Alerts for this condition: 2/6"),
            listOf("Teeth contact", "0%", listOf(6, 0), "Alerts for this condition: 0/6"),
            listOf("Teeth clenching", "0%", listOf(6, 0), "Alerts for this condition: 0/6"),
            listOf("Teeth grinding", "50%", listOf(3, 3), "Alerts for this condition: 3/6"))

    @Test
    fun chartsShowEachConditionAgainstTheOtherAnswersOfTheSession() {
        val main = mainScreen()
        answerAlerts(1, "1", "2", "5")
        answerAlerts(0, "2", "5", "5")

        openDrawerItem(main, R.id.navigation_home)
        val home = main.window.decorView
        assertEquals(expected, pages(home))
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.statusView).visibility)

        SessionService.pauseSession()
        openDrawerItem(main, R.id.navigation_dashboard)
        main.findViewById<View>(R.id.globalDataButton).performClick()
        val globalScreen = startNext(PieChartActivity::class.java)
        val global = globalScreen.get().window.decorView
        assertEquals(expected, pages(global))
        val status = global.findViewById<TextView>(R.id.statusView)
        // After the session is paused, the global screen's status view shows it as paused; the
        // home screen's status view stayed invisible while the session ran.
        assertEquals(View.VISIBLE, status.visibility)
        assertEquals("Session paused", status.text.toString())

        // Re-created by the system (a rotation), the screen shows the same charts.
        globalScreen.recreate()
        idle()
        assertEquals(expected, pages(globalScreen.get().window.decorView))
    }

    @Test
    fun chartsOfASessionWithoutAnswersStayEmpty() {
        val main = mainScreen()
        openDrawerItem(main, R.id.navigation_home)
        val pager = main.findViewById<ViewPager>(R.id.conditionChooser)
        val shown = charts(pager)
        // Keeps the loop below from passing when there are no charts at all.
        assertTrue(shown.isNotEmpty())
        shown.forEach {
            assertNull(it.data)
            assertEquals("", it.centerText.toString())
        }
    }
}
