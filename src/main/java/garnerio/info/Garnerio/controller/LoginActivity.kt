package garnerio.info.Garnerio.controller

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.service.AuthenticationService

class LoginActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        // Set up the login form.
        findViewById<EditText>(R.id.password)
            .setOnEditorActionListener { _, id, _ ->
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_UNSPECIFIED)
                {
                    attemptLogin()
                    return@setOnEditorActionListener true
                }
                false
            }
        findViewById<Button>(R.id.email_sign_in_button)
            .setOnClickListener { attemptLogin() }

    }

    override fun onResume()
    {
        super.onResume()
        // Clearing focus on resume stops either field from grabbing focus and raising the keyboard
        // on its own.
        findViewById<AutoCompleteTextView>(R.id.email).clearFocus()
        findViewById<EditText>(R.id.password).clearFocus()
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private fun attemptLogin()
    {
        // Reset errors.
        findViewById<AutoCompleteTextView>(R.id.email).setError(null)
        // Errors from the previous attempt are cleared first, so only problems with the current
        // input are shown.
        findViewById<EditText>(R.id.password).setError(null)

        // Store values at the time of the login attempt.
        val email = findViewById<AutoCompleteTextView>(R.id.email).text.toString()
        val password = findViewById<EditText>(R.id.password).text.toString()
        // The cancel flag collects every failed check, so all field errors are shown together
        // before deciding whether to log in.
        var cancel = false

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password))
        {
            findViewById<EditText>(R.id.password).setError(getString(R.string.error_invalid_password))
            cancel = true
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email))
        {
            findViewById<AutoCompleteTextView>(R.id.email).setError(getString(R.string.error_field_required))
            cancel = true
        }
        else if (!isEmailValid(email))
        {
            findViewById<AutoCompleteTextView>(R.id.email).setError(getString(R.string.error_invalid_email))
            cancel = true
        }
        // Login runs only when neither field was flagged above.
        if (!cancel)
        {
            if (AuthenticationService.login(email, password))
            {
                // On success, RESULT_OK lets the caller know the user signed in.
                this.setResult(RESULT_OK, null)
                finish()
            }
            else
            {
                // On failure, the error is put on the password field and focus moves there so the
                // user can retype it.
                findViewById<EditText>(R.id.password).setError(getString(R.string.error_incorrect_password))
                findViewById<EditText>(R.id.password).requestFocus()
            }
        }
    }

    private fun isEmailValid(email: String): Boolean
    {
        //TODO: Replace this with your own logic
        return true
    }

    private fun isPasswordValid(password: String): Boolean
    {
        //TODO: Replace this with your own logic
        return true
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private fun showProgress(show: Boolean)
    { // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            // Both views fade over the platform's short animation time.
            val shortAnimTime =
                resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            // Visibility is set both before the fade and again when it ends. If one animation
            // cancels another part-way, the end state still matches show.
            findViewById<ScrollView>(R.id.login_form).visibility = if (show) View.GONE else View.VISIBLE
            findViewById<ScrollView>(R.id.login_form).animate().setDuration(shortAnimTime)
                .alpha((if (show) 0 else 1).toFloat()).setListener(object :
                    AnimatorListenerAdapter()
                {
                    override fun onAnimationEnd(animation: Animator)
                    {
                        findViewById<ScrollView>(R.id.login_form).visibility =
                            if (show) View.GONE else View.VISIBLE
                    }
                })
            // The progress bar fades in the opposite direction to the form, so exactly one of them
            // is visible when the fades finish.
            findViewById<ProgressBar>(R.id.login_progress).visibility =
                if (show) View.VISIBLE else View.GONE
            findViewById<ProgressBar>(R.id.login_progress).animate().setDuration(shortAnimTime)
                .alpha((if (show) 1 else 0).toFloat()).setListener(object :
                    AnimatorListenerAdapter()
                {
                    override fun onAnimationEnd(animation: Animator)
                    {
                        findViewById<ProgressBar>(R.id.login_progress).visibility =
                            if (show) View.VISIBLE else View.GONE
                    }
                })
        }
        else
        { // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
            // Without animation, the form and the spinner are swapped at once, with the same end
            // state as the animated path.
            findViewById<ScrollView>(R.id.login_form).visibility = if (show) View.GONE else View.VISIBLE
        }
    }
}
