/*
 * Shows a single-choice dialog of frequencies whose list depends on an alert type string, and
 * reports the chosen index to the hosting activity. newInstance packs the alert type and starting
 * index into the arguments. onCreateDialog reads them, picks the string array and preselects the
 * index. The buttons call frequencySelected on the listener set in onAttach and cleared in
 * onDetach.
 */
package garnerio.info.Garnerio.controller.shared

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ListAdapter

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.Alert

class FrequencyDialogFragment: DialogFragment() {
    private var listener: OnFragmentInteractionListener? = null
    private var alertType: String? = null
    private var alert: Alert? = null
    private var adapter: ListAdapter? = null
    private var frequency = 0

    companion object {
        @JvmStatic
        fun newInstance(alertType: String, frequency: Int) =
            FrequencyDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("alertID", alertType)
                    putInt("frequency", frequency)
                }
            }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // Arguments come only from newInstance, so without them this throws; the alert type is
        // stored under the "alertID" key.
        alertType = arguments!!.getString("alertID")
        frequency = arguments!!.getInt("frequency", 0)

        var selectedItem: Int? = null
        // Types "1", "2" and "5" pick the daily, nightly and bite arrays; any other value, null
        // included, falls back to the nightly array.
        val frequencyList = when (alertType) {
            "1" -> R.array.daily_frequencies
            "2" -> R.array.nightly_frequencies
            "5" -> R.array.bite_frequencies
            else -> {
                R.array.nightly_frequencies
            }
        }

        val alertDialogBuilder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogCustom)
        alertDialogBuilder.setTitle(R.string.choose_frequency)
        // The starting frequency is the preselected index, so it must fall inside the chosen
        // array, or be -1 for no preselection.
        alertDialogBuilder.setSingleChoiceItems(frequencyList, frequency) { _, which -> selectedItem = which}
        alertDialogBuilder.setPositiveButton(R.string.done, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Done reports the tapped index, or the starting one if nothing was tapped; Cancel
                // below always reports the starting one.
                listener?.frequencySelected(selectedItem ?: this@FrequencyDialogFragment.frequency)
            }
        })
        alertDialogBuilder.setNegativeButton(R.string.cancel, object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                listener?.frequencySelected(this@FrequencyDialogFragment.frequency)
            }
        })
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
        fun frequencySelected(frequency: Int)
    }
}
