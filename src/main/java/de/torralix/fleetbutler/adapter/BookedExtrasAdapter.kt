/*
 * Shows already-booked extras as read-only rows, reusing the switch row layout with the switch
 * hidden and a check icon shown. Each bind sets title, tariff subtitle and an optional
 * description, with no click handling and no selection state.
 */
package de.torralix.fleetbutler.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.models.BookableExtra

/**
 * The adapter to display booked [BookableExtra]s in a list.
 */
class BookedExtrasAdapter : SinglePageAdapter<BookableExtra, BookedExtrasAdapter.ViewHolder>() {

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(
                        R.layout.list_entry_generic_option_switch,
                        parent,
                        false
                )
        return ViewHolder(view)
    }

    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(
                        R.layout.list_entry_loading,
                        parent,
                        false
                )
        return ViewHolder(view)
    }

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        // Rows without a row_frame view, such as a layout lacking that id, are left unbound.
        val context = holder.rootView?.context ?: return
        val extra = mEntries[position]

        holder.rootView.isClickable = false
        holder.bookedExtraSwitch?.visibility = View.GONE
        holder.bookedExtraIcon?.setImageDrawable(
                ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_check_white
                )
        )

        holder.bookedExtraTitle?.text = extra.name
        holder.bookedExtraSubtitle?.text = PrintHelper.getBookableExtraTariff(extra.tariff)

        // With no description, the view is hidden and its text cleared, so a recycled row never
        // shows the previous extra's text.
        val description = extra.description
        description?.let {
            holder.bookedExtraDescription?.visibility = View.VISIBLE
            holder.bookedExtraDescription?.text = description
        } ?: run {
            holder.bookedExtraDescription?.visibility = View.GONE
            holder.bookedExtraDescription?.text = null
        }
    }

    /**
     * Holds views looked up by id, which are null where the inflated layout lacks that id.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val rootView = itemView.findViewById<View>(R.id.row_frame)
        internal val bookedExtraTitle = itemView.findViewById<TextView>(R.id.row_title)
        internal val bookedExtraSubtitle = itemView.findViewById<TextView>(R.id.row_subtitle)
        internal val bookedExtraDescription = itemView.findViewById<TextView>(R.id.row_description)
        internal val bookedExtraIcon = itemView.findViewById<ImageView>(R.id.row_icon)
        internal val bookedExtraSwitch = itemView.findViewById<SwitchCompat>(R.id.row_switch)
    }
}
