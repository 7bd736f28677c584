/*
 * Shows the documents page: onCreate sets the layout first, then runs bindUI and setListeners from
 * HTMLBasedActivity, and only then calls loadPage with the page name and title string.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.controller.shared.HTMLBasedActivity

class DocumentsActivity : HTMLBasedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_documents)

        bindUI()
        setListeners()

        loadPage("documents", R.string.documents)
    }
}
