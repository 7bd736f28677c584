/*
 * Shows one data field of a session's reports: a header with counts and a mean, a list of the
 * reports, and a localized HTML legend. onCreate reads the "titleView", "dataField" and optional
 * "sessionID" extras. It resolves the session from the Realm or from SessionService.currentSession
 * and loads its reports through ReportService. The legend page, the list and the statistics line
 * are then filled in that order, all from the same reports and field name. Statistics are computed
 * on the Realm held in realm, which stays open until onDestroy.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.adapter.SavedDataRealmAdapter
import garnerio.info.Garnerio.model.Report
import garnerio.info.Garnerio.model.Session
import garnerio.info.Garnerio.model.Statistics
import garnerio.info.Garnerio.service.ReportService
import garnerio.info.Garnerio.service.SessionService

import io.realm.Realm
import io.realm.RealmList
import io.realm.Sort

import java.io.IOException
import java.io.InputStream
import java.util.Locale

class SavedDataActivity : AppCompatActivity() {
    var realm: Realm? =  null
    private var reports: RealmList<Report>? = null
    var session: Session? = null
    private lateinit var adapter: SavedDataRealmAdapter
    private var fieldData: String = ""
    private val TAG = SavedDataActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_data)

        // titleView names a string resource rather than holding the text itself; it is resolved
        // further down.
        val title = intent.getStringExtra("titleView")
        // The cast requires the "dataField" extra to be present; it names the field that the
        // statistics and the list report on.
        fieldData = intent.getStringExtra("dataField") as String

        realm =  Realm.getDefaultInstance()
        val sessionID = intent?.getStringExtra("sessionID")
        if (sessionID == null) { //no session ID was passed
            session = SessionService.currentSession
        } else {
            session = realm?.where(Session::class.java)?.equalTo("sessionID", sessionID)?.findFirst()
        }

        var titleLabel = findViewById<TextView>(R.id.frequencySubtitle)
        // getIdentifier returns 0 when no string resource has that name, and getString(0) then
        // throws, so the caller must pass a valid name.
        val labelTitle = getString(resources.getIdentifier(title, "string", packageName)).uppercase(Locale.getDefault())
        titleLabel.text = labelTitle

        // A second default instance is opened here and the first one closed, so onDestroy closes
        // the one still held.
        val firstRealm = realm
        realm =  Realm.getDefaultInstance()
        firstRealm?.close()
        Log.v(TAG, session?.toString() ?: "no session")
        // If the ID matched no Session, the current session is used for the reports instead.
        reports = ReportService.reportsForSession(session ?: SessionService.currentSession)

        val programmedAlertsLabel = findViewById<TextView>(R.id.programmedAlertsLabel)
        // A session without reports shows 0 programmed alerts.
        programmedAlertsLabel.text = getString(R.string.alerts_programmed, reports?.firstOrNull()?.alertsProgrammed ?: 0)

        loadPage("legend")
        setUpRecyclerView()
        updateUI()
    }

    fun updateUI() {
        Log.d(TAG, "session " + session)
        // The Statistics helper needs a non-null session here.
        val statistics = Statistics(realm!!, session!!)
        val totalResponded: Int = statistics.totalAlertsResponded(reports)
        val totalFieldResponded: Int = statistics.totalAlertsRespondedForField(fieldData, reports)
        val mean: Int = statistics.meanForField(fieldData, reports)

        val dateTextView = findViewById<TextView>(R.id.reportDateLabel)
        // For example, 3 answers for the field, 10 answered alerts in total and a mean of 30 show
        // as "3 - 10 (30%)".
        dateTextView?.text = "$totalFieldResponded - $totalResponded ($mean%)"
    }

    private fun setUpRecyclerView() {
        val sortedReports = reports!!.sort("date", Sort.DESCENDING)
        adapter = SavedDataRealmAdapter(sortedReports,this)
        findViewById<RecyclerView>(R.id.savedDataList)?.adapter = adapter
        // The field name is given to the adapter after the adapter is attached to the list.
        adapter.fieldStatistic = fieldData
        Log.v(TAG, adapter.toString())
        Log.v(TAG, fieldData)
        Log.v(TAG, reports.toString())
        findViewById<RecyclerView>(R.id.savedDataList)?.toString()?.let { Log.v(TAG, it) }
        findViewById<RecyclerView>(R.id.savedDataList)?.layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.savedDataList)?.setHasFixedSize(true)
    }



    fun loadPage(htmlPage: String?) {
        if (htmlPage != null) {
            Log.v(TAG, htmlPage)
            val urlString = localizedURLForPage(htmlPage)
            Log.v(TAG, urlString)
            findViewById<WebView>(R.id.webView)?.loadUrl(urlString)
        }
    }

    /**
     * Picks the first existing asset among html/<language>-<country>/, html/<language>/ and
     * html/en/. For a fr-CA locale and the page "legend", it tries html/fr-CA/legend.html, then
     * html/fr/legend.html, and otherwise returns the en URL without checking that it exists. The
     * first configured locale is used and must exist.
     */
    fun localizedURLForPage(htmlPage: String): String {
        val locale =  ConfigurationCompat.getLocales(resources.configuration).get(0)!!
        val language = locale.language
        val country = locale.country
        Log.v(TAG, language)
        Log.v(TAG, country)
        var localizedURL = "file:///android_asset/html/" + language + "-" + country + "/" + htmlPage + ".html"
        if (!assetExists("html/" + language + "-" + country + "/" + htmlPage + ".html")) {
            localizedURL = "file:///android_asset/html/" + language + "/" + htmlPage + ".html"
            if (!assetExists("html/" + language + "/" + htmlPage + ".html")) {
                localizedURL = "file:///android_asset/html/" + "en" + "/" + htmlPage + ".html"
            }
        }
        Log.v(TAG, localizedURL)
        return localizedURL
    }

    /**
     * An asset counts as present when AssetManager.open succeeds, and the stream is then closed at
     * once; an IOException, as thrown for a missing file, gives false.
     */
    private fun assetExists(assetURL: String): Boolean {
        val am = resources.assets
        var inputStream: InputStream? = null
        try {
            inputStream = am.open(assetURL)
            if (inputStream == null) {
                return false
            } else {
                try {
                    inputStream.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
                return true
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (inputStream != null) {
            try {
                inputStream.close()
            } catch (e2: IOException) {
                e2.printStackTrace()
            }
        }
        return false
    }

    /**
     * The Realm held here is the one the Statistics in updateUI were built on.
     */
    override fun onDestroy() {
        super.onDestroy()
        realm?.close()
    }

}
