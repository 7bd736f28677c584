/*
 * Static screen: onCreate only inflates the external links list layout, and this class binds no
 * data and sets no listeners.
 */
package garnerio.info.Garnerio.controller

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import garnerio.info.Garnerio.R

class ExternalLinksListActivity : AppCompatActivity() {


    /**
     * From androidx.appcompat.app.AppCompatActivity.onCreate()
     * @bundle android.os.Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_external_links_list)
    }
}
