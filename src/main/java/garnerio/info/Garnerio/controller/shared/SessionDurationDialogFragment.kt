/*
 * Shows a single-choice dialog for picking a session duration from a string array and reports the
 * chosen index to the hosting activity. newInstance stores the starting index, and onCreateDialog
 * reads it back and preselects it. Both buttons call durationSelected on the listener that
 * onAttach requires the host to implement. onDetach clears it, so later clicks report nothing.
 */
package garnerio.info.Garnerio.controller.shared

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import garnerio.info.Garnerio.R

class SessionDurationDialogFragment : DialogFragment() {

    private var listener: OnFragmentInteractionListener? = null
    private var duration = 7

    companion object {
        @JvmStatic
        fun newInstance(duration: Int) = SessionDurationDialogFragment().apply {
            arguments = Bundle().apply {
                putInt("duration", duration)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // Falls back to index 7 when the key is missing; arguments themselves come only from
        // newInstance, so a fragment built otherwise fails here.
        duration = arguments!!.getInt("duration", 7)

        var selectedItem: Int? = null

        val alertDialogBuilder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogCustom)
        alertDialogBuilder.setTitle(R.string.settings_choose_duration_header)
        alertDialogBuilder.setSingleChoiceItems(R.array.session_duration_list, duration) { _, i -> selectedItem = i }
        // Done reports the tapped index or, if none was tapped, the starting one; Cancel always
        // reports the starting one.
        alertDialogBuilder.setPositiveButton(R.string.done) { _, _ -> listener?.durationSelected(selectedItem ?: duration) }
        alertDialogBuilder.setNegativeButton(R.string.cancel) { _, _ -> listener?.durationSelected(duration) }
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
        fun durationSelected(duration: Int)
    }
}
