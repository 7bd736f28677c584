/*
 * Screen that takes all of its behaviour from HTMLBasedActivity and adds none of its own.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle

import garnerio.info.Garnerio.controller.shared.HTMLBasedActivity

class AlertResponseActivity : HTMLBasedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
