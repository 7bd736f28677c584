/*
 * Reloads the PainItem table in Realm from the bundled pain.json asset each time the activity is
 * created, then queries the items sorted by painID and lists them in a RecyclerView through
 * PainItemRealmAdapter. Tapping an item returns its painID to the caller under the "painIntensity"
 * extra with RESULT_OK and closes the screen. One Realm instance is opened in onCreate, used by
 * the load, the query and the adapter, and closed in onDestroy. The load has to run before the
 * query so that the list shows the asset's contents.
 */
package garnerio.info.Garnerio.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.adapter.PainItemRealmAdapter
import garnerio.info.Garnerio.model.PainItem

import io.realm.Realm
import io.realm.RealmResults

import java.io.IOException

import kotlinx.android.synthetic.main.activity_pain_list.*

/**
 * Allows user to chose a pain intensity from a list.
 * Presented to user via activity for callback.
 */
class PainListActivity : AppCompatActivity() {

    // Support
    private val TAG = PainListActivity::class.java.simpleName

    // Realm
    var realm: Realm? = null
    // Set in onCreate after the JSON load; setUpRecyclerView dereferences it with !!, so it must
    // be set before that call.
    var painItemActions: RealmResults<PainItem>? = null
    var currentPainItem: PainItem? = null

    // Adapter drives recyclerView
    private lateinit var adapter: PainItemRealmAdapter
    private val realmChangeListener: (RealmResults<PainItem>) -> Unit = { setUpRecyclerView() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pain_list)

        // This instance is shared by the load and the query below and is closed in onDestroy.
        realm = Realm.getDefaultInstance()

        loadJsonFromStream()

        painItemActions = realm?.where(PainItem::class.java)?.sort("painID")?.findAll()

        setUpRecyclerView()

    }

    override fun onDestroy() {
        super.onDestroy()
        realm?.close()
    }

    private fun setUpRecyclerView() {
        Log.v(TAG, "recycler view")
        // Each call builds a fresh adapter; the lambda forwards the tapped PainItem to
        // painItemSelected.
        adapter = PainItemRealmAdapter(painItemActions!!,this) { painItem -> painItemSelected(painItem)
        }
        Log.v(TAG, painListView.toString())

        painListView?.adapter = adapter
        painListView?.layoutManager = LinearLayoutManager(this)
        painListView?.setHasFixedSize(true)
    }

    private fun painItemSelected(item: PainItem) {
        val data: Intent = Intent()
        // The caller reads the chosen painID under "painIntensity"; PainZonesActivity pairs it
        // with the tapped region.
        data.putExtra("painIntensity", item.painID)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun cancel() {
        setResult(Activity.RESULT_CANCELED, null)
        finish()
    }

    // Load the pain.json file into the Realm db.
    private fun loadJsonFromStream() {

        val jsonFile = "pain.json"

        // use closes the asset stream once the block ends, whether it returns or throws.
        assets.open(jsonFile).use {
            // Delete and insert share one transaction, so the table is replaced as a whole; JSON
            // rows sharing a primary key update one record instead of adding two.
            try {
                // Open a transaction to store items into the realm
                realm!!.beginTransaction()
                // Clean existing data.
                realm!!.delete(PainItem::class.java)
                // Add all items to the realm.
                realm!!.createOrUpdateAllFromJson(PainItem::class.java, it)
                realm!!.commitTransaction()
            } catch (e: IOException) {
                // Rolling back keeps the earlier PainItem rows before the failure is rethrown
                // unchecked.
                if (realm!!.isInTransaction) {
                    realm!!.cancelTransaction()
                }
                e.message?.let { Log.e(TAG, it) }
                throw RuntimeException(e)
            }

        }
    }
}
