/*
 * Runs only the inherited HTMLBasedActivity onCreate; this class sets no layout and loads no page
 * itself.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle
import garnerio.info.Garnerio.controller.shared.HTMLBasedActivity

class DisclaimerActivity : HTMLBasedActivity() {

    /**
     * From androidx.appcompat.app.AppCompatActivity.onCreate()
     * @bundle android.os.Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

}
