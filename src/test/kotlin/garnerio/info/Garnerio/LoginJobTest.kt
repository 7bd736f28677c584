/*
 * Covers signing in and signing out. After the first launch, the main screen starts LoginActivity.
 * A valid sign-in finishes it with RESULT_OK and sets loggedin on the stored User. Once the main
 * screen receives that result, the alerts are scheduled, which is checked through the shadow
 * AlarmManager. Signing out from the user screen clears the flag, so the next fresh start opens
 * login again; failed attempts only set field errors.
 */
package garnerio.info.Garnerio

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView

import garnerio.info.Garnerio.controller.LoginActivity
import garnerio.info.Garnerio.controller.UserActivity
import garnerio.info.Garnerio.model.User

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.text.SimpleDateFormat
import java.util.Date

/** Sign in and sign out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LoginJobTest {

    @Before
    fun setUp() = newProcess()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Reads the flag from Realm rather than from the screens, and fails if no user named garnerio
     * is stored.
     */
    private fun storedLogin() =
            Realm.getDefaultInstance().where(User::class.java).equalTo("username", "garnerio").findFirst()!!.loggedin

    private fun attempt(login: Activity, email: String, password: String) {
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
    }

    @Test
    fun signInSchedulesAlertsAndSignOutAsksAgainOnNextStart() {
        val main = completeFirstLaunch().get()
        val loginIntent = shadowOf(app).nextStartedActivity
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Nothing is scheduled before signing in.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // The report alert is moved two hours ahead, so it is due whatever the time of day.
        val reportTime = Date(System.currentTimeMillis() + 2 * 3600 * 1000)
        write { alert("4").reportAlertTime = reportTime }

        attempt(login, "me@example.org", "PASSWORD_PLACEHOLDER")
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(storedLogin())
        // Alarms appear only after the main screen gets the login result, which is delivered here
        // by hand.
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        idle()
        // Exactly one alarm carries alert ID 4, and only its hour and minute are compared with the
        // time set above.
        val report = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra("alertID") == "4" }
        assertEquals(SimpleDateFormat("HH:mm").format(reportTime), SimpleDateFormat("HH:mm").format(report.triggerAtTime))

        // Sign out through the menu's user entry.
        main.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(R.id.navigation_menu, 0)
        idle()
        val menu = main.findViewById<RecyclerView>(R.id.menuListView)
        // RecyclerView gives no holder for rows it has not laid out. The 2000dp-tall screen
        // configured for this class leaves room for every menu row.
        val userRow = (0 until menu.adapter!!.itemCount).map { menu.findViewHolderForAdapterPosition(it)!!.itemView }
                .first { it.findViewById<TextView>(R.id.menuName).text == "User" }
        // Cleared so that the next started activity is the one the user row opens.
        shadowOf(app).clearNextStartedActivities()
        userRow.performClick()
        val user = startNext(UserActivity::class.java).get()
        assertEquals("garnerio", user.findViewById<TextView>(R.id.userName).text.toString())
        user.findViewById<Button>(R.id.buttonLogout).performClick()
        assertTrue(user.isFinishing)
        assertFalse(storedLogin())

        // Login is asked for again on a fresh start, because the stored flag was cleared.
        newProcess()
        launchApp()
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun loginErrorsStayOnTheScreenWithoutSigningIn() {
        completeFirstLaunch()
        val login = startNext(LoginActivity::class.java).get()
        val email = login.findViewById<EditText>(R.id.email)
        val password = login.findViewById<EditText>(R.id.password)

        // An empty email is refused even with the right password.
        attempt(login, "", "PASSWORD_PLACEHOLDER")
        assertEquals("This field is required", email.error?.toString())
        // While the email is empty, the password is not checked.
        assertNull(password.error)
        assertFalse(login.isFinishing)
        assertFalse(storedLogin())

        attempt(login, "me@example.org", "wrong")
        // The next attempt clears the email error and marks the password instead.
        assertNull(email.error)
        assertEquals("This password is incorrect", password.error?.toString())
        assertFalse(login.isFinishing)
        assertFalse(storedLogin())
    }
}
