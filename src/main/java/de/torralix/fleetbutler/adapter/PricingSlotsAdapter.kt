/*
 * Shows a fixed list of price slots handed in through setEntries and made visible by
 * SinglePageAdapter.reload(); it loads nothing itself. Rows reuse the generic title-value layout.
 */
package de.torralix.fleetbutler.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler_sdk.models.PricingSlot

/**
 * The lines of a booking's final price: units of each tariff slot ("2 × Hour") and their total.
 */
class PricingSlotsAdapter : SinglePageAdapter<PricingSlot, PricingSlotsAdapter.ViewHolder>() {

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_title_value, parent, false))

    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false))

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        val slot = mEntries[position]
        // The icon is hidden on every bind, so no row of this list ever shows it.
        holder.icon?.visibility = View.GONE
        // With count 2 and title "Hour" this reads "2 × Hour"; a null title gives "2 × ". Without
        // a count the bare title is shown, or nothing if it is null.
        holder.title?.text = if (slot.count != null) "${slot.count} × ${slot.title ?: ""}" else slot.title
        // The formatted total is shown as it comes; a slot without a total gets empty text.
        holder.value?.text = slot.total?.formatted
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val icon: View? = itemView.findViewById(R.id.icon)
        internal val title: TextView? = itemView.findViewById(R.id.title)
        internal val value: TextView? = itemView.findViewById(R.id.value)
    }
}
