/*
 * Shows a live list of Alerts, each with a picture, a type name, a count and a bell icon for its
 * on/off state. Automatic updates keep the list in step with the Realm collection. Binding finds
 * the picture by drawable name, maps the type ID through the Alerts constants and passes taps to
 * itemClick.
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
import garnerio.info.Garnerio.model.Alert
import garnerio.info.Garnerio.tools.Alerts

import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

class AlertRealmAdapter(data: OrderedRealmCollection<Alert>, val context: Context, val itemClick : (Alert) -> Unit): RealmRecyclerViewAdapter<Alert, AlertRealmAdapter.AlertListCell>(data,true) {

     private val TAG: String = AlertRealmAdapter::class.java.getSimpleName()

     override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertListCell {
        val mView = LayoutInflater.from(parent.context).inflate(R.layout.alert_list_view, parent, false)
        return AlertListCell(mView, itemClick)
    }

     override fun onBindViewHolder(holder: AlertListCell, position: Int) {
        holder.bindAlert(getItem(position), context)
    }


    inner class AlertListCell(itemView: View, val itemClick: (Alert) -> Unit) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder and reused every time a recycled cell is bound
         * again.
         */
        val alertImage = itemView.findViewById<ImageView>(R.id.alertImage)
        val alertName = itemView.findViewById<TextView>(R.id.alertName)
        val alertCount = itemView.findViewById<TextView>(R.id.alertCount)
        val alertEnabled = itemView.findViewById<ImageView>(R.id.alertEnabledImage)


         fun bindAlert(alert: Alert?, context: Context){
             val resourceId: Int = context.getResources().getIdentifier(alert?.picture, "drawable", context.getPackageName())
             alertImage?.setImageResource(resourceId)

             // Type IDs start at 1, so type N shows the name at index N - 1
             alertName?.text =  when(alert?.typeID()){
                 // A type that matches no branch, or a null alert, falls to else and shows the
                 // same name as DAILY.
                 Alerts.DAILY.type -> context.getString(R.string.alert_type_0)
                 Alerts.NIGHTLY.type -> context.getString(R.string.alert_type_1)
                 Alerts.AWAKENING.type -> context.getString(R.string.alert_type_2)
                 Alerts.REPOR.type -> context.getString(R.string.alert_type_3)
                 Alerts.BITE.type -> context.getString(R.string.alert_type_4)
                 else -> context.getString(R.string.alert_type_0)
             }

            // BITE always shows "1"; other types show frequency, or "1" when alert?.frequency is
            // null (for example, a null alert), so a frequency of 3 shows "3".
            alertCount?.text = if (alert?.typeID() == Alerts.BITE.type) "1" else  (alert?.frequency ?: 1).toString()
             // Only active == true picks bell_7; false and null both show bell_off_7.
             val alertStatus = when (alert?.active){
                 true -> context.getResources().getIdentifier("bell_7", "drawable", context.getPackageName())
                 false -> context.getResources().getIdentifier("bell_off_7", "drawable", context.getPackageName())
                 else -> context.getResources().getIdentifier("bell_off_7", "drawable", context.getPackageName())
             }

             alertEnabled?.setImageResource(alertStatus)
             // Set again on each bind so a recycled cell reports its current alert; a null alert
             // throws on tap.
             itemView.setOnClickListener(View.OnClickListener { itemClick.invoke(alert!!) })
        }
    }

}
