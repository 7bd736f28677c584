/*
 * Shows the response actions for a received alert and records the one the user picks. onCreate
 * opens Realm, loads AlertActions from a bundled JSON asset, queries them and binds them to the
 * list. Tapping an action stores it in currentAction and opens ActionResultActivity for a result.
 * A RESULT_OK reply is saved, in one transaction, as a BruxismData record added to today's report.
 * Before the screen is shown and again when an action is tapped, the alert's age is checked
 * against TRASHOLD_ALERT_REPLEY_TIME_MS, and the Realm opened in onCreate is closed in onDestroy.
 */
package garnerio.info.Garnerio.controller

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.adapter.ActionsRealmAdapter
import garnerio.info.Garnerio.model.AlertActions
import garnerio.info.Garnerio.model.BruxismData
import garnerio.info.Garnerio.model.PainZone
import garnerio.info.Garnerio.model.PainZoneItem
import garnerio.info.Garnerio.model.Report
import garnerio.info.Garnerio.service.ReportService
import garnerio.info.Garnerio.service.SessionService
import garnerio.info.Garnerio.tools.ACTIVITY_ALERT_ACTION_REQUEST_CODE
import garnerio.info.Garnerio.tools.TRASHOLD_ALERT_REPLEY_TIME_MS

import io.realm.Realm
import io.realm.RealmResults

import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class AlertActionsActivity : AppCompatActivity() {

    /**
     * Rebuilt on each setUpRecyclerView call; its click callback sends the tapped action to
     * prepareAlertAction.
     */
    private lateinit var adapter: ActionsRealmAdapter

    /**
     * Epoch milliseconds taken from the "alertDate" extra; updateUI sets it and prepareAlertAction
     * reads it for its own age check.
     */
    private var receivedAlertTime: Long = 0
    var alertActions: RealmResults<AlertActions>? = null
    var realm: Realm? = null
    /**
     * Assigned only in onActivityResult; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var report: Report
    private val TAG = AlertActionsActivity::class.java.simpleName

    private val realmChangeListener: (RealmResults<AlertActions>) -> Unit = {
        setUpRecyclerView()
    }

    /**
     * Copied into each saved BruxismData; a non-numeric "id" extra makes toInt throw
     * NumberFormatException in onCreate.
     */
    var alertType: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be opened before loadJsonFromStream and the query below, both of which dereference
        // realm.
        realm = Realm.getDefaultInstance()
        setContentView(R.layout.activity_alert_actions)

        // Runs on every creation; createOrUpdateAllFromJson upserts by primary key, so repeated
        // runs update rows rather than adding duplicates.
        loadJsonFromStream()
        // actionID is compared as text, so an ID "10" would sort before "2".
        alertActions = realm?.where(AlertActions::class.java)?.sort("actionID")?.findAll()
        alertType = intent.getStringExtra("id")?.toInt() ?: 1
        // A recreated screen gets back the action whose result screen is open.
        savedInstanceState?.getString("currentAction")?.let { id -> currentAction = alertActions?.firstOrNull { it.actionID == id } }

        updateUI()
        setUpRecyclerView()

    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    private fun updateUI() {
        receivedAlertTime = intent.getLongExtra("alertDate", 0)
        // Alerts older than ten minutes are not answerable; a missing "alertDate" extra defaults
        // to 0, which always counts as expired.
        if (Date().time - receivedAlertTime > TRASHOLD_ALERT_REPLEY_TIME_MS) {
            Log.v(TAG, "Alert expired, will exit")

            finish()
        } else {
            val timeReceived: TextView = findViewById(R.id.timeReceived)
            // Shows the alert time with a long date and a short time.
            timeReceived.text = SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(Date(receivedAlertTime))
        }
    }

    private fun setUpRecyclerView() {
        Log.v(TAG, "recycler view")
        // alertActions must already be queried, which onCreate does before this call.
        adapter = ActionsRealmAdapter(alertActions!!, this) {
            prepareAlertAction(it)
        }
        Log.v(TAG, findViewById<RecyclerView>(R.id.actionListView).toString())
        findViewById<RecyclerView>(R.id.actionListView)?.adapter = adapter
        findViewById<RecyclerView>(R.id.actionListView)?.layoutManager = LinearLayoutManager(this)

        // Tells the RecyclerView that item changes never resize it, so it can skip re-measuring.
        findViewById<RecyclerView>(R.id.actionListView)?.setHasFixedSize(true)

    }

    /**
     * Sets currentAction before launching the result screen so onActivityResult knows which flag
     * to record.
     */
    private fun prepareAlertAction(alertAction: AlertActions) {
        alertAction.text?.let { Log.v(TAG, it) }
        currentAction = alertAction
        Log.v(TAG, alertAction.toString())

        // present next screen
        val intent = Intent(this, ActionResultActivity::class.java)
        intent.putExtra("page", alertAction.url)
        // Uses the action text as a string resource name; the extra is 0 when no resource has that
        // name.
        intent.putExtra("pageTitle", resources.getIdentifier(alertAction.text, "string", packageName))
        intent.putExtra("allowDataInput", true)
        // The screen may stay open past the threshold after updateUI has passed it, so the age is
        // checked again at tap time.
        if (Date().time - receivedAlertTime > TRASHOLD_ALERT_REPLEY_TIME_MS) {
            // more than 10 minutes have passed since the alert was received
            val dialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogCustom)
            // Pressing OK finishes this activity and every activity below it in the same task.
            dialogBuilder.setPositiveButton("OK") { dialogInterface, i ->
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                this@AlertActionsActivity.finishAffinity()
            }

            dialogBuilder.setMessage(getString(R.string.reply_to_late))

            dialogBuilder.setTitle(getString(R.string.attention))
            val alertDialog = dialogBuilder.create()
            alertDialog.show()
        } else {
            // The reply arrives in onActivityResult under this same request code.
            startActivityForResult(intent, ACTIVITY_ALERT_ACTION_REQUEST_CODE)
        }
    }

    /**
     * Loads the whole asset in one transaction; on IOException it rolls back any open transaction
     * and rethrows, which aborts onCreate.
     */
    private fun loadJsonFromStream() {
        val inputStream = assets.open("garneRioActions.json")
        inputStream.use {
            try {
                realm!!.beginTransaction()
                realm!!.createOrUpdateAllFromJson(AlertActions::class.java, it)
                realm!!.commitTransaction()
            } catch (e: IOException) {
                if (realm!!.isInTransaction) {
                    realm!!.cancelTransaction()
                }
                e.message?.let { Log.e(TAG, it) }
                throw RuntimeException(e)
            }

        }
    }

    var currentAction: AlertActions? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v(TAG, "callback " + requestCode.toString() + " result code " + resultCode.toString())
        // Other request codes and cancelled results write nothing and leave this screen open.
        if (requestCode == ACTIVITY_ALERT_ACTION_REQUEST_CODE && resultCode == RESULT_OK) {
            // something worked correctly
            report = ReportService.reportForToday(SessionService.currentSession!!)
            Log.v(TAG, report.toString())

            val hasPain = data?.getBooleanExtra("hasPain", false)
            val painZones = data?.getParcelableArrayListExtra<PainZoneItem>("painZones")
            // Every write from here to commitTransaction is one atomic transaction.
            realm?.beginTransaction()

            // Save to BruxismData
            val bruxismData = realm?.createObject(BruxismData::class.java)
            bruxismData?.alert_type = alertType
            Log.v(TAG, alertType.toString())
            // Each action ID sets one flag, for example "3" sets teethContact; a null
            // currentAction or an unknown ID falls back to relaxed.
            when (currentAction?.actionID) {
                "1" -> {
                    bruxismData?.relaxed = true
                }
                "2" -> {
                    bruxismData?.muscleTension = true
                }
                "3" -> {
                    bruxismData?.teethContact = true
                }
                "4" -> {
                    bruxismData?.teethClenched = true
                }
                "5" -> {
                    bruxismData?.teethGrinding = true
                }
                else -> {
                    bruxismData?.relaxed = true
                }
            }
            if (bruxismData != null) {
                bruxismData.hasPain = hasPain!!
            }
            bruxismData?.alert_type = alertType
            if (hasPain == true) {
                Log.v(TAG, "Pain Zones Saved " + painZones)

                // Pain zones are only copied when hasPain is true; each item becomes a new
                // PainZone added to the record's list.
                if (painZones != null && painZones.size > 0) {
                    for (painZoneItem in painZones) {
                        val painZone = PainZone()
                        painZone.painZone = painZoneItem.painZone
                        painZone.painIntensity = painZoneItem.painIntensity
                        bruxismData?.painZones?.add(painZone)
                    }

                }

            }


            // update report
            report.alertsConfirmed = report.alertsConfirmed.plus(1)
            // The new record is linked into the report in the same transaction that creates it.
            report.bruxismData!!.add(bruxismData)

            realm?.commitTransaction()
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores only the ID; onCreate looks it up again in alertActions.
        outState.putString("currentAction", currentAction?.actionID)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the instance from onCreate; managed results such as alertActions cannot be used
        // after this.
        realm?.close()

    }

}
