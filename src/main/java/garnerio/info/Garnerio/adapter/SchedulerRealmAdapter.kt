/*
 * Lists Scheduler records from a live Realm collection, showing each one's fire date in a row
 * inflated from alert_list_view. A tapped row passes its Scheduler to the itemClick callback
 * supplied by the caller. The adapter hands that callback to each SchedulerListCell, whose
 * bindScheduler sets both the text and the click listener.
 */
package garnerio.info.Garnerio.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.Scheduler

import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

class SchedulerRealmAdapter(data: OrderedRealmCollection<Scheduler>, val context : Context, val itemClick: (Scheduler) -> Unit) :
    RealmRecyclerViewAdapter<Scheduler, SchedulerRealmAdapter.SchedulerListCell>(data, true)  {
    private val TAG = AlertRealmAdapter::class.java.simpleName


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SchedulerListCell {
        return SchedulerListCell(LayoutInflater.from(parent.context).inflate(R.layout.alert_list_view, parent, false), itemClick)
    }


    inner class SchedulerListCell(itemView: View, val itemClick: (Scheduler) -> Unit) : RecyclerView.ViewHolder(itemView) {

        val schedulerDate: TextView? = itemView.findViewById(R.id.schedulerDate)

        fun bindScheduler(scheduler: Scheduler?, context: Context) {
            // A null scheduler or fire date leaves the label empty; otherwise the Date's default
            // toString text is shown.
            schedulerDate?.text = scheduler?.fireDate?.toString()
            // The listener is replaced on every bind, so a recycled row always reports the
            // scheduler it currently shows.
            itemView.setOnClickListener {
                itemClick(scheduler!!)
            }
        }
    }


    override fun onBindViewHolder(holder: SchedulerListCell, position: Int) {
        holder.bindScheduler(getItem(position), context)
    }

}
