/*
 * Turns the fixed search options given at construction into car-list request parameters for each
 * page, passes results and errors to the paginated base adapter, and binds each car as a row with
 * picture, name and licence plate, and either its price or its next free start. The options never
 * change after construction, so a different search needs a new adapter. Row taps go to the base
 * adapter's item listener together with the car.
 */
package de.torralix.fleetbutler.adapter

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.libraries.places.api.model.Place
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.models.GraphitiParking
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Car
import de.torralix.fleetbutler_sdk.models.CarsResponse
import de.torralix.fleetbutler_sdk.models.EnumCarsOrder
import org.json.JSONObject
import java.util.Calendar

/**
 * The search result list: cars for the searched window and filters, page by page, ordered as
 * asked. The position for the distance comes from the chosen place, else the user's last known
 * location. An unavailable car (when those are included) shows when it is free again.
 */
class CarsAdapter(
    private val mFrom: Calendar?,
    private val mUntil: Calendar?,
    private val mIsPrivate: Boolean,
    private val mPlannedDistance: Int,
    private val mLastKnownLocation: Location?,
    private val mFilteredPlace: Place?,
    private val mParking: GraphitiParking?,
    private val mVehicleCategories: ArrayList<VehicleFilterSettingsAdapter.VehicleFilterSettingsItem>?,
    private val mCarFeatures: ArrayList<VehicleFilterSettingsAdapter.VehicleFilterSettingsItem>?,
    private val mIsIncludingUnavailableCars: Boolean,
    private val mOrderListBy: EnumCarsOrder
) : PaginatedAdapter<Car, CarsAdapter.ViewHolder>() {

    override fun loadPage(context: Context, page: Int) {
        val builder = Api.ParamsForGetCarsBuilder()
        // Unset values stay out of the request: a null would be sent as a filter value.
        mFrom?.let { builder.setFrom(it) }
        mUntil?.let { builder.setUntil(it) }
        builder.setIsPrivate(mIsPrivate)
        // A planned distance of 0 or less means none was given and is left out of the request.
        if (mPlannedDistance > 0) {
            builder.setPlannedDistance(mPlannedDistance)
        }
        val placeLatLng = mFilteredPlace?.latLng
        // A chosen place wins over the device location; with neither, no position is sent.
        if (placeLatLng != null) {
            builder.setLat(placeLatLng.latitude.toFloat())
            builder.setLng(placeLatLng.longitude.toFloat())
        } else if (mLastKnownLocation != null) {
            builder.setLat(mLastKnownLocation.latitude.toFloat())
            builder.setLng(mLastKnownLocation.longitude.toFloat())
        }
        // The parking filter goes by id only, so a parking without an id adds no filter.
        mParking?.id?.let { builder.setParkingId(it) }
        // Empty filter lists are treated like absent ones, so no empty id list is sent.
        mVehicleCategories?.takeIf { it.isNotEmpty() }?.let {
            builder.setVehicleCategoryIds(VehicleFilterSettingsAdapter.VehicleFilterSettingsItem.getFilterIdsList(it))
        }
        mCarFeatures?.takeIf { it.isNotEmpty() }?.let {
            builder.setCarFeatureIds(VehicleFilterSettingsAdapter.VehicleFilterSettingsItem.getFilterIdsList(it))
        }
        // Both of these, unlike the optional filters above, are sent on every page.
        builder.setIncludeUnavailableCars(mIsIncludingUnavailableCars)
        builder.setOrder(mOrderListBy)
        builder.setPage(page)
        // Both callbacks call super first, so BasicCallback's handling runs before the base
        // adapter updates its entries or error state.
        Api.getInstance().getCars(context, builder, object : BasicCallback<CarsResponse>(context) {
            override fun success(result: CarsResponse) {
                super.success(result)
                onSuccess(result.cars, result.pagination)
            }

            override fun failure(error: Callback.Error, json: JSONObject?) {
                super.failure(error, json)
                onFailure(context, error, json)
            }
        })
    }

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_title_value, parent, false))

    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false))

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        val car = mEntries[position]
        val context = holder.itemView.context
        // The thumbnail is preferred over the full image. Without any image, clearing the view
        // cancels a pending Glide load from a recycled holder, so an earlier car's picture cannot
        // arrive afterwards over the fallback icon.
        holder.icon?.let { icon ->
            val imageUrl = car.image?.thumbUrl ?: car.image?.url
            if (imageUrl != null) Glide.with(icon).load(imageUrl).into(icon) else {
                Glide.with(icon).clear(icon)
                icon.setImageResource(R.drawable.ic_booking_car)
            }
        }
        // Missing label or plate is skipped: label and plate give two lines, only a plate gives
        // one line with no blank line above it.
        holder.title?.text = listOfNotNull(car.label, car.license).joinToString("\n")
        // Only a car explicitly unavailable with a known next start shows "from" plus that start;
        // every other car shows its formatted total, which is null when pricing is missing.
        holder.value?.text = if (car.available == false && car.availableFrom != null)
            "${context.getString(R.string.common_from)} ${PrintHelper.getShortDateTimeString(car.availableFrom)}"
        else car.pricing?.totalToPay?.formatted
        // The listener is read at click time, so one set after binding still receives the tap.
        holder.itemView.setOnClickListener { mOnItemClickListener?.onItemClick(it, car) }
    }

    /**
     * The same holder type also wraps the loading row, where these ids may be absent, so each view
     * is nullable and every use is null-safe.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val icon: ImageView? = itemView.findViewById(R.id.icon)
        internal val title: TextView? = itemView.findViewById(R.id.title)
        internal val value: TextView? = itemView.findViewById(R.id.value)
    }
}
