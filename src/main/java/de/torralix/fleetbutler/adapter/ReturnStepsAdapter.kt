/*
 * A plain RecyclerView adapter over a list it holds itself, with no loading row and no empty
 * state. setEntries swaps the list and redraws at once. getEntries returns the held list itself,
 * so changes made through it show only after a notify.
 */
package de.torralix.fleetbutler.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.ReturnRequirementsHelper

/**
 * The return steps still missing when a booking cannot be ended, one warning row each.
 */
class ReturnStepsAdapter(private var mEntries: ArrayList<ReturnRequirementsHelper.ReturnStep>) :
    RecyclerView.Adapter<ReturnStepsAdapter.ViewHolder>() {

    fun getEntries(): ArrayList<ReturnRequirementsHelper.ReturnStep> = mEntries

    fun setEntries(entries: ArrayList<ReturnRequirementsHelper.ReturnStep>?) {
        // A null list becomes an empty one, so the count and getReturnStepTypes work on an empty
        // list instead.
        mEntries = entries ?: ArrayList()
        notifyDataSetChanged()
    }

    /** The step types in list order, for logging which requirements were missing. */
    fun getReturnStepTypes(): List<String> = mEntries.map { it.type.toString() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_title_value, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every step gets the same warning icon; only the title differs between rows.
        holder.icon?.setImageResource(R.drawable.ic_warning_outline_yellow_24dp)
        // Only the title is bound; the generic layout's value view keeps whatever the layout
        // inflates it with.
        holder.title?.text = mEntries[position].title
    }

    override fun getItemCount(): Int = mEntries.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val icon: ImageView? = itemView.findViewById(R.id.icon)
        internal val title: TextView? = itemView.findViewById(R.id.title)
    }
}
