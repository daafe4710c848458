package de.torralix.fleetbutler.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isGone
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.torralix.fleetbutler.BuildConfig
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.CarHelper
import de.torralix.fleetbutler.helper.GraphitiModelsHelper
import de.torralix.fleetbutler.helper.LocationManagerHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.VehicleConnectionHelper
import de.torralix.fleetbutler.helper.WebRoutesHelper
import de.torralix.fleetbutler.models.GraphitiBooking
import de.torralix.fleetbutler.models.GraphitiGenericResponse
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler.models.ParamsForGraphitiCallBuilder
import de.torralix.fleetbutler.models.VehicleReservation
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Attachment
import de.torralix.fleetbutler_sdk.models.Car
import de.torralix.fleetbutler_sdk.models.ErrorMessage

/**
 * Map dashboard for free-floating vehicles. It keeps one selected vehicle with its bottom sheet,
 * and handles reserving, cancelling, booking and ending a booking for it. Connection events arrive
 * through VehicleConnectionListener.
 */
class FreeFloatingDashboardActivity : DriverDashboardActivity(), VehicleConnectionHelper.VehicleConnectionListener {

    private var mLastSelectedVehicle: GraphitiVehicle? = null
    private var mCurrentVehicleBooking: GraphitiBooking? = null
    internal var mCurrentVehicleReservation: VehicleReservation? = null

    private var mSelectedVehicleBottomSheetLayout: View? = null
    private var mSelectedVehicleBottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var mSelectedVehicleActionsBottomSheetBehavior: BottomSheetBehavior<View>? = null

    internal var mIsPrivate = false
    /**
     * Usage mode for the selected vehicle. It goes into reservation and booking requests and
     * preselects the mode dialog. Index 1 of the choice list means private.
     */
    internal var mIsCurrentVehicleSelectedPrivateMode = false

    private var mLastSelectedMarker: Marker? = null
    /**
     * Parking marker to select again when the vehicle sheet is hidden, so closing the sheet brings
     * back the earlier parking selection.
     */
    private var mLastSelectedParkingId: Int? = null

    /**
     * Rebuilds the selected-vehicle sheet for the given vehicle. A null vehicle does nothing.
     * mSelectedVehicleBottomSheetLayout must already be set, or the !! throws.
     */
    private fun setSelectedVehicleBottomSheetData(selectedMapVehicle: GraphitiVehicle?) {
        selectedMapVehicle?.let { vehicle ->
            val wrapperView = mSelectedVehicleBottomSheetLayout!!
            val selectedVehicleBottomSheetRoot = wrapperView.findViewById<ViewGroup>(R.id.selectedVehicleBottomSheetRoot)
            // Clears the previous vehicle's views so selecting vehicles one after another doesn't
            // stack several detail views.
            selectedVehicleBottomSheetRoot.removeAllViews()
            val selectedVehicleBottomSheetView = showCarDetails(vehicle, this, selectedVehicleBottomSheetRoot, false)
            wrapperView.apply {
                val createBookingSelectedVehicleActionButton = selectedVehicleBottomSheetView.findViewById<MaterialButton>(R.id.createBookingSelectedVehicleActionButton)
                createBookingSelectedVehicleActionButton.setOnClickListener { onSelectBookingMode(vehicle.id) } // select private/commercial mode
                if (vehicle.isCommercial == true || vehicle.isCommercial == true) {
                    createBookingSelectedVehicleActionButton.visibility = View.VISIBLE
                } else {
                    createBookingSelectedVehicleActionButton.visibility = View.GONE
                }
                findViewById<MaterialButton>(R.id.showTariffsSelectedVehicleActionButton)?.setOnClickListener { showPricingDetails() }
                findViewById<MaterialButton>(R.id.getRouteSelectedVehicleActionButton)?.setOnClickListener { navigateToSelectedVehicle() }
                // The features button gets a listener only when provisioning lists features;
                // otherwise a tap does nothing.
                vehicle.carProvisioning?.provisioning?.features?.let { features ->
                    selectedVehicleBottomSheetView.findViewById<MaterialButton>(R.id.featuresSelectedVehicleActionButton).setOnClickListener {
                        val intent = Intent(this@FreeFloatingDashboardActivity, CarFeaturesActivity::class.java)
                        intent.putParcelableArrayListExtra("ARGUMENT_CAR_FEATURES", ArrayList(features))
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
                    }
                }
                findViewById<MaterialButton>(R.id.insuranceSelectedVehicleActionButton).apply {
                    val provisioningInsurances = vehicle.carProvisioning?.provisioning?.insurances
                    if (provisioningInsurances.isNullOrEmpty()) {
                        visibility = View.GONE
                    } else {
                        visibility = View.VISIBLE
                        setOnClickListener {
                            val intent = Intent(this@FreeFloatingDashboardActivity, InsuranceDetailsActivity::class.java)
                            intent.putParcelableArrayListExtra("ARGUMENT_INSURANCES_LIST", ArrayList(provisioningInsurances))
                            intent.putExtra("ARGUMENT_INSURANCE_TITLE", getString(R.string.vehicle_bottom_sheet_insurance_title))
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
                        }
                    }
                }
                val vehicleInstructionsActionButton = selectedVehicleBottomSheetView.findViewById<MaterialButton>(R.id.vehicleInstructionsSelectedVehicleActionButton)
                vehicleInstructionsActionButton.setOnClickListener {
                    WebRoutesHelper.openUrlInChromeTab(this@FreeFloatingDashboardActivity,
                            vehicle.vehicleUsageInstructionsUrl, false, false)
                }
                // No instructions URL means there is nothing to open, so the button is hidden.
                if (vehicle.vehicleUsageInstructionsUrl == null) {
                    vehicleInstructionsActionButton.visibility = View.GONE
                } else {
                    vehicleInstructionsActionButton.visibility = View.VISIBLE
                }
                selectedVehicleBottomSheetView.findViewById<MaterialButton>(R.id.reportProblemSelectedVehicleActionButton).setOnClickListener {
                    showProblemReport()
                }
                selectedVehicleBottomSheetView.findViewById<MaterialButton>(R.id.legalDocumentsSelectedVehicleActionButton).apply {
                    if (vehicle.legalDocuments == null && vehicle.carProvisioning?.insurances == null) {
                        visibility = View.GONE
                    } else {
                        visibility = View.VISIBLE
                        vehicle.legalDocuments?.let { legalDocs ->
                            setOnClickListener {
                                val attachmentsList: ArrayList<Attachment> = CarHelper.getAttachmentsList(this@FreeFloatingDashboardActivity, legalDocs, vehicle.carProvisioning?.insurances)
                                val intent = Intent(this@FreeFloatingDashboardActivity, LegalDocumentsActivity::class.java)
                                intent.putParcelableArrayListExtra("ARGUMENT_LEGAL_DOCUMENTS", attachmentsList)
                                startActivity(intent)
                                overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
                            }
                        }
                    }
                }
            }
            if (mReservationRemainingTimeView.isGone) {
                mReservationRemainingTimeView.apply {
                    visibility = View.GONE
                    title = getString(R.string.reservation_remaining_time_title)
                    reservationCancelListener = {
                        cancelReservation()
                    }
                    // Reservation state comes from mLastSelectedVehicle. With a reservation, the
                    // timer shows the first one. Without any, a pending reservation load is
                    // cancelled and the current reservation cleared, so a timer from an earlier
                    // vehicle can't carry over.
                    mLastSelectedVehicle?.reservations?.let {
                        if (it.isNotEmpty()) {
                            // Posted to the view's queue, so the timer is shown after the current
                            // pass finishes rather than during it.
                            post {
                                showReservationRemainingTimeView(it.first())
                            }
                        } else {
                            mLoadingVehicleReservationJob?.cancel()
                            mCurrentVehicleReservation = null
                        }
                    } ?: kotlin.run {
                        mLoadingVehicleReservationJob?.cancel()
                        mCurrentVehicleReservation = null
                    }
                }
            }
        }
    }

    /**
     * Asks for private or commercial use, then reopens the sheet in the chosen mode. A null id
     * ignores the request.
     */
    private fun onSelectBookingMode(vehicleId: String?) {
        vehicleId ?: return
        MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog).apply {
            setTitle(R.string.pre_booking_usage_type_label)
            setSingleChoiceItems(R.array.booking_scope_entries_array, if (mIsCurrentVehicleSelectedPrivateMode) 1 else 0) { dialog, which ->
                mIsCurrentVehicleSelectedPrivateMode = which == 1
                onShowSelectedVehicleBottomSheet(vehicleId, mIsCurrentVehicleSelectedPrivateMode)
                dialog.dismiss()
            }
            show()
        }
    }

    /**
     * Hides the sheet and returns true only if it was expanded, collapsed or settling. A sheet
     * that isn't hideable is left open and returns false unless forceClose is true, which makes it
     * hideable first. With no behavior set, it returns false.
     */
    private fun closeSelectedVehicleBottomSheet(forceClose: Boolean? = false): Boolean {
        if (forceClose == true) {
            mSelectedVehicleBottomSheetBehavior?.isHideable = true
        }
        if (mSelectedVehicleBottomSheetBehavior?.isHideable == false) {
            // Don't close the sheet if it isn't hideable
            return false
        } else if (mSelectedVehicleBottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED ||
                mSelectedVehicleBottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED ||
                mSelectedVehicleBottomSheetBehavior?.state == BottomSheetBehavior.STATE_SETTLING) {
            mSelectedVehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
            return true
        }
        return false
    }

    private fun getSelectedVehicleBottomSheetCallback(): BottomSheetBehavior.BottomSheetCallback {
        return object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // On hide the selection is dropped: vehicle marker removed, reservation timer
                // hidden, user status reloaded, and the earlier parking marker selected again.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Only remove the last selected marker if it belongs to a vehicle
                    if (mLastSelectedMarker?.tag is GraphitiVehicle) {
                        removeLastSelectedMarker()
                    }
                    mLastSelectedVehicle = null
                    hideReservationRemainingTimeView()
                    loadUserStatus()
                    mLastSelectedParkingId?.let { parkingId -> selectParkingMarkerOnMap(mParkingMarkersArray[parkingId], null) }
                }
                if (newState == BottomSheetBehavior.STATE_COLLAPSED ||
                        mSelectedVehicleBottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
                    // While the vehicle sheet shows, the actions sheet stays collapsed and can't
                    // be swiped away.
                    mSelectedVehicleActionsBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                    mSelectedVehicleActionsBottomSheetBehavior?.isHideable = false
                } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // isHideable is set before STATE_HIDDEN because BottomSheetBehavior refuses to
                    // hide a sheet that isn't hideable.
                    mSelectedVehicleActionsBottomSheetBehavior?.isHideable = true
                    mSelectedVehicleActionsBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Map padding follows the sheet only while it moves. Fallbacks are a 384 dp peek
                // (96 * 4), 500 dp expanded height and a 72 dp offset (18 * 4).
                if (mSelectedVehicleBottomSheetBehavior?.state == BottomSheetBehavior.STATE_DRAGGING ||
                        mSelectedVehicleBottomSheetBehavior?.state == BottomSheetBehavior.STATE_SETTLING) {
                    val bottomSheetPeekHeight = mSelectedVehicleBottomSheetBehavior?.peekHeight
                            ?: PrintHelper.dpToPx(96 * 4)
                    val bottomSheetExpandedHeight = mSelectedVehicleBottomSheetLayout?.height
                            ?: PrintHelper.dpToPx(500)
                    setMapBottomPadding(slideOffset, bottomSheetPeekHeight, bottomSheetExpandedHeight,
                            PrintHelper.dpToPx(18 * 4))
                }
            }
        }
    }

    private fun getOnLocationListener(): OnLocationListener {
        return OnLocationListener { location ->
            if (!isFinishing) {
                mLastKnownLocation = location
            }
        }
    }

    /**
     * Reserves the selected vehicle in its chosen usage mode, with terms acceptance sent as true.
     * If location isn't ready, it returns before any progress is shown. The response is read for
     * id, from and until.
     */
    private fun reserveVehicle() {
        if (!LocationManagerHelper.isLocationReady(this)) return
        showGlobalProgress()
        mLastSelectedVehicle?.let { vehicle ->
            vehicle.id?.let { vehicleId ->
                val requestParams = ParamsForGraphitiCallBuilder().apply {
                    setFields("reservations", listOf("id", "from", "until"))
                    setParams("reservation", "car_id", vehicleId)
                    setParams("reservation", "is_private", mIsCurrentVehicleSelectedPrivateMode)
                    setParams("reservation", "terms_acceptance", true)
                }.export()
                Api.GraphitiApi().postGraphitiCallResults(this, GraphitiGenericResponse(VehicleReservation::class.java).classType, listOf("reservations"), requestParams,
                        object : Callback.GeneralCallback<GraphitiGenericResponse<VehicleReservation>>() {
                            override fun onSuccess(data: GraphitiGenericResponse<VehicleReservation>) {
                                super.onSuccess(data)
                                // The reservation is stored on the vehicle too, so rebuilding the
                                // sheet for it shows the timer again.
                                data.data?.let { reservation ->
                                    mLastSelectedVehicle?.reservations = listOf(reservation)
                                }
                                data.data?.let {
                                    mCurrentVehicleReservation = it
                                    loadVehicleReservationRemainingTime(it)
                                }
                                // Action buttons are refreshed for the vehicle's booked state once
                                // the reservation exists.
                                setupSelectedVehicleActionsBottomSheetData(mLastSelectedVehicle!!.isBooked)
                            }

                            override fun onError(message: ErrorMessage?) {
                                super.onError(message)
                                hideGlobalProgress()
                            }
                        })
            }
        }
    }

    /**
     * Deletes the current reservation. On success the selection is dropped and the sheet
     * force-closed, then map data and booking status reload.
     */
    private fun cancelReservation() {
        showGlobalProgress()
        mCurrentVehicleReservation?.let { reservation ->
            reservation.id?.let { reservationId ->
                Api.GraphitiApi().deleteGraphitiCallResults(this, GraphitiGenericResponse(VehicleReservation::class.java).classType, "reservations", reservationId,
                        object : Callback.GeneralCallback<GraphitiGenericResponse<VehicleReservation>>() {
                            override fun onSuccess(data: GraphitiGenericResponse<VehicleReservation>) {
                                super.onSuccess(data)

                                if (mLastSelectedMarker?.tag is GraphitiVehicle) {
                                    removeLastSelectedMarker()
                                }
                                mLastSelectedVehicle = null
                                // Forced because the sheet may have been made non-hideable while a
                                // vehicle was selected.
                                closeSelectedVehicleBottomSheet(true)
                                loadData()
                                updateBookingStatus()
                            }

                            override fun onError(message: ErrorMessage?) {
                                super.onError(message)
                                hideGlobalProgress()
                            }
                        })
            }
        }
    }

    /**
     * Opens purchase confirmation for the selected vehicle with its usage mode. Location must be
     * ready; nothing happens without a selection.
     */
    private fun startBooking() {
        if (!LocationManagerHelper.isLocationReady(this)) return
        mLastSelectedVehicle?.let { vehicle ->
            val bookVehicleIntent = Intent(this, ConfirmPurchaseActivity::class.java)
            bookVehicleIntent.putExtra("ARGUMENT_CONFIRMATION_CONTEXT", ConfirmPurchaseActivity.EnumConfirmationContext.FREE_FLOATING_BOOKING)
            bookVehicleIntent.putExtra("ARGUMENT_VEHICLE", vehicle)
            bookVehicleIntent.putExtra("ARGUMENT_IS_PRIVATE", mIsCurrentVehicleSelectedPrivateMode)
            confirmPurchaseActivityResultLauncher.launch(bookVehicleIntent)
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
        }
    }

    /**
     * A confirmed purchase finishes the dashboard. Any other result keeps it open.
     */
    private val confirmPurchaseActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if (result?.resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    /**
     * EndBookingActivity takes the SDK booking model, so the Graphiti booking is converted first
     * and flagged as free-floating.
     */
    private fun endBooking() {
        mCurrentVehicleBooking?.let {
            val sdkBookingFromGraphitiBooking = GraphitiModelsHelper.getSdkBookingFromGraphitiBooking(it)
            val endBookingIntent = Intent(this, EndBookingActivity::class.java)
            endBookingIntent.putExtra("ARGUMENT_BOOKING", sdkBookingFromGraphitiBooking)
            endBookingIntent.putExtra("ARGUMENT_IS_FREE_FLOATING", true)
            endBookingActivityResultLauncher.launch(endBookingIntent)
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
        }
    }

    /**
     * Uses the vehicle's first booking. The booking is fetched again because the action URL needs
     * its confirmationId. If that is null, nothing is launched after the progress is hidden.
     */
    private fun intermediateAction() {
        mLastSelectedVehicle?.let { vehicle ->
            vehicle.bookings?.getOrNull(0)?.let { vehicleBooking ->
                vehicleBooking.id?.let { bookingId ->
                    showGlobalProgress()
                    Api.getInstance().getBooking(this, bookingId, object : Callback.GeneralCallback<GraphitiBooking>() {
                        override fun onSuccess(data: GraphitiBooking) {
                            super.onSuccess(data)
                            hideGlobalProgress()
                            data.confirmationId?.let { confirmationId ->
                                val intent = Intent(this@FreeFloatingDashboardActivity, IntermediateActionsLauncherActivity::class.java)
                                // URL is the API endpoint followed by /bookings/direktanmietung/
                                // and the confirmation id.
                                intent.putExtra(IntermediateActionsLauncherActivity.ARGUMENT_INTERMEDIATE_ACTION_URL, "${BuildConfig.MAIN_API_ENDPOINT}/bookings/direktanmietung/${confirmationId}")
                                mIntermediateActionLauncherActivityResultLauncher?.launch(intent)
                            }
                        }

                        override fun onError(message: ErrorMessage?) {
                            super.onError(message)
                            hideGlobalProgress()
                        }
                    })
                }
            }
        }
    }

    /**
     * Same flow as intermediateAction, but the launcher is flagged to open the problem report.
     */
    private fun showProblemReport() {
        mLastSelectedVehicle?.let { vehicle ->
            vehicle.bookings?.getOrNull(0)?.let { vehicleBooking ->
                vehicleBooking.id?.let { bookingId ->
                    showGlobalProgress()
                    Api.getInstance().getBooking(this, bookingId, object : Callback.GeneralCallback<GraphitiBooking>() {
                        override fun onSuccess(data: GraphitiBooking) {
                            super.onSuccess(data)
                            hideGlobalProgress()
                            data.confirmationId?.let { confirmationId ->
                                val intent = Intent(this@FreeFloatingDashboardActivity, IntermediateActionsLauncherActivity::class.java)
                                intent.putExtra(IntermediateActionsLauncherActivity.ARGUMENT_PROBLEM_REPORT, true)
                                intent.putExtra(IntermediateActionsLauncherActivity.ARGUMENT_INTERMEDIATE_ACTION_URL, "${BuildConfig.MAIN_API_ENDPOINT}/bookings/direktanmietung/${confirmationId}")
                                mIntermediateActionLauncherActivityResultLauncher?.launch(intent)
                            }
                        }

                        override fun onError(message: ErrorMessage?) {
                            super.onError(message)
                            hideGlobalProgress()
                        }
                    })
                }
            }
        }
    }

    private fun showPricingDetails() {
        val car = Car().apply {
            // The vehicle id must be numeric text, since toInt throws otherwise. With no
            // selection, id and pricing stay null.
            id = mLastSelectedVehicle?.id?.toInt()
            pricing = mLastSelectedVehicle?.pricing
        }
        val intent = Intent(this, TariffsActivity::class.java)
        intent.putExtra("ARGUMENT_CAR", car)
        // Tariffs use mIsPrivate, not the usage mode chosen for this vehicle.
        intent.putExtra("ARGUMENT_IS_PRIVATE", mIsPrivate)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
    }

    /**
     * A completed end-of-booking finishes the dashboard. Any other result keeps it open.
     */
    private val endBookingActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if (result?.resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

}
