/*
 * Shows one parking's details in a RecyclerView, with a fixed block of top rows followed by one
 * row per vehicle parked there. The top block is built from the parking's image URL and from the
 * allowed flag that setAllowedReturnAreas computes. The count, type and binding of every row are
 * derived from topPartRowsCount. Vehicle rows share one sticky header, and clicks on the address
 * or a vehicle are passed to mListener. Call setParking before setAllowedReturnAreas, because the
 * area check reads the stored parking.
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

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.models.GraphitiParking
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler_sdk.models.Area

import java.util.ArrayList
import java.util.Locale

/**
 * Both setters only change fields and do not notify the RecyclerView. The caller has to refresh
 * the list after calling them so that the item count and row positions match the new state.
 */
class VehiclesInParkingAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
    private var mParking: GraphitiParking? = null
    /**
     * Holds the vehicle rows. It starts as an empty list, so the adapter can report only top rows
     * before any parking is set.
     */
    private var mEntries: List<GraphitiVehicle> = ArrayList()
    /**
     * Decides whether the hints row is shown. It also shifts every row below it down by one
     * position.
     */
    private var mIsAllowedToParkHere: Boolean = true
    /**
     * Receives address and vehicle clicks. The click handlers do nothing while it is null.
     */
    var mListener: VehiclesInParkingListener? = null

    interface VehiclesInParkingListener {
        fun onVehicleClicked(vehicle: GraphitiVehicle)
        fun onAddressClicked(parking: GraphitiParking?)
    }

    /**
     * The typeValue numbers are the view-type ints passed between getItemViewType,
     * onCreateViewHolder and onBindViewHolder, so each value must stay unique.
     */
    enum class EnumParkingDetailsRowTypes(val typeValue: Int) {
        ADDRESS_ROW(0),
        TITLE_VALUE_ROW(1),
        VEHICLE_ROW(2),
        PARKING_HINTS_ROW(3),
        PARKING_IMAGE_ROW(4)
    }

    /**
     * When the parking has no currentVehicles list, the previous entries are kept rather than
     * cleared.
     */
    fun setParking(parking: GraphitiParking) {
        mParking = parking
        parking.currentVehicles?.let {
            mEntries = it
        }
    }

    /**
     * Starts from allowed. A null or empty list leaves the flag true. A non-empty list clears it
     * unless some area's center has exactly the same lat and lng as the parking's center. A
     * parking with zero free capacity is then marked not allowed in any case.
     */
    fun setAllowedReturnAreas(allowedAreas: List<Area>?) {
        mIsAllowedToParkHere = true

        allowedAreas ?: return

        if (allowedAreas.isNotEmpty()) {
            mIsAllowedToParkHere = false
        }

        for (allowedArea in allowedAreas) {
            if (allowedArea.center?.lat == mParking?.center?.lat && allowedArea.center?.lng == mParking?.center?.lng) {
                // current parking is one of the allowed areas
                mIsAllowedToParkHere = true
            }
        }

        // Only an exact 0 blocks parking here; an unknown (null) free capacity does not. For
        // example, capacityCurrentlyFree = 0 on a matching area gives false.
        if (mIsAllowedToParkHere && (mParking != null && mParking?.capacityCurrentlyFree != null && mParking?.capacityCurrentlyFree == 0)) {
            // parking is full
            mIsAllowedToParkHere = false
        }
    }

    /**
     * A null, empty or whitespace-only URL counts as no image, so no image row is added.
     */
    private fun parkingHasImage(): Boolean {
        return !mParking?.image?.url.isNullOrBlank()
    }

    /**
     * With an image and parking not allowed this is 3 + 1 + 1 = 5, so vehicles start at position
     * 5. With neither, it is 3 and vehicles start at position 3.
     */
    private fun topPartRowsCount(): Int {
        // address and two title/value rows, plus optional image and parking hints rows
        return 3 + (if (parkingHasImage()) 1 else 0) + (if (mIsAllowedToParkHere) 0 else 1)
    }

    /**
     * Top rows return -1, which the sticky-header library treats as having no header. Every
     * vehicle row returns the same id 1, so all vehicles fall under a single header.
     */
    override fun getHeaderId(position: Int): Long {
        // is item in vehicles list?
        return if (position > topPartRowsCount()-1) 1 else -1
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent?.context).inflate(R.layout.list_entry_general_header, parent, false)
        return object : RecyclerView.ViewHolder(v) {}
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // A holder that is null or not a TextView is skipped without binding.
        val view = holder?.itemView as TextView? ?: return

        val context = view.context

        // The header is only bound with text for vehicle positions, matching getHeaderId.
        if (position > topPartRowsCount()-1) {
            view.visibility = View.VISIBLE
            view.text = context.getString(R.string.parking_vehicles_available_now)
        }
    }

    /**
     * The top rows are always present, so an empty vehicle list still yields 3 to 5 rows.
     */
    override fun getItemCount(): Int = mEntries.size + topPartRowsCount()

    /**
     * The order is image, then hints, then address, then two title/value rows, then vehicles. Each
     * branch has to agree with topPartRowsCount, or vehicle indexes and title/value positions
     * would drift. For example, with no image and not allowed, position 4 is the first vehicle.
     */
    override fun getItemViewType(position: Int): Int {
        return if (parkingHasImage()) {
            if (mIsAllowedToParkHere) {
                when (position) {
                    0 -> EnumParkingDetailsRowTypes.PARKING_IMAGE_ROW.typeValue
                    1 -> EnumParkingDetailsRowTypes.ADDRESS_ROW.typeValue
                    2 -> EnumParkingDetailsRowTypes.TITLE_VALUE_ROW.typeValue
                    3 -> EnumParkingDetailsRowTypes.TITLE_VALUE_ROW.typeValue
                    else -> EnumParkingDetailsRowTypes.VEHICLE_ROW.typeValue
                }
            } else {
                when (position) {
                    0 -> EnumParkingDetailsRowTypes.PARKING_IMAGE_ROW.typeValue
                    1 -> EnumParkingDetailsRowTypes.PARKING_HINTS_ROW.typeValue
                    2 -> EnumParkingDetailsRowTypes.ADDRESS_ROW.typeValue
                    3 -> EnumParkingDetailsRowTypes.TITLE_VALUE_ROW.typeValue
                    4 -> EnumParkingDetailsRowTypes.TITLE_VALUE_ROW.typeValue
                    else -> EnumParkingDetailsRowTypes.VEHICLE_ROW.typeValue
                }
            }
        } else {
            if (mIsAllowedToParkHere) {
                when (position) {
                    0 -> EnumParkingDetailsRowTypes.ADDRESS_ROW.typeValue
                    1 -> EnumParkingDetailsRowTypes.TITLE_VALUE_ROW.typeValue
                    2 -> EnumParkingDetailsRowTypes.TITLE_VALUE_ROW.typeValue
                    else -> EnumParkingDetailsRowTypes.VEHICLE_ROW.typeValue
                }
            } else {
                when (position) {
                    0 -> EnumParkingDetailsRowTypes.PARKING_HINTS_ROW.typeValue
                    1 -> EnumParkingDetailsRowTypes.ADDRESS_ROW.typeValue
                    2 -> EnumParkingDetailsRowTypes.TITLE_VALUE_ROW.typeValue
                    3 -> EnumParkingDetailsRowTypes.TITLE_VALUE_ROW.typeValue
                    else -> EnumParkingDetailsRowTypes.VEHICLE_ROW.typeValue
                }
            }
        }


    }

    /**
     * Maps each typeValue to its own layout and holder class. onBindViewHolder casts holders by
     * the same mapping.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            EnumParkingDetailsRowTypes.ADDRESS_ROW.typeValue -> onCreateAddressViewHolder(parent)
            EnumParkingDetailsRowTypes.TITLE_VALUE_ROW.typeValue -> onCreateTitleValueViewHolder(parent)
            EnumParkingDetailsRowTypes.VEHICLE_ROW.typeValue -> onCreateEntryViewHolder(parent)
            EnumParkingDetailsRowTypes.PARKING_HINTS_ROW.typeValue -> onCreateTextBlockEntryViewHolder(parent)
            EnumParkingDetailsRowTypes.PARKING_IMAGE_ROW.typeValue -> onCreateImageViewHolder(parent)
            else -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false)
                EmptyViewHolder(v)
            }
        }
    }

    private fun onCreateImageViewHolder(parent: ViewGroup) : GenericImageViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_full_width_image, parent, false)
        return GenericImageViewHolder(v)
    }

    private fun onCreateTextBlockEntryViewHolder(parent: ViewGroup): GenericTextBlockViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_text_block, parent, false)
        return GenericTextBlockViewHolder(v)
    }

    private fun onCreateAddressViewHolder(parent: ViewGroup): GenericAddressViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_address, parent, false)
        return GenericAddressViewHolder(v)
    }

    private fun onCreateTitleValueViewHolder(parent: ViewGroup): GenericTitleValueViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_title_value, parent, false)
        return GenericTitleValueViewHolder(v)
    }

    private fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.layout_vehicle_details_small, parent, false)
        return ViewHolder(v)
    }

    /**
     * The view type is recomputed from the position instead of being read from the holder. The
     * cast below depends on the adapter's state not having changed since the row was created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == EnumParkingDetailsRowTypes.ADDRESS_ROW.typeValue) {
            onBindGenericAddressViewHolder(holder as GenericAddressViewHolder)
        } else if (viewType == EnumParkingDetailsRowTypes.TITLE_VALUE_ROW.typeValue) {
            onBindGenericTitleValueViewHolder(holder as GenericTitleValueViewHolder, position)
        } else if (viewType == EnumParkingDetailsRowTypes.PARKING_HINTS_ROW.typeValue) {
            onBindGenericTextBlockViewHolder(holder as GenericTextBlockViewHolder)
        } else if (viewType == EnumParkingDetailsRowTypes.PARKING_IMAGE_ROW.typeValue) {
            onBindGenericImageViewHolder(holder as GenericImageViewHolder)
        } else {
            onBindEntryViewHolder(holder as ViewHolder, position)
        }
    }

    /**
     * Fixes the image height at 120dp. It gives the frame 16dp side and bottom margins but no top
     * margin, so the image sits flush at the top of the list.
     */
    private fun onBindGenericImageViewHolder(holder: GenericImageViewHolder) {
        val context = holder.frame.context
        val frameLayoutParams = holder.parkingImage.layoutParams as? ViewGroup.MarginLayoutParams
        frameLayoutParams?.height = PrintHelper.dpToPx(120)
        holder.parkingImage.layoutParams = frameLayoutParams
        // A null URL skips loading, which leaves whatever the holder displayed before.
        mParking?.image?.url?.let {
            PrintHelper.picture(context, it, holder.parkingImage, 0, false)
        }
        // The safe cast means the margins are only applied when the frame's params support
        // margins. Otherwise null is assigned back.
        val layoutParams = holder.frame.layoutParams as? ViewGroup.MarginLayoutParams
        layoutParams?.setMargins(PrintHelper.dpToPx(16), 0, PrintHelper.dpToPx(16), PrintHelper.dpToPx(16))
        holder.frame.layoutParams = layoutParams
    }

    /**
     * The text and colors are fixed, so this row only signals that parking here is not allowed. It
     * carries no data from the parking.
     */
    private fun onBindGenericTextBlockViewHolder(holder: GenericTextBlockViewHolder) {
        val context = holder.frame.context
        holder.parkingHints.text = context.getString(R.string.parking_bottom_sheet_not_allowed_parking_text)
        holder.parkingHints.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        holder.frame.setBackgroundColor(ContextCompat.getColor(context, R.color.colorDarkGray))

        val layoutParams = holder.frame.layoutParams as? ViewGroup.MarginLayoutParams
        // Uses 16dp on all four sides, unlike the image row, which has no top margin.
        layoutParams?.setMargins(PrintHelper.dpToPx(16), PrintHelper.dpToPx(16), PrintHelper.dpToPx(16), PrintHelper.dpToPx(16))
        holder.frame.layoutParams = layoutParams
    }

    private fun onBindGenericAddressViewHolder(holder: GenericAddressViewHolder) {
        val context = holder.address.context
        // Clears the text first so a recycled holder does not show the previous parking's address
        // when neither line is available.
        holder.address.text = ""
        val line1 = PrintHelper.getAddressLine1(mParking?.street, mParking?.streetNumber)
        line1?.let {
            holder.address.visibility = View.VISIBLE
            holder.address.text = it
        }
        val line2 = PrintHelper.getAddressLine2(mParking?.zipcode, mParking?.town)
        // For example, "Main St 5" plus "12345 Town" becomes two lines joined by a newline. Only
        // the zipcode/town line is shown when there is no street line.
        line2?.let {
            holder.address.visibility = View.VISIBLE

            // The second address line goes below the first line, or stands alone without one.
            val firstLine = holder.address.text
            if (!firstLine.isNullOrEmpty()) {
                holder.address.text = String.format(Locale.getDefault(), "%s\n%s",
                    firstLine, line2)
            } else {
                holder.address.text = line2
            }
        }
        // Only the formatted distance is shown. When it is null the row hides the line entirely
        // instead of leaving it blank.
        val time = mParking?.distance?.formatted
        if (time != null) {
            holder.info1.visibility = View.VISIBLE
            holder.info1.text = context.getString(R.string.parking_bottom_sheet_walking_distance_text, time)
        } else {
            holder.info1.visibility = View.GONE
        }

        // Passes the possibly null parking as it is at click time, not at bind time.
        holder.frame.setOnClickListener {
            mListener?.onAddressClicked(mParking)
        }
    }

    /**
     * Selects its content by position relative to the end of the top block. For example, with
     * count 3, position 1 shows the vehicle count and position 2 shows the free slots.
     */
    private fun onBindGenericTitleValueViewHolder(holder: GenericTitleValueViewHolder, position: Int) {
        val context: Context = holder.icon.context

        if (position == topPartRowsCount()-2) {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_bike))
            holder.rowTitle.text = context.getString(R.string.station_details_available_vehicles)
            holder.rowValue.text = mEntries.size.toString()
        } else if (position == topPartRowsCount()-1) {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baseline_power_24))
            holder.rowTitle.text = context.getString(R.string.station_details_free_slots)
            // Shows "-" when the free capacity is unknown, whereas setAllowedReturnAreas treats
            // that case as allowed.
            holder.rowValue.text = mParking?.capacityCurrentlyFree?.toString() ?: "-"
        }
    }

    private fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        // Subtracts the top rows to get the list index. With topPartRowsCount() = 4, position 4
        // maps to mEntries[0].
        val vehicle = mEntries[position-topPartRowsCount()]

        // Skips binding entirely when the layout has no root view with that id.
        val view: View = holder.rootView ?: return
        val context = view.context

        // These three views are always hidden in this list. As a result, the moreInfoView check
        // below depends on the price alone.
        holder.includedCardImage?.visibility = View.GONE
        holder.availability?.visibility = View.GONE
        holder.distance?.visibility = View.GONE

        // When the vehicle has no image the drawable is cleared, so a recycled row does not keep
        // another vehicle's picture.
        vehicle.image?.let { image ->
            image.url?.let {
                holder.image?.let { target ->
                    PrintHelper.picture(context, it, target, 0, false)
                }
            }
        } ?: holder.image?.setImageDrawable(null)

        holder.license?.text = vehicle.license
        if (vehicle.label != null) {
            holder.model?.visibility = View.VISIBLE
            holder.model?.text = vehicle.label
        } else {
            holder.model?.visibility = View.GONE
        }

        // The lambda ends in an assignment and so returns Unit. That means the run block runs only
        // when some part of the price chain is null.
        vehicle.pricing?.totalToPay?.formatted?.let {
            holder.price?.visibility = View.VISIBLE
            holder.price?.text = it
        } ?: run {
            holder.price?.visibility = View.GONE
            // Clears the text as well as hiding the view, so stale prices from recycled rows
            // cannot reappear.
            holder.price?.text = ""
        }

        vehicle.fuelLevel?.let {
            holder.fuel?.visibility = View.VISIBLE
            // The fuel type drives both the label and the leading drawable set next. A null fuel
            // level hides the whole view, whatever the type.
            holder.fuel?.text = PrintHelper.fuelLevel(context, it, vehicle.fuelType, false)
            holder.fuel?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                PrintHelper.getFuelTypeDrawable(context, vehicle.fuelType, true, false),
                null, null, null)
        } ?: run {
            holder.fuel?.visibility = View.GONE
        }

        // Must run after the price, card and availability views have their visibility set, because
        // it reads those visibilities.
        holder.moreInfoView?.apply {
            visibility = if (holder.price?.visibility == View.VISIBLE ||
                holder.includedCardImage?.visibility == View.VISIBLE ||
                holder.availability?.visibility == View.VISIBLE) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        // Captures this row's vehicle, so a recycled view reports the vehicle it was last bound
        // to.
        view.setOnClickListener {
            mListener?.onVehicleClicked(vehicle)
        }
    }

    inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class GenericTitleValueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These lookups are non-null, so the layout must contain every id. Otherwise creating the
         * holder fails.
         */
        internal val frame: View = itemView.findViewById(R.id.row_frame)
        internal val icon: ImageView = itemView.findViewById(R.id.icon)
        internal val rowTitle: TextView = itemView.findViewById(R.id.title)
        internal val rowValue: TextView = itemView.findViewById(R.id.value)
    }

    inner class GenericAddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val frame: View = itemView.findViewById(R.id.row_frame)
        internal val address: TextView = itemView.findViewById(R.id.address)
        internal val info1: TextView = itemView.findViewById(R.id.info1)
        internal val info2: TextView = itemView.findViewById(R.id.info2)
    }

    inner class GenericTextBlockViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val frame: View = itemView.findViewById(R.id.text_block_frame)
        internal val parkingHints: TextView = itemView.findViewById(R.id.text_block)
    }

    inner class GenericImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val frame: View = itemView.findViewById(R.id.generic_image_frame)
        internal val parkingImage: ImageView = itemView.findViewById(R.id.image)
    }

    /**
     * Unlike the other holders, this class is nested rather than inner, and all its views are
     * nullable. Binding uses safe calls, so missing ids are skipped instead of failing.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val rootView : View? = itemView.findViewById(R.id.vehicle_details_small_layout)
        internal val moreInfoView : View? = itemView.findViewById(R.id.more_info)
        internal val image : ImageView? = itemView.findViewById(R.id.image)
        internal val model : TextView? = itemView.findViewById(R.id.model)
        internal val license : TextView? = itemView.findViewById(R.id.license)
        internal val distance : TextView? = itemView.findViewById(R.id.distance)
        internal val fuel : TextView? = itemView.findViewById(R.id.fuel)
        internal val availability : TextView? = itemView.findViewById(R.id.availability)
        internal val price : TextView? = itemView.findViewById(R.id.price)
        internal val includedCardImage: ImageView? = itemView.findViewById(R.id.included_card_image)
    }

}
