/*
 * Shows carpools in a paged RecyclerView list, fetching each page from the Api and binding every
 * Carpool to a row with its destination, weekday chips, direction, role, times and a seat or
 * member count. loadPage builds the request from the page number, the public-search flag and the
 * optional mSelectedPlace, then passes the response or error to the inherited onSuccess or
 * onFailure handlers. Theme colors are looked up on the first bind and cached in fields, which
 * setWeekdays then reads, so they must be resolved before the weekday chips are painted. The
 * empty-state hook forwards to an optional listener, but only when the empty view is actually
 * visible.
 */
package de.torralix.fleetbutler.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.libraries.places.api.model.Place

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Carpool
import de.torralix.fleetbutler_sdk.models.CarpoolsResponse
import de.torralix.fleetbutler_sdk.models.EnumCarpoolUserRole

import java.util.Locale

import org.json.JSONObject

/**
 * The public-search flag is fixed at construction and drives two things: the publicMode request
 * parameter and whether rows show free seats or member counts.
 */
class CarpoolsAdapter(private val mIsInPublicSearchMode: Boolean = false): PaginatedAdapter<Carpool, CarpoolsAdapter.ViewHolder>() {

    /**
     * Serves both the entry layout and the loading layout. findViewById returns null for ids a
     * layout lacks, so binding code reaches these fields through safe calls.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        internal val rootView = itemView.findViewById<View>(R.id.layout_carpool_item)
        internal val locationName = itemView.findViewById<TextView>(R.id.carpool_location_name)
        internal val mondayLabel = itemView.findViewById<TextView>(R.id.monday_label)
        internal val tuesdayLabel = itemView.findViewById<TextView>(R.id.tuesday_label)
        internal val wednesdayLabel = itemView.findViewById<TextView>(R.id.wednesday_label)
        internal val thursdayLabel = itemView.findViewById<TextView>(R.id.thursday_label)
        internal val fridayLabel = itemView.findViewById<TextView>(R.id.friday_label)
        internal val saturdayLabel = itemView.findViewById<TextView>(R.id.saturday_label)
        internal val sundayLabel = itemView.findViewById<TextView>(R.id.sunday_label)
        internal val onetimeTripDateLabel = itemView.findViewById<TextView>(R.id.onetime_trip_date_label)
        internal val directionLabel = itemView.findViewById<TextView>(R.id.direction)
        internal val roleLabel = itemView.findViewById<TextView>(R.id.role_label)
        internal val departureTime = itemView.findViewById<TextView>(R.id.departure_time)
        internal val arrivalTime = itemView.findViewById<TextView>(R.id.arrival_time)
        internal val passengersLayout = itemView.findViewById<View>(R.id.passengers_layout)
        internal val passengers = itemView.findViewById<TextView>(R.id.passengers_number)
        internal val freeSeatsLayout = itemView.findViewById<View>(R.id.free_seats_layout)
        internal val freeSeats = itemView.findViewById<TextView>(R.id.free_seats_number)

    }

    /**
     * Optional callback fired from onAfterEmptyState when the empty view is visible; null means
     * nobody is notified.
     */
    private var mOnAfterEmptyStateListener: OnAfterEmptyStateListener? = null
    /**
     * Read only inside loadPage, so changing it affects the next page request and does not reload
     * the pages already shown.
     */
    var mSelectedPlace: Place? = null
    /**
     * White is a sentinel meaning "not yet resolved". If colorPrimary itself resolves to white,
     * the lookup simply repeats on each bind with the same result.
     */
    private var mPrimaryColor: Int = Color.WHITE
    /**
     * Opaque black, 0xff000000 as an Int, is the "not yet resolved" sentinel for the accent color.
     */
    private var mAccentColor: Int = 0xff000000.toInt()

    fun setOnAfterEmptyStateListener(onAfterEmptyStateListener: OnAfterEmptyStateListener?) {
        mOnAfterEmptyStateListener = onAfterEmptyStateListener
    }

    /**
     * Each call issues one request for the given page. No coordinates are sent when no place is
     * selected.
     */
    override fun loadPage(context: Context, page: Int) {

        val builder = Api.ParamsForGetCarpoolsBuilder()
        builder.setPage(page)
        builder.setPublicMode(mIsInPublicSearchMode)
        mSelectedPlace?.let {
            // A place without latLng passes null for both coordinates rather than skipping the
            // setters.
            builder.setLat(it.latLng?.latitude?.toFloat())
            builder.setLng(it.latLng?.longitude?.toFloat())
        }

        // Each override calls super first, so BasicCallback's own handling runs before the adapter
        // updates its entries or error state.
        Api.getInstance().getCarpools(context, builder, object: BasicCallback<CarpoolsResponse>(context) {
            override fun success(carpoolsResponse: CarpoolsResponse) {
                super.success(carpoolsResponse)
                onSuccess(carpoolsResponse.carpools, carpoolsResponse.pagination)
            }

            override fun failure(error: Callback.Error, json: JSONObject?) {
                super.failure(error, json)
                onFailure(context, error, json)
            }
        })

    }

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_entry_carpool, parent, false)
        return ViewHolder(v)
    }

    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_entry_loading, parent, false)
        return ViewHolder(v)
    }

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {

        // position indexes mEntries directly, so it must be an entry position, not the loading
        // row.
        val carpool = mEntries[position]

        // Takes the context from a row view. If locationName is missing, the bind stops here and
        // the row keeps whatever it showed before.
        val context = holder.locationName?.context ?: return

        // Lazy resolution needs a Context, which first becomes available here. Both colors then
        // stay cached for the adapter's lifetime.
        if (mPrimaryColor == Color.WHITE) mPrimaryColor            = ContextCompat.getColor(context, R.color.colorPrimary)
        if (mAccentColor      == 0xff000000.toInt()) mAccentColor = ContextCompat.getColor(context, R.color.colorAccent)

        // Location
        holder.locationName.text = carpool.destinationAddress?.name

        // Days
        setWeekdays(holder, carpool)

        // Direction
        holder.directionLabel?.text = PrintHelper.carpoolDirection(context, carpool.direction)

        // Role
        if (carpool.userRole == EnumCarpoolUserRole.GUEST) {
            // Guests get no role label at all, rather than a printed role.
            holder.roleLabel?.visibility = View.GONE
        } else {
            holder.roleLabel?.visibility = View.VISIBLE
            holder.roleLabel?.text = PrintHelper.carpoolUserRole(context, carpool.userRole)
        }

        // Falls back to "-" when the trip sample or its time is absent and getTimeString returns
        // null.
        holder.departureTime?.text = PrintHelper.getTimeString(carpool.tripSample?.departureTime) ?: "-"
        holder.arrivalTime?.text = PrintHelper.getTimeString(carpool.tripSample?.arrivalTime) ?: "-"

        // Only show date label for onetime trips
        if (carpool.userRole == EnumCarpoolUserRole.PENDING_SINGLE_TRIP || carpool.userRole == EnumCarpoolUserRole.MEMBER_SINGLE_TRIP) {
            holder.onetimeTripDateLabel?.visibility = View.VISIBLE
            // Single-trip roles show the date of the sample trip's arrival time.
            holder.onetimeTripDateLabel?.text = PrintHelper.getDateString(carpool.tripSample?.arrivalTime)
        } else {
            holder.onetimeTripDateLabel?.visibility = View.GONE
        }

        // Show passengers or free seats, depending on whether this is a public search result
        if (mIsInPublicSearchMode) {
            holder.passengersLayout?.visibility = View.GONE
            holder.freeSeatsLayout?.visibility = View.VISIBLE

            // Formats available over total seats, for example 2 free of 4 gives "2/4", using the
            // device locale's digits.
            holder.freeSeats?.text = String.format(Locale.getDefault(), "%d/%d", carpool.availableSeats, carpool.totalSeats)
        } else {
            holder.freeSeatsLayout?.visibility = View.GONE
            holder.passengersLayout?.visibility = View.VISIBLE

            // A null member list shows "-", while an empty list shows "0".
            holder.passengers?.text = carpool.members?.size?.toString() ?: "-"
        }

        // Re-registered on every bind, so a recycled row always reports the carpool it currently
        // displays, not the one it first held.
        holder.rootView?.setOnClickListener {
            mOnItemClickListener?.onItemClick(it, carpool)
        }

    }

    /**
     * The base class runs first and decides the empty view's visibility, which this check then
     * reads.
     */
    override fun onAfterEmptyState(emptyState: View) {
        super.onAfterEmptyState(emptyState)
        if (emptyState.visibility == View.VISIBLE) mOnAfterEmptyStateListener?.onAfterEmptyState()
    }

    /**
     * Selected days get accent background with mPrimaryColor text, and unselected days the inverse.
     * A missing days object leaves every day unselected.
     */
    private fun setWeekdays(holder: ViewHolder, carpool: Carpool) {
        // Monday
        if (carpool.days?.monday == true) {
            // Uses the cached colors resolved in onBindEntryViewHolder just before this call.
            holder.mondayLabel?.setTextColor(mPrimaryColor)
            holder.mondayLabel?.setBackgroundColor(mAccentColor)
        } else {
            holder.mondayLabel?.setTextColor(mAccentColor)
            holder.mondayLabel?.setBackgroundColor(mPrimaryColor)
        }

        // Tuesday
        if (carpool.days?.tuesday == true) {
            holder.tuesdayLabel?.setTextColor(mPrimaryColor)
            holder.tuesdayLabel?.setBackgroundColor(mAccentColor)
        } else {
            holder.tuesdayLabel?.setTextColor(mAccentColor)
            holder.tuesdayLabel?.setBackgroundColor(mPrimaryColor)
        }

        // Wednesday
        if (carpool.days?.wednesday == true) {
            holder.wednesdayLabel?.setTextColor(mPrimaryColor)
            holder.wednesdayLabel?.setBackgroundColor(mAccentColor)
        } else {
            holder.wednesdayLabel?.setTextColor(mAccentColor)
            holder.wednesdayLabel?.setBackgroundColor(mPrimaryColor)
        }

        // Thursday
        if (carpool.days?.thursday == true) {
            holder.thursdayLabel?.setTextColor(mPrimaryColor)
            holder.thursdayLabel?.setBackgroundColor(mAccentColor)
        } else {
            holder.thursdayLabel?.setTextColor(mAccentColor)
            holder.thursdayLabel?.setBackgroundColor(mPrimaryColor)
        }

        // Friday
        if (carpool.days?.friday == true) {
            holder.fridayLabel?.setTextColor(mPrimaryColor)
            holder.fridayLabel?.setBackgroundColor(mAccentColor)
        } else {
            holder.fridayLabel?.setTextColor(mAccentColor)
            holder.fridayLabel?.setBackgroundColor(mPrimaryColor)
        }

        // Saturday
        if (carpool.days?.saturday == true) {
            holder.saturdayLabel?.setTextColor(mPrimaryColor)
            holder.saturdayLabel?.setBackgroundColor(mAccentColor)
        } else {
            holder.saturdayLabel?.setTextColor(mAccentColor)
            holder.saturdayLabel?.setBackgroundColor(mPrimaryColor)
        }

        // Sunday
        if (carpool.days?.sunday == true) {
            holder.sundayLabel?.setTextColor(mPrimaryColor)
            holder.sundayLabel?.setBackgroundColor(mAccentColor)
        } else {
            holder.sundayLabel?.setTextColor(mAccentColor)
            holder.sundayLabel?.setBackgroundColor(mPrimaryColor)
        }
    }

    /**
     * Implemented by whoever needs to react once the list turns out empty, for example after a
     * search returns nothing.
     */
    interface OnAfterEmptyStateListener {
        fun onAfterEmptyState()
    }

}
