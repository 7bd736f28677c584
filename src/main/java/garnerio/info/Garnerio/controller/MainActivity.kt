/*
 * Hosts the app's main screen: a drawer menu that swaps five fragment instances into one frame,
 * plus the first-run, login and alert-scheduling flow. onCreate builds the fragment list and shows
 * the alerts fragment. On first launch it then creates default alarms and opens the guide;
 * otherwise it goes straight to the login check. onActivityResult continues that chain when the
 * guide or login screen returns. Scheduling is guarded by the alertScheduled flag, which is
 * cleared when a finished session is closed. Session state from SessionService decides the status
 * bar colour and whether the finished-session prompt runs on start and resume.
 */
package garnerio.info.Garnerio.controller

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import garnerio.info.Garnerio.GarnerioBootReceiver
import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.Alert
import garnerio.info.Garnerio.model.Scheduler
import garnerio.info.Garnerio.service.AuthenticationService
import garnerio.info.Garnerio.service.SessionService
import garnerio.info.Garnerio.services.AlarmService
import garnerio.info.Garnerio.tools.ACTIVITY_GUIDE_ACTION_REQUEST_CODE
import garnerio.info.Garnerio.tools.LOGIN_ACTIVITY_ACTION_REQUEST_CODE

import com.google.android.material.navigation.NavigationView

import io.realm.Realm

import java.util.Date

class MainActivity : AppCompatActivity() {

    var toolbar: Toolbar? = null
    private val TAG: String = MainActivity::class.java.getSimpleName()

    /**
     * Preferences file and key for the first-launch flag; a missing key reads as true, so a fresh
     * install takes the guide path.
     */
    val PREF_NAME = "myPreferences"
    val PREF_IS_FIRSTLAUNCH = "isFirstLaunch"

    /**
     * Used only in the version label built in onCreate, which reads "GarneRio v.2.6.4 Research
     * (2200)".
     */
    val versionCode = 2200
    val versionName = "2.6.4 Research"

    /**
     * Set to true only after scheduleAlerts finds a next alarm clock right after scheduling; while
     * it is false, the next scheduleAlerts call schedules again even if an alarm clock is already
     * pending.
     */
    var alertScheduled = false
    var alarmManager: AlarmManager? = null
    var pendingIntent: PendingIntent? = null
    lateinit var mFrameView: FrameLayout

    /**
     * Filled by buildFragmentsList, whose insertion order defines the indices 0 to 4 that
     * switchFragment and the drawer listener use.
     */
    private var fragments = ArrayList<Fragment>(5)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The toolbar's home button shows the ic_menu indicator set in onCreate, so it opens the
        // drawer instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START)
            return true
        }
        else {
            return super.onOptionsItemSelected(item)
        }
    }

    private val mOnNavigationItemSelectedListener = NavigationView.OnNavigationItemSelectedListener { item ->

        findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        // The drawer is closed before any switch; an item id not listed here falls through to
        // false, which leaves that item unselected.
        when (item.itemId) {
            R.id.navigation_report -> {
                switchFragment(1, "tag_frag_dashboard");
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_dashboard -> {
                switchFragment(2, "tag_frag_reports");
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_alert -> {
                switchFragment(0, "tag_frag_alerts");
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_menu -> {
                switchFragment(3, "tag_frag_menu");
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_home -> {
                switchFragment(4, "tag_frag_home");
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window: Window = getWindow();
        // Clearing translucency and drawing system bar backgrounds is what lets setStatusBarColor
        // in onResume take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        setContentView(R.layout.activity_main)
        (findViewById(R.id.versionLabel) as TextView).setText("GarneRio v." + versionName + " (" + versionCode + ")")
        toolbar = findViewById(R.id.toolbar) as Toolbar?
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu)
        }

        // A stored session is loaded only when none is in memory and SessionService allows it, so
        // a session already held in memory is kept as is.
        if (SessionService.currentSession == null && SessionService.shouldLoadSession) {
            SessionService.loadSession()
        }

        // The boot receiver is enabled on every create and again after the guide or a login;
        // setting the same state again has no further effect.
        setBootReceiverEnabled(PackageManager.COMPONENT_ENABLED_STATE_ENABLED)

        (findViewById(R.id.navigation) as NavigationView).setNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        mFrameView = findViewById<FrameLayout>(R.id.frame_fragmentholder)
        buildFragmentsList()
        // Alerts (index 0) is the first fragment shown, whichever branch runs below.
        switchFragment(0, "tag_frag_alerts")
        val settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        // On first launch, default alarms are created before the guide opens; login and scheduling
        // wait for the guide's result in onActivityResult.
        if (settings.getBoolean(PREF_IS_FIRSTLAUNCH, true)) {
            AlarmService.createDeafultAlarms()
            val i = Intent(this, GuideActivity::class.java)
            startActivityForResult(i, ACTIVITY_GUIDE_ACTION_REQUEST_CODE)
        }
        else {
            loginIfNeeded()
        }
    }

    override fun onStart() {
        super.onStart()
        // The same check runs in onStart and onResume, so a normal start runs it twice; it acts
        // only when the session is both active and finished.
        showEndSessionifNeeded()
    }

    override fun onResume() {
        super.onResume()
        val window: Window = getWindow();
        val currentsession =SessionService.currentSession
        // Only a session that is known to be running gets the normal colour
        if (currentsession?.paused ?: true)
        {
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.GarneRioGrindedColor))
        }
        else
        {
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.GarneRioPalletteColor5))
        }
        showEndSessionifNeeded()
    }

    private fun showEndSessionifNeeded() {
        val currentsession = SessionService.currentSession
        // A null session counts as not active. Clearing alertScheduled before closing the session
        // makes the next scheduleAlerts call schedule again.
        if (currentsession?.active ?: false) {

            Log.v(TAG, "CurrentSession is active")
            if (SessionService.isFinishedSession) {

                Log.v(TAG, "CurrentSession is finished")
                alertScheduled = false
                SessionService.closeSessionAndAskForNew(this)
            }
        }
    }
    private fun loginIfNeeded() {
        if (AuthenticationService.isLoggedIn()) {
            scheduleAlerts()
            setBootReceiverEnabled(PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
        }
        else {
            val intent = Intent(this, LoginActivity::class.java);
            startActivityForResult(intent, LOGIN_ACTIVITY_ACTION_REQUEST_CODE)
        }
    }

    private fun scheduleAlerts() {
        // The next alarm clock is read first for logging and as a guard: scheduling runs when
        // there is none or when this activity has not yet confirmed one, and the clock is then
        // read again. For example, on the first call after launch with an alarm already pending,
        // alertScheduled is false, so AlarmService.scheduleAlerts still runs, and the flag becomes
        // true once a trigger time is found.
        val alarmManager = this.getSystemService(ALARM_SERVICE) as AlarmManager
        var alarmClock = alarmManager.getNextAlarmClock()
        Log.v(this.TAG, "Alarm Clock " + alarmClock?.toString())
        var trigTime = alarmClock?.getTriggerTime()
        if (trigTime != null) {
            var result = Date(trigTime);
            Log.v(this.TAG, "Next Alert scheduled " + result.toString())
        }
        else {
            Log.v(this.TAG, "Oooops! No Next Alert scheduled ")
        }
        if ((alarmClock == null) || (alertScheduled == false)) {
            AlarmService.scheduleAlerts(this)
            alarmClock = alarmManager.getNextAlarmClock()

            trigTime = alarmClock?.triggerTime
            if (trigTime != null) {

                alertScheduled = true
                var result = Date(trigTime);
                Log.v(this.TAG, "Next Alert scheduled " + result.toString())
            }
            else {
                Log.v(this.TAG, "Oooops! No Next Alert scheduled ")
            }
        }
    }

    private fun setBootReceiverEnabled(componentEnabledState: Int) {
        // Toggles the receiver component; DONT_KILL_APP stops the package manager from killing
        // this process when the state changes.
        val receiver = ComponentName(this, GarnerioBootReceiver::class.java)
        val pm = this.getPackageManager()
        pm.setComponentEnabledSetting(receiver, componentEnabledState, PackageManager.DONT_KILL_APP)
    }

    private fun switchFragment(pos: Int, tag: String) {
        // replace reuses the same Fragment object from the list each time, so a fragment keeps its
        // fields between switches; pos must be in 0..4 or get throws.
        supportFragmentManager.beginTransaction()
                .replace(R.id.frame_fragmentholder, fragments.get(pos), tag)
                .commit()
    }

    private fun buildFragmentsList() {
        val alertsFrag: AlertListActivity = AlertListActivity()
        val reportsFrag: ReportListActivity = ReportListActivity()
        val dashboardFrag: DashboardActivity = DashboardActivity()
        val menuFrag: MenuActivity = MenuActivity()
        val homeFrag: HomeActivity = HomeActivity()

        fragments.add(alertsFrag)
        fragments.add(reportsFrag)
        fragments.add(dashboardFrag)
        fragments.add(menuFrag)
        fragments.add(homeFrag)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // The guide branch ignores resultCode: leaving the guide in any way marks first launch
            // as done, written synchronously with commit, and then runs the login check.
            ACTIVITY_GUIDE_ACTION_REQUEST_CODE -> {
                setBootReceiverEnabled(PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().putBoolean(PREF_IS_FIRSTLAUNCH, false).commit()
                loginIfNeeded()
            }
            LOGIN_ACTIVITY_ACTION_REQUEST_CODE -> {
                // Only a successful login schedules alerts and enables the boot receiver; any
                // other result is ignored here.
                if (resultCode == Activity.RESULT_OK) {
                    scheduleAlerts()
                    setBootReceiverEnabled(PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                }
            }
        }

    }

    private fun clearData() {
        val realm: Realm? = Realm.getDefaultInstance()
        realm?.beginTransaction()
        realm?.delete(Scheduler::class.java)
        realm?.delete(Alert::class.java)
        realm?.commitTransaction()
        AlarmService.createDeafultAlarms()

    }

    override fun onDestroy() {
        alertScheduled = false
        super.onDestroy()

    }
}
