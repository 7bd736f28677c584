/*
 * Shows an HTML page chosen by the launching intent and lets the user report pain before
 * returning. Ticking the feelThePain box opens PainZonesActivity for input, and its OK result
 * replaces painZonesList. The Done button sends hasPain and that list back to the caller with
 * RESULT_OK. The pain box is hidden on the conditions-relaxed page, and an interstitial ad starts
 * loading when the screen is created.
 */
package garnerio.info.Garnerio.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.controller.shared.HTMLBasedActivity
import garnerio.info.Garnerio.model.PainZone
import garnerio.info.Garnerio.model.PainZoneItem
import garnerio.info.Garnerio.model.Session
import garnerio.info.Garnerio.service.SessionService
import garnerio.info.Garnerio.tools.PAIN_ZONES_ACTIVITY_ACTION_REQUEST_CODE

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import io.realm.Realm
import io.realm.RealmResults

class ActionResultActivity : HTMLBasedActivity() {

    private val TAG = ActionResultActivity::class.java.simpleName

    /**
     * Follows the checkbox's latest state, unticking included, and is the value done() reports as
     * hasPain.
     */
    private var hasPain = false
    var realm: Realm? = null
    var painZones: RealmResults<PainZone>? = null
    var painZonesList: ArrayList<PainZoneItem>? = null
    var session: Session? = null

    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_action_result)

        bindUI()
        prepareListeners()

        // Starts empty so that done() has a list even if the pain zones screen never returns OK.
        painZonesList = ArrayList<PainZoneItem>()
        session = SessionService.currentSession

        val pageName = intent.getStringExtra("page")
        // Falls back to -1 when the caller sends no title; loadPage receives it as is.
        val pageTitleId = intent.getIntExtra("pageTitle", -1)
        loadPage(pageName, pageTitleId)

        findViewById<CheckBox>(R.id.feelThePain).visibility = if (pageName == "conditions-relaxed") View.GONE else View.VISIBLE

        // The ads SDK is initialised before the interstitial is created and asked to load.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-3940256099942544/1033173712"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    private fun cancel() {
        setResult(RESULT_CANCELED, null)
        finish()
    }

    fun prepareListeners() {
        val done = findViewById<Button>(R.id.buttonSettingsDone)
        done?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                this@ActionResultActivity.done()
            }
        })

        val feelThePain = findViewById<CheckBox>(R.id.feelThePain)
        feelThePain?.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Only ticking opens the pain zones screen; unticking just clears hasPain and
                // keeps any list already returned.
                if (isChecked) {
                    val intent = Intent(this@ActionResultActivity, PainZonesActivity::class.java)
                    intent.putExtra("allowDataInput", true)
                    startActivityForResult(intent, PAIN_ZONES_ACTIVITY_ACTION_REQUEST_CODE)
                }
                this@ActionResultActivity.hasPain = isChecked
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v(TAG, "callback ${requestCode.toString()} result code ${resultCode.toString()}")
        // A cancelled result or any other request code leaves the earlier list unchanged.
        if (requestCode == PAIN_ZONES_ACTIVITY_ACTION_REQUEST_CODE && resultCode == RESULT_OK) {
            // Null data or a missing extra sets the list to null, which done() then replaces with
            // an empty list.
            painZonesList = data?.getParcelableArrayListExtra<PainZoneItem>("painZones")
            Log.v(TAG, "Updated pain zones ${painZonesList.toString()}")
        }
    }

    private fun done() {
        val result = Intent()

        result.putExtra("hasPain", hasPain)
        if (painZonesList == null)
            painZonesList = ArrayList<PainZoneItem>()

        Log.v(TAG, "Pain Zones Saved " + painZonesList.toString())
        // The caller reads the hasPain and painZones keys from this intent.
        result.putParcelableArrayListExtra("painZones", painZonesList)
        setResult(RESULT_OK, result)
        finish()
    }
}
