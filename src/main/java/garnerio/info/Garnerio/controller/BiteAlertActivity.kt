/*
 * Alert detail screen that sets the bite alert layout, then runs the inherited bindUI, updateUI
 * and setListeners in that order.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle
import garnerio.info.Garnerio.R

class BiteAlertActivity : AlertActivity() {

    /**
     * From androidx.appcompat.app.AppCompatActivity.onCreate()
     * @bundle android.os.Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.bite_alert_detail)
        bindUI()
        updateUI()
        setListeners()
    }
}
