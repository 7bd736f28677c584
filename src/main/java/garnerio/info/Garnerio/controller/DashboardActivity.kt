/*
 * Shows the dashboard screen: each time its view is created it deletes every DashboardData object
 * in the default Realm, reloads them from the bundled dashboardActions.json asset, and lists the
 * enabled ones in a RecyclerView through DashboardListAdapter. Tapping a row calls prepareAction,
 * which opens PainZonesActivity or SavedDataActivity with the session ID, a data field name and
 * the session's pain zones. Three buttons open a diagnosis page, open PieChartActivity, or write
 * the session reports to a CSV file and share it through FileProvider. The session and Realm
 * fields are shared by all of these; updateTableView fills them and onDestroyView closes the
 * Realm.
 */
package garnerio.info.Garnerio.controller

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.adapter.DashboardListAdapter
import garnerio.info.Garnerio.model.DashboardData
import garnerio.info.Garnerio.model.PainZone
import garnerio.info.Garnerio.model.PainZoneItem
import garnerio.info.Garnerio.model.Session
import garnerio.info.Garnerio.model.Statistics
import garnerio.info.Garnerio.service.ReportService
import garnerio.info.Garnerio.service.SessionService
import garnerio.info.Garnerio.tools.BruxismDiagnosis

import com.google.android.gms.ads.AdView

import io.realm.Realm
import io.realm.RealmResults

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Dashboard view controller
 */
 class DashboardActivity : Fragment() {
    companion object {

        /**
         * Returns a fragment with no arguments; its data comes from SessionService and Realm once
         * the view is created.
         */
        fun newInstance(): DashboardActivity {
            return DashboardActivity()
        }
    }

    /**
     * constants
     * */
    private val TAG = DashboardActivity::class.java.simpleName

    /**
     * Views definitions
     * */
    private var dashboardListView: RecyclerView? = null
    private var diagnosisButton : TextView? = null

    /**
     * App globals
     * */
    private lateinit var adapter: DashboardListAdapter
    /**
     * Opened by updateTableView on every view creation and closed in onDestroyView; prepareAction
     * also queries through it.
     */
    var realm : Realm? = null
    /**
     * Live results of the enabled dashboard entries; setUpRecyclerView uses them with !!, so they
     * must be assigned before it runs.
     */
    var dashboardActions: RealmResults<DashboardData>? = null
    var painZones: RealmResults<PainZone>? = null
    /**
     * Replaced only when the pain zone query finds at least one zone; otherwise the list from an
     * earlier tap, or null, is put in the intent.
     */
    var painZonesList: ArrayList<PainZoneItem>? = null
    /**
     * Set from SessionService.currentSession only while still null, so with the retained instance
     * it keeps the first session it got.
     */
    var session : Session? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance and its fields across configuration changes; the view is still
        // rebuilt, so onViewCreated and updateTableView run again.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bind to dashboard recycler view
        dashboardListView = view.findViewById(R.id.dashboardListView)
        // Called right after dashboardListView is bound, because setUpRecyclerView only sets the
        // adapter and layout manager when that view is not null.
        updateTableView()
        adView = view.findViewById(R.id.adView)
        diagnosisButton = view.findViewById(R.id.diagnosisButton)
        exportDataButton = view.findViewById(R.id.exportDataButton)
        globalDataButton = view.findViewById(R.id.globalDataButton)

        diagnosisButton?.setOnClickListener { goDiagnosis()}
        exportDataButton?.setOnClickListener { shareData()}
        globalDataButton?.setOnClickListener { globalData() }

        setAddView()
    }


    private var adView: AdView? = null
    private var exportDataButton : Button? = null
    private var globalDataButton: TextView? = null

    /**
     * Hides the ad view; nothing in this class makes it visible again.
     */
    private fun setAddView() {
        adView?.setVisibility(View.GONE)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    private fun updateTableView() {
        //loading dashboard data
        Log.v(TAG, "onActivityCreated")
        Log.v(TAG,"onActivityCreated activity: " + activity?.toString())
        if(session == null) {
            session = SessionService.currentSession
        }

        // LOAD DATABASE WITH DATA file
        realm = Realm.getDefaultInstance()
        //Clean data
        val results : RealmResults<DashboardData>? = realm?.where(DashboardData::class.java)?.findAll()
        // Deleting every DashboardData object first means entries no longer in the asset JSON are
        // dropped, since createOrUpdateAllFromJson only inserts or updates by primary key.
        realm?.beginTransaction()
        results?.deleteAllFromRealm()
        realm?.commitTransaction()

        loadJsonFromStream()
        // Only entries whose enabled field is true reach the list.
        dashboardActions = this.realm?.where(DashboardData::class.java)?.equalTo("enabled",true)?.findAll()
        setUpRecyclerView()
    }

    /**
     * Rebuilds the adapter from dashboardActions when those results change; onDestroyView detaches
     * it from them.
     */
    private var realmChangeListener = { _ : RealmResults<DashboardData> -> setUpRecyclerView()}

    /**
     * Setup the dashboard actions list
     */
    private fun setUpRecyclerView() {
        Log.v(TAG, "setUpRecyclerView")
        Log.v(TAG, "setUpRecyclerView activity: " + requireActivity().toString())
        // The adapter gets the live results and a callback that sends each tapped entry to
        // prepareAction; requireActivity throws if the fragment is not attached.
        adapter = DashboardListAdapter(this.dashboardActions!!, requireActivity()) { action -> prepareAction(action) }
        Log.v(TAG, dashboardListView.toString())
        if(dashboardListView != null) {
            dashboardListView?.adapter = adapter
        }
        if(dashboardListView != null)
        {
            dashboardListView?.layoutManager = LinearLayoutManager(activity)
        }
        if(dashboardListView != null)
        {
            dashboardListView?.setHasFixedSize(true)
        }
    }

    /**
     * Go to bruxism diagnosis
     */
    public fun goDiagnosis() {
        Log.v(TAG, "go diagnosis")
        Log.v(TAG, "go diagnosis session " + session?.toString())
        var code : BruxismDiagnosis? = null
        // An inactive session uses its stored diagnosisCode, mapped to one of five enum values;
        // for example a code equal to MODERATE.value opens the MODERATE page. Any other code, or
        // null, leaves code null and shows the insufficient data toast.
        if(session != null && session!!.active?.equals(false) == true) {
            Log.v(TAG, "go diagnosis code null or inactive session " + session?.diagnosisCode.toString())
            val sessionCodeInt : Int? = session?.diagnosisCode
            when(sessionCodeInt) {
                BruxismDiagnosis.NONE.value                 -> code = BruxismDiagnosis.NONE
                BruxismDiagnosis.OCCASIONAL.value           -> code = BruxismDiagnosis.OCCASIONAL
                BruxismDiagnosis.MODERATE.value             -> code = BruxismDiagnosis.MODERATE
                BruxismDiagnosis.SEVER.value                -> code = BruxismDiagnosis.SEVER
                BruxismDiagnosis.VERY_SEVER.value           -> code = BruxismDiagnosis.VERY_SEVER
            }
            if(code != null) {
                showDiagnosi(code)
            } else {
                //Toast message no data
                Toast.makeText(activity as Context, R.string.insufficient_data_bruxism_message, Toast.LENGTH_LONG).show()
            }
        } else if(SessionService.isValidSession()) {

            // For an active or missing session that SessionService calls valid, the code is
            // computed now; INSUFFICIENT_DATA and null both end in the toast.
            code = SessionService.diagnosisCode()
            Log.v(TAG, "go diagnosis code valid session " + session?.diagnosisCode)

            if(code != BruxismDiagnosis.INSUFFICIENT_DATA && code != null) {
                showDiagnosi(code)
            } else {
                //Toast message no data
                Toast.makeText(activity as Context, R.string.insufficient_data_bruxism_message, Toast.LENGTH_LONG).show()
            }
        } else {
            Log.v(TAG, "go diagnosis code invalid session " + session?.toString())
            //Toast message no data
            Toast.makeText(activity as Context, R.string.insufficient_data_bruxism_message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Share exported CSV file
     */

    public fun shareData() {
        // exportData returns a content URI, or null after it has already shown its own toast, so
        // the no data case can show two messages.
        val exportedFile = this.exportData()
        if(exportedFile != null) {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                // The content URI goes in EXTRA_STREAM, and the read grant flag lets the app
                // chosen in the chooser open it without file permissions.
                putExtra(Intent.EXTRA_STREAM, exportedFile)
                type = "text/csv"
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            Toast.makeText(activity as Context, exportedFile.lastPathSegment, Toast.LENGTH_LONG).show()

            val shareIntent = Intent.createChooser(sendIntent, activity?.getResources()?.getText(R.string.send_to))
            startActivity(shareIntent)
        } else {
            Toast.makeText(activity as Context, R.string.no_exported_data, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Show global data for the current session
     */

    public fun globalData() {
        // Without a session ID the tap does nothing.
        val sessionID = session?.sessionID
        if(sessionID != null)  Log.v(TAG, sessionID)
        if(sessionID != null) {
            val intent : Intent = Intent(activity as Context, PieChartActivity::class.java)
            intent.putExtra("sessionID",sessionID)
            startActivity(intent)
        }
    }
    /**
     * Export the session reports to a CSV file and return its URI for sharing
     */
    public fun exportData(): Uri? {
        var uri : Uri? = null
        // The emptiness check passes session as is, while the fetch below falls back to
        // SessionService.currentSession when session is null; statistics then need session
        // non-null.
        if(ReportService.reportsForSession(session) == null || ReportService.reportsForSession(session)?.size == 0 ) {
            //Toast message no data
            Toast.makeText(activity as Context, R.string.no_reports_for_session_message, Toast.LENGTH_LONG).show()
        } else {
            val reports = ReportService.reportsForSession(session ?: SessionService.currentSession)
            Log.v(TAG, "Reports " + reports.toString())
            // writeHeader turns these 13 keys into the first CSV row, using each key as a string
            // resource name.
            var header = this.writeHeader(listOf("date", "alert_type", "alerts_programmed_field", "alerts_confirmed_field", "teeth_relaxed", "muscle_tension", "teeth_contact", "teeth_clenched", "teeth_grinding", "elaborate_your_data_day_type", "elaborate_your_data_mouth_pain", "elaborate_your_data_teeth_sorenes", "elaborate_your_data_open_mouth_difficulty"),",")
            Log.v(TAG, "Header " + header)
            val fields : List<String> = listOf("relaxed", "muscleTension", "teethContact", "teethClenched", "teethGrinding")
            val statistics = Statistics(Realm.getDefaultInstance(), session!!)

            // Each report gives two rows of 13 cells. Row type 1 holds date, 1, programmed and
            // confirmed alerts, five statistics and the four elaborate answers. Row type 3 leaves
            // both alert cells and all four elaborate cells empty and takes its statistics from
            // the call with the extra argument 3.
            reports!!.forEach{ report ->
                header += report.date?.toString() + "," + "1" + "," + report.alertsProgrammed.toString() + "," + report.alertsConfirmed.toString() + ","
                fields.forEach{
                    header += statistics.statisticsForField(it,report.reportID).toString() + ","
                }
                header += report.dayPressure.toString() + "," + report.mouthPain.toString() + "," + report.toothache.toString() + "," + report.openMouthDificulty.toString() + "\n"
                header += report.date?.toString() + "," + "3" + "," + "," + ","
                fields.forEach{
                    Log.v(TAG, it)
                    header += statistics.statisticsForField(it,report.reportID,3).toString() + ","
                    Log.v(TAG, statistics.statisticsForField(it,report.reportID,3).toString())
                }
                // These three commas plus the trailing comma left by the last statistic give the
                // four empty elaborate cells, so row type "3" also has 13 cells.
                header += "," + "," + "," + "\n"
            }
            // Removes the final newline left by the last row, so the file does not end with an
            // empty line.
            val content = header.removeRange(header.length - 1, header.length)
            Log.v(TAG, "CSV content " + content.toString())
            // The folder lives in app internal storage; mkdirs does nothing when it already
            // exists.
            val docsFolder = File(activity?.getFilesDir(),"garnerio_docs")
            docsFolder.mkdirs()
            // The name is built from year, month, day, hours, minutes and seconds. A second export
            // in the same second reuses the name, and the appendText below then adds to the
            // existing file.
            val newFile = File(docsFolder, SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + "_exported_data.csv")
            newFile.appendText(content)
            if(newFile.exists()) {
                // getUriForFile needs this authority to match a FileProvider declared in the
                // manifest whose paths cover garnerio_docs, or it throws IllegalArgumentException.
                val authority: String = "garnerio.info.GarnerioResearch.fileprovider"
                Log.v(TAG, "authority " + authority)
                Log.v(TAG, "newFile " + newFile.toString())
                Log.v(TAG, "activity " + requireActivity().toString())
                uri = FileProvider.getUriForFile(requireActivity(), authority, newFile)
            } else {
                Toast.makeText(activity as Context, R.string.no_exported_data, Toast.LENGTH_LONG).show()
            }
        }
        return uri
    }

    /**
     * Builds one line from resource strings: for keys date and alert_type with a comma, the result
     * is the text of R.string.date, a comma, the text of R.string.alert_type and a newline. The
     * last character removed is the final separator, so this only works for a one-character
     * separator and a non-empty list; an empty list makes removeRange throw.
     */
    public fun writeHeader(fields: List<String>, separator : String = ","): String {
        var header = ""
        fields.forEach {
            Log.v(TAG, "writting header field: " + it)
            // getIdentifier returns 0 for a key with no string resource, and getString(0) then
            // throws Resources.NotFoundException.
            val stringId : Int = activity!!.resources.getIdentifier(it, "string", activity!!.getPackageName() )
            val fieldName = getString(stringId)
            header = header + fieldName + separator
        }
        header = header.removeRange(header.length - 1, header.length) + "\n"
        return header
    }

    /**
     * Open the diagnosis page for the given code
     */

    private fun showDiagnosi(diagnosisCode: BruxismDiagnosis) {
        Log.v(TAG,diagnosisCode.url)
        val intent : Intent = Intent(activity as Context, DiagnosisActivity::class.java)
        // The diagnosis page is chosen only through the url carried by the enum value.
        intent.putExtra("page",diagnosisCode.url)
        startActivity(intent)
    }

    private fun prepareAction(action : DashboardData) {
        action.text?.let { Log.v(TAG, it) }
        Log.v(TAG,action.toString())
        activity?.toString()?.let { Log.v(TAG, it) }
        Log.v(TAG, "Reports in session " + ReportService.reportsForSession(session)?.size.toString())
        // Without reports for the session, a toast is shown and nothing opens.
        if(ReportService.reportsForSession(session) == null || ReportService.reportsForSession(session)?.size == 0 ) {
            //Toast message no data
            Toast.makeText(activity as Context, R.string.no_reports_for_session_message, Toast.LENGTH_LONG).show()
        } else {
            val intent : Intent
            // The entry with actionID 6 opens the pain zones screen; every other entry opens the
            // saved data screen.
            if(action.actionID?.equals("6") == true) {
                intent = Intent(activity as Context, PainZonesActivity::class.java)
            } else {
                intent = Intent(activity as Context, SavedDataActivity::class.java)
            }
            intent.putExtra("titleView",action.text)
            intent.putExtra("sessionID",session?.sessionID)

            var dataField : String = ""
            // Maps the entry url to a statistics field name, the same names exportData uses; any
            // other url sends an empty dataField.
            when(action.url) {
                "conditions-relaxed" -> dataField = "relaxed"
                "conditions-muscle-tension" -> dataField = "muscleTension"
                "conditions-teeth-clenching" -> dataField = "teethClenched"
                "conditions-teeth-grinding" -> dataField = "teethGrinding"
                "conditions-teeth-contact" -> dataField = "teethContact"
            }
            intent.putExtra("dataField", dataField)
            Log.v(TAG, session?.toString() ?: "no session")

            if(session != null) {
                // Uses the linked path from PainZone through bruxismData and report to select only
                // zones recorded for this session.
                this.painZones = realm?.where(PainZone::class.java)?.equalTo("bruxismData.report.sessionID", session?.sessionID)?.findAll()
                Log.v(TAG, "Pain zones " +  painZones?.toString())
            }

            // painZones is assigned above only when session is not null, so the !! depends on that
            // or on a query from an earlier tap.
            val number : Int = painZones!!.size
            Log.v(TAG, "Pain zones " +  painZones?.toString())
            if(number > 0) {
                // Copies zone and intensity into PainZoneItem objects so the list can go into the
                // intent with putParcelableArrayListExtra.
                painZonesList = ArrayList<PainZoneItem>(number)
                painZones?.forEach{
                    val painZoneItem : PainZoneItem = PainZoneItem()
                    painZoneItem.painZone = it.painZone
                    painZoneItem.painIntensity = it.painIntensity
                    painZonesList?.add(painZoneItem)
                }
            }

            intent.putExtra("allowDataInput",false)
            intent.putParcelableArrayListExtra("painZones", painZonesList)
            Log.v(TAG, "Pain zones list" + painZonesList?.toString())
            startActivity(intent)
        }
    }

    /**
     * Load dashboardActions.json file into Realm
     * */
    private fun loadJsonFromStream() {
        Log.v(TAG, "loadJsonFromStream")
        Log.v(TAG,"loadJsonFromStream activity: " + activity?.toString())

        // activity!! throws if the fragment is detached; use closes the asset stream on every
        // path.
        val am = activity!!.assets
        val inputStream = am.open("dashboardActions.json")
        inputStream.use {
            try {
                realm?.beginTransaction()
                // Parses the whole JSON array inside one transaction, so the entries are committed
                // together.
                realm?.createOrUpdateAllFromJson(DashboardData::class.java, inputStream)
                realm?.commitTransaction()
                Log.v(TAG, "loading data")
            } catch (e: IOException) {
                // On an IOException the open transaction is cancelled before rethrowing, so the
                // Realm is not left in a write transaction; the RuntimeException then stops view
                // creation.
                if (realm != null && realm!!.isInTransaction())
                    realm!!.cancelTransaction()
                Log.e(TAG, "****************************")
                Log.e(TAG, "****************************")
                Log.e(TAG, "****************************")
                Log.e(TAG, "****************************")
                Log.e(TAG, "****************************")
                e.message?.let { Log.e(TAG, it) }
                throw RuntimeException(e)
            }
        }
    }

    /**
     * Closing here matches the getDefaultInstance call in updateTableView, which runs once for
     * each view that is created.
     */
    override  fun onDestroyView() {
        super.onDestroyView()
        dashboardActions?.removeChangeListener(realmChangeListener)
        realm?.close()
    }
}
