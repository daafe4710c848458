/*
 * Drives the screen that confirms a booking of a station-based car: it reads the car, period,
 * scope, planned distance and extra options from the fragment arguments, fills the layout, asks
 * the Api for a price and, on confirm, sends a create-booking request. newInstance must supply the
 * arguments before onCreate reads them, and onCreateView calls setupViews before the period,
 * switch-mode and pricing steps, because those steps write to view fields that setupViews assigns.
 * Coupon, cost center, customer reference, terms checkbox and payment source state come from
 * ConfirmPurchaseFragment and are shared by pricing and booking. A successful booking is handed
 * back to the calling activity as a result extra.
 */
package de.torralix.fleetbutler.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.ConfirmPurchaseActivity
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.BookableExtrasHelper
import de.torralix.fleetbutler.helper.CarHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Attachment
import de.torralix.fleetbutler_sdk.models.BookableExtra
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.Car
import de.torralix.fleetbutler_sdk.models.Pricing
import de.torralix.fleetbutler_sdk.models.PricingResponse
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * This is used for confirming bookings of station based cars.
 *
 * Use [StationBasedConfirmBookingFragment.newInstance] to create instances of this
 * fragment.
 */
class StationBasedConfirmBookingFragment : ConfirmPurchaseFragment() {

    /**
     * Supplies the car id, legal documents, bookable extras, terms requirement and the fallback
     * pricing used when the pricing request fails.
     */
    private var mCar: Car? = null
    private var mFrom: Calendar? = null
    private var mUntil: Calendar? = null
    /**
     * Starts as false and is replaced in onCreate; true means a private booking, anything else is
     * treated as commercial.
     */
    private var mIsPrivate: Boolean? = false

    /**
     * A value of 0 is treated as no planned distance, so it is never sent to the Api.
     */
    private var mPlannedDistance: Int? = null
    /**
     * A value of -1 marks a normal booking; any other non-null value switches the screen to
     * takeover mode.
     */
    private var mTakeOverBookingId: Int? = null

    /**
     * Views
     */
    private var mPriceText: TextView? = null
    private var mPriceNotes: TextView? = null
    private var mPriceFootNotes: TextView? = null
    private var mFromText: TextView? = null
    private var mUntilText: TextView? = null
    private var mConfirmBookingButton: Button? = null
    private var mSwitchBookingModeLayout: View? = null
    private var mSwitchBookingModeCurrent: TextView? = null
    private var mSwitchBookingModeNew: TextView? = null
    private var mPrivacyStatementView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments every field keeps its default, and a later pricing request stops early
        // because the car id is null.
        if (arguments == null) {
            return
        }
        mCar = arguments?.getParcelable(ARGUMENT_CAR)
        // getSerializable returns null for a missing key, and the nullable cast lets that null
        // through.
        mFrom = arguments?.getSerializable(ARGUMENT_FROM) as Calendar?
        mUntil = arguments?.getSerializable(ARGUMENT_UNTIL) as Calendar?
        mIsPrivate = arguments?.getBoolean(ARGUMENT_IS_PRIVATE, false)

        // Bundle.getInt returns 0 for a missing key, so this ends up 0 rather than null when no
        // distance was stored.
        mPlannedDistance = arguments?.getInt(ARGUMENT_PLANNED_DISTANCE)
        mWithCostCenter = arguments?.getBoolean(ARGUMENT_WITH_COST_CENTER)
        mWithCustomerReference = arguments?.getBoolean(
            ARGUMENT_WITH_CUSTOMER_REFERENCE
        )
        // newInstance always stores this value, with -1 meaning no booking is being taken over.
        mTakeOverBookingId = arguments?.getInt(ARGUMENT_TAKEOVER_BOOKING_ID)
        mSelectedBookableExtras = arguments?.getIntegerArrayList(
            ARGUMENT_SELECTED_BOOKABLE_EXTRAS
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(
            R.layout.fragment_station_based_confirm_booking,
            container, false
        )
        val activity = activity
        // The title is changed only when the host is a ConfirmPurchaseActivity; any other host
        // keeps its own title.
        if (activity is ConfirmPurchaseActivity) {
            activity.setModalTitle(getString(R.string.confirm_booking_title))
        }
        var legalDocs: ArrayList<Attachment>? = null
        val legalDocuments = mCar?.legalDocuments
        // The attachment list is built only when the car has legal documents; otherwise null is
        // passed and the privacy statement stays as the layout defines it.
        if (legalDocuments != null && legalDocuments.size > 0) {
            legalDocs = CarHelper.getAttachmentsList(context,
                legalDocuments, mCar?.insurances)
        }
        val bookableExtras = BookableExtrasHelper.getBookableExtrasFromSelectedIds(
            mCar?.bookableExtras, mSelectedBookableExtras
        )
        // This must run before the two calls below, because they read the view fields it assigns.
        setupViews(v, legalDocs, bookableExtras,
            mCar?.pricing != null, mIsPrivate)
        setFromUntilCalendars(mFrom, mUntil)
        // Takeover mode applies only when a takeover id is present and is not -1.
        handleSwitchBookingModeLayout(mTakeOverBookingId != null &&
            mTakeOverBookingId != -1)
        // A null coupon lets the server detect a coupon on its own.
        updatePricing(null)
        // The confirm button starts enabled only when the terms checkbox is hidden; otherwise it
        // starts disabled here.
        enableActionView(mAcceptTermsAndConditions?.visibility == View.GONE)

        // analytics
        AnalyticsHelper.confirmBooking(mCar)
        return v
    }

    override fun setupViews(
        view: View,
        legalDocs: ArrayList<Attachment>?,
        selectedBookableExtras: List<BookableExtra>?,
        hasPricing: Boolean,
        isPrivate: Boolean?
    ) {
        super.setupViews(view, legalDocs, selectedBookableExtras, hasPricing,
            isPrivate)
        mPriceText = view.findViewById(R.id.price_text)
        mPriceNotes = view.findViewById(R.id.price_notes)
        mPriceFootNotes = view.findViewById(R.id.price_footnotes)
        mFromText = view.findViewById(R.id.from)
        mUntilText = view.findViewById(R.id.until)
        mSwitchBookingModeLayout =
            view.findViewById(R.id.switch_booking_mode_changes_layout)
        mSwitchBookingModeCurrent =
            view.findViewById(R.id.switch_booking_mode_current_mode)
        mSwitchBookingModeNew =
            view.findViewById(R.id.switch_booking_mode_new_mode)
        mPrivacyStatementView = view.findViewById(R.id.terms_and_conditions_statement)
        // The footnote stays hidden unless configurePricing later finds a private booking.
        mPriceFootNotes?.visibility = View.GONE
        if ((legalDocs != null) && legalDocs.size > 0) {
            mPrivacyStatementView?.visibility = View.VISIBLE
        }
        // A terms requirement takes precedence: the checkbox is shown and the privacy statement is
        // hidden, even when legal documents turned it on above.
        if (mCar?.requiresTermsAcceptance == true) {
            mPrivacyStatementView?.visibility = View.GONE
            mAcceptTermsAndConditions?.visibility = View.VISIBLE
        } else {
            mAcceptTermsAndConditions?.visibility = View.GONE
        }
        mConfirmBookingButton = view.findViewById(R.id.confirm)
        // The switch layout still has its inflated visibility here, because
        // handleSwitchBookingModeLayout runs later and then replaces this text in takeover mode.
        if (mCar?.pricing?.totalToPay != null &&
            mSwitchBookingModeLayout?.visibility != View.VISIBLE) {
            mConfirmBookingButton?.text =
                getString(R.string.confirm_booking_private_confirm_button)
        }
        mConfirmBookingButton?.setOnClickListener { book() }
    }

    private fun setFromUntilCalendars(from: Calendar?, until: Calendar?) {
        // Both ends are needed; if either is missing, the labels keep the layout text.
        if (from == null || until == null) {
            return
        }
        mFrom = from
        mUntil = until
        // The date goes on the first line and the time on the second.
        mFromText?.text = String.format("%s\n%s",
            PrintHelper.getDateString(mFrom),
            PrintHelper.getTimeString(mFrom))
        mUntilText?.text = String.format("%s\n%s",
            PrintHelper.getDateString(mUntil),
            PrintHelper.getTimeString(mUntil))
    }

    private fun handleSwitchBookingModeLayout(isVisible: Boolean) {
        mSwitchBookingModeLayout?.visibility = if (isVisible) View.VISIBLE
            else View.GONE
        if (isVisible) {
            val activity = activity
            if (activity is ConfirmPurchaseActivity) {
                activity.setModalTitle(
                    getString(R.string.booking_switch_mode_title)
                )
            }
            mConfirmBookingButton
                ?.setText(R.string.booking_switch_mode_button)
            // The current scope shown is the opposite of mIsPrivate and the new scope matches it;
            // for example, mIsPrivate true shows commercial becoming private.
            mSwitchBookingModeCurrent?.setText(
                if (mIsPrivate == true) {
                    R.string.booking_scope_commercial
                } else {
                    R.string.booking_scope_private
                }
            )
            mSwitchBookingModeNew?.setText(
                if (mIsPrivate == true) {
                    R.string.booking_scope_private
                } else {
                    R.string.booking_scope_commercial
                }
            )
        }
    }

    /**
     * Configures the pricing view
     */
    fun configurePricing(pricing: Pricing?) {
        // Without a total to pay nothing changes, so price, coupon and footnote views keep their
        // earlier state.
        if (pricing == null || pricing.totalToPay == null) {
            return
        }
        val price = pricing.totalToPay
        mSelectCoupon?.visibility = View.VISIBLE
        mPriceText?.visibility = View.VISIBLE
        // The trailing asterisk points to the footnote, which is filled only for private bookings.
        mPriceText?.text = String.format(Locale.getDefault(),
            "%s*", price.formatted)
        val pricingKmInfoString: String? = PrintHelper
            .getPricingKmInfoString(context, pricing)
        // The km note is shown only when the helper returns text; a null result does not hide a
        // note shown earlier.
        if (pricingKmInfoString != null) {
            mPriceNotes?.visibility = View.VISIBLE
            mPriceNotes?.text = pricingKmInfoString
        }
        if (mIsPrivate == true) {
            mPriceFootNotes?.visibility = View.VISIBLE
            mPriceFootNotes?.text = String.format(
                Locale.getDefault(),
                "*%s", context?.getString(
                    R.string.confirm_booking_price_private_disclaimer_text)
            )
        }
    }

    /**
     * Creates a station based car booking.
     */
    private fun book() {
        // Nothing happens and no progress is shown once the fragment is detached.
        val activity = activity ?: return
        showGlobalProgress()
        val builder = Api.ParamsForCreateBookingBuilder()
            .setCarId(mCar?.id)
            .setFrom(mFrom)
            .setUntil(mUntil)
            .setIsPrivate(mIsPrivate)
            .setBookableExtraIds(mSelectedBookableExtras)
        // A distance of 0 is not sent, which matches the pricing request so both use the same
        // parameters.
        if (mPlannedDistance != null && mPlannedDistance != 0) {
            builder.setPlannedDistance(mPlannedDistance!!.toFloat())
        }
        // A coupon code is sent only after a pricing response has marked a coupon as valid.
        if (mIsCouponValid) {
            builder.setCouponCode(mValidatedCoupon?.code)
        }
        if (mWithCostCenter == true) {
            val selectedCostCenter = mCostCenterSpinner?.selectedItem
            // Only a CostCenterEntry item supplies an id; any other selection sends no cost
            // center.
            if (selectedCostCenter is ConfirmPurchaseFragment.CostCenterEntry) {
                builder.setCostCenterId(selectedCostCenter.id)
            }
        }
        if (mWithCustomerReference == true) {
            // An empty reference is left out of the request instead of being sent as a blank
            // string.
            if (mCustomerReference?.text != null) {
                val customerReference = mCustomerReference?.text.toString()
                if (customerReference.isNotEmpty()) {
                    builder.setCustomerReference(customerReference)
                }
            }
        }
        // The checkbox state is sent only for cars that require terms acceptance.
        if (mCar?.requiresTermsAcceptance == true) {
            builder.setTermsAcceptance(mAcceptTermsAndConditions?.isChecked)
        }
        if (mCurrentSelectedPayinSource != null) {
            builder.setPayinSourceId(mCurrentSelectedPayinSource!!.id)
        }
        // Same test as in onCreateView, so the request is a takeover exactly when the screen shows
        // takeover mode.
        if (mTakeOverBookingId != null && mTakeOverBookingId != -1) {
            builder.setTakeoverBookingId(mTakeOverBookingId)
        }
        Api.getInstance().createBooking(activity, builder,
            object : BasicCallback<Booking>(activity) {
                // finishCurrentActivity dismisses the progress and returns the new booking to the
                // caller.
                override fun success(data: Booking) {
                    finishCurrentActivity(activity, data)
                }

                // The base callback handles the error first; the progress is then dismissed so the
                // user can retry.
                override fun failure(error: Callback.Error, errorDetails: JSONObject?) {
                    super.failure(error, errorDetails)
                    dismissGlobalProgress()
                }
            })
    }

    /**
     * Reloads the pricing from api because something has changed.
     *
     * @param couponCode - Should be null if auto detection should
     * be used. Otherwise it will be used to validate
     * the pricing.
     */
    override fun updatePricing(couponCode: String?) {
        val carId = mCar?.id ?: return
        val activity = activity ?: return
        showGlobalProgress()
        val builder = Api.ParamsForGetCarPricingBuilder()
            .setFrom(mFrom)
            .setUntil(mUntil)
            .setIsPrivate(mIsPrivate)
            .setBookableExtraIds(mSelectedBookableExtras)
        // A blank or whitespace-only code is not sent, but a non-blank code is sent untrimmed.
        if (!TextUtils.isEmpty(couponCode?.trim())) {
            builder.setCouponCode(couponCode)
        }
        if (mPlannedDistance != null && mPlannedDistance != 0) {
            builder.setPlannedDistance(mPlannedDistance!!.toFloat())
        }
        // Auto-apply is always on, so the server may attach a coupon even when none was entered.
        builder.setAutoApplyCoupon(true)
        Api.getInstance().getCarPricing(activity, carId, builder,
            object : BasicCallback<PricingResponse>(activity) {
                // A coupon counts as validated only if it carries a value; otherwise coupon usage
                // is switched off.
                override fun success(data: PricingResponse) {
                    super.success(data)
                    configurePricing(data.pricing)
                    val coupon = data.pricing?.coupon
                    if (coupon != null && coupon.value != null) {
                        mValidatedCoupon = coupon
                        updateCouponUsage(true)
                    } else {
                        updateCouponUsage(false)
                    }
                }

                // On failure the car's own pricing, if any, is shown instead, and coupon usage is
                // turned off.
                override fun failure(error: Callback.Error, errorDetails: JSONObject?) {
                    super.failure(error, errorDetails)
                    updateCouponUsage(false)
                    configurePricing(mCar?.pricing)
                }

                // Dismissing progress here rather than in success or failure keeps both paths from
                // duplicating the call.
                override fun finished() {
                    super.finished()
                    dismissGlobalProgress()
                }
            })
    }

    /**
     * Disables or enables the action view.
     */
    override fun enableActionView(isEnabled: Boolean) {
        // Does nothing when detached, because resolving the colour needs a context.
        val context = context ?: return
        mConfirmBookingButton?.setBackgroundColor(
            ContextCompat.getColor(
                context,
                if (isEnabled) {
                    R.color.colorAccent
                } else {
                    R.color.colorLightLightGray
                }
            )
        )
        mConfirmBookingButton?.isEnabled = isEnabled
    }

    /**
     * The booking defaults to null, and the result is then sent without a booking.
     */
    fun finishCurrentActivity(activity: Activity,
                              booking: Booking? = null) {
        dismissGlobalProgress()
        val intent = Intent()
        // setResult runs before finishing so the caller receives RESULT_OK together with the
        // booking under RESULT_CONFIRMED_BOOKING.
        intent.putExtra(RESULT_CONFIRMED_BOOKING, booking)
        activity.setResult(Activity.RESULT_OK, intent)
        if (activity is ConfirmPurchaseActivity) {
            activity.finishActivity()
        } else {
            // Any other host is closed with finishAffinity, which also finishes the activities
            // below it in the same task.
            activity.finishAffinity()
        }
    }

    /**
     * Always returns true for this screen.
     */
    override fun isFinishingActivityAllowed(): Boolean = true

    /**
     * These keys link newInstance to onCreate and the result intent to its caller, so a renamed
     * key must match on both sides.
     */
    companion object {
        const val RESULT_CONFIRMED_BOOKING = "RESULT_CONFIRMED_BOOKING"

        const val ARGUMENT_CAR = "ARGUMENT_CAR"
        const val ARGUMENT_FROM = "ARGUMENT_FROM"
        const val ARGUMENT_UNTIL = "ARGUMENT_UNTIL"
        const val ARGUMENT_IS_PRIVATE = "ARGUMENT_IS_PRIVATE"
        const val ARGUMENT_PLANNED_DISTANCE = "ARGUMENT_PLANNED_DISTANCE"
        const val ARGUMENT_WITH_COST_CENTER = "ARGUMENT_WITH_COST_CENTER"
        const val ARGUMENT_WITH_CUSTOMER_REFERENCE = "ARGUMENT_WITH_CUSTOMER_REFERENCE"
        const val ARGUMENT_TAKEOVER_BOOKING_ID = "ARGUMENT_TAKEOVER_BOOKING_ID"
        const val ARGUMENT_SELECTED_BOOKABLE_EXTRAS =
            "ARGUMENT_SELECTED_BOOKABLE_EXTRAS"

        /**
         * Creates a new instance of StationBasedConfirmBookingFragment
         */
        fun newInstance(
            car: Car?,
            from: Calendar?,
            until: Calendar?,
            isPrivate: Boolean,
            plannedDistance: Int,
            withCostCenter: Boolean,
            withCustomerReference: Boolean,
            takeOverBookingId: Int,
            selectedBookableExtras: ArrayList<Int>?
        ): StationBasedConfirmBookingFragment {
            // Every parameter is stored, even null ones; pass -1 as the takeover id and 0 as the
            // distance when they do not apply.
            val f = StationBasedConfirmBookingFragment()
            val args = Bundle()
            args.putParcelable(ARGUMENT_CAR, car)
            args.putSerializable(ARGUMENT_FROM, from)
            args.putSerializable(ARGUMENT_UNTIL, until)
            args.putBoolean(ARGUMENT_IS_PRIVATE, isPrivate)
            args.putInt(ARGUMENT_PLANNED_DISTANCE, plannedDistance)
            args.putBoolean(ARGUMENT_WITH_COST_CENTER, withCostCenter)
            args.putBoolean(ARGUMENT_WITH_CUSTOMER_REFERENCE,
                withCustomerReference)
            args.putInt(ARGUMENT_TAKEOVER_BOOKING_ID, takeOverBookingId)
            args.putIntegerArrayList(ARGUMENT_SELECTED_BOOKABLE_EXTRAS,
                selectedBookableExtras)
            f.arguments = args
            return f
        }
    }
}
