/*
 * Shows the report alert detail layout, then calls the inherited AlertActivity steps that bind
 * views, refresh them and attach listeners.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle

import garnerio.info.Garnerio.R

class ReportAlertActivity : AlertActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bind UI
        setContentView(R.layout.report_alert_detail)
        bindUI()
        updateUI()
        setListeners()
    }

}
