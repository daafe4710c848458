package de.torralix.fleetbutler.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.maps.model.LatLng
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.ChargingStation
import de.torralix.fleetbutler_sdk.models.ChargingStationsResponse
import org.json.JSONObject

/**
 * Charging stations near a position (suitable for the car, if given), nearest first, page by page.
 * Every answer ends the pull-to-refresh spinner of the list.
 */
class StationsAdapter(
    private var mLatLng: LatLng?,
    private val mCarId: Int?,
    private val mSwipeRefreshLayout: SwipeRefreshLayout?
) : PaginatedAdapter<ChargingStation, StationsAdapter.ViewHolder>() {

    fun setLocation(latLng: LatLng?) {
        mLatLng = latLng
    }

    override fun loadPage(context: Context, page: Int) {
        val builder = Api.ParamsForGetChargingStationsBuilder()
        mLatLng?.let {
            builder.setLat(it.latitude.toFloat())
            builder.setLng(it.longitude.toFloat())
        }
        builder.setCarId(mCarId)
        builder.setPage(page)
        Api.getInstance().getChargingStations(context, builder, object : BasicCallback<ChargingStationsResponse>(context) {
            override fun success(result: ChargingStationsResponse) {
                super.success(result)
                onSuccess(result.chargingStations, result.pagination)
            }

            override fun failure(error: Callback.Error, json: JSONObject?) {
                super.failure(error, json)
                onFailure(context, error, json)
            }

            override fun finished() {
                super.finished()
                mSwipeRefreshLayout?.isRefreshing = false
            }
        })
    }

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_title_value, parent, false))

    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false))

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        val station = mEntries[position]
        holder.icon?.setImageResource(R.drawable.ic_baseline_power_24)
        holder.title?.text = listOfNotNull(station.name, station.location?.let { PrintHelper.getAddressString(it) }).joinToString("\n")
        holder.itemView.setOnClickListener { mOnItemClickListener?.onItemClick(it, station) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val icon: ImageView? = itemView.findViewById(R.id.icon)
        internal val title: TextView? = itemView.findViewById(R.id.title)
    }
}
