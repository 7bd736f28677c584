/*
 * Lists two external links in a RecyclerView and opens a tapped link in whatever app handles
 * ACTION_VIEW for its URL. onCreate stores generateData's list in externalLinks before calling
 * setUpRecyclerView, which needs that order because it dereferences the list with !!.
 * LinksArrayAdapter calls the supplied lambda with the tapped Links item.
 */
package garnerio.info.Garnerio.controller

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.adapter.LinksArrayAdapter
import garnerio.info.Garnerio.model.Links

class LinksActivity : AppCompatActivity()
{
    private lateinit var adapter: LinksArrayAdapter

    var externalLinks: ArrayList<Links>? = null
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_links)
        externalLinks = generateData()
        setUpRecyclerView()
    }

    private fun setUpRecyclerView()
    {
        // Creating adapter object and setting it to recycler view.
        adapter = LinksArrayAdapter(this, externalLinks!!) { linkItem ->
            linkItem.name?.let { Log.v(TAG, it) }
            // An item without a URL is logged but opens nothing.
            val intent = Intent(Intent.ACTION_VIEW)
            if (linkItem.url != null)
            {
                intent.data = Uri.parse(linkItem.url)
                startActivity(intent)
            }
        }
        Log.i(TAG, "adapter " + adapter.toString())
        Log.i(TAG, "adapter " + findViewById<RecyclerView?>(R.id.links_list_view)?.toString())
        // Adapter, layout manager and fixed size are all applied to the same RecyclerView looked
        // up by id.
        findViewById<RecyclerView>(R.id.links_list_view).adapter = adapter
        findViewById<RecyclerView?>(R.id.links_list_view)?.layoutManager = LinearLayoutManager(this)
        // Fixed size tells the RecyclerView that changes to the items do not change its own
        // dimensions.
        findViewById<RecyclerView?>(R.id.links_list_view)?.setHasFixedSize(true)
    }

    fun generateData(): ArrayList<Links>
    {
        val linksList = ArrayList<Links>()

        val garnerio = Links()
        // Names come from string resources so they follow the device language; the URLs are fixed.
        garnerio.name = getString(R.string.external_visit_garnerio_site)
        garnerio.url = "http://www.app-home.example"

        val bruxism = Links()
        bruxism.name = getString(R.string.external_visit_bruxisme_info_site)
        bruxism.url = "http://www.condition-info.example"

        // After adding our data in our list we will return it.
        linksList.add(garnerio)
        // Insertion order is the order the links appear on screen.
        linksList.add(bruxism)
        return linksList
    }

    override fun onDestroy()
    {
        // Only the superclass teardown runs; the activity holds nothing that needs releasing.
        super.onDestroy()
    }

    private val TAG = LinksActivity::class.java.simpleName
}
