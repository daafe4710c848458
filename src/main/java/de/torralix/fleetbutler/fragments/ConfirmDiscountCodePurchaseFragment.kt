/*
 * Shows a confirmation screen for buying a discount code, built on the views that
 * ConfirmPurchaseFragment provides. The coupon arrives as a parcelable argument and is read in
 * onCreate. When onCreateView runs setupViews, the coupon fills the price, title, validity, value
 * and optional description fields. Tapping the confirm button sends the coupon id, the terms
 * checkbox state and the selected payin source to buyCouponCode. A successful purchase closes the
 * hosting activity with RESULT_OK.
 */
package de.torralix.fleetbutler.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.ConfirmPurchaseActivity
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.Attachment
import de.torralix.fleetbutler_sdk.models.BookableExtra
import de.torralix.fleetbutler_sdk.models.BuyableCoupon
import de.torralix.fleetbutler_sdk.models.Coupon

class ConfirmDiscountCodePurchaseFragment : ConfirmPurchaseFragment() {

    /**
     * Stays null when the fragment has no arguments, and every read of it is null-safe.
     */
    private var mCoupon: BuyableCoupon? = null

    private var mConfirmPurchaseButton: Button? = null

    private var mPriceText: TextView? = null

    companion object {
        const val ARGUMENT_COUPON = "ARGUMENT_COUPON"

        /**
         * Puts the coupon in the arguments Bundle so onCreate can read it back under
         * ARGUMENT_COUPON.
         */
        fun newInstance(coupon: BuyableCoupon): ConfirmDiscountCodePurchaseFragment {
            val fragment = ConfirmDiscountCodePurchaseFragment()
            val args = Bundle()
            args.putParcelable(ARGUMENT_COUPON, coupon)
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments == null) {
            return
        }
        mCoupon = arguments?.getParcelable(ARGUMENT_COUPON)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_confirm_discount_code_purchase, container, false)
        // Copies the coupon's legal documents into an ArrayList, which is the type setupViews
        // takes, and passes no bookable extras, with pricing and private both set to true.
        setupViews(view, mCoupon?.legalDocuments?.let { java.util.ArrayList(it) }, null, true, true)
        mConfirmPurchaseButton = view.findViewById(R.id.confirm_purchase)
        mConfirmPurchaseButton?.setOnClickListener {
            // Converts the numeric id to a String and makes no request when the coupon or its id
            // is null.
            mCoupon?.id?.let { it1 -> confirmPurchase(it1.toString()) }
        }
        return view
    }

    override fun setupViews(
        view: View,
        legalDocs: ArrayList<Attachment>?,
        selectedBookableExtras: List<BookableExtra>?,
        hasPricing: Boolean,
        isPrivate: Boolean?
    ) {
        super.setupViews(view, legalDocs, selectedBookableExtras, hasPricing, isPrivate)
        mPriceText = view.findViewById(R.id.price_text)
        // Hides the base class's coupon picker, since the item being bought is itself a coupon.
        mSelectCoupon?.visibility = View.GONE
        mPriceText?.text = mCoupon?.totalToPay?.formatted
        mAcceptTermsAndConditions?.text = getString(R.string.discount_code_purchase_confirm_terms_of_use_accept_label)

        val couponDurationText = view.findViewById<TextView>(R.id.coupon_validity_duration)
        val couponTitle = view.findViewById<TextView>(R.id.coupon_title)
        val couponDescription = view.findViewById<TextView>(R.id.coupon_description)
        val couponValue = view.findViewById<TextView>(R.id.coupon_value)

        couponTitle?.text = mCoupon?.label
        couponDurationText?.text = context?.getString(
            R.string.coupon_valid_for_text,
            mCoupon?.validityPeriod?.formatted
        )
        // The description is hidden first and shown only when the coupon has a non-null
        // description.
        couponDescription?.visibility = View.GONE
        val couponDescriptionText = mCoupon?.description
        if (couponDescriptionText != null) {
            couponDescription?.visibility = View.VISIBLE
            couponDescription?.text = couponDescriptionText
        }
        couponValue?.text = mCoupon?.value?.formatted

        // Confirm button starts disabled
        enableActionView(false)
    }

    /**
     * Uses the accent background when enabled and the light gray background when disabled. Without
     * a context, neither the colour nor the enabled state changes.
     */
    override fun enableActionView(isEnabled: Boolean) {
        val ctx = context
        if (ctx != null) {
            mConfirmPurchaseButton?.setBackgroundColor(
                ContextCompat.getColor(
                    ctx,
                    if (isEnabled) R.color.colorAccent else R.color.colorLightLightGray
                )
            )
            mConfirmPurchaseButton?.isEnabled = isEnabled
        }
    }

    private fun confirmPurchase(couponId: String) {
        // The progress shown here is dismissed in the callback's finished override.
        showGlobalProgress()
        val params = Api.ParamsForBuyCouponCodeBuilder()
        // Terms acceptance is set only when the checkbox view exists, and the payin source id only
        // when a source with an id is selected.
        mAcceptTermsAndConditions?.let { params.setTermsAcceptance(it.isChecked) }
        mCurrentSelectedPayinSource?.id?.let { params.setPayinSourceId(it) }
        // The purchase request is sent only while the fragment is attached to an activity.
        activity?.let {activity ->
            Api.getInstance().buyCouponCode(activity, couponId, params,
                object: BasicCallback<Coupon>(activity) {
                    override fun success(t: Coupon) {
                        super.success(t)
                        finishCurrentActivity(activity)
                    }

                    override fun finished() {
                        super.finished()
                        dismissGlobalProgress()
                    }
                }
            )
        }
    }

    /**
     * Sets RESULT_OK before closing so that the caller receives the success result.
     * ConfirmPurchaseActivity closes through its own finishActivity, and any other activity closes
     * through finish.
     */
    internal fun finishCurrentActivity(activity: Activity) {
        activity.setResult(Activity.RESULT_OK)
        if (activity is ConfirmPurchaseActivity) {
            activity.finishActivity()
        } else {
            activity.finish()
        }
    }

    /**
     * Always returns true.
     */
    override fun isFinishingActivityAllowed(): Boolean {
        return true
    }
}
