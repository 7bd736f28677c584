/*
 * Robolectric tests of the sound picker that an alert's editor opens with a "type" extra. setUp
 * resets the app's process state and records each MediaPlayer shadow as it is created, so a test
 * can reach the newest player through players.last(). soundListFor launches the app first so its
 * default alerts exist, then opens the picker and runs the main looper. The expected list is read
 * from the sounds.json asset, filtered by its daily flag and renamed as the screen labels it; a
 * row counts as checked when its image view is visible.
 */
package garnerio.info.Garnerio

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.controller.SoundListActivity

import org.json.JSONArray

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** Pick a sound. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SoundJobTest {

    /**
     * Filled by the create listener in creation order, so the last element is the player made most
     * recently.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        newProcess()
        // Every player reports a 200 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** The sound list as an alert's editor opens it, once the app has made its default alerts. */
    private fun soundListFor(type: String): SoundListActivity {
        launchApp()
        val intent = Intent(app, SoundListActivity::class.java).putExtra("type", type)
        return Robolectric.buildActivity(SoundListActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Needs a bound view holder at every adapter position, or the !! throws; the tall h2000dp
     * screen of the class's Config lets all rows be laid out at once.
     */
    private fun rows(list: RecyclerView) =
            (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }

    private fun name(row: View) = row.findViewById<TextView>(R.id.soundName).text.toString()

    private fun checked(list: RecyclerView) = rows(list).filter {
        it.findViewById<ImageView>(garnerio.info.GarnerioResearch.R.id.imageView).visibility == View.VISIBLE
    }.map { name(it) }

    /** Names of sounds.json's entries with that daily flag, as the app labels them. */
    private fun assetSounds(daily: Boolean): Set<String> {
        val json = JSONArray(app.assets.open("sounds.json").bufferedReader().readText())
        // Each entry's file name is turned into its label, e.g. "giorno_12.mp3" becomes "Day sound
        // 12" and "notte_3.mp3" becomes "Night sound 3".
        return (0 until json.length()).map { json.getJSONObject(it) }
                .filter { it.getBoolean("daily") == daily }
                .map { it.getString("soundName").removeSuffix(".mp3").replace("giorno_", "Day sound ")
                        .replace("notte_", "Night sound ") }.toSet()
    }

    @Test
    fun dailyAlertListsDaySoundsPlaysTheTappedOneAndReturnsIt() {
        // With type "1" the rows must be exactly the daily entries, and only "Day sound 1" starts
        // checked.
        val screen = soundListFor("1")
        val list = screen.findViewById<RecyclerView>(R.id.soundListView)
        assertEquals(assetSounds(true), rows(list).map { name(it) }.toSet())
        assertEquals(listOf("Day sound 1"), checked(list))

        // The newest player before the tap is the one created when the list opened.
        val shownFirst = players.last()
        rows(list).first { name(it) == "Day sound 12" }.performClick()
        idle()
        // The player made when the list opened is released, though it never played.
        assertEquals(ShadowMediaPlayer.State.END, shownFirst.state)
        // The tap creates a new player, which is started on R.raw.giorno_12.
        val played = players.last()
        assertEquals(ShadowMediaPlayer.State.STARTED, played.state)
        assertEquals(R.raw.giorno_12, played.sourceResId)
        assertEquals(listOf("Day sound 12"), checked(list))

        // Done finishes the screen with RESULT_OK, naming the field "soundID" and giving the
        // sound's number as a string.
        screen.findViewById<Button>(R.id.buttonSettingsDone).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val result: Intent = shadowOf(screen).resultIntent
        assertEquals("soundID", result.getStringExtra("resultField"))
        assertEquals("12", result.getStringExtra("resultValue"))
    }

    @Test
    fun awakeningAlertListsOnlyNightSounds() {
        // With type "3" the rows must be exactly the entries whose daily flag is false.
        val list = soundListFor("3").findViewById<RecyclerView>(R.id.soundListView)
        assertEquals(assetSounds(false), rows(list).map { name(it) }.toSet())
    }
}
