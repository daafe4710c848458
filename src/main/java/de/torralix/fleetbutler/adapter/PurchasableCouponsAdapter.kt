/*
 * Shows coupons the user can buy in a paged RecyclerView list built on PaginatedAdapter. loadPage
 * fetches one page of buyable coupons. After BasicCallback's own handling runs, it hands the
 * coupons and pagination to the base class's onSuccess, or the error to onFailure. Each entry row
 * shows the label, validity, optional description, value and price. A tap anywhere on the row
 * passes the coupon to the inherited mOnItemClickListener.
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
import de.torralix.fleetbutler_sdk.models.BuyableCoupon
import de.torralix.fleetbutler_sdk.models.BuyableCouponsResponse

import org.json.JSONObject

class PurchasableCouponsAdapter : PaginatedAdapter<BuyableCoupon, PurchasableCouponsAdapter.ViewHolder>() {

    override fun loadPage(context: Context, page: Int) {
        Api.getInstance().getBuyableCoupons(context, Api.ParamsForGetBuyableCouponsBuilder().apply {
            setPage(page)
        }, object : BasicCallback<BuyableCouponsResponse>(context) {
            override fun success(buyableCouponsResponse: BuyableCouponsResponse) {
                super.success(buyableCouponsResponse)
                onSuccess(buyableCouponsResponse.buyableCoupons, buyableCouponsResponse.pagination)
            }

            override fun failure(error: Callback.Error, json: JSONObject?) {
                super.failure(error, json)
                onFailure(context, error, json)
            }
        })
    }


    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_entry_purchasable_coupon, parent, false)
        return ViewHolder(view)
    }

    /**
     * The loading row reuses ViewHolder, so any id missing from that layout leaves the matching
     * field null.
     */
    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_entry_loading, parent, false)
        return ViewHolder(view)
    }

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        val couponInformation = mEntries[position]
        // Binding stops if no title view was found, since the context is taken from it.
        val context = holder.title?.context ?: return
        holder.title.text = couponInformation.label
        holder.validityDuration?.text = couponInformation.validityPeriod?.formatted
        // The description is hidden first so a recycled row keeps no text from an earlier coupon,
        // and it is shown only when this coupon has one.
        holder.description?.visibility = View.GONE
        couponInformation.description?.let {
            holder.description?.visibility = View.VISIBLE
            holder.description?.text = it
        }
        holder.value?.text = couponInformation.value?.formatted
        // The formatted total to pay is inserted into the button's string resource as its format
        // argument.
        holder.purchaseButton?.text = context.getString(R.string.purchase_discount_code_button_title, couponInformation.totalToPay?.formatted)
        holder.rootView?.setOnClickListener { mOnItemClickListener?.onItemClick(it, couponInformation) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val rootView = itemView.findViewById<View>(R.id.layout_purchasable_coupon_item)
        internal val validityDuration = itemView.findViewById<TextView?>(R.id.coupon_validity_duration)
        internal val title = itemView.findViewById<TextView>(R.id.coupon_title)
        internal val description = itemView.findViewById<TextView?>(R.id.coupon_description)
        internal val value = itemView.findViewById<TextView?>(R.id.coupon_value)
        internal val purchaseButton = itemView.findViewById<TextView?>(R.id.purchase_button)
    }
}
