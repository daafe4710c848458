/*
 * Pages through the drivers' logs of the booking given at construction and binds each log as a row
 * titled by its kind with its purpose as the value. Row taps go to the base adapter's item
 * listener with the log; long presses use the context menu listener set here. The booking is
 * fixed, so every page is requested for the same booking id.
 */
package de.torralix.fleetbutler.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.DriversLog
import de.torralix.fleetbutler_sdk.models.DriversLogsResponse
import de.torralix.fleetbutler_sdk.models.EnumDriversLogKind
import org.json.JSONObject

/**
 * The drivers' logs of one booking, page by page. Each row carries its log as the tag
 * R.id.drivers_log_kind, where the context menu of the hosting fragment reads it.
 */
class DriversLogsAdapter(private val mBooking: Booking) : PaginatedAdapter<DriversLog, DriversLogsAdapter.ViewHolder>() {

    /**
     * Applied to rows as they are bound, so it must be set before binding; rows bound earlier keep
     * the previous listener until they are bound again.
     */
    private var mOnCreateContextMenuListener: View.OnCreateContextMenuListener? = null

    fun setOnCreateContextMenuListener(listener: View.OnCreateContextMenuListener?) {
        mOnCreateContextMenuListener = listener
    }

    override fun loadPage(context: Context, page: Int) {
        val builder = Api.ParamsForGetDriversLogsBuilder()
        builder.setPage(page)
        // Both callbacks call super first, then hand the page or the error to the base adapter.
        Api.getInstance().getDriversLogs(context, mBooking.id, builder, object : BasicCallback<DriversLogsResponse>(context) {
            override fun success(result: DriversLogsResponse) {
                super.success(result)
                onSuccess(result.driversLogs, result.pagination)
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
        val log = mEntries[position]
        holder.icon?.visibility = View.GONE
        // Order matters: an incomplete or kind-less log shows as incomplete even with kind
        // OFFICIAL, and any kind other than OFFICIAL or DRIVE_HOME falls through to personal.
        holder.title?.setText(when {
            log.incomplete == true || log.kind == null -> R.string.drivers_logs_kind_incomplete
            log.kind == EnumDriversLogKind.OFFICIAL -> R.string.drivers_logs_kind_official
            log.kind == EnumDriversLogKind.DRIVE_HOME -> R.string.drivers_logs_kind_drive_home
            else -> R.string.drivers_logs_kind_personal
        })
        holder.value?.text = log.purpose
        // Set on every bind, so a recycled row always points to the log it now shows, not to the
        // one it showed before.
        holder.itemView.setTag(R.id.drivers_log_kind, log)
        holder.itemView.setOnCreateContextMenuListener(mOnCreateContextMenuListener)
        holder.itemView.setOnClickListener { mOnItemClickListener?.onItemClick(it, log) }
    }

    /**
     * The loading row uses this holder too, where these ids may be missing, hence the nullable
     * fields.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val icon: View? = itemView.findViewById(R.id.icon)
        internal val title: TextView? = itemView.findViewById(R.id.title)
        internal val value: TextView? = itemView.findViewById(R.id.value)
    }
}
