/*
 * Opens the default Realm and picks the session to show. With no "sessionID" extra it takes
 * SessionService.currentSession; otherwise it looks the session up by that ID. The Realm stays
 * open for the activity's life and is closed in onDestroy.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.Session
import garnerio.info.Garnerio.service.SessionService
import io.realm.Realm

class ArchivedSessionActivity : AppCompatActivity() {


    var realm : Realm? = null
    var session : Session? = null
    var dashboard : DashboardActivity? = null


    /**
     * From androidx.appcompat.app.AppCompatActivity.onCreate()
     * @bundle android.os.Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //create a new realm
        realm = Realm.getDefaultInstance()

        val sessionID = intent.getStringExtra("sessionID")
        if(sessionID == null) {
            session = SessionService.currentSession
        }
        else {
            // findFirst yields null when no stored Session has this ID, so session may be null
            // here.
            session = realm?.where(Session::class.java)?.equalTo("sessionID", sessionID)?.findFirst()
        }

        setContentView(R.layout.activity_archived_session)
    }

    override fun onDestroy() {
        super.onDestroy()
        realm?.close()
    }
}
