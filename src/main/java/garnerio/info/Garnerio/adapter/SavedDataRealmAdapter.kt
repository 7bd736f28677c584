/*
 * Fills a RecyclerView with one row per Report from a live Realm collection, showing how many
 * confirmed alerts matched the chosen statistics field as a count, a percentage and a progress
 * bar, plus the report date. onBindViewHolder resolves the session once, opens a Realm instance
 * and builds a Statistics object for the row, then hands them to ListCell.bindData. bindData
 * computes the numbers and uses the current session's modality to decide whether the bar or the
 * threshold text is visible.
 */
package garnerio.info.Garnerio.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.Report
import garnerio.info.Garnerio.model.Session
import garnerio.info.Garnerio.model.Statistics
import garnerio.info.Garnerio.service.SessionService
import garnerio.info.Garnerio.tools.GarnerioVersion
import garnerio.info.Garnerio.tools.TRASHOLD_DATA_POINTS
import garnerio.info.Garnerio.tools.TRASHOLD_DATA_POINTS_PERCENT

import io.realm.OrderedRealmCollection
import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter

import java.util.Date

/**
 * The true passed to the base class turns on auto-update, so rows refresh as the Realm collection
 * changes.
 */
class SavedDataRealmAdapter(data: OrderedRealmCollection<Report>, val context : Context) :
    RealmRecyclerViewAdapter<Report, SavedDataRealmAdapter.ListCell>(data, true)  {

    /**
     * Filled from SessionService.currentSession on the first bind and kept afterwards; it must be
     * non-null by then, since onBindViewHolder dereferences it with !!.
     */
    var session: Session? = null
    private val TAG = SavedDataRealmAdapter::class.java.simpleName
    /**
     * Field name passed to Statistics.statisticsForField for every row; changing it affects only
     * rows bound afterwards.
     */
    var fieldStatistic : String = "relaxed"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListCell {
        val inflatedView = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.saved_data_list_view, parent, false
            )
        return ListCell(inflatedView)
    }

    inner class ListCell(itemView: View) : RecyclerView.ViewHolder(itemView){

        var percentField: ProgressBar? = itemView.findViewById(R.id.percentField)
        var valuesField : TextView? = itemView.findViewById(R.id.valuesField)
        var trashHoldText : TextView? = itemView.findViewById(R.id.trashHoldText)
        var dateTextView: TextView? = itemView.findViewById(R.id.dateTextView)
        var reportDateLabel: TextView? = itemView.findViewById(garnerio.info.GarnerioResearch.R.id.reportDateLabel)

        /**
         * Requires a non-null report. The bar's scale is fixed at 0 to 100, so the percent is
         * field hits times 100 over confirmed alerts, using integer division.
         */
        fun bindData(data: Report?, statistics: Statistics, context: Context) {

            var percent: Int

            val confirmed = data!!.alertsConfirmed
            val programmed = data.alertsProgrammed

            val statisticFromField = statistics.statisticsForField(fieldStatistic, data.reportID)
            Log.v(TAG, "Statistics For Field $fieldStatistic")

            percentField?.max = 100
            if (confirmed > 0) {
                // Example: 3 field hits out of 8 confirmed alerts gives 300 / 8 = 37, truncated.
                percent = ((statisticFromField * 100) / confirmed)

                Log.v(TAG, "Percent value " + percent.toString() + "%")
                // A report with zero programmed alerts counts as 0% responded.
                val percentForResponded = if (programmed > 0) ((confirmed * 100) / programmed) else 0
                Log.v(TAG, "Responded Percent value " + percentForResponded.toString() + "%")
                Log.v(TAG, "Current version " + SessionService.currentSession?.toString())
                percentField?.progress = percent

            } else {
                // With no confirmed alerts the division is skipped and the row shows 0%.
                percentField?.progress = 0
                percent = 0
            }

            valuesField?.text = statisticFromField.toString() + " - " + confirmed.toString() + " (" + percent.toString() + "%)"
            // A missing report date falls back to the current date, formatted in the device's long
            // date style.
            val value = android.text.format.DateFormat.getLongDateFormat(context).format(data.date ?: Date())
            dateTextView?.text = value

            // Show the percent field or a trash-hold text
            val modality =  SessionService.currentSession?.modality

            // A null or unrecognised modality lands in the else branch and always shows the bar.
            when(modality) {
                GarnerioVersion.ADVANCED.version -> {
                    // Advanced modality: the bar appears only once the confirmed count reaches
                    // TRASHOLD_DATA_POINTS.
                    if (confirmed >= TRASHOLD_DATA_POINTS) {
                        percentField?.visibility = View.VISIBLE
                        trashHoldText?.visibility = View.INVISIBLE
                    } else {
                        percentField?.visibility = View.INVISIBLE
                        trashHoldText?.visibility = View.VISIBLE
                    }
                }
                GarnerioVersion.RESEARCH.version -> {
                    // Research modality compares a response rate rather than a count, e.g. 6
                    // confirmed of 10 programmed gives 60, checked against
                    // TRASHOLD_DATA_POINTS_PERCENT; zero programmed counts as 0.
                    val responded = if (programmed > 0) ((confirmed * 100) / programmed) else 0
                    if (responded >= TRASHOLD_DATA_POINTS_PERCENT) {
                        percentField?.visibility = View.VISIBLE
                        trashHoldText?.visibility = View.INVISIBLE
                    } else {
                        percentField?.visibility = View.INVISIBLE
                        trashHoldText?.visibility = View.VISIBLE
                    }
                }
                else -> {
                    percentField?.visibility = View.VISIBLE
                    trashHoldText?.visibility = View.INVISIBLE
                }
            }
            reportDateLabel?.text = context.getString(R.string.legend_label)
        }
    }

    override fun onBindViewHolder(holder: ListCell, position: Int) {

        if (session == null) {
            session = SessionService.currentSession
        }
        // A Realm instance and a Statistics object are created again for every bound row, and the
        // instance is closed once the row is bound.
        val realm = Realm.getDefaultInstance()
        val statistics = Statistics(realm,session!!)
        holder.bindData(getItem(position), statistics, context)
        // Closed after bindData returns, since the Statistics built on this instance is used only
        // during that call.
        realm.close()
    }

}
