/*
 * Shows the troubleshooting help page by binding the HTMLBasedActivity views and listeners, then
 * loading the "troubleshooting" page with the string resource of that name.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.controller.shared.HTMLBasedActivity

class TroubleshootingActivity: HTMLBasedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_troubleshooting)

        bindUI()
        setListeners()

        loadPage("troubleshooting", resources.getIdentifier("troubleshooting", "string", packageName))
    }
}
