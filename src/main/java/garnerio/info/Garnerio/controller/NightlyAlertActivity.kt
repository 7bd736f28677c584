/*
 * Shows the nightly alert layout, then runs the inherited bindUI, updateUI and setListeners steps
 * in that order.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle

import garnerio.info.Garnerio.R

class NightlyAlertActivity : AlertActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nightly_alert_detail)

        bindUI()
        updateUI()
        setListeners()
    }
}
