/*
 * Draws a two-slice doughnut chart comparing alerts recorded for one condition against all other
 * responded alerts, using either today's report or every report of the current session. The
 * condition and modality numbers live in the fragment arguments. onCreateView styles the chart and
 * loads the session and its reports. onStart and onResume each clear the chart and rebuild its
 * data through generatePieData, which reads counts from Statistics on a freshly opened default
 * Realm, closes it, and also writes the summary line and the centre percentage.
 */
package garnerio.info.Garnerio.controller

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.Report
import garnerio.info.Garnerio.model.Session
import garnerio.info.Garnerio.model.Statistics
import garnerio.info.Garnerio.service.ReportService
import garnerio.info.Garnerio.service.SessionService

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry

import io.realm.Realm
import io.realm.RealmList

class PieChartFragment() : Fragment() {

    // Kept in the arguments, so the fragment the system re-creates shows the same chart.
    constructor(condition: Int, modality: Int) : this() {
        arguments = Bundle().apply { putInt("condition", condition); putInt("modality", modality) }
    }
    /**
     * 0 to 3 select relaxed, muscle tension, teeth contact and teeth clenched; any other value
     * falls through to teeth grinding in every when below.
     */
    val condition: Int get() = requireArguments().getInt("condition")
    /**
     * 0 means today's report only; any other value uses every report of the session.
     */
    val modality: Int get() = requireArguments().getInt("modality")

    private val TAG = PieChartFragment::class.java.simpleName

    private var chart: PieChart? = null
    private var reports: RealmList<Report>? = null

    private var summary: TextView? = null
    var realm: Realm? = null
    var session: Session? = null
    /**
     * Holds the last data built by generatePieData; it is null when the chosen scope has no
     * responded alerts.
     */
    var pieData: PieData? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View? = inflater.inflate(R.layout.pie_chart_view, container, false)

        view?.setTag("tag_frag_chart")

        // generatePieData dereferences session with !!, so it relies on this assignment having
        // happened before onStart.
        session = SessionService.currentSession
        reports = ReportService.reportsForSession(session ?: SessionService.currentSession)

        summary = view?.findViewById(garnerio.info.GarnerioResearch.R.id.summary)


        chart = view?.findViewById(R.id.chart1)
        // Slices are shown as shares of the total, so the two entries read as percentages rather
        // than alert counts.
        chart?.setUsePercentValues(true)
        chart?.description?.isEnabled = false
        chart?.setExtraOffsets(5f, 10f, 5f, 5f)

        chart?.dragDecelerationFrictionCoef = 0.95f


        chart?.setCenterTextSize(48f)

        chart?.isDrawHoleEnabled = true
        chart?.setHoleColor(Color.WHITE)

        chart?.setTransparentCircleColor(Color.WHITE)
        chart?.setTransparentCircleAlpha(110)

        // The transparent circle at 71 sits just outside the hole at 70, leaving a thin
        // translucent ring around the centre text.
        chart?.holeRadius = 70f
        chart?.setTransparentCircleRadius(71f)

        chart?.setDrawCenterText(true)

        chart?.rotationAngle = 10f
        // disable rotation of the chart by touch
        chart?.isRotationEnabled= false
        chart?.isHighlightPerTapEnabled = true

        chart?.setDrawSlicesUnderHole(false)
        chart?.setDrawEntryLabels(false)

        chart?.legend?.orientation = Legend.LegendOrientation.VERTICAL
        chart?.legend?.textColor = Color.WHITE;
        chart?.legend?.isEnabled=false

        return view
    }

    override fun onResume() {
        super.onResume()
        chart?.clear()
        pieData = generatePieData()
        chart?.data = pieData
    }

    /**
     * onStart runs before onResume, so on each return to the foreground the data is built here and
     * then again in onResume.
     */
    override fun onStart() {
        super.onStart()
        chart?.clear()
        pieData = generatePieData()
        chart?.data = pieData
    }

    protected fun generatePieData(): PieData? {

        // The Realm is opened for each call and closed as soon as the counts are read, before any
        // chart work.
        val realm = Realm.getDefaultInstance()
        val statistics = Statistics(realm, session!!)

        val todayReport = ReportService.reportForToday(session!!)

        val reportsEntries = ArrayList<PieEntry>()


        // This is the field name passed to Statistics to count alerts for the chosen condition.
        val reportCondition = when (condition){
            0 ->  "relaxed"
            1 ->  "muscleTension"
            2 ->  "teethContact"
            3 ->  "teethClenched"
            else -> "teethGrinding"
        }

        val percentConditionDescription = when (condition){
            0 ->  getString(R.string.elaborate_your_data_relaxed)
            1 ->  getString(R.string.elaborate_your_data_muscle_tension )
            2 ->  getString(R.string.elaborate_your_data_teeth_contact)
            3 ->  getString(R.string.elaborate_your_data_teeth_clenching)
            else -> getString(R.string.elaborate_your_data_teeth_grinding)
        }

        val totalAlerts:Int
        val totalAlertsForCondition:Int

        //If modality = daily, only today data is taken
        if (modality == 0 ){
            totalAlerts = todayReport.alertsConfirmed
            totalAlertsForCondition=  statistics.statisticsForField(reportCondition, todayReport.reportID)
        }else{
            // Otherwise the totals are summed over all the reports loaded for the session in
            // onCreateView.
            totalAlerts = statistics.totalAlertsResponded(reports)
            totalAlertsForCondition = statistics.totalAlertsRespondedForField(reportCondition, reports)
        }
        realm.close()

        val otherAlerts = totalAlerts - totalAlertsForCondition

        // With no responded alerts there is nothing to divide by, so the method returns null
        // before touching the summary or centre text, and those keep whatever they showed before.
        if (totalAlerts == 0) return null

        Log.v(TAG, "pie chart data " + totalAlertsForCondition + " " + otherAlerts + " for field " + reportCondition)


        getContext()!!.getString(R.string.total_responded_alerts)

        summary?.let { it.text = getString(R.string.total_alerts_count_for_type) + " " + totalAlertsForCondition + "/" + totalAlerts  }

        // Order matters here: the other-alerts slice comes first and takes the first colour set
        // below, and the condition slice comes second.
        reportsEntries.add(PieEntry(otherAlerts.toFloat(), "" ))
        reportsEntries.add(PieEntry(totalAlertsForCondition.toFloat(), ""))

        // Integer division truncates, so 3 of 7 alerts gives 300 / 7 = 42, shown as 42%.
        val percent = (totalAlertsForCondition * 100) / totalAlerts

        Log.v(TAG, "Percent value "+ percent + "%")

        chart?.centerText = (percent.toString() + "%")

        val dataSet = PieDataSet(reportsEntries, percentConditionDescription)

        when (condition){
            // Every branch uses the same neutral colour for the other slice and a
            // condition-specific colour for the condition slice.
            0 -> dataSet.setColors(*intArrayOf(getContext()!!.getColor(R.color.GarneRioPalletteColor5), getContext()!!.getColor(R.color.GarneRioRelaxedColor)))
            1 -> dataSet.setColors(*intArrayOf(getContext()!!.getColor(R.color.GarneRioPalletteColor5), getContext()!!.getColor(R.color.GarneRioTensionColor)))
            2 -> dataSet.setColors(*intArrayOf(getContext()!!.getColor(R.color.GarneRioPalletteColor5), getContext()!!.getColor(R.color.GarneRioContactColor)))
            3 -> dataSet.setColors(*intArrayOf(getContext()!!.getColor(R.color.GarneRioPalletteColor5), getContext()!!.getColor(R.color.GarneRioClenchedColor)))
            else -> dataSet.setColors(*intArrayOf(getContext()!!.getColor(R.color.GarneRioPalletteColor5), getContext()!!.getColor(R.color.GarneRioGrindedColor )))
        }

        dataSet.sliceSpace = 2f
        dataSet.valueTextColor = Color.WHITE
        dataSet.valueTextSize = 12f

        return PieData(dataSet)

    }




}
