/*
 * Supplies five dashboard pages, each a PieChartFragment, with page titles from string resources.
 * getItem builds a fresh PieChartFragment(position, 1). FragmentPagerAdapter keeps created pages
 * in the FragmentManager and only asks getItem for a position that has none yet.
 */
package garnerio.info.Garnerio.adapter

import android.content.Context
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.controller.PieChartFragment

import java.util.ArrayList

class DashboardFragmentAdapter(fm : FragmentManager,val context: Context): FragmentPagerAdapter(fm) {

                              val NUM_ITEMS = 5
                              private var fragments = ArrayList<Fragment>(NUM_ITEMS)


    /**
     * Appends five fragments with first arguments 0 to 4; a second call appends five more, giving
     * ten entries.
     */
    fun buildFragmentsList(){
        var firstFragment = PieChartFragment(0, 1)
        var secondFragment = PieChartFragment(1, 1)
        var thirdFragment = PieChartFragment(2, 1)
        var fourthFragment = PieChartFragment(3, 1)
        var fifthFragmetnt = PieChartFragment(4, 1)
        fragments.add(firstFragment)
        fragments.add(secondFragment)
        fragments.add(thirdFragment)
        fragments.add(fourthFragment)
        fragments.add(fifthFragmetnt)
    }

    override fun startUpdate(container: ViewGroup) {
        super.startUpdate(container)
    }

    override fun getCount(): Int {
        return NUM_ITEMS
    }

    override fun getItem(position: Int): Fragment {
        return PieChartFragment(position, 1)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Positions 0 to 3 get their own titles; 4 and any other value fall to else and show
        // elaborate_your_data_teeth_grinding.
        return when(position){
            0 -> context.getString(R.string.elaborate_your_data_relaxed)
            1 -> context.getString(R.string.elaborate_your_data_muscle_tension)
            2 -> context.getString(R.string.elaborate_your_data_teeth_contact)
            3 -> context.getString(R.string.elaborate_your_data_teeth_clenching)
            else -> context.getString(R.string.elaborate_your_data_teeth_grinding)
        }
    }
}
