/*
 * Hosts the dashboard fragment and hands it a session. onCreate opens the default Realm and
 * resolves the session from the "sessionID" extra, falling back to SessionService.currentSession.
 * onAttachFragment then stores the attached DashboardActivity fragment and copies that session
 * into it. The Realm is closed in onDestroy.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import garnerio.info.Garnerio.controller.shared.SingleFragmentActivity
import garnerio.info.Garnerio.model.Session
import garnerio.info.Garnerio.service.SessionService
import io.realm.Realm

/** Displays dashboard fragment
 *  It manages the fragment creation and keep information to delegate to the dashboard fragment
 */
class DashbordFragmentBasedActivity : SingleFragmentActivity() {

    var realm : Realm? = null
    var dashboard : DashboardActivity? = null
    var session : Session? = null


    override fun createFragment() : DashboardActivity {
        return DashboardActivity.newInstance()
    }

    /**
     * Realm and session are set up before super.onCreate because fragments restored by the
     * framework attach during that call, and onAttachFragment must already find session.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        //create a new realm
        realm = Realm.getDefaultInstance()

        val sessionID = intent.getStringExtra("sessionID")
        if(sessionID == null)
            session = SessionService.currentSession
        else
            session = realm?.where(Session::class.java)?.equalTo("sessionID", sessionID)?.findFirst()

        Log.v("DashbordFragmentBasedActivity", "Create activity" + session.toString())

        super.onCreate(savedInstanceState)
    }

    override fun onAttachFragment(fragment: Fragment) {
        if(fragment is DashboardActivity){

            Log.v("DashbordActivity", "Attach fragment" + session.toString())

            dashboard = fragment
            fragment.session = this.session
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        realm?.close()
    }
}
