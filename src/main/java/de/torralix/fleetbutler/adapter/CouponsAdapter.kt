/*
 * Loads coupons from the wallet endpoint page by page and shows each one as a list row. loadPage
 * builds the request, then hands the response's coupons and pagination to onSuccess, or the error
 * to onFailure. Both are inherited from PaginatedAdapter, which keeps the rows in mEntries for
 * binding. One selection-mode flag drives two things: whether the request keeps team scope, and
 * whether rows are clickable and report their coupon to mOnItemClickListener.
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
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Coupon
import de.torralix.fleetbutler_sdk.models.CouponsResponse

import org.json.JSONObject

class CouponsAdapter @JvmOverloads constructor(private var mIsInSelectionMode: Boolean = false) : PaginatedAdapter<Coupon, CouponsAdapter.ViewHolder>() {

    override fun loadPage(context: Context, page: Int) {
        val builder = Api.ParamsForGetCouponsInWalletBuilder()
        builder.page = page
        // The flag is inverted: outside selection mode team scope is ignored, and in selection
        // mode it applies.
        builder.isIgnoreTeamScope = !mIsInSelectionMode

        Api.getInstance().getCouponsInWallet(context, builder, object : BasicCallback<CouponsResponse>(context) {
            override fun success(result: CouponsResponse) {
                // The BasicCallback handling runs before the page reaches the adapter's base
                // class.
                super.success(result)
                onSuccess(result.coupons, result.pagination)
            }

            override fun failure(error: Callback.Error, json: JSONObject?) {
                super.failure(error, json)
                onFailure(context, error, json)
            }
        })
    }

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.list_entry_coupon, parent, false)
        return ViewHolder(view)
    }

    /**
     * The loading row reuses ViewHolder, so any id missing from this layout simply leaves that
     * nullable field null.
     */
    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.list_entry_loading, parent, false)
        return ViewHolder(view)
    }

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        val entry = mEntries[position]
        // Without the title view there is no context for the string resources, so the row is left
        // unbound.
        val context = holder.title?.context ?: return

        // Coupon data
        holder.title?.text = entry.label
        // A null date string is shown as "-".
        holder.validUntil?.text = context.getString(R.string.coupon_valid_until_text, PrintHelper.getDateString(entry.validUntil) ?: "-")

        // Description text
        holder.description?.visibility = View.GONE
        // The view was hidden just above so a recycled row drops another coupon's description; it
        // is shown again only when this coupon has one.
        val description = entry.description
        if (description != null) {
            holder.description?.visibility = View.VISIBLE
            holder.description?.text = description
        }

        // Formatted value
        holder.value?.text = entry.value?.formatted

        // OnClickListener if in selection mode
        if (mIsInSelectionMode) {
            holder.rootView?.apply {
                isClickable = true
                // The listener captures this row's entry, so each rebind replaces it with the
                // coupon now at this position.
                setOnClickListener {
                    mOnItemClickListener?.onItemClick(it, entry)
                }
            }
        } else {
            holder.rootView?.isClickable = false
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val rootView: View? = itemView.findViewById(R.id.layout_coupon_item)
        internal val validUntil: TextView? = itemView.findViewById(R.id.coupon_valid_until)
        internal val title: TextView? = itemView.findViewById(R.id.coupon_title)
        internal val description: TextView? = itemView.findViewById(R.id.coupon_description)
        internal val value: TextView? = itemView.findViewById(R.id.coupon_value)
    }
}
