/*
 * Shows the curriculum HTML page in an HTMLBasedActivity, titled with the curriculum_header string
 * resolved by name; bindUI and setListeners run after the layout is set and before loadPage.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.controller.shared.HTMLBasedActivity

class AboutActivity : HTMLBasedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        bindUI()
        setListeners()

        val id = resources.getIdentifier("curriculum_header", "string", packageName)
        loadPage("curriculum", id)
    }
}
