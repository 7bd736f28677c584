/*
 * Opens several activities under Robolectric and checks whether each one put a view into the
 * content frame, plus how the image screen reacts to a click. open builds an activity from an
 * explicit intent and runs its creation lifecycle before the view tree is read. content counts the
 * children of android.R.id.content: 1 once a layout is set, 0 when the screen sets none.
 */
package garnerio.info.Garnerio

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView

import garnerio.info.Garnerio.controller.AlertResponseActivity
import garnerio.info.Garnerio.controller.ArchivedSessionActivity
import garnerio.info.Garnerio.controller.DisclaimerActivity
import garnerio.info.Garnerio.controller.ExternalLinksListActivity
import garnerio.info.Garnerio.controller.FrequencyListActivity
import garnerio.info.Garnerio.controller.ImageActivity
import garnerio.info.Garnerio.controller.SchedulerActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The other screens. */
@RunWith(RobolectricTestRunner::class)
class OtherScreensJobTest {

    @Before
    fun setUp() = newProcess()

    /**
     * setup() runs the activity through create, start, post-create, resume and visible, so
     * findViewById works on the instance it returns.
     */
    private fun <T : Activity> open(type: Class<T>): T =
            Robolectric.buildActivity(type, Intent(RuntimeEnvironment.getApplication(), type)).setup().get()

    /**
     * Only the number of direct children is read; which layout was inflated is not checked.
     */
    private fun content(screen: Activity) = screen.findViewById<ViewGroup>(android.R.id.content).childCount

    @Test
    fun eachScreenOpensWithItsLayout() {
        // Each screen listed here must place exactly one root view under the content frame; the
        // simple class name labels any assertion that fails.
        for (type in listOf(ArchivedSessionActivity::class.java, ExternalLinksListActivity::class.java,
                FrequencyListActivity::class.java, ImageActivity::class.java)) {
            assertEquals(type.simpleName, 1, content(open(type)))
        }
        // These set no layout of their own.
        for (type in listOf(DisclaimerActivity::class.java, AlertResponseActivity::class.java, SchedulerActivity::class.java)) {
            assertEquals(type.simpleName, 0, content(open(type)))
        }
    }

    @Test
    fun tappingTheImageClosesWithOk() {
        val image = open(ImageActivity::class.java)
        // The bundled picture (200 x 200) is shown.
        assertEquals(200, (image.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap.width)
        // The click must both finish the screen and record RESULT_OK, which the shadow activity
        // exposes as resultCode.
        image.findViewById<ImageView>(R.id.imageView).performClick()
        assertTrue(image.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(image).resultCode)
    }
}
