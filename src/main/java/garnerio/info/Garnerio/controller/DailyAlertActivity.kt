/*
 * Alert detail screen that picks its layout by build flavor, then runs the inherited bindUI,
 * updateUI and setListeners in order.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle
import garnerio.info.Garnerio.BuildConfig
import garnerio.info.Garnerio.R

class DailyAlertActivity : AlertActivity() {

    /**
     * From androidx.appcompat.app.AppCompatActivity.onCreate()
     * @bundle android.os.Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Only the "research" flavor gets its own layout; every other flavor uses the default one.
        if(BuildConfig.FLAVOR == "research") {
            setContentView(R.layout.daily_alert_detail_research)
        }
        else
            setContentView(R.layout.daily_alert_detail)
        bindUI()
        updateUI()
        setListeners()
    }
}
