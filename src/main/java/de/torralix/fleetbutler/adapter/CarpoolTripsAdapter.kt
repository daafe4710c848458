/*
 * Renders carpool trips as list rows: the title shows the departure date and time, and a state
 * label gets its text and colour from the trip state, the current user's participation and the
 * viewer's role. The adapter extends SinglePageAdapter, which supplies the entries list and the
 * item click listener used here. Entry rows and loading rows share one ViewHolder type, so its
 * view lookups are nullable. Binding only writes to the views; it keeps no state of its own.
 */
package de.torralix.fleetbutler.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.models.CarpoolTrip
import de.torralix.fleetbutler_sdk.models.EnumCarpoolTripParticipation
import de.torralix.fleetbutler_sdk.models.EnumCarpoolTripState
import de.torralix.fleetbutler_sdk.models.EnumCarpoolUserRole

/**
 * The viewer's role is read only when deciding whether a cancelled participation should be shown;
 * a null role is treated like any non-driver role.
 */
class CarpoolTripsAdapter(private val mCurrentCarpoolUserRole: EnumCarpoolUserRole?) :
        SinglePageAdapter<CarpoolTrip, CarpoolTripsAdapter.ViewHolder>() {

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.list_entry_carpool_trip, parent, false)
        return ViewHolder(view)
    }

    /**
     * The loading layout reuses the entry ViewHolder; any id lookups that find no match in this
     * layout leave those fields null.
     */
    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false)
        return ViewHolder(view)
    }

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        val carpoolTrip = mEntries[position]
        // The context comes from the title view, so if that view is absent the row is left
        // completely unbound.
        val context = holder.carpoolTripTitle?.context ?: return

        // Title: departure date and time
        holder.carpoolTripTitle?.visibility = View.GONE
        // The title was hidden just above so that a recycled holder does not keep an old date; it
        // is shown again only when the helper returns a non-null string.
        val tripDescription = PrintHelper.getDateTimeString(carpoolTrip.departureTime)
        if (tripDescription != null) {
            holder.carpoolTripTitle?.visibility = View.VISIBLE
            holder.carpoolTripTitle?.text = tripDescription
        }

        // State
        if (carpoolTrip.state == EnumCarpoolTripState.CANCELLED) {
            // The branch order sets the priority: a cancelled trip beats a cancelled
            // participation, which beats a finished trip. For example, a finished trip whose
            // participation was cancelled shows the red participation label to a passenger, but to
            // a driver it falls through to the green finished label.
            holder.carpoolTripState?.text =
                    PrintHelper.carpoolTripState(context, carpoolTrip.state)
            holder.carpoolTripState?.setTextColor(
                    ContextCompat.getColor(
                            context,
                            R.color.colorRed
                    )
            )
            holder.carpoolTripTitle?.setTextColor(
                    ContextCompat.getColor(
                            context,
                            R.color.colorTextDisabled
                    )
            )
        } else if (carpoolTrip.userParticipation == EnumCarpoolTripParticipation.CANCELLED &&
                mCurrentCarpoolUserRole != EnumCarpoolUserRole.DRIVER
        ) {
            // This branch is reached only for viewers who are not the driver, so drivers never see
            // their own trips marked as a cancelled participation.
            holder.carpoolTripState?.text =
                    context.getString(R.string.carpool_trip_participation_cancelled)
            holder.carpoolTripState?.setTextColor(
                    ContextCompat.getColor(
                            context,
                            R.color.colorRed
                    )
            )
            holder.carpoolTripTitle?.setTextColor(
                    ContextCompat.getColor(
                            context,
                            R.color.colorTextDisabled
                    )
            )
        } else if (carpoolTrip.state == EnumCarpoolTripState.FINISHED) {
            holder.carpoolTripState?.text =
                    PrintHelper.carpoolTripState(context, carpoolTrip.state)
            holder.carpoolTripState?.setTextColor(
                    ContextCompat.getColor(
                            context,
                            R.color.colorGreen
                    )
            )
            holder.carpoolTripTitle?.setTextColor(
                    ContextCompat.getColor(
                            context,
                            R.color.colorTextDisabled
                    )
            )
        } else {
            // Every branch sets both the label colour and the title colour, so a recycled row
            // never keeps colours from its previous binding; only active trips get the dark title
            // colour.
            holder.carpoolTripState?.text =
                    PrintHelper.carpoolTripState(context, carpoolTrip.state)
            holder.carpoolTripState?.setTextColor(
                    ContextCompat.getColor(
                            context,
                            R.color.colorGreen
                    )
            )
            holder.carpoolTripTitle?.setTextColor(
                    ContextCompat.getColor(
                            context,
                            R.color.colorTextDark
                    )
            )
        }

        // Click handlers
        holder.rootView?.setOnClickListener { v ->
            mOnItemClickListener?.onItemClick(
                    v,
                    carpoolTrip
            )
        }
    }

    /**
     * Views found by id are nullable, and every use in binding goes through a safe call.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val rootView: View? = itemView.findViewById(R.id.layout_carpool_trip_item)
        internal val carpoolTripTitle: TextView? = itemView.findViewById(R.id.carpool_trip_title) // Date Time
        internal val carpoolTripState: TextView? = itemView.findViewById(R.id.carpool_trip_state) // State
    }
}
