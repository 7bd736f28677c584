/*
 * Fragment that lists alerts of types "1", "3" and "4" from Realm and, when a row is tapped, opens
 * the screen for that alert's type. onCreateView opens Realm and runs the query. When nothing
 * matches, it creates default alarms through AlarmService and runs the query again. It then
 * inflates the layout, binds the list and hides the ad view. onDestroyView closes the Realm that
 * onCreateView opened.
 */
package garnerio.info.Garnerio.controller

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.adapter.AlertRealmAdapter
import garnerio.info.Garnerio.model.Alert
import garnerio.info.Garnerio.services.AlarmService

import com.google.android.gms.ads.AdView

import io.realm.Realm
import io.realm.RealmResults

class AlertListActivity : Fragment() {
    private lateinit var adapter: AlertRealmAdapter

    protected var alert: Alert? = null

    private var adView: AdView? = null

    var alertListView: RecyclerView? = null
    var realm: Realm? = null
    var alerts: RealmResults<Alert>? = null

    private val TAG = AlertListActivity::class.java.simpleName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        realm = Realm.getDefaultInstance()

        // Matches type against the listed strings only, so alerts of type "2" or "5" do not appear
        // here.
        alerts = realm!!.where(Alert::class.java).`in`("type", arrayOf("1","3", "4")).findAll()

        showStatus("Size of result set: " + alerts?.size.toString())

        // An empty result triggers seeding, and the query is rerun so the list shows the new
        // alarms.
        if (alerts?.size == 0) {
            createDeafultAlarm()
            alerts = realm!!.where(Alert::class.java).`in`("type", arrayOf("1", "3", "4")).findAll()
        }

        val view = inflater.inflate(R.layout.activity_alert_list, container, false)
        // The tag lets callers find this fragment's root view with findViewWithTag.
        view?.tag = "tag_frag_alerts"
        Log.i(TAG, "on create view tag_frag_alerts")
        alertListView = view?.findViewById(R.id.alertListView)
        adView = view?.findViewById(R.id.adView)
        setUpRecyclerView()
        setAddView()

        return view

    }

    /**
     * Hides the ad view whenever the layout contains one.
     */
    private fun setAddView() {

        if (adView != null) {
            adView!!.visibility = View.GONE
        }
        // Show no ads
    }

    private fun createDeafultAlarm() {
        AlarmService.createDeafultAlarms()
    }

    private fun showStatus(txt: String) {
        Log.i(TAG, txt)
    }


    private fun setUpRecyclerView() {
        // alerts must be non-null, which onCreateView ensures before calling this.
        adapter = AlertRealmAdapter(alerts!!, requireActivity()) {
            println(it.typeID().toString())
            val intent: Intent
            // Each type string picks one screen, for example "4" opens ReportAlertActivity and any
            // unlisted type opens AlertActivity; the type is then passed on as the "alertID"
            // extra.
            when {
                it.type == "1" -> {
                    intent = Intent(activity, DailyAlertActivity::class.java)
                }
                it.type == "2" -> {
                    intent = Intent(activity, NightlyAlertActivity::class.java)
                }
                it.type == "3" -> {
                    intent = Intent(activity, AwakeningAlertActivity::class.java)
                }
                it.type == "4" -> {
                    intent = Intent(activity, ReportAlertActivity::class.java)

                }
                it.type == "5" -> {
                    intent = Intent(activity, BiteAlertActivity::class.java)
                }
                else -> {
                    intent = Intent(activity, AlertActivity::class.java)
                }
            }
            intent.putExtra("alertID", it.type)
            startActivity(intent)
        }
        Log.i(TAG, "adapter " + alertListView.toString())
        alertListView?.adapter = adapter
        alertListView?.layoutManager = LinearLayoutManager(activity)
    }

    private fun clearData() {
        // All writes must be wrapped in a transaction to facilitate safe multi threading
        val realm = Realm.getDefaultInstance()
        // Delete all persisted objects
        realm.beginTransaction()
        // Removes every object of every type in the default Realm, not only alerts, before
        // defaults are recreated.
        realm.deleteAll()
        realm.commitTransaction()
        AlarmService.createDeafultAlarms()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closing invalidates alerts; onCreateView opens a new instance next time.
        realm?.close()
    }

    /**
     * Allows long-press dragging up or down and swiping left or right; onMove reports success
     * without reordering, and onSwiped does nothing.
     */
    private inner class TouchHelperCallback : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

        override fun isLongPressDragEnabled(): Boolean {
            return true
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

    }


}
