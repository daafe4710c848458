/*
 * Shows the user's pay-in sources in a paged RecyclerView list, built on PaginatedAdapter.
 * loadPage asks the API for one page, including unavailable sources, and hands the result to the
 * base class's onSuccess or onFailure, while the base class drives the entry and loading view
 * holders. Binding greys out unavailable sources and switches behaviour on the constructor flag.
 * In selection mode a row click picks an available source; otherwise the row stays passive and a
 * more-options control is shown. Both kinds of click go to the inherited mOnItemClickListener with
 * the bound source.
 */
package de.torralix.fleetbutler.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.EnumPayinSourceAvailability
import de.torralix.fleetbutler_sdk.models.PayinSource
import de.torralix.fleetbutler_sdk.models.PayinSourceResponse

import org.json.JSONObject

class PayInSourcesAdapter(private var mIsInPayinSourceSelectionMode: Boolean = false) : PaginatedAdapter<PayinSource, PayInSourcesAdapter.ViewHolder>() {

    override fun loadPage(context: Context, page: Int) {
        Api.getInstance().getPayinSources(context, Api.ParamsForGetPayinSourcesBuilder().apply {
            setPage(page)
            // Unavailable sources are requested too, so they show up greyed out and, in selection
            // mode, cannot be picked.
            setIncludeUnavailable(true)
        }, object : BasicCallback<PayinSourceResponse>(context) {
            override fun success(payinSourceResponse: PayinSourceResponse) {
                super.success(payinSourceResponse)
                onSuccess(payinSourceResponse.payinSources, payinSourceResponse.pagination)
            }

            override fun failure(error: Callback.Error, json: JSONObject?) {
                super.failure(error, json)
                onFailure(context, error, json)
            }
        })
    }


    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_entry_pay_in_source, parent, false)
        return ViewHolder(view)
    }

    /**
     * The loading row reuses ViewHolder, so any id missing from the inflated layout leaves the
     * matching field null, which is why binding reaches the optional views through safe calls.
     */
    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_entry_loading, parent, false)
        return ViewHolder(view)
    }

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        val source = mEntries[position]
        // Binding stops if the title view was not found, since the context comes from it.
        val context = holder.payInSourceTitle?.context ?: return
        // Available sources get dark and light text; any other availability, including null, gets
        // light gray for both lines.
        val primaryTextColor = ContextCompat.getColor(context, if (source.availability == EnumPayinSourceAvailability.AVAILABLE) R.color.colorTextDark else R.color.colorLightGray)
        val secondaryTextColor = ContextCompat.getColor(context, if (source.availability == EnumPayinSourceAvailability.AVAILABLE) R.color.colorTextLight else R.color.colorLightGray)
        val title = PrintHelper.getPayinSourceTitle(context, source)
        // Each optional view is reset to GONE before it can be shown again, because a recycled
        // holder may still carry the previous source's state.
        holder.payInSourceTitle.visibility = View.GONE
        holder.payInSourceTitle.setTextColor(primaryTextColor)
        if (!TextUtils.isEmpty(title)) {
            holder.payInSourceTitle.visibility = View.VISIBLE
            holder.payInSourceTitle.text = title
        }
        holder.payInSourceOwnerName?.visibility = View.GONE
        holder.payInSourceOwnerName?.setTextColor(secondaryTextColor)
        source.ownerName?.let {
            holder.payInSourceOwnerName?.visibility = View.VISIBLE
            holder.payInSourceOwnerName?.text = it
        }

        holder.payInSourcePrimaryIndicator?.visibility = View.GONE
        // The primary marker appears only outside selection mode and only when primary is true;
        // false or null keeps it hidden.
        if (!mIsInPayinSourceSelectionMode) {
            source.primary?.let {
                if (it) {
                    holder.payInSourcePrimaryIndicator?.visibility = View.VISIBLE
                } else {
                    holder.payInSourcePrimaryIndicator?.visibility = View.GONE
                }
            }
        }

        if (mIsInPayinSourceSelectionMode) {
            holder.payInSourceMoreOptions?.visibility = View.GONE
            // Only available sources become clickable rows, so an unavailable card shows greyed
            // and ignores row taps.
            if (source.availability == EnumPayinSourceAvailability.AVAILABLE) {
                holder.rootView?.isClickable = true
                holder.rootView?.setOnClickListener { mOnItemClickListener?.onItemClick(it, source) }
            } else {
                holder.rootView?.isClickable = false
            }
        } else {
            holder.rootView?.isClickable = false
            holder.payInSourceMoreOptions?.visibility = View.VISIBLE
        }
        // This is set in every mode, but in selection mode the control is GONE, so it only fires
        // outside that mode.
        holder.payInSourceMoreOptions?.setOnClickListener { mOnItemClickListener?.onItemClick(it, source) }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val rootView = itemView.findViewById<View>(R.id.layout_payin_source_item)
        internal val payInSourceTitle = itemView.findViewById<TextView>(R.id.title)
        internal val payInSourceOwnerName = itemView.findViewById<TextView?>(R.id.owner_name)
        internal val payInSourceMoreOptions = itemView.findViewById<View?>(R.id.more_options)
        internal val payInSourcePrimaryIndicator = itemView.findViewById<View?>(R.id.primary_indicator)
    }
}
