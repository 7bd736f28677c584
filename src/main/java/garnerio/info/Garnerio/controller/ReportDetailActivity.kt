/*
 * Shows one stored report, found by the reportID extra, and lets the user edit its day pressure
 * and three symptom checkboxes. Each checkbox click and each day type chosen in
 * DayPressureDialogFragment is written straight to the report. These writes happen inside a
 * transaction on the Realm opened in onCreate and closed in onDestroy, so leaving through done
 * needs no separate save.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.controller.shared.DayPressureDialogFragment
import garnerio.info.Garnerio.model.Report

import io.realm.Realm

class ReportDetailActivity : AppCompatActivity() , DayPressureDialogFragment.OnFragmentInteractionListener {

    private val TAG = ReportDetailActivity::class.java.simpleName

    var realm: Realm? = null
    var report:Report? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()

        setContentView(R.layout.activity_report_detail)

        // Get extras, check null because the extra may be missing
        intent.getStringExtra("reportID")?.let { id->
            report = realm?.where(Report::class.java)?.equalTo("reportID",id)?.findFirst()
        }

        // If the extra is missing or matches no report, report stays null; the screen then shows
        // the defaults below, and every write through report?. does nothing.
        updateUI()
        setupListeners()
    }

    fun updateUI(){

        // Update UI
        findViewById<TextView>(R.id.dayTypeReport).text = when(report?.dayPressure){
            0 -> getString(R.string.peaceful)
            1 -> getString(R.string.anxious)
            2 -> getString(R.string.stressed)
            else -> getString(R.string.peaceful)
        }

        findViewById<CheckBox>(R.id.toothacheReport).isChecked = report?.toothache ?: false
        findViewById<CheckBox>(R.id.openMouthPainReport).isChecked = report?.mouthPain ?: false
        findViewById<CheckBox>(R.id.dificultyOpenMouthReport).isChecked = report?.openMouthDificulty ?: false

    }

    fun setupListeners(){

        findViewById<Button>(R.id.buttonSettingsDone).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                done()
            }
        })

        findViewById<TextView>(R.id.dayTypeReport).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                showDayType()
            }
        })

        findViewById<CheckBox>(R.id.toothacheReport).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // The numbers 1 to 3 select which checkbox toggleSwitch copies into the report.
                toggleSwitch(1)
            }
        })

        findViewById<CheckBox>(R.id.openMouthPainReport).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                toggleSwitch(2)
            }
        })
        findViewById<CheckBox>(R.id.dificultyOpenMouthReport).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                toggleSwitch(3)
            }
        })

    }

    fun showDayType(){
        val fm = supportFragmentManager
        val editDayDialogFragment =
            DayPressureDialogFragment.newInstance(report?.dayPressure ?: 0)
        editDayDialogFragment.show(fm, "DAYTYPE_DIALOG")
    }

    /**
     * A CheckBox has already flipped its checked state when its click listener runs, so the value
     * read here is the new one.
     */
    fun toggleSwitch(whichSwitch:Int){

        // Update object

        realm?.beginTransaction()
        // Realm allows changes to a managed object only inside a write transaction, which is why
        // the assignment is wrapped in a begin and a commit.
        when(whichSwitch){
            1 -> report?.toothache = findViewById<CheckBox>(R.id.toothacheReport).isChecked
            2 -> report?.mouthPain= findViewById<CheckBox>(R.id.openMouthPainReport).isChecked
            3 -> report?.openMouthDificulty= findViewById<CheckBox>(R.id.dificultyOpenMouthReport).isChecked
        }
        realm?.commitTransaction()

    }


    override fun dayTypeSelected(dayType: Int) {
        realm?.beginTransaction()
        report?.dayPressure = dayType
        realm?.commitTransaction()

        // Refreshes the label so it shows the newly stored pressure.
        updateUI()
    }

    fun done(){

        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        realm?.close()
    }


}
