package garnerio.info.Garnerio.controller

import garnerio.info.Garnerio.controller.shared.SingleFragmentActivity

/**
 * Shows the session's condition charts (the global data of the dashboard).
 */
class PieChartActivity : SingleFragmentActivity() {

    /**
     * HomeActivity is a Fragment here, as the Fragment return type of createFragment requires.
     */
    override fun createFragment(): HomeActivity {
        return HomeActivity()
    }
}
