package de.torralix.fleetbutler.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.models.CarpoolStop
import de.torralix.fleetbutler_sdk.models.EnumCarpoolDirection

/**
 * A null direction is treated like any direction other than TO_WORK_TRIP: the first row shows the
 * work icon and the last row shows the home icon.
 */
class CarpoolTripStopsAdapter(private val mCarpoolDirection: EnumCarpoolDirection?):
        SinglePageAdapter<CarpoolStop, CarpoolTripStopsAdapter.ViewHolder>() {
    /**
     * Only true disables the rows; null and false both leave them enabled. A change takes effect
     * only when rows are bound again.
     */
    var mIsTripCancelled: Boolean? = false

    /**
     * Creates a view holder for a carpool stop row.
     *
     * @param parent - parent view group of the row
     * @return The created view holder.
     */
    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_entry_carpool_trip_stop, parent, false)
        return ViewHolder(view)
    }

    /**
     * Creates a view holder for a loading indicator row.
     *
     * @param parent - parent view group of the row
     * @return The created view holder.
     */
    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false)
        return ViewHolder(view)
    }

    /**
     * Binds the view holder with the data of the carpool stop.
     *
     * @param holder the view holder.
     * @param position the position of the view holder within the adapter's data set.
     */
    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        val carpoolStop = mEntries[position]
        // Without the root view nothing on the row is bound. This also guarantees rootView is
        // non-null further down.
        val context = holder.rootView?.context ?: return
        // reset views
        holder.carpoolStopStepNumber?.visibility = View.GONE
        holder.carpoolStopStepIcon?.visibility = View.GONE
        when {
            // The first-row check comes before the last-row check, so a single-entry list gets the
            // first-row icon. For TO_WORK_TRIP with 4 stops, row 0 shows home, rows 1–2 show "1"
            // and "2", and row 3 shows work.
            position == 0 -> {
                holder.carpoolStopStepIcon?.visibility = View.VISIBLE
                holder.carpoolStopStepIcon?.setImageDrawable(
                        ContextCompat.getDrawable(context, if (mCarpoolDirection != EnumCarpoolDirection.TO_WORK_TRIP) R.drawable.ic_work else R.drawable.ic_home))
            }
            position == mEntries.size - 1 -> {
                holder.carpoolStopStepIcon?.visibility = View.VISIBLE
                holder.carpoolStopStepIcon?.setImageDrawable(
                        ContextCompat.getDrawable(context, if (mCarpoolDirection == EnumCarpoolDirection.TO_WORK_TRIP) R.drawable.ic_work else R.drawable.ic_home))
            }
            else -> {
                holder.carpoolStopStepNumber?.visibility = View.VISIBLE
                // Numbering starts at 1 because position 0 is always an icon row.
                holder.carpoolStopStepNumber?.text = "$position"
            }
        }
        // arrival time
        holder.arrivalTime?.text = PrintHelper.getTimeString(carpoolStop.arrivalTime) ?: "-"
        holder.passengerName?.text = carpoolStop.user?.name
        holder.carpoolStopAddress?.text = carpoolStop.location?.address ?: "-"
        // Cancelled rows are greyed out and get no click handler set here.
        if (mIsTripCancelled == true) {
            setViewState(holder, false)
            holder.rootView!!.setOnClickListener(null)
        } else {
            setViewState(holder, true)
            // set click listener
            holder.rootView!!.setOnClickListener { v: View ->
                mOnItemClickListener?.onItemClick(v, carpoolStop)
            }
        }
    }

    /**
     * Sets the view state based on whether the trip is cancelled.
     *
     * @param holder - ViewHolder of the row
     * @param isEnabled - True if the trip is not cancelled, false if it is cancelled
     */
    private fun setViewState(holder: ViewHolder, isEnabled: Boolean) {
        // Every colour is switched between its normal value and colorTextDisabled, so enabling and
        // disabling fully overwrite each other.
        val context = holder.rootView?.context ?: return
        holder.carpoolRowIconLayout?.setCardBackgroundColor(ContextCompat.getColor(context, if (isEnabled) R.color.colorWhiteLabelIconsLight else R.color.colorTextDisabled))
        holder.navigateIcon?.imageTintList = ContextCompat.getColorStateList(context, if (isEnabled) R.color.colorAccent else R.color.colorTextDisabled)
        holder.arrivalTime?.setTextColor(ContextCompat.getColor(context, if (isEnabled) R.color.colorTextLight else R.color.colorTextDisabled))
        holder.passengerName?.setTextColor(ContextCompat.getColor(context, if (isEnabled) R.color.colorTextLight else R.color.colorTextDisabled))
        holder.carpoolStopAddress?.setTextColor(ContextCompat.getColor(context, if (isEnabled) R.color.colorTextDark else R.color.colorTextDisabled))
    }

    /**
     * The view holder for the carpool stop rows.
     */
    class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * All lookups are nullable, so a layout that lacks some of these ids, such as the loading
         * row, still produces a holder. Callers must null-check each view.
         */
        internal val rootView: View? = itemView.findViewById(R.id.layout_carpool_trip_stop_item)
        internal val carpoolStopStepNumber: TextView? = itemView.findViewById(R.id.step_number)
        internal val carpoolStopStepIcon: ImageView? = itemView.findViewById(R.id.step_icon)
        internal val arrivalTime: TextView? = itemView.findViewById(R.id.carpool_stop_arrival_time)
        internal val passengerName: TextView? = itemView.findViewById(R.id.carpool_stop_passenger_name)
        internal val carpoolStopAddress: TextView? = itemView.findViewById(R.id.carpool_stop_address)
        internal val carpoolRowIconLayout: CardView? = itemView.findViewById(R.id.row_icon_layout)
        internal val navigateIcon: ImageView? = itemView.findViewById(R.id.navigate_icon)
    }
}
