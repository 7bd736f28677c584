package garnerio.info.Garnerio.controller.shared

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import garnerio.info.Garnerio.R

/**
 * Activity that shows the one fragment returned by createFragment in its own container.
 */
abstract class SingleFragmentActivity : AppCompatActivity() {

    /**
     * Called only when the container is empty, so at most once for each fresh start.
     */
    abstract fun createFragment(): Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)

        // After a recreation the fragment manager already holds the fragment.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            // Without the check above, a recreation would add a second fragment on top of the
            // restored one.
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, createFragment())
                    .commit()
        }
    }
}
