/*
 * Lists every Session whose "active" field is false in a RecyclerView. The Realm query runs once
 * in onCreate, the adapter is built over the results and attached to the list, and the Realm
 * opened there is closed in onDestroy. A tap on a session only prints its start date.
 */
package garnerio.info.Garnerio.controller

import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.adapter.SessionRealmAdapter
import garnerio.info.Garnerio.model.Session

import io.realm.Realm
import io.realm.RealmResults

import android.os.Bundle

class SessionListActivity : AppCompatActivity() {
    var realm: Realm? = null
    var session: Session? = null
    private var sessions: RealmResults<Session>? = null
    private lateinit var adapter: SessionRealmAdapter
    private val TAG = SessionListActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_session_list)
        realm = Realm.getDefaultInstance()
        // RealmResults stay tied to this Realm, so it must stay open while the list shows them.
        sessions = realm?.where(Session::class.java)?.equalTo("active", false)?.findAll()
        setUpRecyclerView()
    }

    private fun setUpRecyclerView() {
        adapter = SessionRealmAdapter(sessions!!, this) { session ->
            println(session.startDate.toString())
        }
        Log.i(TAG, "adapter " + findViewById<RecyclerView>(R.id.sessionListView))
        findViewById<RecyclerView>(R.id.sessionListView)?.adapter = adapter
        findViewById<RecyclerView>(R.id.sessionListView)?.layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.sessionListView)?.setHasFixedSize(true)
    }

    /**
     * Closing here ends the Realm that backs the listed results.
     */
    override fun onDestroy() {
        super.onDestroy()
        realm?.close()
    }
}
