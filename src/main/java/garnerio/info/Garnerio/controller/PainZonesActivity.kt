/*
 * Shows a body image map with the pain zones passed in through the "painZones" extra. When
 * "allowDataInput" is true, tapping a region records its id and opens PainListActivity for a
 * result. The returned intensity is paired with that id in a new PainZoneItem, which is appended
 * to the list before the map is redrawn. done sends the whole list back as "painZones". When data
 * entry is off, taps only show a bubble and the Done button is hidden. painZoneItemID carries the
 * tapped region from the tap handler to onActivityResult.
 */
package garnerio.info.Garnerio.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.PainZoneItem
import garnerio.info.Garnerio.model.Session
import garnerio.info.Garnerio.widget.ImageMap
import garnerio.info.Garnerio.tools.PAIN_LIST_ACTIVITY_ACTION_REQUEST_CODE

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_pain_zones.*

/**
 * Allows user to add pain zones to a model image.
 * Presents data into the View and captures user input data.
 * Presented to user via activity for callback.
 */
class PainZonesActivity : AppCompatActivity() {

    // Support
    private val TAG = PainZonesActivity::class.java.simpleName

    // Data
    var session: Session? = null
    // Entries are only appended, so a region picked twice appears twice; a missing extra becomes
    // an empty list in onCreate.
    var painZones: ArrayList<PainZoneItem>? = null
    // Holds the last tapped region until the intensity pick returns, because the result intent
    // carries no region id.
    var painZoneItemID: Int? = null
    // Mirrors the "allowDataInput" extra; false makes the map read-only.
    var mAllowDataEntry = false

    // Realm
    var realm: Realm? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pain_zones)

        // Session details
        painZones = intent.getParcelableArrayListExtra("painZones")
        mAllowDataEntry = intent.getBooleanExtra("allowDataInput", false)

        // Hiding Done in read-only mode means only editing sessions can return the list through
        // done.
        buttonPainZonesDone.visibility = if (mAllowDataEntry) View.VISIBLE else View.GONE

        buttonPainZonesDone.setOnClickListener { done() }

        Log.v(TAG,"PainZones already saved ${painZones?.toString()}")

        // Lets a caller with no saved zones still add some, and lets done return a list.
        if(painZones == null) {
            painZones = ArrayList<PainZoneItem>()
        }

        map.setImageResource(R.drawable.modella_full)
        map.setPainZones(painZones as ArrayList<PainZoneItem>)
        map.scaleBitmap(map.width * 3, map.height)
        map.invalidate()

        map.addOnImageMapClickedHandler(object : ImageMap.OnImageMapClickedHandler {
            override fun onImageMapClicked(id: Int, imageMap: ImageMap) {
                Log.v(TAG, "ImageMap tap handler called: ${map?.toString()}")
                if(mAllowDataEntry) {
                    val intent = Intent(this@PainZonesActivity, PainListActivity::class.java)
                    // Saved before launching, since the chosen intensity arrives later in a
                    // separate callback.
                    painZoneItemID = id

                    // Request code for picking a pain intensity
                    startActivityForResult(intent, PAIN_LIST_ACTIVITY_ACTION_REQUEST_CODE)
                } else {
                    // Read-only mode shows the region's bubble instead of starting a pick.
                    map.showBubble(id)
                }
            }

            override fun onBubbleClicked(id: Int) {}
        })
    }

    override fun onStart() {
        super.onStart()
        Log.v(TAG, map.toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v(TAG, "callback " + requestCode.toString() + " result code " + resultCode.toString())
        when (requestCode) {
            // A cancelled pick, or a result with no remembered region, adds nothing.
            PAIN_LIST_ACTIVITY_ACTION_REQUEST_CODE -> if ((resultCode == Activity.RESULT_OK) && (painZoneItemID != null)) {
                val painZoneItem = PainZoneItem()
                painZoneItem.painZone = painZoneItemID!!
                // For example, a tap on region 7 followed by picking painID 3 appends an item with
                // painZone 7 and painIntensity 3.
                painZoneItem.painIntensity = data?.getIntExtra("painIntensity", 0)!!
                Log.v(TAG, "Pain Zone Item " + painZoneItem.toString())
                painZones?.add(painZoneItem)
                Log.v(TAG, "Updated pain zones ${painZones?.toString()}")
                // The list is passed again and invalidated so the map draws the new zone.
                map.setPainZones(painZones!!)
                map.invalidate()
            }
        }
    }

    private fun done() {
        val data = Intent()
        data.putExtra("painZones",painZones)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun cancel() {
        setResult(Activity.RESULT_CANCELED, null)
        finish()
    }

}
