package garnerio.info.Garnerio

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent

import androidx.core.app.JobIntentService
import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.controller.AlertActionsActivity
import garnerio.info.Garnerio.service.NotificationService
import garnerio.info.Garnerio.services.AlarmService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Notification. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobTest {

    /**
     * Each test gets a fresh process from setUp, so the application is read once per test
     * instance.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = newProcess()

    @Test
    fun enqueuedWorkPostsANotificationWhoseTapOpensTheAlertsAnswerScreen() {
        // This seeds the default alerts, so the alert with ID "1" that the work names can be
        // found.
        AlarmService.createDeafultAlarms()
        val work = Intent().putExtra("alertID", "1")
        NotificationService.enqueueWork(app, work)
        // single() fails if enqueueWork scheduled no job or more than one.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(NotificationService::class.java.name, job.service.className)

        // The job system runs the work in the service: Robolectric starts no job, so hand it over
        // as JobIntentService's worker does (onHandleWork is protected).
        val service = Robolectric.setupService(NotificationService::class.java)
        // The method is looked up on JobIntentService, where it is declared. invoke still runs
        // NotificationService's override.
        JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, work)

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        // The platform shows a notification only with a small icon; its text names the alert.
        assertEquals(R.drawable.tooth, notification.smallIcon.resId)
        assertEquals("GarneRio", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Daily alerts", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Sending the PendingIntent records the started activity, and startNext then builds it.
        notification.contentIntent.send()
        val opened = startNext(AlertActionsActivity::class.java).get()
        assertEquals("1", opened.intent.getStringExtra("id"))
        // Raised just now, the alert is within its answer limit: the screen stays and lists the actions.
        assertFalse(opened.isFinishing)
        // The alert screen lists five actions.
        assertEquals(5, opened.findViewById<RecyclerView>(R.id.actionListView).adapter!!.itemCount)
    }
}
