/*
 * Lists PainItem records from a live Realm collection, and the adapter refreshes itself on changes
 * because autoUpdate is true. Each row shows the item's text resource, resolved by name, plus its
 * one-based place in the list. The row's background is chosen from the item's color name.
 */
package garnerio.info.Garnerio.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.PainItem

import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

class PainItemRealmAdapter(data: OrderedRealmCollection<PainItem?>,
                           val context: Context,
                           val itemClick: (PainItem) -> Unit) :
        RealmRecyclerViewAdapter<PainItem, PainItemRealmAdapter.ActionListCell>(data, true) {

    private val TAG = PainItemRealmAdapter::class.java.simpleName

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PainItemRealmAdapter.ActionListCell {
        val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.pain_values_list_view, parent, false)
        return ActionListCell(cellForRow, itemClick)
    }

    /**
     * Passes position + 1 so labels count from one: the item at adapter position 0 is shown as its
     * text followed by " (1)".
     */
    override fun onBindViewHolder(holder: PainItemRealmAdapter.ActionListCell, position: Int) = holder.bindAction(getItem(position), position + 1, context)

    inner class ActionListCell(itemView: View, val itemClick: (PainItem) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val painItemName: TextView?

        init {
            painItemName = itemView.findViewById(R.id.painItemTitle)
        }

        fun bindAction(painItem: PainItem?, position: Int, context: Context) {
            val cellText = context.resources.getIdentifier(painItem?.text, "string", context.packageName)
            painItemName?.text = context.getString(cellText) + " (" + position.toString() + ")"

            // The color field names a color resource, which getIdentifier finds and which is then
            // applied as the text view's background drawable.
            val colorResId = context.resources.getIdentifier(painItem?.color, "color", context.packageName)
            painItemName?.background = context.getDrawable(colorResId)
            itemView.setOnClickListener { itemClick(painItem!!) }
        }
    }
}
