/*
 * A dashboard fragment that shows condition pages in a swipeable pager, tints the pager's title
 * strip to match the selected page, and shows a status line while the current session is paused.
 * The adapter is built in onAttach, so it already exists when onCreateView hands it to the pager.
 * A default Realm instance is opened in onCreateView and closed in onDestroyView, so each view
 * creation pairs with one close. The ad view is hidden every time the view is created.
 */
package garnerio.info.Garnerio.controller

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerTitleStrip
import androidx.viewpager.widget.ViewPager

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.adapter.DashboardFragmentAdapter
import garnerio.info.Garnerio.service.SessionService

import com.google.android.gms.ads.AdView

import io.realm.Realm

class HomeActivity : Fragment() {
    private var pager: ViewPager? = null
    private var pagerTitleStrip: PagerTitleStrip? = null
    private var adapter: DashboardFragmentAdapter? = null
    var realm: Realm? = null
    private var adView: AdView? = null

    @RequiresApi(api = Build.VERSION_CODES.M)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Opened on each view creation; onDestroyView closes it, so the two calls must stay
        // paired.
        realm = Realm.getDefaultInstance()
        val view = inflater.inflate(R.layout.activity_home, container, false)
        view?.tag = "tag_frag_home"
        Log.i(TAG, "on create view tag_frag_home")
        pager = view?.findViewById(R.id.conditionChooser)
        pagerTitleStrip = pager?.findViewById(R.id.title_strip)
        // The strip starts in the relaxed colour, which matches page 0 and the default used in
        // onPageSelected.
        pagerTitleStrip?.setBackgroundColor(requireActivity().getColor(R.color.GarneRioRelaxedColor))
        adView = view?.findViewById(R.id.adView)
        // The adapter was built in onAttach, which runs before onCreateView, so it is set here
        // rather than created.
        pager?.adapter = adapter
        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener
        {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            )
            {
            }

            override fun onPageSelected(position: Int)
            {
                // Title strip colour follows the selected condition page
                var i: Int = R.color.GarneRioRelaxedColor
                // Pages 0 to 4 map to relaxed, tension, contact, clenched and grinded; any other
                // position keeps the relaxed default, so position 5 gives the relaxed colour.
                when (position)
                {
                    0 -> i =
                        R.color.GarneRioRelaxedColor

                    1 -> i =
                        R.color.GarneRioTensionColor

                    2 -> i =
                        R.color.GarneRioContactColor

                    3 -> i =
                        R.color.GarneRioClenchedColor

                    4 -> i =
                        R.color.GarneRioGrindedColor

                    else ->
                    {
                    }
                }
                pagerTitleStrip?.setBackgroundColor(requireActivity().getColor(i))
            }

            override fun onPageScrollStateChanged(state: Int)
            {
            }
        })
        setAddView()
        return view
    }

    override fun onAttach(context: Context)
    {
        super.onAttach(context)
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the host activity.
        adapter = DashboardFragmentAdapter(childFragmentManager, requireActivity())
    }

    override fun onResume()
    {
        super.onResume()

        // The same params object is changed in either branch, then assigned back and followed by
        // requestLayout so the new height takes effect.
        val layoutParams: ViewGroup.LayoutParams? =
            view!!.findViewById<TextView>(R.id.statusView)?.layoutParams
        // The status row is re-evaluated on every resume, so pausing elsewhere shows here when the
        // user returns.
        if (SessionService.currentSession?.paused!!)
        {
            view!!.findViewById<TextView>(R.id.statusView)?.text = "Session paused"
            layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            view!!.findViewById<TextView>(R.id.statusView)?.visibility = View.VISIBLE
        }
        else
        {
            // Height 1 with INVISIBLE shrinks the status row to one pixel but keeps it in the
            // layout, unlike GONE.
            layoutParams?.height = 1
            view!!.findViewById<TextView>(R.id.statusView)?.visibility = View.INVISIBLE
        }
        view!!.findViewById<TextView>(R.id.statusView)?.layoutParams = layoutParams
        view!!.findViewById<TextView>(R.id.statusView)?.requestLayout()
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        realm?.close()
    }

    private fun setAddView()
    {
        // The ad view is hidden unconditionally and never made visible in this fragment.
        adView?.visibility = View.GONE
    }

    private val TAG = HomeActivity::class.java.simpleName
}
