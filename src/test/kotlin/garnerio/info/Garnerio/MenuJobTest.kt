/*
 * Checks the menu against the asset configMenu.json. Enabled entries become the rows in file
 * order, with names and images taken from the string and drawable resources each entry names.
 * Tapping a row starts the screen mapped from its segueIdentifier, which must be declared so that
 * it resolves, and the screen is then built. The system settings entry opens the platform settings
 * action instead. On the links screen, each link must open its url for viewing.
 */
package garnerio.info.Garnerio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView

import garnerio.info.Garnerio.controller.AboutActivity
import garnerio.info.Garnerio.controller.AppSettingsActivity
import garnerio.info.Garnerio.controller.DocumentsActivity
import garnerio.info.Garnerio.controller.GuideActivity
import garnerio.info.Garnerio.controller.LinksActivity
import garnerio.info.Garnerio.controller.SessionListActivity
import garnerio.info.Garnerio.controller.TroubleshootingActivity
import garnerio.info.Garnerio.controller.UserActivity

import org.json.JSONArray

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MenuJobTest {

    @Before
    fun setUp() = newProcess()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Needs every row laid out, and the 2000dp-tall screen configured for this class gives room
     * for that.
     */
    private fun rows(list: RecyclerView) =
            (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }

    private fun started(row: View): Intent {
        // Cleared first so that the returned intent is the one this click started.
        shadowOf(app).clearNextStartedActivities()
        row.performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun menuListsTheEnabledEntriesAndEachOpensItsScreen() {
        val main = completeFirstLaunch().get()
        main.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(R.id.navigation_menu, 0)
        idle()
        val list = main.findViewById<RecyclerView>(R.id.menuListView)

        val json = JSONArray(app.assets.open("configMenu.json").bufferedReader().readText())
        // Disabled entries are skipped, so row i is the i-th enabled entry.
        val entries = (0 until json.length()).map { json.getJSONObject(it) }.filter { it.getBoolean("enabled") }
        assertEquals(entries.size, list.adapter!!.itemCount)
        val screens = mapOf(
                "documentsSegue" to DocumentsActivity::class.java, "archiveSegue" to SessionListActivity::class.java,
                "curriculumSegue" to AboutActivity::class.java, "settingsSegue" to AppSettingsActivity::class.java,
                "troubleshootingSegue" to TroubleshootingActivity::class.java, "userSegue" to UserActivity::class.java,
                "helpSegue" to GuideActivity::class.java, "linksSegue" to LinksActivity::class.java)
        for ((i, entry) in entries.withIndex()) {
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            val res = app.resources
            // getIdentifier returns 0 for a missing name and getString then throws, so a config
            // naming an unknown string fails here.
            assertEquals(res.getString(res.getIdentifier(entry.getString("menuName"), "string", app.packageName)),
                    row.findViewById<TextView>(R.id.menuName).text.toString())
            assertEquals(res.getIdentifier(entry.getString("image"), "drawable", app.packageName),
                    shadowOf(row.findViewById<ImageView>(R.id.menuImage).drawable).createdFromResId)

            val intent = started(row)
            val segue = entry.getString("segueIdentifier")
            // This entry starts the platform settings action with no component, so no screen is
            // built for it.
            if (segue == "systemSettingsSegue") {
                assertEquals(Settings.ACTION_SETTINGS, intent.action)
                continue
            }
            // getValue throws for a segue missing from the map, so a new entry in the config fails
            // until it is added there.
            val screen = screens.getValue(segue)
            assertEquals(segue, screen.name, intent.component!!.className)
            // Resolving the intent shows that the screen is declared to the package manager.
            assertNotNull(segue, app.packageManager.resolveActivity(intent, 0))
            val opened: Activity = Robolectric.buildActivity(screen, intent).setup().get()
            idle()
            if (screen == LinksActivity::class.java) {
                val links = opened.findViewById<RecyclerView>(R.id.links_list_view)
                val urls = rows(links).map { started(it) }.onEach { assertEquals(Intent.ACTION_VIEW, it.action) }.map { it.data }
                // Both links are checked in list order.
                assertEquals(listOf(Uri.parse("http://www.app-home.example"), Uri.parse("http://www.condition-info.example")), urls)
            }
        }
    }
}
