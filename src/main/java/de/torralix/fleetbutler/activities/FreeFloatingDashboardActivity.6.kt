/*
 * Shows the details of a vehicle picked on the free-floating map in a bottom sheet and wires each
 * action button on it to a helper or another screen. setSelectedVehicleBottomSheetData rebuilds
 * the sheet's content from one GraphitiVehicle and also resets the reservation timer when no
 * reservation is present. It relies on mSelectedVehicleBottomSheetLayout being assigned first. Two
 * result launchers close this activity when the screen they launched returns RESULT_OK.
 */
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
 * Keeps selection, booking and reservation state for the map on top of the driver dashboard, and
 * is registered as a vehicle connection listener through VehicleConnectionHelper's interface.
 */
class FreeFloatingDashboardActivity : DriverDashboardActivity(), VehicleConnectionHelper.VehicleConnectionListener {

    private var mLastSelectedVehicle: GraphitiVehicle? = null
    private var mCurrentVehicleBooking: GraphitiBooking? = null
    /**
     * Set to null here whenever the selected vehicle has no reservations. It is internal, so other
     * code in the module can read or change it.
     */
    internal var mCurrentVehicleReservation: VehicleReservation? = null

    /**
     * Must be assigned before setSelectedVehicleBottomSheetData runs, because that method
     * force-unwraps it and would throw a NullPointerException.
     */
    private var mSelectedVehicleBottomSheetLayout: View? = null
    private var mSelectedVehicleBottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var mSelectedVehicleActionsBottomSheetBehavior: BottomSheetBehavior<View>? = null

    internal var mIsPrivate = false
    internal var mIsCurrentVehicleSelectedPrivateMode = false

    private var mLastSelectedMarker: Marker? = null
    private var mLastSelectedParkingId: Int? = null

    /**
     * A null vehicle leaves the sheet untouched. Otherwise, the details view is rebuilt and every
     * button's visibility and click target is set again, so nothing is left over from the previous
     * vehicle.
     */
    private fun setSelectedVehicleBottomSheetData(selectedMapVehicle: GraphitiVehicle?) {
        selectedMapVehicle?.let { vehicle ->
            val wrapperView = mSelectedVehicleBottomSheetLayout!!
            val selectedVehicleBottomSheetRoot = wrapperView.findViewById<ViewGroup>(R.id.selectedVehicleBottomSheetRoot)
            // Clears the previous vehicle's views before showCarDetails inflates new ones into the
            // same root, so the details don't pile up.
            selectedVehicleBottomSheetRoot.removeAllViews()
            val selectedVehicleBottomSheetView = showCarDetails(vehicle, this, selectedVehicleBottomSheetRoot, false)
            wrapperView.apply {
                // This button and several below are looked up without a safe call, so a layout
                // without them would fail on setOnClickListener. The tariff and route buttons use
                // ?. and are simply skipped if missing.
                val createBookingSelectedVehicleActionButton = selectedVehicleBottomSheetView.findViewById<MaterialButton>(R.id.createBookingSelectedVehicleActionButton)
                createBookingSelectedVehicleActionButton.setOnClickListener { onSelectBookingMode(vehicle.id) } // select private/commercial mode
                // Booking is offered only when a flag is explicitly true. For example,
                // isCommercial = null with isPrivate = false hides the button.
                if (vehicle.isCommercial == true || vehicle.isPrivate == true) {
                    createBookingSelectedVehicleActionButton.visibility = View.VISIBLE
                } else {
                    createBookingSelectedVehicleActionButton.visibility = View.GONE
                }
                findViewById<MaterialButton>(R.id.showTariffsSelectedVehicleActionButton)?.setOnClickListener { showPricingDetails() }
                findViewById<MaterialButton>(R.id.getRouteSelectedVehicleActionButton)?.setOnClickListener { navigateToSelectedVehicle() }
                // The click handler is set only when features is non-null. The button's visibility
                // is not changed here.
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
                    // Covers both null and empty. An empty list hides the button just like a
                    // missing provisioning does.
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
                // Only a null URL hides the button. Any non-null value, whatever its content,
                // keeps it visible.
                if (vehicle.vehicleUsageInstructionsUrl == null) {
                    vehicleInstructionsActionButton.visibility = View.GONE
                } else {
                    vehicleInstructionsActionButton.visibility = View.VISIBLE
                }
                selectedVehicleBottomSheetView.findViewById<MaterialButton>(R.id.reportProblemSelectedVehicleActionButton).setOnClickListener {
                    showProblemReport()
                }
                selectedVehicleBottomSheetView.findViewById<MaterialButton>(R.id.legalDocumentsSelectedVehicleActionButton).apply {
                    // The button is hidden only when both sources are null. If just one exists, it
                    // stays visible.
                    if (vehicle.legalDocuments == null && vehicle.carProvisioning?.insurances == null) {
                        visibility = View.GONE
                    } else {
                        visibility = View.VISIBLE
                        // A plain let, not ?.let, so this branch runs even when legalDocs is null.
                        // getAttachmentsList then receives null documents together with the
                        // insurances.
                        vehicle.legalDocuments.let { legalDocs ->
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
            // The timer view is set up only while it is hidden, so a timer already showing keeps
            // its current title, listener and content.
            if (mReservationRemainingTimeView.isGone) {
                mReservationRemainingTimeView.apply {
                    // Stays hidden here. It is shown later, only through
                    // showReservationRemainingTimeView for a vehicle that has reservations.
                    visibility = View.GONE
                    title = getString(R.string.reservation_remaining_time_title)
                    reservationCancelListener = {
                        cancelReservation()
                    }
                    // Reservation state comes from the given vehicle. With a reservation, the
                    // timer shows the first one. Without any, a pending reservation load is
                    // cancelled and the current reservation cleared, so a timer from an earlier
                    // vehicle can't carry over.
                    vehicle.reservations?.let {
                        if (it.isNotEmpty()) {
                            // Posting defers the call to the view's message queue, so it runs
                            // after the current setup pass finishes rather than inside it.
                            post {
                                showReservationRemainingTimeView(it.first())
                            }
                        } else {
                            // Stops any reservation load still running, so a result arriving late
                            // can't repopulate the timer for a vehicle that has none.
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
     * The launcher is created as a property initializer, which registers it during construction,
     * as the Activity Result API requires before the activity is started. The activity finishes
     * only on RESULT_OK. A cancelled or null result leaves the dashboard open.
     */
    private val confirmPurchaseActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if (result?.resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    /**
     * Same contract as the purchase launcher: a successful end-booking screen closes this
     * activity, and any other result keeps it.
     */
    private val endBookingActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if (result?.resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

}
