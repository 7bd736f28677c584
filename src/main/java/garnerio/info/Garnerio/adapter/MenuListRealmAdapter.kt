/*
 * Shows a live Realm collection of MenuItem rows in a RecyclerView. Passing true to
 * RealmRecyclerViewAdapter makes the adapter follow changes to the collection and refresh the list
 * itself. Each bind turns the item's image and menuName strings into resource ids by name. Those
 * fields must therefore hold the names of a drawable and a string in this package.
 */
package garnerio.info.Garnerio.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.MenuItem

import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

class MenuListRealmAdapter(data: OrderedRealmCollection<MenuItem?>,
                           val context: Context,
                           val itemClick: (MenuItem) -> Unit)
    : RealmRecyclerViewAdapter<MenuItem, MenuListRealmAdapter.MenuListCell>(data, true) {
    private val TAG = MenuListRealmAdapter::class.java.simpleName

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuListCell {
        val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.menu_list_view, parent, false)
        return MenuListCell(cellForRow, itemClick)
    }

    override fun onBindViewHolder(holder: MenuListCell, position: Int) = holder.bindMenu(getItem(position), context)

    inner class MenuListCell(itemView: View, val itemClick: (MenuItem) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val menuItemImage: ImageView?
        val menuItemName: TextView?

        init {
            menuItemImage = itemView.findViewById(R.id.menuImage)
            menuItemName = itemView.findViewById(R.id.menuName)
        }

        fun bindMenu(menuItem: MenuItem?, context: Context) {
            // getIdentifier looks the name up at run time and yields 0 when no drawable has that
            // name, and the log line records the name and id together so that match can be
            // checked.
            val resourceId = context.resources.getIdentifier(menuItem?.image, "drawable", context.packageName)
            Log.v(TAG, "${menuItem?.image} $resourceId")
            menuItemImage?.setImageResource(resourceId)
            val cellText = context.resources.getIdentifier (menuItem?.menuName, "string", context.packageName)
            menuItemName?.setText(cellText)
            // Replaced on each bind, so a click on a recycled row reports the item it now shows.
            itemView.setOnClickListener { itemClick(menuItem!!) }
        }
    }

}
