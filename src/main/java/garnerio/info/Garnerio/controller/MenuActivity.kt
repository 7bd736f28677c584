/*
 * Shows the app's menu as a RecyclerView of enabled MenuItem rows, rebuilt from the
 * configMenu.json asset each time the fragment's activity is created. onActivityCreated opens a
 * Realm, deletes every stored MenuItem and imports the asset. It then queries the enabled items
 * and hands them to MenuListRealmAdapter, whose click callback maps each item's segueIdentifier to
 * an Intent. The Realm stays open while the view exists and is closed in onDestroyView.
 */
package garnerio.info.Garnerio.controller

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.adapter.MenuListRealmAdapter
import garnerio.info.Garnerio.model.MenuItem

import com.google.android.gms.ads.AdView

import io.realm.Realm
import io.realm.RealmResults

import java.io.IOException

class MenuActivity : Fragment() {

    var menuListView: RecyclerView? = null

    private val TAG: String = MenuActivity::class.java.getSimpleName()

    var realm: Realm? = null
    private lateinit var adapter: MenuListRealmAdapter

    var garneRioMenu: RealmResults<MenuItem>? = null
    private var adView: AdView?=null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootview: View? = inflater.inflate(R.layout.activity_menu_list, container, false)
        menuListView = rootview?.findViewById(R.id.menuListView) as RecyclerView?
        adView=  rootview?.findViewById(R.id.adView) as AdView?
        rootview?.setTag("tag_frag_alerts");
        Log.i(TAG, "on create view tag_frag_menu");
        setAddView()

        return rootview
    }
    private  fun setAddView()
    {
        // GONE hides the banner and also removes the space it would take in the layout.
        adView?.setVisibility(View.GONE)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Clearing all rows before the import makes the asset the only source, so an item removed
        // from the JSON does not linger from an earlier import.
        realm = Realm.getDefaultInstance()
        val menuitems = realm?.where(MenuItem::class.java)?.findAll()
        realm?.beginTransaction()
        menuitems?.deleteAllFromRealm()
        realm?.commitTransaction()


        loadJsonFromStream()
        // Only rows whose enabled field is true are listed, and this result is what the adapter
        // displays.
        garneRioMenu = realm?.where(MenuItem::class.java)?.equalTo("enabled",true)?.findAll()

        setUpRecyclerView()
    }

    private val realmChangeListener = { _ : RealmResults<MenuItem> ->
        setUpRecyclerView()
    }

    private fun setUpRecyclerView() {

        // garneRioMenu is set in onActivityCreated before this runs, so the non-null assertion
        // holds on the normal path.
        adapter = MenuListRealmAdapter(garneRioMenu!!, requireActivity(), {menuitem: MenuItem ->
                menuitem.menuName?.let { Log.v(TAG, it) }
            val intent: Intent

            // Each known identifier opens a fixed screen. systemSettingsSegue opens the device
            // settings through an implicit intent, and any other or null identifier falls back to
            // the app settings screen.
            when (menuitem.segueIdentifier){
                "documentsSegue" -> {
                    intent =  Intent(activity, DocumentsActivity::class.java)
                }
                "archiveSegue" ->{
                    intent =  Intent(activity, SessionListActivity::class.java)

                }
                "curriculumSegue" -> {
                    intent =  Intent(activity, AboutActivity::class.java)
                }
                "settingsSegue" ->{
                    intent =  Intent(activity, AppSettingsActivity::class.java)

                }
                "troubleshootingSegue" -> {
                    intent =  Intent(activity, TroubleshootingActivity::class.java)
                }
                "userSegue" ->{
                    intent =  Intent(activity, UserActivity::class.java)

                }
				"helpSegue" ->{
                    intent =  Intent(activity, GuideActivity::class.java)

                }                
                "linksSegue" ->{
                    intent =  Intent(activity, LinksActivity::class.java)

                }
                "systemSettingsSegue" ->{
                    intent =  Intent(Settings.ACTION_SETTINGS)
                }
                else -> {
                    intent =  Intent(activity, AppSettingsActivity::class.java)
                }
            }
            startActivity(intent);
        })

        Log.i(TAG, "adapter " + menuListView?.toString())
        menuListView?.setAdapter(adapter)
        menuListView?.setLayoutManager(LinearLayoutManager(activity))
        // Tells the RecyclerView that its size does not depend on the adapter's contents, so item
        // changes skip a full relayout.
        menuListView?.setHasFixedSize(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        garneRioMenu?.removeChangeListener(realmChangeListener)
        // Closing the Realm balances getDefaultInstance in onActivityCreated; garneRioMenu can no
        // longer be read after this.
        realm?.close()
    }

    @Throws(IOException::class)
    private fun loadJsonFromStream() {
        // The stream is opened outside try so that finally only closes a stream that exists; the
        // non-null assertions assume the fragment is attached and realm is set.
        val stream = activity!!.assets.open("configMenu.json")

        try {
            realm!!.beginTransaction()
            // createOrUpdateAllFromJson reads a JSON array of MenuItem objects and updates rows
            // that share a primary key instead of inserting them again.
            realm!!.createOrUpdateAllFromJson(MenuItem::class.java, stream)
            realm!!.commitTransaction()
        }
        catch (e: IOException) {
            // On a read failure the partial import is rolled back so the Realm is not left inside
            // a transaction, and the error is rethrown as an unchecked exception.
            if (realm!!.isInTransaction()) {
                realm!!.cancelTransaction()
            }
            throw RuntimeException(e)
        }
        finally {
            stream.close()
        }
    }
    }
