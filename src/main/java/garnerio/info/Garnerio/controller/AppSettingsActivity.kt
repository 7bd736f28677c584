/*
 * Settings screen for the current session: it shows the session's duration and modality, and lets
 * the user switch the rieducation modality, pick a duration, start a new session, pause or resume
 * the session, or reset it. onCreate picks a layout from the "simple" extra, then loads the
 * localized help pages into WebViews, binds the widgets, wires the listeners and finally mirrors
 * the session into the widgets. Every change to the shared session object is written inside a
 * transaction on this activity's own default Realm, which is closed in onDestroy. Choices from the
 * confirmation dialogs and the duration dialog return through callbacks, each of which ends by
 * calling updateUI.
 */
package garnerio.info.Garnerio.controller

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat

import garnerio.info.Garnerio.BuildConfig
import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.controller.shared.SessionDurationDialogFragment
import garnerio.info.Garnerio.model.Session
import garnerio.info.Garnerio.service.SessionService
import garnerio.info.Garnerio.services.AlarmService
import garnerio.info.Garnerio.tools.GarnerioSessionDuration
import garnerio.info.Garnerio.tools.GarnerioVersion

import io.realm.Realm

import java.io.IOException
import java.io.InputStream

class AppSettingsActivity : AppCompatActivity(), SessionDurationDialogFragment.OnFragmentInteractionListener {
    /**
     * Opened when the activity is built and closed in onDestroy; the session writes in setVersion
     * and durationSelected are wrapped in this instance's begin and commit transaction calls.
     */
    var realm = Realm.getDefaultInstance()
    /**
     * A reference taken from SessionService.currentSession, which is read again after a new
     * session is loaded so that later writes go to the new session.
     */
    var session: Session? = null
    /**
     * 0 selects the full settings layout and 1 the simple layout, which has its own Done button.
     */
    var simple = 0
    var sessionDuration: TextView? = null
    var basicVersion: CheckBox? = null
    var advancedVersion: CheckBox? = null
    var researchVersion: CheckBox? = null
    var rieducationVersion: CheckBox? = null
    var stopSession: CheckBox? = null
    var biteAlert: CheckBox? = null
    var newSession: CheckBox? = null
    var pauseResumeSession: CheckBox? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra gives 0, so the full layout is the default.
        simple = intent.getIntExtra("simple", 0)

        when (simple) {
            0 -> {
                setContentView(R.layout.activity_app_settings)
            }
            1 -> {
                setContentView(R.layout.simple_settings)
                // Only the simple layout has this button; it ends the screen with RESULT_OK.
                findViewById<Button>(R.id.buttonSettingsDone).setOnClickListener {
                    done()
                }
            }
        }

        session = SessionService.currentSession

        // initUI does not use the bound fields. bindUI has to run before setListeners and
        // updateUI, because both of those work through the fields and their safe calls would
        // quietly do nothing while the fields are still null.
        initUI()
        bindUI()

        setListeners()

        updateUI()
    }

    /**
     * findViewById returns null when the chosen layout has no view with that id, so each field can
     * stay null, and every later use goes through a safe call.
     */
    fun bindUI() {
        sessionDuration = findViewById(R.id.durationText)
        basicVersion = findViewById(R.id.basicActive)
        advancedVersion = findViewById(R.id.advancedActive)
        researchVersion = findViewById(R.id.researchActive)
        rieducationVersion = findViewById(R.id.settingsRieducation)
        newSession = findViewById(R.id.settingsNewSession)
        pauseResumeSession = findViewById(R.id.settingstoggleSession)
        stopSession = findViewById(R.id.settingsResetSession)
        biteAlert = findViewById(R.id.settingsBiteAlert)
    }

    /**
     * Runs in onCreate and runs again after every modality change in setVersion, so each listener
     * is replaced to match the current modality rather than added a second time.
     */
    fun setListeners() {
        //durationText
        if (session != null && session!!.modality == GarnerioVersion.RIEDUCATION.version) {
            Log.v("AppSettingsActivity", "session duration enabled")
            sessionDuration?.setOnClickListener {
                showDuration()
            }
        } else {
            sessionDuration?.setOnClickListener(null)
        }

        rieducationVersion?.setOnCheckedChangeListener { compoundButton, checked ->
            // need to check pressed by human because its a listener the function run when the View is bound
            if (!compoundButton.isPressed()) return@setOnCheckedChangeListener
            if (checked) {
                setVersion(GarnerioVersion.RIEDUCATION)
            } else {
                // Clearing the rieducation box falls back by build flavor: the research flavor
                // returns to RESEARCH and any other flavor to ADVANCED.
                if (BuildConfig.FLAVOR == "research") {
                    setVersion(GarnerioVersion.RESEARCH)
                } else {
                    setVersion(GarnerioVersion.ADVANCED)
                }
            }
        }

        // Any change to the checked state, on or off, opens the new-session confirmation; updateUI
        // never sets this box, so it keeps whatever state the user left it in.
        newSession?.setOnCheckedChangeListener{ compoundButton, checked ->
            newSession()
        }

        pauseResumeSession?.setOnCheckedChangeListener { compoundButton, checked ->
            toggleSession()
        }

        // Like the new-session box, each toggle of this box asks for confirmation before the
        // session is reset.
        stopSession?.setOnCheckedChangeListener { compoundButton,checked ->
            resetSession()
        }
    }

    /**
     * Each help WebView gets a client that loads a tapped link inside the same view and returns
     * true, so the link does not leave the app; the view then loads its localized page. The safe
     * calls on the views allow for layouts that lack some of these WebViews.
     */
    fun initUI() {
        val durationWebView = findViewById<WebView>(R.id.durationWebView)
        durationWebView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
            ): Boolean {
                if (url != null && view != null) {
                    view.loadUrl(url)
                }

                return true
            }
        }

        // A single url variable is used for every page, and each call to localizedURLForPage
        // replaces it.
        var url = localizedURLForPage("settings-duration")
        if (url != null) {
            Log.v("SETTINGS Duration", url)
        }

        if (url != null) {
            val webView = findViewById<WebView>(R.id.durationWebView)
            webView.loadUrl(url)
        }

        val newSessionWebView = findViewById<WebView>(R.id.newSessionWebView)
        newSessionWebView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
            ): Boolean {
                if (url != null && view != null) {
                    view.loadUrl(url)
                }
                return true
            }
        }

        if (url != null) {
            Log.v("SETTINGS New Session", url)
        }

        url = localizedURLForPage("settings-new-session")
        if (url != null) {
            val webView = findViewById<WebView>(R.id.newSessionWebView)
            webView?.loadUrl(url)
        }

        val resetSessionWebView = findViewById<WebView>(R.id.resetSessionWebView)
        resetSessionWebView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
            ): Boolean {
                if (url != null && view != null) {
                    view.loadUrl(url)
                }
                return true
            }
        }

        if (url != null) {
            Log.v("SETTINGS Reset Session", url)
        }

        url = localizedURLForPage("settings-restart-session")
        if (url != null) {
            val webView = findViewById<WebView>(R.id.resetSessionWebView)
            webView?.loadUrl(url)
        }

        val toggleSessionWebView = findViewById<WebView>(R.id.toggleSessionWebView)
        toggleSessionWebView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
            ): Boolean {
                if (url != null && view != null) {
                    view.loadUrl(url)
                }
                return true
            }
        }

        if (url != null) {
            Log.v("SETTINGS Toggle Session", url)
        }

        url = localizedURLForPage("settings-pause-resume-session")
        if (url != null) {
            val webView = findViewById<WebView>(R.id.toggleSessionWebView)
            webView?.loadUrl(url)
        }

        val rieducationVersionWebView =
                findViewById<WebView>(R.id.rieducationVersionWebView)
        rieducationVersionWebView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
            ): Boolean {
                if (url != null && view != null) {
                    view.loadUrl(url)
                }
                return true
            }
        }

        if (url != null) {
            Log.v("SETTINGS Rieducation", url)
        }

        url = localizedURLForPage("settings-rieducation-version")
        if (url != null) {
            rieducationVersionWebView?.loadUrl(url)
        }
    }


    fun updateUI() {
        val durationText = findViewById<TextView>(R.id.durationText)

        // The stored duration is matched against each known GarnerioSessionDuration value. A null
        // or unknown value shows the 7-day label, the same default showDuration preselects.
        val duration: Number? = session?.duration
        durationText.text = if (duration != null && duration == GarnerioSessionDuration.Modality7GG.duration
        ) {
            getString(R.string.duration_7gg)
        } else if (duration != null && duration == GarnerioSessionDuration.Modality15GG.duration) {
            getString(R.string.duration_15gg)
        } else if (duration != null && duration == GarnerioSessionDuration.Modality30GG.duration) {
            getString(R.string.duration_30gg)
        } else if (duration != null && duration == GarnerioSessionDuration.ModalityContinuos.duration) {
            getString(R.string.duration_continuous)
        } else if (duration != null && duration == GarnerioSessionDuration.ModalityContinuosNoDataAcquisition.duration) {
            getString(R.string.duration_continuous_no_acq)
        } else {
            getString(R.string.duration_7gg)
        }

        // With no session the modality counts as 0, so the rieducation box is shown unchecked.
        val modality = session?.modality ?: 0

        // Setting isChecked in code fires the box's listener, but the isPressed guard in
        // setListeners makes it return at once, so this refresh never starts a version change.
        rieducationVersion?.isChecked = modality == GarnerioVersion.RIEDUCATION.version

        // The box uses white icons, so its drawable is swapped by hand to match the checked state.
        if (rieducationVersion != null && rieducationVersion!!.isChecked) {
            rieducationVersion?.setButtonDrawable(R.drawable.ic_check_box_white_24dp)
        } else {
            rieducationVersion?.setButtonDrawable(R.drawable.ic_check_box_outline_blank_white_24dp)
        }

        // The label names the action a tap would perform: "resume" while the session is paused and
        // "pause" while it is running, with the matching play or pause icon.
        pauseResumeSession?.text = if (session?.paused == true) getString(R.string.settings_resume_session) else getString(R.string.settings_pause_session)
        pauseResumeSession?.setButtonDrawable(if (session?.paused == true) getDrawable(R.drawable.ic_play_circle_outline_white_36dp) else getDrawable(R.drawable.ic_pause_circle_outline_white_36dp))
    }

    private fun done() {
        // The result carries no data Intent; RESULT_OK alone tells the caller that settings were
        // closed through the Done button.
        setResult(Activity.RESULT_OK, null)
        finish()
    }

    /**
     * The "yes" button closes the current session and loads a new one, then refreshes the session
     * reference before updateUI so that the screen shows the new session. The "no" button only
     * refreshes the screen.
     */
    fun newSession() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogCustom)
        // positive button text and action
        dialogBuilder.setPositiveButton(getString(R.string.yes), DialogInterface.OnClickListener { dialog, id ->
            SessionService.closeSession()
            SessionService.loadSession()
            session = SessionService.currentSession
            updateUI()
        })
        // negative button text and action
        dialogBuilder.setNegativeButton(getString(R.string.no), DialogInterface.OnClickListener { dialog, id ->
            updateUI()
        })

        dialogBuilder.setMessage(getString(R.string.ask_create_new_session_alert_message))
        dialogBuilder.setTitle(getString(R.string.attention))

        val alert = dialogBuilder.create()

        alert.show()
    }

    /**
     * Does nothing without a session. The paused flag is read before the change: a paused session
     * is resumed and its alerts are scheduled again through AlarmService, while a running one is
     * paused and its alerts are unscheduled. A long toast confirms the change and updateUI
     * relabels the toggle.
     */
    fun toggleSession() {
        Log.v("AppSettingsActivity", "before currentSession state " + session.toString())
        if (session != null) {
            val paused: Boolean = session?.paused ?: false
            val message: String
            if (paused == true) {
                SessionService.resumeSession()
                AlarmService.scheduleAlerts(this)
                message = getString(R.string.temporarily_suspended_session_resumed)
            } else {
                SessionService.pauseSession()
                AlarmService.unscheduleAlerts(this)
                message = getString(R.string.session_temporarily_suspended)
            }
            Log.v("AppSettingsActivity", "after currentSession state " + session.toString())
            Toast.makeText(
                    this,
                    message,
                    Toast.LENGTH_LONG
            ).show()
            updateUI()
        }
    }

    /**
     * Same confirmation pattern as newSession, but "yes" hands the reset to
     * SessionService.resetSession and keeps the same session reference. Both buttons end with
     * updateUI.
     */
    fun resetSession() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogCustom)
        // positive button text and action
        dialogBuilder.setPositiveButton(getString(R.string.yes), DialogInterface.OnClickListener { dialog, id ->
            SessionService.resetSession()
            updateUI()
        })
        // negative button text and action
        dialogBuilder.setNegativeButton(getString(R.string.no), DialogInterface.OnClickListener { dialog, id ->
            updateUI()
        })

        dialogBuilder.setMessage(getString(R.string.ask_restart_session_alert_message))
        dialogBuilder.setTitle(getString(R.string.attention))

        val alert = dialogBuilder.create()
        alert.show()
    }

    /**
     * Choosing RIEDUCATION needs confirmation, because it closes the session and starts a new one
     * whose duration becomes continuous with no data acquisition. Any other modality is written at
     * once with the 7-day duration. Both paths then re-run setListeners, which turns the duration
     * tap on or off for the new modality.
     */
    fun setVersion(modality: GarnerioVersion) {
        Log.v("Session Settings", "Modality " + modality.version.toString())

        if (modality == GarnerioVersion.RIEDUCATION) {
            // create an alert builder
            val dialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogCustom)
            // positive button text and action
            dialogBuilder.setPositiveButton(getString(R.string.yes), DialogInterface.OnClickListener { dialog, id ->
                SessionService.closeSession()
                SessionService.loadSession()
                session = SessionService.currentSession
                // The duration and the modality are written in one transaction, so the two change
                // together.
                realm?.beginTransaction()
                session?.duration = GarnerioSessionDuration.ModalityContinuosNoDataAcquisition.duration
                session?.modality = modality.version
                realm?.commitTransaction()
                Toast.makeText(
                        this,
                        getString( R.string.data_saved),
                        Toast.LENGTH_LONG
                ).show()
                setListeners()
                updateUI()
            })
        // negative button text and action
        dialogBuilder.setNegativeButton(getString(R.string.no), DialogInterface.OnClickListener { dialog, id ->
            updateUI()
        })

            dialogBuilder.setMessage(getString(R.string.ask_create_new_session_alert_message))
            dialogBuilder.setTitle(getString(R.string.attention))

            val alert = dialogBuilder.create()
            alert.show()
        } else {
            realm?.beginTransaction()
            session?.modality = modality.version
            session?.duration = GarnerioSessionDuration.Modality7GG.duration
            realm?.commitTransaction()
            Toast.makeText(
                    this,
                    getString( R.string.data_saved),
                    Toast.LENGTH_LONG
            ).show()
            setListeners()
            updateUI()
        }
    }

    /**
     * show dialog fragment to choose the session duration, if not currently set the default
     * 7gg (1 week) is preselected
     *
     */
    fun showDuration() {
        // The stored duration is matched against each known value and an unknown or null value
        // falls back to 7 days. The match is passed to the dialog as its enum ordinal, and
        // durationSelected later decodes the returned index with its own fixed table, so that
        // table and the enum's declaration order have to agree.
        val sessionDuration: Number? = session?.duration
        val duration: GarnerioSessionDuration = if (sessionDuration != null
                && sessionDuration == GarnerioSessionDuration.Modality7GG.duration) {
            GarnerioSessionDuration.Modality7GG
        } else if (sessionDuration != null
                && sessionDuration == GarnerioSessionDuration.Modality15GG.duration) {
            GarnerioSessionDuration.Modality15GG
        } else if (sessionDuration != null
                && sessionDuration == GarnerioSessionDuration.Modality30GG.duration) {
            GarnerioSessionDuration.Modality30GG
        } else if (sessionDuration != null
                && sessionDuration == GarnerioSessionDuration.ModalityContinuosNoDataAcquisition.duration) {
            GarnerioSessionDuration.ModalityContinuosNoDataAcquisition
        } else if (sessionDuration != null

                && sessionDuration == GarnerioSessionDuration.ModalityContinuos.duration) {
            GarnerioSessionDuration.ModalityContinuos
        } else {
            GarnerioSessionDuration.Modality7GG
        }

        // The fragment is shown under the tag "DURATION_DIALOG" on the support fragment manager;
        // the user's choice comes back through durationSelected.
        SessionDurationDialogFragment.newInstance(duration.ordinal)
                .show(supportFragmentManager, "DURATION_DIALOG")
    }

    /**
     * Opens BiteAlertActivity with the type of the bite alert from AlarmService, which is null
     * when there is no such alert, plus "modal" set to 0, and waits for a result under request
     * code 50001.
     */
    private fun settingsBite() {
        val biteActivity = Intent(this, BiteAlertActivity::class.java)
        val alert = AlarmService.biteAlert()

        biteActivity.putExtra("alertID", alert?.type)
        biteActivity.putExtra("modal", 0)
        startActivityForResult(biteActivity, 50001)
    }

    /**
     * Maps the dialog index to a stored duration inside a transaction; for example, 2 stores
     * Modality30GG's duration, and any index outside 0 to 4 stores the 7-day duration.
     */
    override fun durationSelected(duration: Int) {
        realm?.beginTransaction()

        session?.duration = (
                when (duration) {
                    0 -> GarnerioSessionDuration.Modality7GG.duration
                    1 -> GarnerioSessionDuration.Modality15GG.duration
                    2 -> GarnerioSessionDuration.Modality30GG.duration
                    3 -> GarnerioSessionDuration.ModalityContinuos.duration
                    4 -> GarnerioSessionDuration.ModalityContinuosNoDataAcquisition.duration
                    else -> GarnerioSessionDuration.Modality7GG.duration
                }
        )
        realm?.commitTransaction()
        Toast.makeText(
                this,
                getString( R.string.data_saved),
                Toast.LENGTH_LONG
        ).show()
        updateUI()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Closes the Realm opened when the activity was built; no transaction may be started on it
        // after this point.
        realm?.close()
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // Any active network counts as available. It is not checked for actual internet access, so
        // a connected network with no internet still selects the remote URL.
        return activeNetworkInfo != null
    }

    fun localizedURLForPage(htmlPage: String): String? {
        val res = this.resources
        val locale = ConfigurationCompat.getLocales(res.configuration).get(0)

        val lang = locale.language
        val country = locale.getCountry()
        var url: String?
        if (isNetworkAvailable()) {
            url = if (lang == "pt") {
                "https://www.sleepguide.example/guide/android/research/html/" + lang + "-" + country + "/" + htmlPage + ".html"
            } else {
                "https://www.sleepguide.example/guide/android/research/html/" + lang + "/" + htmlPage + ".html"
            }
        } else {
            url = "file:///android_asset/html/" + lang + "-" + country + "/" + htmlPage + ".html"
            if (!assetExists("html/" + lang + "-" + country + "/" + htmlPage + ".html")) {
                url = "file:///android_asset/html/" + lang + "/" + htmlPage + ".html"
                if (!assetExists("html/" + lang + "/" + htmlPage + ".html")) {
                    url = "file:///android_asset/html/en/" + htmlPage + ".html"
                }
            }
        }
        return url
    }

    /**
     * An asset counts as present when it can be opened; an IOException counts as missing. The
     * stream is closed at once, and a failure while closing still returns true.
     */
    private fun assetExists(assetURL: String): Boolean {
        var inputStream: InputStream? = null
        try {
            inputStream = resources.assets.open(assetURL) ?: return false
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        try {
            inputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return true
    }
}
