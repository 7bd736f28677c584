/*
 * Loads one stored Alert, picked from the default Realm by the type string in the launching
 * intent, and lets the user edit its times, sound, frequency and on/off state. onCreate only opens
 * the Realm and loads the record; code that sets the layout must then call bindUI, setListeners
 * and updateUI in that order, because the listeners are attached to views that bindUI finds. Time
 * and sound edits go to child activities and come back through onActivityResult, frequency edits
 * come back through the dialog callback frequencySelected, and switching the alert on or off goes
 * through toggleAlert. Each of these paths writes the shared managed alert inside a transaction on
 * the shared realm and hands the alert to AlarmService.toggleAlert only when it is active, except
 * toggleAlert, which does so on every change it stores. The realm stays open until onDestroy.
 */
package garnerio.info.Garnerio.controller

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.controller.shared.FrequencyDialogFragment
import garnerio.info.Garnerio.controller.shared.TimePickerActivity
import garnerio.info.Garnerio.model.Alert
import garnerio.info.Garnerio.model.Sound
import garnerio.info.Garnerio.services.AlarmService
import garnerio.info.Garnerio.tools.AlertFrequencyBiteAlert
import garnerio.info.Garnerio.tools.AlertFrequencyDaily
import garnerio.info.Garnerio.tools.AlertFrequencyNightly
import garnerio.info.Garnerio.tools.Alerts
import garnerio.info.Garnerio.tools.ACTIVITY_ALERT_SOUND_ACTION_REQUEST_CODE
import garnerio.info.Garnerio.tools.ACTIVITY_TIMEPICKER_REQUEST_CODE

import io.realm.Realm

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Open so that screens with their own layout can reuse the loading, binding and saving logic; it
 * implements the frequency dialog's listener so that the chosen index arrives in
 * frequencySelected.
 */
open class AlertActivity : AppCompatActivity(), FrequencyDialogFragment.OnFragmentInteractionListener{

    /**
     * Managed Realm object for the alert type being edited; it stays null when no record matches,
     * and setListeners and the AlarmService calls dereference it with !!.
     */
    protected var alert: Alert? = null
    /**
     * Read from the "modal" extra with a default of 0; the value 1 turns the help button into a
     * tick that finishes the screen with RESULT_OK.
     */
    protected var modal : Int = 0
    /**
     * Each view field stays null until bindUI runs; setListeners and updateUI skip any view that
     * is still null.
     */
    var alertActive: CheckBox? = null
    var alertStartTime: TextView? = null
    var alertEndTime: TextView? = null
    var alertStartNoAlertTime: TextView? = null
    var alertEndNoAlertTime: TextView? = null
    var alertSound: TextView? = null
    var alertFrequency: TextView? = null
    var buttonHelp: Button? = null
    /**
     * Opened in onCreate and used for every write except saveAlert, so it must stay open for as
     * long as the activity can receive callbacks.
     */
    var realm : Realm? = null
    private val TAG = AlertActivity::class.java.getSimpleName()


    /**
     * Sets no content view and binds nothing; it only loads the record and logs scheduling state
     * for debugging.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(TAG, "scheduling alerts")

        this.realm = Realm.getDefaultInstance()
        // The "alertID" extra is matched against the alert's "type" field, so callers pass a type
        // string such as "1" to "5".
        val alertTypeID = this.getIntent().getStringExtra("alertID")
        this.modal = this.getIntent().getIntExtra("modal", 0)
        this.alert = this.realm!!.where(Alert::class.java).equalTo(
                "type", alertTypeID).findFirst()
        Log.v(TAG, "Alert " + this.alert?.toString())
        // The schedule entries are logged only for an active alert.
        if (this.alert?.active == true) {
            Log.v(TAG, "Alert scheduler " + this.alert?.scheduler?.toString())
            if ( this.alert?.scheduler != null ) {
                for (schedule in this.alert!!.scheduler!!) Log.v(TAG, "schedule " + schedule.toString())
            }
        }
        // nextAlarmClock reports the next alarm clock set with setAlarmClock for the user by any
        // app, so the logged time is only a hint that this app's alert was scheduled.
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val timeAlertScheduled = alarmManager.nextAlarmClock?.triggerTime
        if (timeAlertScheduled != null ) {
            val date = Date(timeAlertScheduled)
            Log.v(TAG, "Next Alert scheduled " + date.toString())
        } else {
            Log.v(TAG, "Oooops! No Next Alert scheduled ")
        }

    }

    /**
     * Must run after a layout containing these ids has been set; with the `as` casts, a missing
     * view makes the cast throw, while the generic call for the help button leaves it null.
     */
    fun bindUI() {
        this.alertActive = findViewById(R.id.alertActive) as CheckBox
        this.alertStartTime = findViewById(R.id.timeStart) as TextView
        this.alertEndTime = findViewById(R.id.timeEnd) as TextView
        this.alertStartNoAlertTime = findViewById(R.id.timeNoAlertStart) as TextView
        this.alertEndNoAlertTime = findViewById(R.id.timeNoAlertEnd) as TextView
        this.alertFrequency = findViewById(R.id.frequency) as TextView
        this.alertSound = findViewById(R.id.sound) as TextView
        this.buttonHelp = findViewById<Button>(R.id.buttonHelp)


    }

    /**
     * The index is an ordinal into the frequency enum for this alert's type, the same ordinal that
     * showFrequency passed to the dialog. For example, type "2" with index 1 stores
     * AlertFrequencyNightly.values()[1].frequency. An index outside the enum throws.
     */
    override fun frequencySelected(frequency : Int) {
        val realm = this.realm
        realm?.beginTransaction()
        when(this.alert?.type) {
            "5" ->  this.alert?.frequency = AlertFrequencyBiteAlert.values()[frequency].frequency
            "2" ->  this.alert?.frequency = AlertFrequencyNightly.values()[frequency].frequency
            "1" ->  this.alert?.frequency = AlertFrequencyDaily.values()[frequency].frequency
            else -> {
                this.alert?.frequency = AlertFrequencyDaily.values()[frequency].frequency
            }
        }
        // Committing first means AlarmService receives the alert with the new frequency already
        // stored.
        this.realm?.commitTransaction()
        // An inactive alert only stores the new frequency; nothing is rescheduled until it is
        // switched on.
        if (this.alert?.active == true) {
            // typeID() is matched against the Alerts constants to pick a display name for the
            // toast; an unmatched id falls back to the daily name.
            val alertName = when (this.alert?.typeID()) {
                Alerts.DAILY.type -> getString(R.string.alert_type_0)
                Alerts.NIGHTLY.type -> getString(R.string.alert_type_1)
                Alerts.AWAKENING.type -> getString(R.string.alert_type_2)
                Alerts.REPOR.type -> getString(R.string.alert_type_3)
                Alerts.BITE.type -> getString(R.string.alert_type_4)
                else -> getString(R.string.alert_type_0)
            }
            AlarmService.toggleAlert(this.alert!!, this)
            Toast.makeText(this, alertName + " " + getString(R.string.rescheduled), Toast.LENGTH_LONG).show()
        }
        this.updateUI()

    }

    /**
     * Requires bindUI to have run and alert to be non-null, since alertType!! below throws on a
     * missing alert.
     */
    fun setListeners() {
        // The listener fires when updateUI sets isChecked as well as on a user tap; only a state
        // that differs from the stored one starts toggleAlert.
        this.alertActive?.setOnCheckedChangeListener({
            compoundButton: CompoundButton, isChecked: Boolean ->
            if (isChecked != (this.alert?.active == true)) this.toggleAlert(isChecked)
        })

        val alertType = this.alert?.type
        // In modal mode the help button becomes a confirm button that ends the screen.
        if (this.modal != 1) {
            this.buttonHelp?.setBackground(getDrawable(R.drawable.circle_question_7))
            this.buttonHelp?.setOnClickListener {
                showHelp()
            }
        } else {
            this.buttonHelp?.setBackground(getDrawable(R.drawable.circle_tick_7))
            this.buttonHelp?.setOnClickListener {
                done()
            }
        }
        this.alertSound?.setOnClickListener {
            showSound()
        }

        // Type "1" gets no time or frequency listeners, so on that screen only the checkbox, the
        // help button and the sound view react to taps.
        when (alertType!!) {
            "1" -> {

            }
            else -> {
                this.alertStartTime?.setOnClickListener {
                    // The start-time view edits a different stored field depending on the type.
                    // These field names must match the ones handled by valueForField,
                    // showTimePickerForField and onActivityResult, because the picker returns the
                    // name unchanged.
                    var field = "startTime"
                    when (alertType) {
                        "3" -> { field = "awakeningTime" }
                        "4" -> { field = "reportAlertTime" }
                        "5" -> { field = "biteAlertTime" }
                    }
                    showTimePickerForField(field)
                }
                this.alertEndTime?.setOnClickListener {
                    showTimePickerForField("endTime")
                }
                this.alertStartNoAlertTime?.setOnClickListener {
                    showTimePickerForField("startNoAlertTime")
                }
                this.alertEndNoAlertTime?.setOnClickListener {
                    showTimePickerForField("endNoAlertTime")
                }
                this.alertFrequency?.setOnClickListener {
                    showFrequency()
                }
            }
        }
    }

    /**
     * Reads only from the alert, so it can be called after any change. A null alert shows as
     * inactive, with the current time in the time views.
     */
    fun updateUI() {

        Log.v (TAG, "Current alert " + this.alert?.toString())
        if (this.alertActive != null) {
            // An unknown (null) state is shown the same way as inactive.
            when (this.alert?.active) {
                true -> {
                    alertActive?.setText(getString(R.string.active))
                    alertActive?.setButtonDrawable(R.drawable.ic_alarm_on_black_36dp)
                }
                false -> {
                    alertActive?.setText(getString(R.string.inactive))
                    alertActive?.setButtonDrawable(R.drawable.ic_alarm_off_black_36dp)
                }
                else -> {
                    alertActive?.setText(getString(R.string.inactive))
                    alertActive?.setButtonDrawable(R.drawable.ic_alarm_off_black_36dp)
                }

            }
            alertActive?.isChecked = alert?.active == true
        }
        // Uses 24-hour hours and minutes in the device's time zone, so a stored time of 21:05
        // local shows as "21:05" and its date part is ignored.
        val dateFormatter = SimpleDateFormat("HH:mm")
        // Chooses which stored time the start view shows for each type; a type outside "1" to "5"
        // leaves the start view's text as it was.
        when ( this.alert?.type ) {
            "1" -> {
                if (alertStartTime != null) {
                    val startTime = alert?.startTime
                    // A time that is not set shows the current time, not an empty field.
                    alertStartTime?.setText(dateFormatter.format(startTime ?: Date()))
                }
            }
            "2" -> {
               if (alertStartTime != null) {
                    val startTime = alert?.startTime
                    alertStartTime?.setText(dateFormatter.format(startTime ?: Date()))
                }
           }
            "3" -> {
                if ( alertStartTime != null) {
                    val awakeningTime = alert?.awakeningTime
                    alertStartTime?.setText(dateFormatter.format(awakeningTime ?: Date()))
                }
            }
            "4"-> {
                if ( alertStartTime != null) {
                    val reportAlertTime = alert?.reportAlertTime
                    alertStartTime?.setText(dateFormatter.format(reportAlertTime ?: Date()))
                }
            }
            "5" -> {
                if (alertStartTime != null) {
                    val biteAlertTime = alert?.biteAlertTime
                    alertStartTime?.setText(dateFormatter.format(biteAlertTime ?: Date()))
                }
            }
        }
        if ( alertEndTime != null) {
            val endTime = alert?.endTime
            alertEndTime?.setText(dateFormatter.format(endTime ?: Date()))
        }
        if ( alertStartNoAlertTime != null) {
            val startNoAlertTime = alert?.startNoAlertTime
            alertStartNoAlertTime?.setText(dateFormatter.format(startNoAlertTime ?: Date()))
        }
        if ( alertEndNoAlertTime != null) {
            val endNoAlertTime = alert?.endNoAlertTime
            alertEndNoAlertTime?.setText(dateFormatter.format(endNoAlertTime ?: Date()))
        }

        if ( alertSound != null ) {
            val sound = alert?.sound
            // A missing sound gives setText(null), which the TextView shows as empty text.
            alertSound?.setText(sound?.name(this))
        }
        if ( alertFrequency != null ) {
            val frequency = alert?.frequency
            // Shows the raw stored number; a null frequency becomes the text "null".
            alertFrequency?.setText(frequency.toString())
        }
    }


    /**
     * Switching on is stored at once, while switching off is stored only after the user confirms
     * in a dialog.
     */
    protected fun toggleAlert(isChecked: Boolean) {



        val alertName =  when (this.alert?.typeID()) {
            Alerts.DAILY.type -> getString(R.string.alert_type_0)
            Alerts.NIGHTLY.type -> getString(R.string.alert_type_1)
            Alerts.AWAKENING.type -> getString(R.string.alert_type_2)
            Alerts.REPOR.type -> getString(R.string.alert_type_3)
            Alerts.BITE.type -> getString(R.string.alert_type_4)
            else -> getString(R.string.alert_type_0)
        }

        when (isChecked) {
            // Stores active = true, commits, then passes the alert to AlarmService and refreshes
            // the views.
            true -> {
                val realm = this.realm
                realm?.beginTransaction()
                this.alert?.active = true
                realm?.insertOrUpdate(this.alert)
                realm?.commitTransaction()
                Log.v(TAG, "Alert after toggle "  + this.alert)
                AlarmService.toggleAlert(this.alert!!, this)
                this@AlertActivity.updateUI()
                Log.v(TAG, "Activate  Alert: " + this@AlertActivity.alert?.toString())

            }
            else -> {
                // Nothing is written until "yes"; meanwhile the checkbox already shows unchecked
                // while the stored alert is still active.
                val builder = AlertDialog.Builder(this, R.style.AlertDialogCustom)
                builder.setPositiveButton(getString(R.string.yes), { dialog, id ->

                    val realm = this@AlertActivity.realm
                    realm?.beginTransaction()
                    // isChecked is false in this branch, so this stores the alert as inactive.
                    this@AlertActivity.alert?.active = isChecked
                    realm?.insertOrUpdate(this@AlertActivity.alert)
                    realm?.commitTransaction()
                    this@AlertActivity.updateUI()
                    // AlarmService receives the alert with active already false and committed.
                    AlarmService.toggleAlert(this@AlertActivity.alert!!,
                            this@AlertActivity)
                    Log.v(TAG, "Positive Button Alert: " + this@AlertActivity.alert?.toString())})
                // Rechecking the box matches the stored value again, so the change listener does
                // not call toggleAlert a second time.
                builder.setNegativeButton(getString(R.string.no)) { dialog, id ->
                    this@AlertActivity.alertActive?.isChecked = true
                    this@AlertActivity.updateUI()
                    Log.v(TAG, "Negative Button Alert: " + this@AlertActivity.alert?.toString())
                }
                // Dismissing the dialog keeps the alert on, as "no" does.
                builder.setOnCancelListener { this@AlertActivity.updateUI() }
                builder.setMessage(getString(R.string.ask_disactivate_alert_message)).setTitle(getString(R.string.attention))
                val dialog = builder.create()
                dialog.show()

            }
        }
    }




    /**
     * Writes the whole alert in its own transaction, using the instance returned by
     * Realm.getDefaultInstance() instead of the realm field.
     */
    protected fun saveAlert() {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.insertOrUpdate(alert)
        realm.commitTransaction()
    }

    /**
     * Sends the field name and its current value in epoch milliseconds, or -1 when it is not set;
     * the picker returns both extras to onActivityResult under the same keys.
     */
    fun showTimePickerForField( field : String) {
        val intent = Intent(this, TimePickerActivity::class.java)
        val value = this.valueForField(field)
        intent.putExtra("resultField", field)
        intent.putExtra("resultValue", value)
        // A field without a known title gets an empty title.
        val title : String = when (field) {
            "startTime" -> getString(R.string.start_time)
            "endTime" -> getString(R.string.end_time)
            "startNoAlertTime" -> getString(R.string.no_alert_time_start)
            "reportAlertTime" -> getString(R.string.report_alert_time)
            "endNoAlertTime" -> getString(R.string.no_alert_time_end)
            "awakeningTime" -> getString(R.string.awakening_alert_time)
            "biteAlertTime" -> getString(R.string.bite_alert_time)
            else -> ""
        }
        intent.putExtra("titleView", title)
        startActivityForResult(intent, ACTIVITY_TIMEPICKER_REQUEST_CODE)
    }

    fun showHelp() {
        val intent = Intent(this, HelpActivity::class.java)
        intent.putExtra("page", this.alert?.help())
        // The cast selects the Serializable overload of putExtra for the help title.
        intent.putExtra("pageTitle", this.alert?.helpTitle() as Serializable?)
        startActivity(intent)
    }

    private fun done() {
        // Returns to the caller with no data intent.
        setResult(Activity.RESULT_OK, null)
        finish()
    }

    /**
     * The sound list returns a Realm field name and value, which onActivityResult uses as a query
     * to find the chosen Sound.
     */
    fun showSound() {
        val intent = Intent(this, SoundListActivity::class.java)
        intent.putExtra("type", this.alert?.type)
        startActivityForResult(intent, ACTIVITY_ALERT_SOUND_ACTION_REQUEST_CODE)

    }

       /**
        * Finds the enum constant whose frequency equals the stored value and passes its ordinal to
        * the dialog. The order of the lists does not matter, because frequencySelected indexes
        * values() by that ordinal. A stored value that matches none of the listed constants, such
        * as null, falls back to TEN for bite alerts, ONE for nightly alerts and FIFTHEEN
        * otherwise. A missing type is treated as "1".
        */
       fun showFrequency() {
            val alertType = this.alert?.type ?: "1"
            val frequencyField: Int? = this.alert?.frequency
            when (alertType) {
                "5" -> {
                    val cases = listOf(AlertFrequencyBiteAlert.TEN, AlertFrequencyBiteAlert.TWENTY, AlertFrequencyBiteAlert.THIRTY)
                    val currentFrequency = cases.filter { it.frequency == frequencyField}
                    val frequency = when (currentFrequency.firstOrNull()) {
                        null -> AlertFrequencyBiteAlert.TEN
                        else -> currentFrequency.first()
                    }
                    val frequencyDialog = FrequencyDialogFragment.newInstance(alertType, frequency.ordinal)
                    frequencyDialog.show(supportFragmentManager, "FREQUENCY_DIALOG")
                }
                "2" -> {
                    val cases = listOf(AlertFrequencyNightly.ONE, AlertFrequencyNightly.TWO, AlertFrequencyNightly.THREE)
                    val currentFrequency = cases.filter { it.frequency == frequencyField }
                    val frequency = when (currentFrequency.firstOrNull()) {
                        null -> AlertFrequencyNightly.ONE
                        else -> currentFrequency.first()
                    }
                    val frequencyDialog = FrequencyDialogFragment.newInstance(alertType, frequency.ordinal)
                    frequencyDialog.show(supportFragmentManager, "FREQUENCY_DIALOG")
                }
                else -> {
                    val cases = listOf(AlertFrequencyDaily.TEN, AlertFrequencyDaily.FIFTHEEN, AlertFrequencyDaily.TWENTY,
                            AlertFrequencyDaily.TWENTYFIVE)
                    val currentFrequency = cases.filter { it.frequency == frequencyField }
                    val frequency = when (currentFrequency.firstOrNull()) {
                        null -> AlertFrequencyDaily.FIFTHEEN
                        else -> currentFrequency.first()
                    }
                    val frequencyDialog = FrequencyDialogFragment.newInstance(alertType, frequency.ordinal)
                    frequencyDialog.show(supportFragmentManager, "FREQUENCY_DIALOG")
                }
            }


        }



    /**
     * Returns epoch milliseconds for a known field, and -1 when the field is unset or the name is
     * unknown.
     */
    private fun valueForField ( field: String) : Long {
           return when ( field ) {
                "startTime" -> alert?.startTime?.time ?: -1
                "endTime" -> alert?.endTime?.time ?: -1
                "startNoAlertTime" -> alert?.startNoAlertTime?.time ?: -1
                "reportAlertTime" -> alert?.reportAlertTime?.time ?: -1
                "endNoAlertTime" -> alert?.endNoAlertTime?.time ?: -1
                "awakeningTime" -> alert?.awakeningTime?.time ?: -1
                "biteAlertTime" -> alert?.biteAlertTime?.time ?: -1
                else -> -1
            }

    }
    // Stores the result of the time picker or the sound list in the alert
    // and reschedules the alert when it is active
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v (TAG, "callback " + requestCode.toString() + " result code " + resultCode.toString() )
        val realm = this.realm
        var sound: Sound? = null
        when(requestCode){
            ACTIVITY_TIMEPICKER_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val field = data?.getStringExtra("resultField")
                    // A missing extra gives -1, which becomes a Date one millisecond before the
                    // epoch and is stored as the new time.
                    val value= data?.getLongExtra("resultValue", -1) ?: -1
                    val timeValue = Date(value)
                    Log.v(TAG, field + " " + timeValue.toString())
                    Log.v (TAG, "resultValue" )
                    // The transaction covers the whole switch, so an unknown or missing field name
                    // still commits an unchanged insertOrUpdate.
                    realm?.beginTransaction()
                    if (field != null) {
                        when(field) {
                            "startTime" -> {  this.alert?.startTime = timeValue }
                            "endTime" -> { this.alert?.endTime = timeValue }
                            "startNoAlertTime" -> { this.alert?.startNoAlertTime = timeValue }
                            "reportAlertTime" -> { this.alert?.reportAlertTime = timeValue }
                            "endNoAlertTime" -> { this.alert?.endNoAlertTime = timeValue }
                            "awakeningTime" -> { this.alert?.awakeningTime = timeValue }
                            "biteAlertTime" -> { this.alert?.biteAlertTime = timeValue }
                            else -> {  Log.v (ACTIVITY_TIMEPICKER_REQUEST_CODE.toString(), "resultValue" ) }
                        }
                    } else {
                        Log.v (ACTIVITY_TIMEPICKER_REQUEST_CODE.toString(), "resultValue" )
                    }
                    realm?.insertOrUpdate(this.alert)
                    realm?.commitTransaction()
                    // Only an active alert is rescheduled; for an inactive one the new time is
                    // simply stored.
                    if ( this.alert?.active == true ) {
                        val alertName =  when (this.alert?.typeID()) {
                            Alerts.DAILY.type -> getString(R.string.alert_type_0)
                            Alerts.NIGHTLY.type -> getString(R.string.alert_type_1)
                            Alerts.AWAKENING.type -> getString(R.string.alert_type_2)
                            Alerts.REPOR.type -> getString(R.string.alert_type_3)
                            Alerts.BITE.type -> getString(R.string.alert_type_4)
                            else -> getString(R.string.alert_type_0)
                        }
                        AlarmService.toggleAlert(this.alert!!, this)
                        Toast.makeText(this, alertName + " " + getString(R.string.rescheduled), Toast.LENGTH_LONG).show()
                    }

                }
            }
            // A cancelled sound pick changes nothing. On RESULT_OK the Sound matching the returned
            // field and value replaces the alert's sound, and if no Sound matches, the sound is
            // cleared to null.
            ACTIVITY_ALERT_SOUND_ACTION_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    realm?.beginTransaction()
                    val field = data?.getStringExtra("resultField")
                    val value = data?.getStringExtra("resultValue")
                    sound = realm?.where(Sound::class.java)?.equalTo(
                            field, value)?.findFirst()
                    this.alert?.sound = sound
                    realm?.insertOrUpdate(this.alert)
                    realm?.commitTransaction()
                }
            }
        }
        // Runs for every request code and result, including cancelled ones, so the views always
        // show the stored state afterwards.
        this@AlertActivity.updateUI()

    }

   protected override fun onDestroy() {
        super.onDestroy()
        // Closes the realm from onCreate, which the other methods use as well.
        realm?.close()
    }


}
