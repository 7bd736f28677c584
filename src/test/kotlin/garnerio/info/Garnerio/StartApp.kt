package garnerio.info.Garnerio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app the way its launcher does, with Robolectric as the host: BruxApplication, then the
 * activity of the manifest's launcher intent, then the activity that one opens over it. Prints the
 * texts on each screen and writes a screenshot of each (target/screenshots).
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // This is null when the manifest has no launcher activity, and then no screen is shown.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 0
        // At most two screens: the launcher activity and the first activity it starts. The loop
        // ends early when none is started.
        while (intent != null && screen < 2) {
            val activity = Robolectric.buildActivity(
                    Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("== ${activity.javaClass.simpleName}")
            printTexts(activity.window.decorView, "  ")
            screenshot(activity.window.decorView, "${activity.javaClass.simpleName}.png")
            // Gives the earliest activity start that has not been read yet, or null when there is
            // none.
            intent = shadowOf(app).nextStartedActivity
            screen++
        }
    }

    private fun printTexts(view: View, indent: String, hidden: Boolean = false) {
        // Gone views and their children are skipped. Invisible ones are still printed with a
        // "(hidden)" mark, and their children inherit it.
        if (view.visibility == View.GONE) return
        // The closed drawer (with the version label) is laid out but not shown.
        val isHidden = hidden || view.visibility != View.VISIBLE
        val shown = if (isHidden) "$indent(hidden) " else indent
        when (view) {
            is Toolbar -> view.title?.let { println("${shown}[toolbar] $it") }
            is TextView -> if (view.text.isNotBlank()) println("$shown${view.text}")
            is WebView -> println("${shown}[page] ${shadowOf(view).lastLoadedUrl}")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTexts(view.getChildAt(i), "$indent  ", isHidden)
        }
    }

    private fun screenshot(decor: View, name: String) {
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out. setup() above does that.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The system property screenshot.dir can redirect the output. It defaults to
        // target/screenshots.
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), name)
        out.parentFile!!.mkdirs()
        // PNG is lossless, so the quality argument has no effect.
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
    }
}
