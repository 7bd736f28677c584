/*
 * Shows the reports of one session in a list, newest first, and opens a detail screen when a
 * report is tapped. onCreateView inflates the layout and hides the ad banner. onActivityCreated
 * then opens a Realm and picks the session, either by the "sessionID" argument or from
 * SessionService.currentSession. onResume runs after both, so the session is already set when
 * ReportService.reportsForSession fetches its reports and a fresh adapter is built over them. The
 * Realm opened for the session lookup is closed in onDestroyView.
 */
package garnerio.info.Garnerio.controller

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.adapter.ReportsRealmAdapter
import garnerio.info.Garnerio.model.Report
import garnerio.info.Garnerio.model.Session
import garnerio.info.Garnerio.service.ReportService
import garnerio.info.Garnerio.service.SessionService

import com.google.android.gms.ads.AdView

import io.realm.Realm
import io.realm.RealmList
import io.realm.Sort

class ReportListActivity : Fragment() {

    /**
     * Opened in onActivityCreated and closed in onDestroyView; a session found by ID comes from
     * this instance.
     */
    var realm: Realm? =  null
    private var reports: RealmList<Report>? = null
    private var reportListView: RecyclerView? = null
    var session: Session? = null
    private lateinit var adapter: ReportsRealmAdapter
    private var adView: AdView? = null
    private val TAG = ReportListActivity::class.java.simpleName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_report_list, container, false)
        reportListView = view?.findViewById(R.id.reportListView)
        adView = view?.findViewById(R.id.adView)
        Log.i(TAG, "on create viewtag_frag_reports")
        Log.v(TAG, session?.toString() ?: "no session")
        Log.v("All reports", ReportService.findAll().size.toString())
        view?.tag = "tag_frag_reports"
        Log.i(TAG, "on create tag_frag_reports")
        Log.i(TAG, "recycler view " + reportListView)
        setAddView()
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        realm =  Realm.getDefaultInstance()
        // If a sessionID is passed but no Session has it, findFirst returns null and the session
        // stays null.
        session = null
        val sessionID = arguments?.getString("sessionID")
        if (sessionID == null) { //no session ID was passed
            session = SessionService.currentSession
        } else {
            session = realm?.where(Session::class.java)?.equalTo("sessionID", sessionID)?.findFirst()
        }
        val sessions = realm?.where(Session::class.java)?.findAll()
        Log.d(TAG, "Sessions size " + sessions?.size)
    }

    private fun setAddView() {
        adView?.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Reports are fetched again on every resume, such as on return from the detail screen, and
        // the adapter is rebuilt over them.
        reports = ReportService.reportsForSession(session)
        setUpRecyclerView()
    }

    private fun setUpRecyclerView() {
        // Sorting by the "date" field in descending order puts the newest report at the top.
        val sortedReports = reports!!.sort("date", Sort.DESCENDING)
        adapter = ReportsRealmAdapter(sortedReports,requireActivity()) { report ->
            println(report.name)
            val i = Intent(activity, ReportDetailActivity::class.java)
            // Only the report's ID is passed, under the "reportID" extra.
            i.putExtra("reportID", report.reportID)
            activity!!.startActivity(i)
        }
        Log.i(TAG, "adapter " + reportListView)
        reportListView?.adapter = adapter
        reportListView?.layoutManager = LinearLayoutManager(activity)
        reportListView?.setHasFixedSize(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        realm?.close()
    }

}
