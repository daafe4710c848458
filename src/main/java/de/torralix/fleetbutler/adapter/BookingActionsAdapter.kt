/*
 * Shows a fixed list of booking actions. At construction it passes the list to the base adapter
 * through setEntries and then calls reload, so the rows exist as soon as the adapter is built.
 * Each row gets 16dp side margins and no separator. It also shows either a QR icon or a one-letter
 * badge. A tap hands the clicked view and its action to the base adapter's mOnItemClickListener.
 */
package de.torralix.fleetbutler.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.models.BookingAction

/**
 * The adapter to display booking actions in a list.
 * @param context the context used to load the list.
 * @param bookingActions the booking actions to display.
 */
class BookingActionsAdapter(
        context: Context,
        bookingActions: List<BookingAction>
) : SinglePageAdapter<BookingAction, BookingActionsAdapter.ViewHolder>() {

    init {
        loadData(context, bookingActions)
    }

    /**
     * Entries must be set before reload is called, so that reload works on the given actions.
     */
    private fun loadData(context: Context, bookingActions: List<BookingAction>) {
        setEntries(bookingActions)
        reload(context, false)
    }

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(
                        R.layout.layout_booking_action,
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
        val bookingAction = mEntries[position]
        // The safe cast only allows null; a layout params object of another type would throw here.
        // The params are then assigned again so that the margin change takes effect.
        val lp = holder.parentLayout?.layoutParams as ViewGroup.MarginLayoutParams?
        lp?.setMargins(PrintHelper.dpToPx(16), 0, PrintHelper.dpToPx(16), 0)
        holder.parentLayout?.layoutParams = lp
        holder.bottomSeparator?.visibility = View.GONE
        // A null enforceQrCode counts the same as false.
        if (bookingAction.enforceQrCode == true) {
            holder.bookingActionQrIcon?.visibility = View.VISIBLE
            holder.bookingActionNoIcon?.visibility = View.GONE
        } else {
            holder.bookingActionQrIcon?.visibility = View.GONE
            holder.bookingActionNoIcon?.visibility = View.VISIBLE
            // The badge shows the name's first character, so "Open" gives "O". A null or empty
            // name falls back to "A".
            holder.bookingActionNoIcon?.text = bookingAction.name?.firstOrNull()?.toString() ?: "A"
        }
        holder.bookingActionName?.text = bookingAction.name
        // The typeface is reset because a recycled row might carry a different one.
        holder.bookingActionName?.typeface = Typeface.DEFAULT
        holder.parentLayout?.setOnClickListener {
            this.mOnItemClickListener?.onItemClick(
                    it,
                    bookingAction
            )
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val parentLayout = itemView.findViewById<View>(R.id.booking_action_frame)
        internal val bookingActionQrIcon = itemView.findViewById<ImageView>(R.id.image_booking_action)
        internal val bookingActionNoIcon = itemView.findViewById<TextView>(R.id.booking_action_no_icon)
        internal val bookingActionName = itemView.findViewById<TextView>(R.id.booking_action_name)
        internal val bottomSeparator = itemView.findViewById<View>(R.id.booking_action_separator)
    }

}
