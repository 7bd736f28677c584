/*
 * Walks the user through help pages imported from the garneRioHelp.json asset into Realm. onCreate
 * wipes stored help pages, starts an async query for the enabled ones and imports the asset; the
 * query's change listener redraws the page at currentPage. Next and previous move currentPage.
 * Some rightAction values instead finish the guide, or open a settings screen whose RESULT_OK
 * advances one page.
 */
package garnerio.info.Garnerio.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.controller.shared.HTMLBasedActivity
import garnerio.info.Garnerio.model.GarneRioHelp
import garnerio.info.Garnerio.services.AlarmService
import garnerio.info.Garnerio.tools.ACTIVITY_GUIDE_ACTION_SETTINGS_REQUEST_CODE
import io.realm.Realm
import io.realm.RealmResults
import java.io.IOException

class GuideActivity : HTMLBasedActivity() {

    private val TAG = GuideActivity::class.java.simpleName

    /**
     * Opened when the activity object is built, before onCreate, and closed in onDestroy;
     * loadJsonFromStream casts it and needs it non-null.
     */
    var realm: Realm? = Realm.getDefaultInstance()
    var guide : RealmResults<GarneRioHelp>? = null
    var currentPage = 0

    /**
     * From androidx.appcompat.app.AppCompatActivity.onCreate()
     * @bundle android.os.Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_guide)

        // clear previously loaded help pages
        realm?.beginTransaction()
        realm?.delete(GarneRioHelp::class.java)
        realm?.commitTransaction()

        // Only items whose enabled flag is true are paged; the async results fill in later, so
        // guide may still be empty when first read.
        guide = realm?.where(GarneRioHelp::class.java)?.equalTo("enabled", true)?.findAllAsync()

        // Runs when the async results load and whenever they change, so the pages imported at the
        // end of onCreate reach the screen through this listener.
        guide?.addChangeListener { _ ->
            loadGuide()
        }

        bindUI()
        setListeners()

        loadJsonFromStream()
    }

    override  fun setListeners() {

        val nextBtn = findViewById<Button>(R.id.buttonNext)
        nextBtn?.setOnClickListener { nextPage() }

        val prevBtn = findViewById<Button>(R.id.buttonPrevious)
        prevBtn?.setOnClickListener { previousPage() }

        // The guide starts on page 0, so the previous button starts disabled.
        val previousButton = findViewById<Button>(R.id.buttonPrevious)
        previousButton.isEnabled = false

        val nextButton = findViewById<Button>(R.id.buttonNext)
        nextButton.isEnabled = true
    }


    /**
     * Draws guide[currentPage] when any pages exist and does nothing on an empty result; the page
     * comes from currentPage, so callers update it first.
     */
    private fun loadGuide(page: Int = 0) {

        guide?.toString()?.let { Log.v(TAG, it) }

        if(guide!!.size > 0) {
            val  guideItem: GarneRioHelp? = guide?.get(currentPage)

            guideItem?.title?.let { Log.v(TAG, it) }
            // The item's title is used as the name of a string resource; getIdentifier gives 0
            // when no such string exists.
            val resourceID = resources.getIdentifier(guideItem?.title, "string", packageName)

            loadPage(guideItem?.url, resourceID)

            Log.v(TAG, "Loading next button")
            val nextButton = findViewById<Button>(R.id.buttonNext)
            // A "done:" page shows a tick, "next:" an arrow, and any other action, such as the
            // settings actions, a gear.
            val buttonDrawable = when (guideItem?.rightAction) {
                "done:" -> getDrawable(R.drawable.circle_tick_7)
                "next:" -> getDrawable(R.drawable.half_arrow_right_circle_7)
                else -> getDrawable(R.drawable.gear_two_7)
            }
            nextButton!!.background = buttonDrawable
        }
    }


    private fun nextPage(){

        val previousButton = findViewById<Button>(R.id.buttonPrevious)
        previousButton.isEnabled = true

        val nextButton = findViewById<Button>(R.id.buttonNext)
        // Computed from the page before any step: with 3 pages, pressing on page 1 keeps next
        // enabled and moves to page 2, and pressing on page 2 disables it.
        nextButton.isEnabled =  currentPage < guide!!.size - 1
        val guideItem = guide?.get(currentPage)

        // Settings actions leave currentPage alone and advance later in onActivityResult; an
        // unknown or "next:" action steps one page unless already on the last.
        when (guideItem?.rightAction) {
            "done:" -> done()
            "globalSettings:" -> settingsGlobal()
            "garnerioSettingAlertDiurni:" -> settingsDaily()
            "garnerioSettingReport:" -> settingsReport()
            else -> {
                if (currentPage < guide!!.size - 1) {
                    ++currentPage
                    loadGuide(currentPage)
                }
            }
        }
    }

    private fun previousPage() {

        if(currentPage > 0) {
            --currentPage
            loadGuide(currentPage)
        }

        val nextButton = findViewById<Button>(R.id.buttonNext)
        nextButton.isEnabled = true

        val previousButton = findViewById<Button>(R.id.buttonPrevious)
        // Stepping from page 1 to page 0 disables previous; next is re-enabled unconditionally.
        previousButton.isEnabled = currentPage > 0
    }


    /** Basic settings page (daily)
     */
    private fun settingsDaily() {

        val settingsAlert = Intent(this, DailyAlertActivity::class.java)
        val dailyAlert = AlarmService.dailyAlert()

        settingsAlert.putExtra("alertID", dailyAlert?.type)
        settingsAlert.putExtra("modal", 1)
        // The request code is shared by all settings screens; onActivityResult checks only the
        // result code.
        startActivityForResult(settingsAlert, ACTIVITY_GUIDE_ACTION_SETTINGS_REQUEST_CODE)
    }


    /** Basic settings page (report)
     */
    private fun settingsReport() {

        val reportActivity = Intent(this, ReportAlertActivity::class.java)
        val reportAlert = AlarmService.reportAlert()

        reportActivity.putExtra("alertID", reportAlert?.type)
        reportActivity.putExtra("modal", 1)
        startActivityForResult(reportActivity, ACTIVITY_GUIDE_ACTION_SETTINGS_REQUEST_CODE)
    }


    /** Basic global settings fragment
     */
    private fun settingsGlobal() {

        val appSettings = Intent(this, AppSettingsActivity::class.java)
        appSettings.putExtra("modal", 1)
        appSettings.putExtra("simple", 1)
        startActivityForResult(appSettings, ACTIVITY_GUIDE_ACTION_SETTINGS_REQUEST_CODE)
    }


    /** Handles click action on "done" button
     *  Finish this activity and dismiss guide
     */
    private fun done() {

        setResult(Activity.RESULT_OK, null)
        finish()
    }


    private fun loadJsonFromStream() {

        // use closes the asset stream even when the import throws.
        this.assets.open("garneRioHelp.json").use { inputStream ->
            val localRealm = realm as Realm
            try {
                // Import the help pages within a single Realm transaction
                localRealm.beginTransaction()
                localRealm.createOrUpdateAllFromJson(GarneRioHelp::class.java, inputStream)
                localRealm.commitTransaction()
            } catch (e: IOException) {
                // An IOException rolls back the open transaction before it is rethrown as a
                // RuntimeException, so no partial import is committed.
                if (localRealm.isInTransaction) {
                    localRealm.cancelTransaction()
                }
                throw RuntimeException(e)
            }
        }
    }

    /** After returning from the activity showing the details of the alert,
     * show the next page
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // A settings screen closed without RESULT_OK leaves the page as it was; on the last page
        // nothing advances.
        if(resultCode == Activity.RESULT_OK && currentPage < guide!!.size - 1) {
            ++currentPage
            loadGuide(currentPage)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are removed before the Realm closes so no change callback reaches a closed
        // instance.
        guide?.removeAllChangeListeners()
        realm?.close()
    }

}
