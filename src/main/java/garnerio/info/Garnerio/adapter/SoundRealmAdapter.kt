/*
 * Shows Realm Sound records in a RecyclerView, one inflated sound_list row each, with a check
 * image visible only on the row whose soundID equals currentSelection. Tapping a row stores that
 * sound's ID, refreshes the list so the check moves, then hands the sound to the itemClick
 * callback.
 */
package garnerio.info.Garnerio.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.Sound

import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

/**
 * The true flag passed to RealmRecyclerViewAdapter makes the list refresh itself when the Realm
 * collection changes.
 */
class SoundRealmAdapter(
    data: OrderedRealmCollection<Sound>,
    val context: Context,
    val itemClick: (Sound) -> Unit
) : RealmRecyclerViewAdapter<Sound, SoundRealmAdapter.ListCell>(data, true) {


    private val TAG = SoundRealmAdapter::class.java.simpleName
    /**
     * Starts null; each bind compares it with the row's soundID to decide whether the check shows.
     */
    var currentSelection: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListCell {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.sound_list, parent, false)
        return ListCell(view, itemClick)
    }

    override fun onBindViewHolder(holder: ListCell, position: Int) {
        holder.bindData(getItem(position), position, context)
    }

    /**
     * Declared inner so it can set the adapter's currentSelection and call getData and updateData.
     */
    inner class ListCell(itemView: View, val itemClick: (Sound) -> Unit) :
        RecyclerView.ViewHolder(itemView) {

        fun bindData(sound: Sound?, position: Int, context: Context) {
            var titleView: TextView? = itemView.findViewById(R.id.soundName)
            var checkView: ImageView? = itemView.findViewById(garnerio.info.GarnerioResearch.R.id.imageView)

            titleView?.text = sound?.name(context)

            // Hidden first because rows are recycled; without this a reused row would keep the
            // check from the item it showed before.
            checkView?.visibility = View.INVISIBLE

            if (sound?.soundID == currentSelection && checkView != null) {
                checkView.visibility = View.VISIBLE
            }

            itemView.setOnClickListener {
                itemClicked(sound!!, itemClick)
            }
        }

        fun itemClicked(sound: Sound, itemClick: (Sound) -> Unit) {
            currentSelection = sound.soundID
            // Passing the same collection to updateData rebinds the visible rows, so the old check
            // hides and the new one shows.
            updateData(getData())
            itemClick(sound)
        }
    }
}
