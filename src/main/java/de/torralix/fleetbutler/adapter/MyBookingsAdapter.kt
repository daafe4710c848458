/*
 * Each loadPage call asks the API for one page of bookings in the chosen scope with the team
 * restriction switched off. It passes the answer to PaginatedAdapter's onSuccess or onFailure,
 * which append the page, decide whether another page follows and remove the loading row. The base
 * class decides when a page is due and which number it gets, starting at 1. Rows show the car
 * label with the start and end times, plus a state label for four of the states.
 */
package de.torralix.fleetbutler.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.BookingsResponse
import de.torralix.fleetbutler_sdk.models.EnumBookingScope
import de.torralix.fleetbutler_sdk.models.EnumBookingState
import org.json.JSONObject

/**
 * The user's bookings of all teams in one scope, page by page. A click hands the booking on; the
 * screen switches to its team before opening it. A new scope takes effect on the next reload.
 */
class MyBookingsAdapter(context: Context, var bookingScope: EnumBookingScope) :
    PaginatedAdapter<Booking, MyBookingsAdapter.ViewHolder>() {

    override fun loadPage(context: Context, page: Int) {
        val builder = Api.ParamsForGetBookingsBuilder()
        // bookingScope is read on every page request, so a changed scope applies from the next
        // requested page; reload() clears the entries and starts again at page 1, so that every
        // row comes from one scope.
        builder.setScope(bookingScope)
        builder.setPage(page)
        builder.setIgnoreTeamScope(true)
        Api.getInstance().getBookings(context, builder, object : BasicCallback<BookingsResponse>(context) {
            override fun success(result: BookingsResponse) {
                super.success(result)
                // onSuccess derives paging from result.pagination: currentPage 2 of totalPages 3
                // keeps mHasMorePages true, while a missing pagination ends paging after this
                // page.
                onSuccess(result.bookings, result.pagination)
            }

            override fun failure(error: Callback.Error, json: JSONObject?) {
                super.failure(error, json)
                // onFailure stops further paging unless a reload replaced this load; in that case
                // the answer is dropped and page 1 is requested again.
                onFailure(context, error, json)
            }
        })
    }

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_title_value, parent, false))

    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false))

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        // Only entry rows reach this method, so position is below mEntries.size; the trailing
        // loading row is built by onCreateLoadingViewHolder and never bound here.
        val booking = mEntries[position]
        val context = holder.itemView.context
        holder.icon?.setImageResource(R.drawable.ic_booking_car)
        // A missing label or time becomes an empty string, so a booking without a car still shows
        // an empty first line and "from – until" below it.
        holder.title?.text = String.format("%s\n%s – %s", booking.car?.label ?: "",
            PrintHelper.getShortDateTimeString(booking.from) ?: "", PrintHelper.getShortDateTimeString(booking.until) ?: "")
        // Every other state yields null, which clears the text; setting it on each bind keeps a
        // recycled row from showing the previous booking's label.
        holder.value?.text = when (booking.state) {
            EnumBookingState.CANCELLED -> context.getString(R.string.booking_state_cancelled)
            EnumBookingState.EXPIRED -> context.getString(R.string.booking_state_expired)
            EnumBookingState.FINISHED -> context.getString(R.string.booking_state_finished)
            EnumBookingState.NEEDS_APPROVAL -> context.getString(R.string.booking_state_needs_approval)
            else -> null
        }
        // The listener field is read at click time, so a listener set after binding still receives
        // the click.
        holder.itemView.setOnClickListener { mOnItemClickListener?.onItemClick(it, booking) }
    }

    /**
     * One holder class wraps both the entry layout and the loading layout; a layout without these
     * ids yields null fields, which is why the binds use ?. on them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val icon: ImageView? = itemView.findViewById(R.id.icon)
        internal val title: TextView? = itemView.findViewById(R.id.title)
        internal val value: TextView? = itemView.findViewById(R.id.value)
    }
}
