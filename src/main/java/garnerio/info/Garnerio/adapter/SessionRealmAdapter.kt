/*
 * Shows Realm-backed recording sessions as a list in which each row has a date checkbox and a
 * colored diagnosis label. The adapter inflates rows and hands each Session to
 * SessionListCell.bindSession. That method styles the label and attaches listeners that open
 * either the session dashboard or the diagnosis page. The cell can also build a CSV of the
 * session's reports in app storage and offer it through a share chooser, which calls exportData
 * and then writeHeader.
 */
package garnerio.info.Garnerio.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.controller.DashbordFragmentBasedActivity
import garnerio.info.Garnerio.controller.DiagnosisActivity
import garnerio.info.Garnerio.model.Report
import garnerio.info.Garnerio.model.Session
import garnerio.info.Garnerio.model.Statistics
import garnerio.info.Garnerio.service.ReportService
import garnerio.info.Garnerio.service.SessionService
import garnerio.info.Garnerio.tools.BruxismDiagnosis

import io.realm.OrderedRealmCollection
import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The second constructor argument, true, turns on auto-update, so the list refreshes itself when
 * the underlying Realm collection changes. itemClick is passed to every cell but is not called
 * anywhere in this class.
 */
class SessionRealmAdapter(data: OrderedRealmCollection<Session>, val context: Context, val itemClick: (Session) -> Unit) : RealmRecyclerViewAdapter<Session, SessionRealmAdapter.SessionListCell>(data, true) {

    internal val TAG = SessionRealmAdapter::class.java.simpleName

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionListCell {
        val view = LayoutInflater.from(context).inflate(R.layout.session_list_view, parent, false)
        return SessionListCell(view,itemClick)
    }

    /**
     * getItem can return null for an invalid position, which is why bindSession takes a nullable
     * Session.
     */
    override fun onBindViewHolder(holder: SessionListCell, position: Int) {
        holder.bindSession(getItem(position),context)
    }

    inner class SessionListCell(itemView: View, val itemClick: (Session) -> Unit) : RecyclerView.ViewHolder(itemView) {
        var cellSession: Session? = null
        var sessionName: CheckBox? = null
        var diagnosisTextView: TextView? = null

        init {
            this.sessionName = itemView.findViewById<CheckBox>(R.id.sessionName)
            this.diagnosisTextView = itemView.findViewById<TextView>(R.id.diagnosisTextView)

        }

        /**
         * Views are recycled, so every bind replaces the listeners and the label styling. The
         * listeners read cellSession when they fire, so they always act on the session currently
         * bound to the row.
         */
        fun bindSession(session: Session?, context: Context) {
            this.cellSession = session
            if (session != null) {
                Log.v(TAG, session.toString())
            }
            val simpleDateFormat = SimpleDateFormat("dd MMM yyyy")
            // A null session or an unknown code falls through to the else branch: a white
            // background, black text and the insufficient-data message. Each known code gets its
            // own background color with white text.
            diagnosisTextView?.let { textView ->
                textView.text = when (session?.diagnosisCode) {
                    BruxismDiagnosis.NONE.value -> {
                        textView.background = context.getDrawable(R.color.GarneRioRelaxedColor)
                        textView.setTextColor(context.resources.getColor(R.color.colorWhite))
                        context.getString(R.string.no_bruxism_message)
                    }
                    BruxismDiagnosis.OCCASIONAL.value -> {
                        textView.background = context.getDrawable(R.color.GarneRioContactColor)
                        textView.setTextColor(context.resources.getColor(R.color.colorWhite))
                        context.getString(R.string.occasional_bruxism_message)
                    }
                    BruxismDiagnosis.MODERATE.value -> {
                        textView.background = context.getDrawable(R.color.GarneRioTensionColor)
                        textView.setTextColor(context.resources.getColor(R.color.colorWhite))
                        context.getString(R.string.moderate_bruxism_message)
                    }
                    BruxismDiagnosis.SEVER.value -> {
                        textView.background = context.getDrawable(R.color.GarneRioClenchedColor)
                        textView.setTextColor(context.resources.getColor(R.color.colorWhite))
                        context.getString(R.string.severe_bruxism_message)
                    }
                    BruxismDiagnosis.VERY_SEVER.value -> {
                        textView.background = context.getDrawable(R.color.GarneRioGrindedColor)
                        textView.setTextColor(context.resources.getColor(R.color.colorWhite))
                        context.getString(R.string.very_severe_bruxism_message)
                    }
                    else -> {
                        textView.background = context.getDrawable(R.color.colorWhite)
                        textView.setTextColor(context.resources.getColor(R.color.colorBlack))
                        context.getString(R.string.insufficient_data_bruxism_message)
                    }
                }
            }

            // The checkbox text is the session start date in "dd MMM yyyy" form, for example a
            // day, an abbreviated month and a four-digit year.
            this.sessionName?.text = simpleDateFormat.format(cellSession?.startDate)
            // Any change in check state opens the dashboard, whether the box is being checked or
            // unchecked. The session is passed under the extra key "sessionID", and nothing
            // happens when the session has no ID.
            this.sessionName?.setOnCheckedChangeListener { buttonView, isChecked ->
                val sesionId: String? = cellSession?.sessionID
                if (sesionId != null) {
                    Log.v(TAG, sesionId)
                }
                sesionId?.let {
                    val sessionIntent = Intent(context, DashbordFragmentBasedActivity::class.java)
                    sessionIntent.putExtra("sessionID", it)
                    context.startActivity(sessionIntent)
                }
            }
            // Tapping the label maps the stored code back to its BruxismDiagnosis constant and
            // opens that diagnosis page. Codes outside the five known values only show a toast.
            this.diagnosisTextView?.setOnClickListener {
                when (this@SessionListCell.cellSession?.diagnosisCode) {
                    BruxismDiagnosis.NONE.value -> showDiagnosi(BruxismDiagnosis.NONE)
                    BruxismDiagnosis.OCCASIONAL.value -> showDiagnosi(BruxismDiagnosis.OCCASIONAL)
                    BruxismDiagnosis.MODERATE.value -> showDiagnosi(BruxismDiagnosis.MODERATE)
                    BruxismDiagnosis.SEVER.value -> showDiagnosi(BruxismDiagnosis.SEVER)
                    BruxismDiagnosis.VERY_SEVER.value -> showDiagnosi(BruxismDiagnosis.VERY_SEVER)
                    else -> Toast.makeText(context, R.string.insufficient_data_bruxism_message, Toast.LENGTH_LONG).show()

                }
            }
        }

        /**
         * Shares through a system chooser, using the file name from exportData. The read-URI grant
         * lets the receiving app open the FileProvider content URI. A null URI only shows a toast.
         */
        fun shareData(){
            exportData()?.let { file_uri ->
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_STREAM, file_uri)
                sendIntent.type = "text/csv"
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                Toast.makeText(context,file_uri.lastPathSegment,Toast.LENGTH_LONG).show()
                context.startActivity(Intent.createChooser(sendIntent, context.resources.getText(R.string.send_to)))
            } ?: run {
                Toast.makeText(context, R.string.no_exported_data, Toast.LENGTH_LONG).show()
            }
        }



        /**
         * Returns a content URI for a freshly written CSV, or null when the session has no reports
         * or the file is missing after writing.
         */
        fun exportData(): Uri? {
            var fileURI:Uri? = null
            return if (ReportService.reportsForSession(this@SessionListCell.cellSession) !=null && ReportService.reportsForSession(this@SessionListCell.cellSession)?.size != 0) {

                    // If cellSession is null, the list is fetched for
                    // SessionService.currentSession. The Statistics object below still
                    // dereferences cellSession with !!.
                    var reportsList = ReportService.reportsForSession(this@SessionListCell.cellSession
                            ?: SessionService.currentSession)
                    Log.v(TAG, "Reports ${reportsList}")

                    var content_str = ""

                    // Each name is a string resource name. writeHeader turns it into its localized
                    // text, which gives a 13-column header line.
                    val header = writeHeader(listOf("date","alert_type","alerts_programmed_field","alerts_confirmed_field","teeth_relaxed","muscle_tension","teeth_contact","teeth_clenched","teeth_grinding","elaborate_your_data_day_type","elaborate_your_data_mouth_pain","elaborate_your_data_teeth_sorenes","elaborate_your_data_open_mouth_difficulty"),",")
                    Log.v(TAG,"Header $header")
                    content_str = header
                    val fieldArray = listOf("relaxed","muscleTension","teethContact","teethClenched","teethGrinding")
                    // Statistics reads through this Realm instance, so the instance is closed only
                    // after every row has been built.
                    var realm = Realm.getDefaultInstance()
                    var statistics = Statistics(realm,this@SessionListCell.cellSession!!)
                    // Each report yields two rows: alert type 1 with the report's own data, then alert type 3
                    reportsList!!.forEach { r: Report
                        ->
                        var row_content = r.date?.toString() +","+"1"+","+r.alertsProgrammed+","+r.alertsConfirmed+","
                        fieldArray.forEach { field: String ->
                            row_content = row_content + statistics.statisticsForField(field, r.reportID)+","
                        }
                        row_content = row_content + r.dayPressure+","+r.mouthPain+","+r.toothache+","+r.openMouthDificulty+"\n"
                        // The alert-type-3 row leaves both alert-count columns empty. It asks
                        // statisticsForField for type 3 per field. After the last field value, its
                        // trailing comma plus ",,," leaves the four elaborate columns empty, so
                        // both rows have 13 columns just like the header.
                        var awakeningRow = r.date?.toString() +","+"3"+","+","+","
                        fieldArray.forEach { field: String ->
                            awakeningRow = awakeningRow + statistics.statisticsForField(field, r.reportID,3)+","
                        }
                        row_content = row_content + awakeningRow+",,,\n"
                        content_str = content_str + row_content
                    }
                    realm.close()
                    // Drops the final newline that the last report's second row added, so the file
                    // does not end with a blank line.
                    content_str = content_str.removeRange(content_str.length-1,content_str.length)
                    Log.v(TAG,"CSV content $content_str")
                    // The directory lives under the app's private filesDir. mkdirs does nothing
                    // when the directory already exists.
                    val path = context.filesDir
                    val dir = File(path, "garnerio_docs")
                    dir.mkdirs()

                    // The name is a 14-digit yyyyMMddHHmmss timestamp followed by
                    // "_exported_data.csv", so each export within a different second gets its own
                    // file.
                    val fileName = SimpleDateFormat("yyyyMMddHHmmss").format(Date())+"_exported_data.csv"
                    val file = File(dir, fileName)
                    file.appendText(content_str)
                    if (file.exists()) {
                        // The authority string has to match a FileProvider declared in the
                        // manifest, and that provider's paths have to cover filesDir/garnerio_docs.
                        // If they don't, getUriForFile throws.
                        fileURI = FileProvider.getUriForFile(context, "garnerio.info.GarnerioResearch.fileprovider", file)
                    } else {
                        Toast.makeText(context, R.string.no_exported_data, Toast.LENGTH_LONG).show()
                    }
                    return fileURI
            } else {
                // This runs when the report list is null or empty, and it returns null to
                // shareData, which then shows a second toast.
                Toast.makeText(context, R.string.no_reports_for_session_message, Toast.LENGTH_LONG).show()
                null

            }

        }

        /**
         * Looks up each field by resource name, appends the separator after each value and then
         * cuts the last character. For example, ["date","alert_type"] gives "<date text>,<alert
         * text>," and then "<date text>,<alert text>\n". Cutting only one character assumes a
         * one-character separator.
         */
        fun writeHeader(fields: List<String>, separator:String = ","): String {
            var header_str = ""
            fields.forEach { header_value ->
                    Log.v(TAG,header_value)
                    // getIdentifier returns 0 when no string resource has this name, and getString
                    // then throws, so every header field needs a matching string resource.
                    val id = context.resources.getIdentifier(header_value, "string", context.packageName)
                    header_str = header_str+ context.getString(id)?.let { "$it$separator" }
            }
            return header_str.removeRange(header_str.length-1,header_str.length)+"\n"

        }



        /**
         * Hands the enum's url to DiagnosisActivity under the "page" extra, so the page shown
         * depends only on the diagnosis constant.
         */
        fun showDiagnosi(diagnosisCode: BruxismDiagnosis) {

            Log.v(TAG, diagnosisCode.url)
            val intent = Intent(context, DiagnosisActivity::class.java)
            intent.putExtra("page", diagnosisCode.url)
            context.startActivity(intent)
        }

    }
}
