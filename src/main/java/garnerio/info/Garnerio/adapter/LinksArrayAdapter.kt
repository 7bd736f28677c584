/*
 * Shows a list of Links in a RecyclerView, one row per list element. onCreateViewHolder inflates a
 * row and hands it the click callback, and onBindViewHolder fills that row from the element at its
 * position. The list is read as it stands, so changes to it show only after the caller notifies
 * the adapter.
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
import garnerio.info.Garnerio.model.Links

class LinksArrayAdapter(val context: Context,
                        val links : ArrayList<Links>,
                        val itemClick: (Links) -> Unit)
    : RecyclerView.Adapter<LinksArrayAdapter.LinksListCell>() {
    private val TAG = LinksArrayAdapter::class.java.simpleName

        override fun onBindViewHolder(holder: LinksListCell, position: Int) = holder.bindLink(links[position], context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinksListCell {
            val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.links_list_view, parent, false)
            return LinksListCell(cellForRow, itemClick)
        }
        override fun getItemCount(): Int = links.size
        /**
         * Finds its two views once, when the row is created, so each rebind of a recycled row only
         * resets their content.
         */
        inner class LinksListCell(itemView: View, val itemClick: (Links) -> Unit) : RecyclerView.ViewHolder(itemView) {
            var linksItemImage: ImageView? = null
            var linksItemName: TextView? = null
            init {
                linksItemImage = itemView.findViewById(R.id.menuImage)
                linksItemName = itemView.findViewById(R.id.linkName)
            }
            fun bindLink(linkItem: Links?, context: Context) {
                // Every row gets the same drawable, and the listener is replaced on each bind so a
                // click reports the link the row now shows.
                linksItemImage?.setImageResource(R.drawable.earth_wireframe_7)
                linksItemName?.text = linkItem?.name
                itemView.setOnClickListener { itemClick(linkItem!!) }
            }
        }
}
