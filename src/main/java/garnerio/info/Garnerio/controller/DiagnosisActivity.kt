/*
 * Shows one HTML page chosen by the caller. After setting the layout and wiring the Done button,
 * it reads the "page" and "pageTitle" extras and passes them to the inherited loadPage.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle
import android.widget.Button
import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.controller.shared.HTMLBasedActivity

/**
 * This activity displays the garnerio diagnosis page
 */
class DiagnosisActivity : HTMLBasedActivity() {

    var htmlPage :String? = null

    /**
     * From androidx.appcompat.app.AppCompatActivity.onCreate()
     * @bundle android.os.Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_diagnosis)
        bindUI()
        setListeners()

        htmlPage = intent.getStringExtra("page")
        // When the extra is absent, -1 is passed on to loadPage unchanged.
        val pageTitle = intent.getIntExtra("pageTitle", -1)

        loadPage(htmlPage, pageTitle)
    }

    /**
     * Done only closes this screen via finish; no result is set.
     */
    override fun setListeners() {
        val doneBtn = findViewById<Button>(R.id.buttonSettingsDone)
        doneBtn.setOnClickListener { done() }
    }

    /** Handles click action on "done" button
     */
    fun done() {
        finish()
    }
}
