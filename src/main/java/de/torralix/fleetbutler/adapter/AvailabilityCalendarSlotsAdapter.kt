package de.torralix.fleetbutler.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.AvailabilitySlot
import de.torralix.fleetbutler_sdk.models.AvailabilitySlotsResponse
import org.json.JSONObject
import java.util.Calendar

/**
 * The free and booked time slots of one car, page by page, under a sticky header per day. Tapping
 * a free slot asks the listener to choose a time inside it.
 */
class AvailabilityCalendarSlotsAdapter(context: Context, private val mCarId: Int, private val mIsPrivate: Boolean) :
    PaginatedAdapter<AvailabilitySlot, RecyclerView.ViewHolder>(), StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    interface OnChooseTimeClickListener {
        fun onChooseTimeClicked(from: Calendar?, until: Calendar?, slot: AvailabilitySlot, isDefaultOnUntilMode: Boolean, carId: Int)
    }

    private var mOnChooseTimeClickListener: OnChooseTimeClickListener? = null

    fun setOnChooseTimeClickListener(listener: OnChooseTimeClickListener?) {
        mOnChooseTimeClickListener = listener
    }

    override fun loadPage(context: Context, page: Int) {
        val builder = Api.ParamsForGetCarAvailabilityBuilder()
        builder.setIsPrivate(mIsPrivate)
        builder.setPage(page)
        Api.getInstance().getCarAvailability(context, mCarId, builder, object : BasicCallback<AvailabilitySlotsResponse>(context) {
            override fun success(result: AvailabilitySlotsResponse) {
                super.success(result)
                onSuccess(result.availabilitySlots, result.pagination)
            }

            override fun failure(error: Callback.Error, json: JSONObject?) {
                super.failure(error, json)
                onFailure(context, error, json)
            }
        })
    }

    override fun onCreateEntryViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_title_value, parent, false)) {}

    override fun onCreateLoadingViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false)) {}

    override fun onBindEntryViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val slot = mEntries[position]
        val context = holder.itemView.context
        val isAvailable = slot.available == true
        holder.itemView.findViewById<View>(R.id.icon).visibility = View.GONE
        holder.itemView.findViewById<TextView>(R.id.title).apply {
            text = if (slot.until == null) "${PrintHelper.getTimeString(slot.from) ?: ""} – ${context.getString(R.string.availability_calendar_open_ended_slot_label)}"
                else "${PrintHelper.getTimeString(slot.from) ?: ""} – ${PrintHelper.getShortDateTimeString(slot.until) ?: ""}"
            setTextColor(ContextCompat.getColor(context, if (isAvailable) R.color.colorTextDark else R.color.colorTextDisabled))
        }
        holder.itemView.findViewById<TextView>(R.id.value).text = if (isAvailable) context.getString(R.string.common_select) else null
        holder.itemView.setOnClickListener(if (isAvailable) View.OnClickListener {
            mOnChooseTimeClickListener?.onChooseTimeClicked(null, null, slot, false, mCarId)
        } else null)
        holder.itemView.isClickable = isAvailable
    }

    /** One header per calendar day of the slot's start; the loading row has none. */
    override fun getHeaderId(position: Int): Long {
        val from = mEntries.getOrNull(position)?.from ?: return -1
        return from.get(Calendar.YEAR) * 1000L + from.get(Calendar.DAY_OF_YEAR)
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_entry_general_header, parent, false)) {}

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = PrintHelper.getDateString(mEntries.getOrNull(position)?.from)
    }
}
