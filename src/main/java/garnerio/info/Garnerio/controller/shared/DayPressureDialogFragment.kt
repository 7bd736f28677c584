/*
 * Shows a single-choice dialog for picking a day rating from a string array and reports the chosen
 * index to the hosting activity. newInstance stores the starting index in the arguments, and
 * onCreateDialog reads it back and preselects it. Either button calls dayTypeSelected on the
 * listener captured in onAttach. The host must implement OnFragmentInteractionListener, and
 * onDetach clears the reference so clicks after detaching report nothing.
 */
package garnerio.info.Garnerio.controller.shared

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import garnerio.info.Garnerio.R

class DayPressureDialogFragment : DialogFragment() {

    private var listener: OnFragmentInteractionListener? = null
    private var dayType = 0

    companion object {
        @JvmStatic
        fun newInstance(dayType: Int) = DayPressureDialogFragment().apply {
            arguments = Bundle().apply {
                putInt("dayPressure", dayType)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // Arguments are only set by newInstance, so a fragment built any other way fails here; the
        // value is an index into day_pressure_list.
        dayType = arguments!!.getInt("dayPressure", 0)

        var selectedItem: Int? = null

        val alertDialogBuilder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogCustom)
        alertDialogBuilder.setTitle(R.string.report_day_rating_header)
        alertDialogBuilder.setSingleChoiceItems(R.array.day_pressure_list, dayType) { _, i -> selectedItem = i }
        // Without a tap, selectedItem stays null and Done reports the starting index.
        alertDialogBuilder.setPositiveButton(R.string.done) { _, _ -> listener?.dayTypeSelected(selectedItem ?: dayType) }
        alertDialogBuilder.setNegativeButton(R.string.cancel) { _, _ -> listener?.dayTypeSelected(dayType) }
        return alertDialogBuilder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun dayTypeSelected(dayType: Int)
    }
}
