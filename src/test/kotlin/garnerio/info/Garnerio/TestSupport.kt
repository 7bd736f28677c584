package garnerio.info.Garnerio

import android.app.Activity
import android.content.Intent
import android.os.Looper

import garnerio.info.Garnerio.service.AuthenticationService
import garnerio.info.Garnerio.service.SessionService

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Robolectric gives each test a new BruxApplication and files dir, as a new process would have,
 * but the app's Kotlin objects outlive it in the test JVM: put them back as a new process has them.
 */
fun newProcess() {
    SessionService.currentSession = null
    SessionService.shouldLoadSession = true
    AuthenticationService.loadUser()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts the app as its launcher does: the activity of the manifest's launcher intent. */
fun launchApp(): ActivityController<out Activity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val controller = Robolectric.buildActivity(
            Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup()
    idle()
    return controller
}

/** Starts the activity that the last screen started, with the intent it was given. */
fun <T : Activity> startNext(type: Class<T>): ActivityController<T> {
    val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            ?: throw AssertionError("no activity started")
    org.junit.Assert.assertEquals(type.name, intent.component?.className)
    val controller = Robolectric.buildActivity(type, intent).setup()
    idle()
    return controller
}

/**
 * A first launch whose guide was gone through: MainActivity gets the guide's result, clears its
 * first-launch flag and asks for login. Returns the main screen.
 */
fun completeFirstLaunch(): ActivityController<out Activity> {
    val main = launchApp()
    val guide = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    shadowOf(main.get()).receiveResult(guide, Activity.RESULT_OK, null)
    idle()
    return main
}
