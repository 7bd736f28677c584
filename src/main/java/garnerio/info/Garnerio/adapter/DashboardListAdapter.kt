/*
 * Shows a live list of DashboardData entries as text labels and passes taps to itemClick. Each
 * entry's text names a string resource that is looked up at bind time. Automatic updates keep the
 * list in step with the Realm collection.
 */
package garnerio.info.Garnerio.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.DashboardData

import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

class DashboardListAdapter(data: OrderedRealmCollection<DashboardData>, val context: Context, val itemClick : (DashboardData) -> Unit): RealmRecyclerViewAdapter<DashboardData, DashboardListAdapter.ListCell>(data, true) {

    private val TAG: String = DashboardListAdapter::class.java.simpleName

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListCell {
        val mView = LayoutInflater.from(parent.context).inflate(R.layout.dashboard_action_list, parent, false)
        return ListCell(mView,itemClick)
    }

    override fun onBindViewHolder(holder: ListCell, position: Int) {
        holder.bindData(getItem(position), context)
    }

    inner class ListCell (itemView: View, val itemClick: (DashboardData) -> Unit): RecyclerView.ViewHolder(itemView){
        val actionName = itemView.findViewById<TextView>(R.id.actionName)


        fun bindData(actionData: DashboardData?, context: Context){
            // text must name an existing string resource; getIdentifier gives 0 otherwise, and
            // getString then throws.
            val resourceId: Int = context.getResources().getIdentifier(actionData?.text, "string",context.getPackageName())
            actionData?.toString()?.let { Log.v(TAG, it) }

            actionName?.text = context.getString(resourceId)

            // Set again on every bind so a recycled cell reports its current entry; a null entry
            // throws on tap.
            itemView.setOnClickListener(View.OnClickListener { itemClick.invoke(actionData!!) })
        }
    }

}
