/*
 * Fills horizontal map cards with bookable vehicles, one card per GraphitiVehicle, showing image,
 * fuel-card badge, license, label, availability, price, walking distance and fuel level. Like its
 * sibling adapters, it builds on SinglePageAdapter: mEntries holds the data, and taps are
 * forwarded to mOnItemClickListener with the vehicle. Each optional field either shows a value or
 * is set to GONE on every bind, because holders are recycled. Card width is fixed once per holder
 * at 90% of the display width, and the base class's empty-state view is always hidden.
 */
package de.torralix.fleetbutler.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.models.GraphitiVehicle

class StationBasedMapVehiclesAdapter(private val mContext: Context) : SinglePageAdapter<GraphitiVehicle, StationBasedMapVehiclesAdapter.ViewHolder>() {

    /**
     * Computed once per adapter. On a 1080 px display this gives 1080 * 90 / 100 = 972 px. The
     * integer math rounds down.
     */
    private val mItemWidth: Int = PrintHelper.getDisplayWidth(mContext, false) * 90 / 100

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.list_entry_vehicle_station_based_map, parent, false))
    }

    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false))
    }

    override fun onBindEntryViewHolder(viewHolder: ViewHolder, position: Int) {

        val vehicle = mEntries[position]

        // isSizeSet lives on the holder, so each recycled holder gets its width written only on
        // its first bind.
        if(!viewHolder.isSizeSet) { // Layout should only be set at initialization
            val layoutParams = viewHolder.rootView?.layoutParams
            layoutParams?.width = mItemWidth
            viewHolder.rootView?.layoutParams = layoutParams
            viewHolder.isSizeSet = true
        }

        // Image
        if(vehicle.image?.url != null)
            // When there is no URL, the drawable is cleared so a recycled card does not keep
            // another vehicle's picture.
            viewHolder.image?.let { PrintHelper.picture(mContext, vehicle.image?.url!!, it, 0, false) }
        else viewHolder.image?.setImageDrawable(null)

        // Fuel card indicator
        if(vehicle.hasFuelChargeCard == true) {
            viewHolder.includedCardImage?.let {
                // The icon depends on the vehicle's fuel type.
                PrintHelper.setIncludedFuelCardIcon(mContext, vehicle.fuelType, it, true)
                it.visibility = View.VISIBLE
            }
        }
        else viewHolder.includedCardImage?.visibility = View.GONE

        viewHolder.license?.text = vehicle.license

        // Model/label
        if(vehicle.label != null) {
            viewHolder.model?.visibility = View.VISIBLE
            viewHolder.model?.text = vehicle.label
            }
        else viewHolder.model?.visibility = View.GONE

        // Availability
        viewHolder.availability?.text = vehicle.availableDescription
        // The clock icon is set on each bind, on the left side.
        viewHolder.availability?.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(mContext, R.drawable.ic_clock), null, null, null)

        // Price
        val price = vehicle.pricing?.totalToPay?.formatted
        if(price != null) {
            viewHolder.price?.visibility = View.VISIBLE
            viewHolder.price?.text = price
        }
        else {
            // The text is cleared as well as hidden, so no stale price remains when the view is
            // shown again later.
            viewHolder.price?.visibility = View.GONE
            viewHolder.price?.text = ""
        }

        // Distance
        val distance = vehicle.distance?.formatted
        if(distance != null) {
            viewHolder.distance?.visibility = View.VISIBLE
            // The formatted distance is placed into a string resource template.
            viewHolder.distance?.text = mContext.getString(R.string.vehicle_bottom_sheet_walking_distance_text, distance)
            viewHolder.distance?.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(mContext, R.drawable.ic_location_24dp), null, null, null)
        }
        else viewHolder.distance?.visibility = View.GONE

        // Fuel level
        val fuelLevel = vehicle.fuelLevel
        if(fuelLevel != null) {
            viewHolder.fuel?.visibility = View.VISIBLE
            viewHolder.fuel?.text = PrintHelper.fuelLevel(mContext, fuelLevel, vehicle.fuelType, false)
            // Unlike the other icons, the fuel icon uses the relative variant, so it sits at the
            // start side and flips in right-to-left layouts.
            viewHolder.fuel?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    PrintHelper.getFuelTypeDrawable(mContext, vehicle.fuelType, true, false), null, null, null)
        }
        else viewHolder.fuel?.visibility = View.GONE

        // Vehicle item
        viewHolder.vehicleDetails?.setOnClickListener {
            // The listener captures this bind's vehicle.
            mOnItemClickListener?.onItemClick(it, vehicle)
        }
    }

    /**
     * An empty state that the base class made visible is hidden again, so an empty list shows no
     * empty-state view here.
     */
    override fun onAfterEmptyState(emptyState: View) {
        if(emptyState.visibility == View.VISIBLE) emptyState.visibility = View.GONE
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val rootView: View? = itemView.findViewById(R.id.frame)
        internal val vehicleDetails: View? = itemView.findViewById(R.id.vehicle_details_small)
        internal val image: ImageView? = itemView.findViewById(R.id.image)
        internal val model: TextView? = itemView.findViewById(R.id.model)
        internal val license: TextView? = itemView.findViewById(R.id.license)
        internal val distance: TextView? = itemView.findViewById(R.id.distance)
        internal val fuel: TextView? = itemView.findViewById(R.id.fuel)
        internal val availability: TextView? = itemView.findViewById(R.id.availability)
        internal val price: TextView? = itemView.findViewById(R.id.price)
        internal val includedCardImage: ImageView? = itemView.findViewById(R.id.included_card_image)
        /**
         * This flag is mutable per holder state, read and set only in onBindEntryViewHolder.
         */
        internal var isSizeSet = false
    }
}
