/*
 * Lists Report records from a live Realm collection in a RecyclerView and updates itself when the
 * collection changes. Each row shows the report's name and its date, and a click passes the bound
 * report to the callback given at construction. The cell's views are found once on creation and
 * are only refilled when rows are rebound.
 */
package garnerio.info.Garnerio.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.Report

import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

import java.text.SimpleDateFormat

class ReportsRealmAdapter(data: OrderedRealmCollection<Report?>,
                          val context: Context,
                          val itemClick: (Report) -> Unit) :
        RealmRecyclerViewAdapter<Report, ReportsRealmAdapter.ReportListCell>(data, true) {
    private val TAG = ReportsRealmAdapter::class.java.simpleName

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportsRealmAdapter.ReportListCell {
        val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.report_list_view, parent, false)
        return ReportListCell(cellForRow, itemClick)
    }

    override fun onBindViewHolder(holder: ReportsRealmAdapter.ReportListCell, position: Int) = holder.bindReport(getItem(position), context)

    inner class ReportListCell(itemView: View, val itemClick: (Report) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val reportName: TextView?
        val reportDate: TextView?

        init {
            reportName = itemView.findViewById(R.id.reportName)
            // The date label id comes from the garnerio.info.GarnerioResearch R class, not this
            // package's R, so that id must exist in the inflated layout.
            reportDate = itemView.findViewById(garnerio.info.GarnerioResearch.R.id.reportDateLabel)
        }

        @SuppressLint("SimpleDateFormat")
        fun bindReport(report: Report?, context: Context) {
            // The pattern gives a two-digit day, the month's short name in the device's default
            // locale, and a four-digit year, and a new formatter is made on each bind.
            val sdf = SimpleDateFormat("dd MMM yyyy")
            reportName?.text = report?.name
            // A report with no date shows no date.
            reportDate?.text = report?.date?.let { sdf.format(it) }
            // Set anew on each bind so a click on a recycled row reports the report it now shows.
            itemView.setOnClickListener { itemClick(report!!) }
        }
    }
}
