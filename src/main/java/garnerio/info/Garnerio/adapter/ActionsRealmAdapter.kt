/*
 * Shows a live list of AlertActions as colored, clickable labels. The Realm adapter is built with
 * automatic updates on, so changes to the collection refresh the list without manual notify calls.
 * Each cell looks up a string resource and a color resource by the names stored in the action,
 * paints a rounded background in that color and passes taps to the itemClick callback.
 */
package garnerio.info.Garnerio.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.AlertActions

import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

class ActionsRealmAdapter(data: OrderedRealmCollection<AlertActions>, val context: Context, val itemClick : (AlertActions) -> Unit): RealmRecyclerViewAdapter<AlertActions, ActionsRealmAdapter.ActionListCell>(data,true) {

    private val TAG: String = ActionsRealmAdapter::class.java.getSimpleName()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionListCell {
        val mView = LayoutInflater.from(parent.context).inflate(R.layout.alert_action_list, parent, false)
        return ActionListCell(mView,itemClick)
    }

    override fun onBindViewHolder(holder: ActionListCell, position: Int) {
        holder.bindAction(getItem(position), context)
    }


    inner class ActionListCell(itemView: View, val itemClick: (AlertActions) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val actionName = itemView.findViewById<TextView>(R.id.actionTitle)
        fun  bindAction(action: AlertActions?, context: Context){
            // text and color must be names of existing string and color resources; getIdentifier
            // returns 0 when nothing matches, and getString and getColor reject 0.
            val resourceId: Int = context.getResources().getIdentifier(action?.text, "string",context.getPackageName())
            actionName?.text = context.getString(resourceId)
            val colorId = context.getResources().getIdentifier(action?.color, "color",context.getPackageName())
            setTextViewDrawableColor(actionName!!, context.getColor(colorId))

            // The listener is set again on every bind, so a recycled cell reports the action it
            // now shows.
            itemView.setOnClickListener(View.OnClickListener { itemClick.invoke(action!!) })
        }

        // Rounded background tinted with the action's color and a white border
        private fun setTextViewDrawableColor(textView: TextView, color: Int) {
            // A new drawable is built on each bind, so no two cells share one; the 16 corner
            // radius and 3 stroke width are pixels, not density-scaled.
            val Gdraw = GradientDrawable()
            Gdraw.shape =GradientDrawable.RECTANGLE

            Gdraw.setColor(color)
            Gdraw.cornerRadius = 16f
            Gdraw.setStroke(3, Color.WHITE)
            Log.v(TAG,color.toString())

            textView.background = Gdraw
            Log.v(TAG,Gdraw.toString())
        }
    }

}
