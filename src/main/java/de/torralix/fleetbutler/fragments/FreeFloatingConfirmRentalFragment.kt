/*
 * Confirms a free-floating vehicle rental and unlocks the vehicle remotely when the user completes
 * a slide gesture. Completing the slide shows a connection-log overlay hosted by a
 * ConnectionProgressFragment. It then reads the user's location and posts an unlock_vehicle call.
 * On success the call records mIsActionSucceeded and mBookingId, and when the overlay's progress
 * finishes the listener shows either success or a reset slider. The overlay's done button then
 * loads the booking and its damage protocol, opens the booking steps screen and finishes the host
 * activity with RESULT_OK. Coupon and payin-source state come from the ConfirmPurchaseFragment
 * superclass.
 */
package de.torralix.fleetbutler.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.github.florent37.viewanimator.ViewAnimator
import com.hypertrack.hyperlog.HyperLog
import com.ncorti.slidetoact.SlideToActView

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.BookingStartedStepsActivity
import de.torralix.fleetbutler.activities.ConfirmPurchaseActivity
import de.torralix.fleetbutler.activities.TariffsActivity
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.api.GraphitiBasicCallback
import de.torralix.fleetbutler.helper.CarHelper
import de.torralix.fleetbutler.helper.CustomGraphicsProvider
import de.torralix.fleetbutler.helper.CustomTextProvider
import de.torralix.fleetbutler.helper.DamageHelper
import de.torralix.fleetbutler.helper.ErrorHelper
import de.torralix.fleetbutler.helper.LocationManagerHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.models.GraphitiBooking
import de.torralix.fleetbutler.models.GraphitiGenericResponse
import de.torralix.fleetbutler.models.GraphitiValidationError
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler.models.ParamsForGraphitiCallBuilder
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Attachment
import de.torralix.fleetbutler_sdk.models.BookableExtra
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.Car
import de.torralix.fleetbutler_sdk.models.DamageProtocol
import de.torralix.fleetbutler_sdk.models.Location

import java.util.Locale

import org.json.JSONObject

class FreeFloatingConfirmRentalFragment : ConfirmPurchaseFragment() {

    private var mVehicle: GraphitiVehicle? = null
    /**
     * Set only when the damage protocol request succeeds. The finished callback reads it to decide
     * whether the protocol extra goes into the steps intent.
     */
    var mFetchedDamageProtocol: DamageProtocol? = null
    private var mConfirmIcon: ImageView? = null
    private var mUnlockProgress: ProgressBar? = null

    private var mConnectionProgressFrame: FrameLayout? = null
    private var mConnectionProgressFragment: ConnectionProgressFragment? = null

    /**
     * Stays false when the fragment has no arguments. Otherwise it holds the bundle value, which
     * Bundle.getBoolean reports as false when the key is missing.
     */
    private var mIsPrivate: Boolean? = false

    /**
     * Set to true only in the unlock request's success callback. onProgressCompleted reads it to
     * choose between the success state and the failed slider state.
     */
    private var mIsActionSucceeded = false
    /**
     * Booking id from the unlock response. When it is null, handleBookingStarted skips both
     * fetches and just finishes the activity without a booking.
     */
    private var mBookingId: Int? = null

    // views
    private var mUnlockVehicleSlider: SlideToActView? = null
    private var mPriceText: TextView? = null
    private var mPriceBaseFee: TextView? = null
    private var mPriceKm: TextView? = null

    companion object {

        /**
         * ARGUMENT_VEHICLE and ARGUMENT_IS_PRIVATE are fragment argument keys. ARGUMENT_BOOKING is
         * the extra key used both for the steps intent and for the activity result.
         */
        const val ARGUMENT_VEHICLE = "ARGUMENT_VEHICLE"
        const val ARGUMENT_IS_PRIVATE = "ARGUMENT_IS_PRIVATE"
        const val ARGUMENT_BOOKING = "ARGUMENT_BOOKING"

        @Suppress("unused")
        fun newInstance(vehicle: GraphitiVehicle, isPrivate: Boolean): FreeFloatingConfirmRentalFragment {
            return FreeFloatingConfirmRentalFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARGUMENT_VEHICLE, vehicle)
                    putBoolean(ARGUMENT_IS_PRIVATE, isPrivate)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, mVehicle stays null. The price layout is then hidden, and
        // remoteUnlock returns before sending any request.
        if (arguments == null) {
            return
        }
        mVehicle = requireArguments().getParcelable(ARGUMENT_VEHICLE)
        mIsPrivate = arguments?.getBoolean(ARGUMENT_IS_PRIVATE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_free_floating_confirm_rental, container, false)

        // The attachments list is built only when the vehicle has at least one legal document. An
        // empty or missing list passes null to setupViews.
        val attachmentsList = mVehicle?.legalDocuments?.let {
            if (it.size > 0) {
                CarHelper.getAttachmentsList(
                    context,
                    it,
                    mVehicle?.carProvisioning?.insurances
                )
            } else null
        }
        // This must run before the price code below, because the overridden setupViews binds
        // mPriceText, mPriceBaseFee, mPriceKm and mConfirmIcon. Without it, those null-safe calls
        // would silently do nothing.
        setupViews(rootView, attachmentsList, null, mVehicle?.pricing != null, mIsPrivate)

        mUnlockVehicleSlider = rootView.findViewById(R.id.start_rental_slider)
        mUnlockProgress = rootView.findViewById(R.id.start_booking_progress)

        // Price Info Views
        val priceLayout = rootView.findViewById<View>(R.id.price_layout)
        priceLayout?.visibility = if (mVehicle?.pricing == null) View.GONE else View.VISIBLE

        // The total price is hidden unless a formatted total exists. When it does, the text is the
        // common_from string and the price joined by a space, e.g. "<from> 12,00 €".
        mPriceText?.visibility = View.GONE
        mVehicle?.pricing?.totalToPay?.formatted?.let { price ->
            if (mPriceText != null) {
                mPriceText?.text = String.format(
                    Locale.getDefault(),
                    "%s %s",
                    getString(R.string.common_from),
                    price
                )
            }
            mPriceText?.visibility = View.VISIBLE
        }
        mPriceBaseFee?.visibility = View.GONE
        // The base fee line appears only for a non-zero amount. Null cents count as 0, so a fee of
        // 0 or an unknown fee keeps the line hidden.
        mVehicle?.pricing?.baseFee?.let { baseFee ->
            if ((baseFee.cents ?: 0) != 0) {
                mPriceBaseFee?.text = getString(
                    R.string.vehicle_bottom_sheet_included_starting_fee_text,
                    baseFee.formatted
                )
                mPriceBaseFee?.visibility = View.VISIBLE
            }
        }

        mPriceKm?.visibility = View.GONE

        // The per-km line is shown only when PrintHelper returns a text for the pricing. A null
        // result leaves it hidden.
        val priceKmText = PrintHelper.getPricingKmInfoString(context, mVehicle?.pricing)
        priceKmText?.let {
            mPriceKm?.text = it
            mPriceKm?.visibility = View.VISIBLE
        }

        priceLayout?.setOnClickListener { showPricingDetails() }
        context?.let { context ->
            mConfirmIcon?.setImageDrawable(
                CustomGraphicsProvider.vehicleRentalTicketIcon(context, mVehicle?.vehicleType)
            )
            mUnlockVehicleSlider?.text =
                CustomTextProvider.startBookingSliderText(
                    context,
                    mVehicle?.vehicleType
                )
        }
        // The listener property's getter builds a new object on every access, so it is read once
        // here and kept by the slider.
        mUnlockVehicleSlider?.onSlideToActAnimationEventListener = onSlideToActAnimationEventListener

        mConnectionProgressFrame = rootView.findViewById(R.id.connection_overlay_frame)
        mConnectionProgressFragment = ConnectionProgressFragment.newInstance(
            connectionProgressListener, false
        )

        // The overlay fragment is committed through the activity's fragment manager into the
        // connection_overlay_frame container, which lives in this fragment's layout.
        mConnectionProgressFragment?.let { fragment ->
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.connection_overlay_frame, fragment)
                ?.commit()
        }

        // The slider starts disabled and gray. It accepts a slide only after
        // enableActionView(true) is called.
        enableActionView(false)
        return rootView
    }

    /**
     * Calls the superclass setup first, then binds the views that this subclass reads in
     * onCreateView.
     */
    override fun setupViews(
        view: View,
        legalDocs: ArrayList<Attachment>?,
        selectedBookableExtras: List<BookableExtra>?,
        hasPricing: Boolean,
        isPrivate: Boolean?
    ) {
        super.setupViews(view, legalDocs, selectedBookableExtras, hasPricing, isPrivate)

        mConfirmIcon = view.findViewById(R.id.confirm_icon)
        mPriceText = view.findViewById(R.id.price_text)
        mPriceBaseFee = view.findViewById(R.id.price_base_fee)
        mPriceKm = view.findViewById(R.id.price_km)
    }

    /**
     * Enabled uses colorAccent and disabled uses colorLightLightGray. When the fragment has no
     * context, neither the color nor the enabled flag changes.
     */
    override fun enableActionView(isEnabled: Boolean) {
        context?.let {
            mUnlockVehicleSlider?.outerColor = ContextCompat.getColor(
                it,
                if (isEnabled) R.color.colorAccent else R.color.colorLightLightGray
            )
            mUnlockVehicleSlider?.isEnabled = isEnabled
        }
    }

    /**
     * Opens the tariffs screen with a minimal Car that carries only the vehicle id, converted to
     * Int, and the pricing. The private flag is passed along under the same key used for fragment
     * arguments.
     */
    private fun showPricingDetails() {
        activity?.let { activity ->
            val car = Car().apply {
                id = mVehicle?.id?.toInt()
                pricing = mVehicle?.pricing
            }
            val intentTariffs = Intent(activity, TariffsActivity::class.java).apply {
                putExtra("ARGUMENT_CAR", car)
                putExtra(ARGUMENT_IS_PRIVATE, mIsPrivate)
            }
            activity.startActivity(intentTariffs)
            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
        }
    }

    private val onSlideToActAnimationEventListener: SlideToActView.OnSlideToActAnimationEventListener
        get() = object : SlideToActView.OnSlideToActAnimationEventListener {
            override fun onSlideCompleteAnimationStarted(view: SlideToActView, threshold: Float) {

            }

            // Order matters here: show the spinner, reset the connection log, fade the overlay in,
            // then start the unlock. This way the log is visible before any progress is written to
            // it.
            override fun onSlideCompleteAnimationEnded(view: SlideToActView) {
                mUnlockProgress?.visibility = View.VISIBLE
                setConnectionLogStartState()
                changeConnectionLogOverlayVisibility(isVisible = true)
                unlockVehicle()
            }

            override fun onSlideResetAnimationStarted(view: SlideToActView) {
                // The spinner is hidden 500 ms after the slider starts resetting, on the main
                // looper.
                Handler(Looper.getMainLooper()).postDelayed({
                    mUnlockProgress?.visibility = View.GONE
                }, 500L)
            }

            override fun onSlideResetAnimationEnded(view: SlideToActView) {

            }
        }

    /**
     * When location is not ready, the slider is reset and the overlay faded out without contacting
     * the server.
     */
    private fun unlockVehicle() {
        if (!LocationManagerHelper.isLocationReady(activity)) {
            setSliderFailedState()
            return
        }

        context?.let { context ->
            logConnectionChange(
                getString(R.string.booking_connection_log_overlay_via_cellular_title),
                ContextCompat.getDrawable(context, R.drawable.ic_wifi_bars_24dp)
            )

            // Advances the overlay's progress display to 20 with a duration value of 3000.0 while
            // the location is read.
            logConnectionProgress(20, 3000.0)
            log("Trying to read user's location...")

            // Both outcomes lead to remoteUnlock. On failure, the last known location is converted
            // and used instead, and it may be null, in which case the request goes out without
            // coordinates.
            LocationManagerHelper.requestSingleUpdate(context, object : LocationManagerHelper.LocationCallback {
                override fun onNewLocationAvailable(clientLocation: Location?) {
                    log("Reading user's location -> success")
                    remoteUnlock(context, clientLocation)
                }

                override fun onReadLocationFailed() {
                    log("Reading user's location -> failure")
                    remoteUnlock(
                        context,
                        LocationManagerHelper.getSdkLocationFromAndroidLocation(
                            LocationManagerHelper.requestLastKnownLocation(context)
                        )
                    )
                }
            })
        }
    }

    private fun remoteUnlock(context: Context, clientLocation: Location?) {
        // Without a vehicle id, no request is sent.
        val carId = mVehicle?.id ?: return

        // Builds the request body. car_id and the optional coordinates use a null second key. The
        // reservation entries carry is_private (defaulting to false), terms_acceptance (always
        // true) and an optional coupon code.
        val params = ParamsForGraphitiCallBuilder().apply {
            setParams("car_id", null, carId)
            setParams("reservation", "is_private", mIsPrivate ?: false)
            setParams("reservation", "terms_acceptance", true)

            // Latitude and longitude are added independently, each only when present.
            clientLocation?.lat?.let {
                setParams("client_lat", null, it)
            }
            clientLocation?.lng?.let {
                setParams("client_lng", null, it)
            }

            // Coupon code
            if (mIsCouponValid) {
                mValidatedCoupon?.let { coupon ->
                    coupon.code?.let { code ->
                        setParams("reservation", "coupon_code", code)
                    }
                }
            }
            // Payin Source
            mCurrentSelectedPayinSource?.let { payinSource ->
                payinSource.id?.let {
                    // The selected payin source id is sent as a string, and only when both the
                    // source and its id exist.
                    setParams("payin_source_id", null, it.toString())
                }
            }
        }

        // Posts to the free_floating/unlock_vehicle path and expects a generic response wrapping a
        // GraphitiBooking.
        Api.GraphitiApi().postGraphitiCallResults(
            context,
            GraphitiGenericResponse(GraphitiBooking::class.java).classType,
            listOf("free_floating", "unlock_vehicle"),
            params.export(),
            object : GraphitiBasicCallback<GraphitiGenericResponse<GraphitiBooking>>(context) {
                // Success does not navigate by itself. The flag is set before the progress is
                // pushed to 100 over 500.0, so onProgressCompleted sees the success when the
                // animation ends.
                override fun success(bookingResponse: GraphitiGenericResponse<GraphitiBooking>) {
                    super.success(bookingResponse)

                    mIsActionSucceeded = true
                    logConnectionProgress(100, 500.0)
                    mBookingId = bookingResponse.data?.id
                }

                // The slider is reset and the overlay hidden first. A proximity rejection then
                // gets its own info dialog, and every other error goes to the base callback's
                // handling.
                override fun failure(error: Callback.Error, json: JSONObject?) {
                    setSliderFailedState()

                    if (failedBecauseOfProximity(error, json)) {
                        ErrorHelper.showProximityInfo(activity)
                    } else super.failure(error, json)
                }
            }
        )
    }

    /**
     * Returns true only for a CLIENT_ERROR with a JSON body whose parsed validation error has a
     * "user" entry listing "not_in_vehicle_proximity". Any other error type, missing JSON or
     * unparsable body gives false.
     */
    private fun failedBecauseOfProximity(
        error: Callback.Error,
        json: JSONObject?
    ): Boolean {
        if (error == Callback.Error.CLIENT_ERROR &&
            json != null
        ) {
            GraphitiValidationError.fromJSON(json.toString())?.let { validationError ->
                validationError.errors?.get("user")?.let {
                    if (it.reasons?.contains("not_in_vehicle_proximity") == true) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * With a booking id, the full booking is loaded and passed to fetchDamageProtocol. If the load
     * fails or the id is null, the activity is finished with no booking attached.
     */
    private fun handleBookingStarted(bookingId: Int?) {
        activity?.let { activity ->
            if (bookingId != null) {
                showGlobalProgress()
                Api.getInstance().getBooking(
                    activity,
                    bookingId,
                    object : BasicCallback<Booking>(activity) {
                        override fun success(booking: Booking) {
                            super.success(booking)
                            fetchDamageProtocol(booking)
                        }

                        override fun failure(error: Callback.Error, json: JSONObject?) {
                            super.failure(error, json)
                            finishCurrentActivity(activity)
                        }
                    }
                )
            } else {
                finishCurrentActivity(activity)
            }
        }
    }

    /**
     * A booking without an id skips the protocol request and finishes right away, returning that
     * booking as the result.
     */
    fun fetchDamageProtocol(booking: Booking) {
        activity?.let { activity ->
            val bookingId = booking.id
            if (bookingId == null) {
                finishCurrentActivity(activity, booking)
                return
            }
            showGlobalProgress()
            Api.getInstance().getDamageProtocol(
                activity,
                bookingId,
                object : BasicCallback<DamageProtocol>(activity) {
                    // Stores the protocol for the booking's car through DamageHelper when the car
                    // id is known, and keeps it for the finished callback.
                    override fun success(damageProtocol: DamageProtocol) {
                        super.success(damageProtocol)
                        booking.car?.id?.let { carId ->
                            DamageHelper.updateOfflineRemoteDamageProtocol(
                                activity,
                                carId,
                                damageProtocol
                            )
                        }
                        mFetchedDamageProtocol = damageProtocol
                    }

                    // Opens BookingStartedStepsActivity with the booking and, if one was stored,
                    // the damage protocol. It then finishes the current activity with the same
                    // booking.
                    override fun finished() {
                        super.finished()
                        val intentSteps = Intent(
                            activity,
                            BookingStartedStepsActivity::class.java
                        )
                        intentSteps.putExtra(ARGUMENT_BOOKING, booking)
                        mFetchedDamageProtocol?.let {
                            intentSteps.putExtra("ARGUMENT_DAMAGE_PROTOCOL", it)
                        }
                        activity.startActivity(intentSteps)
                        activity.overridePendingTransition(
                            R.anim.slide_from_bottom,
                            R.anim.hold
                        )
                        finishCurrentActivity(activity, booking)
                    }
                }
            )
        }
    }

    /**
     * Always sets RESULT_OK, even when the booking is null, after hiding the global progress and
     * the overlay frame. The activity is closed only when it is a ConfirmPurchaseActivity.
     */
    fun finishCurrentActivity(
        activity: Activity,
        booking: Booking? = null
    ) {
        dismissGlobalProgress()
        mConnectionProgressFrame?.visibility = View.GONE
        val result = Intent().apply {
            putExtra(ARGUMENT_BOOKING, booking)
        }
        activity.setResult(Activity.RESULT_OK, result)
        if (activity is ConfirmPurchaseActivity) {
            activity.finishActivity()
        }
    }

    /**
     * Resets the slider and fades the connection overlay out, so the user can slide again.
     */
    private fun setSliderFailedState() {
        mUnlockVehicleSlider?.resetSlider()
        setConnectionLogFailedState()
    }

    private val connectionProgressListener: ConnectionProgressFragment.ConnectionProgressListener
        get() = object : ConnectionProgressFragment.ConnectionProgressListener {
            override fun onViewReady() {

            }

            // Called when the overlay's progress animation completes. mIsActionSucceeded decides
            // whether the log shows success or the slider returns to its failed state.
            override fun onProgressCompleted() {
                if (mIsActionSucceeded) {
                    setConnectionLogSuccessState()
                } else {
                    setSliderFailedState()
                }
            }

            // Hiding with isSuccess true skips the fade-out and starts the booking flow. The frame
            // itself is hidden later, in finishCurrentActivity.
            override fun onDoneButtonClicked() {
                changeConnectionLogOverlayVisibility(isVisible = false, isSuccess = true)
            }
        }

    /**
     * When showing, the frame becomes VISIBLE at fade start so the 300 ms fade-in is seen. When
     * hiding after failure, it becomes GONE only when the fade-out stops.
     */
    private fun changeConnectionLogOverlayVisibility(isVisible: Boolean, isSuccess: Boolean = false) {
        if (isVisible) {
            ViewAnimator
                .animate(mConnectionProgressFrame)
                .fadeIn()
                .duration(300L)
                .onStart { mConnectionProgressFrame?.visibility = View.VISIBLE }
                .start()
        } else {
            if (isSuccess) {
                handleBookingStarted(mBookingId)
            } else {
                ViewAnimator
                    .animate(mConnectionProgressFrame)
                    .fadeOut()
                    .duration(300L)
                    .onStop { mConnectionProgressFrame?.visibility = View.GONE }
                    .start()
            }
        }
    }

    private fun logConnectionChange(
        command: String,
        commandDrawable: Drawable?
    ) {
        mConnectionProgressFragment?.logConnectionChange(
            command, commandDrawable
        )
    }

    private fun logConnectionProgress(progress: Int, duration: Double) {
        mConnectionProgressFragment?.logConnectionProgress(
            progress, duration
        )
    }

    private fun setConnectionLogStartState() {
        mConnectionProgressFragment?.setConnectionLogStartState(false)
    }

    private fun setConnectionLogFailedState() {
        changeConnectionLogOverlayVisibility(isVisible = false, isSuccess = false)
    }

    private fun setConnectionLogSuccessState() {
        mConnectionProgressFragment?.setConnectionLogSuccessState(true)
    }

    private val isConnectionProgressVisible: Boolean
        get() = mConnectionProgressFrame?.visibility == View.VISIBLE

    /**
     * The host may not finish while the connection overlay is visible, which covers the time an
     * unlock is in progress.
     */
    override fun isFinishingActivityAllowed() = !isConnectionProgressVisible

    private fun log(message: String) {
        // The tag combines the class name and hashCode, so log lines from different fragment
        // instances can be told apart.
        HyperLog.i(javaClass.simpleName + "#" + hashCode(), message)
    }
}
