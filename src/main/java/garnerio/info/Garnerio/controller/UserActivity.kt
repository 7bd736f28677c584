/*
 * Reads the current user from AuthenticationService once, in onCreate. The logout button logs the
 * user out through the same service and then closes the screen.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.service.AuthenticationService

/**
 * Shows the signed-in user and signs out; the next start then asks for login again.
 */
class UserActivity : AppCompatActivity() {

    private val TAG = UserActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)

        // With no current user, the safe call yields null and the name field shows no text.
        findViewById<TextView>(R.id.userName).text = AuthenticationService.currentUser?.username
        findViewById<Button>(R.id.buttonLogout).setOnClickListener {
            Log.v(TAG, "logout")
            AuthenticationService.logout()
            // finish runs only after logout has returned, so the screen closes on a signed-out
            // state.
            finish()
        }
    }
}
