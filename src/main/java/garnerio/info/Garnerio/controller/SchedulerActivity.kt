/*
 * Activity whose onCreate only calls the base class, setting no layout or state.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class SchedulerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
