package de.torralix.fleetbutler.activities

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.CarHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.VehicleConnectionHelper
import de.torralix.fleetbutler.models.EnumProvisioningAccess
import de.torralix.fleetbutler.models.GraphitiBooking
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler.models.VehicleReservation
import de.torralix.fleetbutler_sdk.models.EnumFuelType
import java.util.Locale

/**
 * Driver dashboard for free-floating vehicles. It fills the selected-vehicle bottom sheet and
 * receives vehicle connection callbacks.
 */
class FreeFloatingDashboardActivity : DriverDashboardActivity(), VehicleConnectionHelper.VehicleConnectionListener {

    private var mCurrentVehicleBooking: GraphitiBooking? = null

    internal var mCurrentVehicleReservation: VehicleReservation? = null

    private var mLastSelectedMarker: Marker? = null

    private var mLastSelectedVehicle: GraphitiVehicle? = null

    private var mSelectedVehicleBottomSheetLayout: View? = null

    private var mSelectedVehicleActionsBottomSheetLayout: View? = null

    private var mSelectedVehicleBottomSheetBehavior: BottomSheetBehavior<View>? = null

    internal var mIsCurrentVehicleSelectedPrivateMode = false

    private enum class EnumSecondaryButtonState {
        RESERVE_VEHICLE, CANCEL_RESERVATION, STOPOVER
    }

    private enum class EnumPrimaryButtonState {
        START_RENTAL, FINISH_RENTAL
    }

    // code to handle the selected vehicle's bottom sheets
    internal fun setSelectedVehicleBottomSheetData(selectedMapVehicle: GraphitiVehicle) {
        //save the vehicle to the marker
        mLastSelectedMarker?.tag = selectedMapVehicle
        mLastSelectedVehicle = selectedMapVehicle

        // init all views
        // layouts
        val vehicleFrame: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.vehicle_frame)
        val progress: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.progress)
        val fuelLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.fuel_layout)
        val priceLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.price_layout)
        val featuresLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.features_layout)
        val insurancesLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.insurances_layout)
        val distanceLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.distance_layout)
        val usageInstructionsLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.usage_instructions_layout)
        val reportProblemLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.report_problem_layout)
        val legalDocsLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.legal_docs_layout)
        val navigationLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.navigation_layout)
        val runningRentalLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.running_rental_layout)
        val coveredDistanceLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.covered_distance_layout)
        // data holders
        val image: ImageView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.image)
        val model: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.model)
        val license: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.license)
        val fuelLevel: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.fuel_level)
        val fuelTitle: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.fuel_title)
        val fuelIcon: ImageView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.fuel_level_icon)
        val priceText: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.price_text)
        val priceTextBaseFee: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.price_base_fee)
        val priceTextKm: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.price_km)
        val distance: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.distance_value)
        val changeModeLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.change_mode)
        val changeModeButtonTitle: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById<TextView>(R.id.change_mode_button_title)


        // show vehicle action buttons and default state
        mSelectedVehicleBottomSheetBehavior?.isHideable = true
        // The sheet views are looked up again on every call. Each section below first resets its
        // view to a default and turns it visible only when data exists, so values from a
        // previously selected vehicle are replaced.
        vehicleFrame?.visibility = View.VISIBLE
        progress?.visibility = View.GONE
        mSelectedVehicleActionsBottomSheetLayout?.visibility = View.VISIBLE
        runningRentalLayout?.visibility = View.GONE
        coveredDistanceLayout?.visibility = View.GONE

        // default button states
        setSecondaryButtonState(EnumSecondaryButtonState.RESERVE_VEHICLE)
        setPrimaryButtonState(EnumPrimaryButtonState.START_RENTAL)

        // init UI
        image?.let {
            // The image is loaded only when a medium URL exists, so the empty-string fallback is
            // never passed.
            if (selectedMapVehicle.image?.mediumUrl != null) {
                PrintHelper.picture(this,
                    selectedMapVehicle.image?.mediumUrl ?: "", it, 0, false)
            }
        }

        model?.text = selectedMapVehicle.label ?: "-"

        license?.text = selectedMapVehicle.license ?: "-"

        // change booking mode (commercial/private)
        changeModeLayout?.visibility = if ((selectedMapVehicle.carProvisioning?.commercialAccess != null && selectedMapVehicle.carProvisioning?.commercialAccess != EnumProvisioningAccess.NONE)
            && (selectedMapVehicle.carProvisioning?.privateAccess != null && selectedMapVehicle.carProvisioning?.privateAccess != EnumProvisioningAccess.NONE)) View.VISIBLE else View.GONE

        // The label follows the stored mode flag, which this method does not reset, so the chosen
        // mode carries over to the next selected vehicle.
        changeModeButtonTitle?.text = if (mIsCurrentVehicleSelectedPrivateMode) getString(R.string.booking_scope_private) else getString(R.string.booking_scope_commercial)

        changeModeLayout?.setOnClickListener {
            onChangeModeClicked(this,
                selectedMapVehicle,
                it)
        }

        changeBookingModeAvailability(true)

        // pricing
        val pricing = selectedMapVehicle.pricing

        // The price row stays visible whenever pricing exists, even if all three price lines below
        // end up hidden.
        priceLayout?.visibility = if (pricing == null) View.GONE else View.VISIBLE

        priceText?.visibility = View.GONE
        pricing?.totalToPay?.formatted?.let {
            // Produces e.g. "from 12,00 €", built from the localized prefix and the
            // server-formatted amount.
            priceText?.text = String.format(Locale.getDefault(),
                "%s %s",
                getString(R.string.common_from),
                it)
            priceText?.visibility = View.VISIBLE
        }

        priceTextBaseFee?.visibility = View.GONE
        pricing?.baseFee?.let { baseFee ->
            if ((baseFee.cents ?: 0) != 0) {
                priceTextBaseFee?.text =
                    getString(R.string.vehicle_bottom_sheet_included_starting_fee_text,
                        baseFee.formatted)
                priceTextBaseFee?.visibility = View.VISIBLE
            }
        }

        priceTextKm?.visibility = View.GONE
        // A null result means there is no per-km info, and the line stays hidden.
        val pricingKmInfoString = PrintHelper.getPricingKmInfoString(this, pricing)
        if (pricingKmInfoString != null) {
            priceTextKm?.text = pricingKmInfoString
            priceTextKm?.visibility = View.VISIBLE
        }

        priceLayout?.setOnClickListener {
            onPricingClicked(this,
                it)
        }

        // fuel and battery level
        fuelLayout?.visibility = if (selectedMapVehicle.fuelLevel == null) View.GONE else View.VISIBLE

        // "%%" prints a literal percent sign, so 45 becomes "45%" and a missing level becomes "-
        // %".
        fuelLevel?.text = String.format(
            Locale.getDefault(),
            "%s%%",
            selectedMapVehicle.fuelLevel ?: "- "
        )

        fuelTitle?.text =
            if (selectedMapVehicle.fuelType == EnumFuelType.ELECTRIC)
                getString(R.string.vehicle_bottom_sheet_battery_title)
            else PrintHelper.fuelType(this, selectedMapVehicle.fuelType)

        fuelIcon?.setImageDrawable(ContextCompat.getDrawable(this,
            if (selectedMapVehicle.fuelType == EnumFuelType.ELECTRIC)
                R.drawable.ic_charge_level_full
            else
                R.drawable.ic_fuel_combustion))

        // distance
        distanceLayout?.visibility = View.GONE
        selectedMapVehicle.distance?.formatted?.let {
            distance?.text = it
            distanceLayout?.visibility = View.VISIBLE
        }

        // navigation
        navigationLayout?.setOnClickListener {
            onNavigationClicked(this,
                it)
        }


        // car features
        featuresLayout?.visibility = View.GONE
        selectedMapVehicle.carFeatures?.let { carFeatures ->
            if (carFeatures.size > 0) {
                featuresLayout?.visibility = View.VISIBLE
                featuresLayout?.setOnClickListener { view ->
                    onCarFeaturesClicked(this, carFeatures, view)
                }
            }
        }

        // car insurances
        insurancesLayout?.visibility = View.GONE
        selectedMapVehicle.carProvisioning?.insurances?.let { insurances ->
            val sortedInsurancesList =
                CarHelper.getSortedInsurancesList(this,
                    insurances)
            // A null sorted list keeps the insurances row hidden.
            if (sortedInsurancesList != null) {
                insurancesLayout?.visibility = View.VISIBLE
                insurancesLayout?.setOnClickListener { view ->
                    onInsurancesClicked(this,
                        sortedInsurancesList,
                        view)
                }
            }
        }

        // usage instructions
        usageInstructionsLayout?.visibility =
            if (selectedMapVehicle.vehicleUsageInstructionsUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        usageInstructionsLayout?.setOnClickListener { view ->
            onUsageInstructionsClicked(this,
                selectedMapVehicle,
                view)
        }

        // report problem
        reportProblemLayout?.visibility = View.GONE
        reportProblemLayout?.setOnClickListener { view ->
            onReportProblemClicked(this,
                view)
        }

        // legal docs
        legalDocsLayout?.visibility = View.GONE
        selectedMapVehicle.legalDocuments?.let { legalDocuments ->
            if (legalDocuments.size > 0) {
                legalDocsLayout?.visibility = View.VISIBLE
                legalDocsLayout?.setOnClickListener { view ->
                    onLegalDocsClicked(this, legalDocuments, selectedMapVehicle, view)
                }
            }
        }

        // check for active reservation; shown at once only when the sheet is collapsed or expanded
        selectedMapVehicle.reservations?.let { reservations ->
            if (reservations.isNotEmpty()) {
                // Only the first reservation is tracked, even when the vehicle has several.
                mCurrentVehicleReservation = reservations.first()
                if ((mSelectedVehicleBottomSheetBehavior == null)
                    || (mSelectedVehicleBottomSheetBehavior?.state != BottomSheetBehavior.STATE_COLLAPSED
                            && mSelectedVehicleBottomSheetBehavior?.state != BottomSheetBehavior.STATE_EXPANDED)) {
                    // When the sheet is still moving or hidden, or has no behavior yet, showing
                    // the reservation is posted to the main looper 200 ms later so the sheet can
                    // settle first. The lambda holds this activity and the reservation list until
                    // it runs.
                    Handler(Looper.getMainLooper()).postDelayed({ showReservationWhenSheetExpanded(this, reservations) }, 200)
                } else {
                    showReservationRemainingTimeView(reservations.first())
                }
            } else {
                hideReservationRemainingTimeView()
            }
        } ?: hideReservationRemainingTimeView()
        // check for active booking
        if ((selectedMapVehicle.bookings?.isNotEmpty()) == true) {
            // The report-problem row is hidden by default and is shown only while the vehicle has
            // an active booking.
            reportProblemLayout?.visibility = View.VISIBLE
            mCurrentVehicleBooking = selectedMapVehicle.bookings?.first()
            // Attaches the selected vehicle to the booking object so the booking view has the
            // vehicle data.
            mCurrentVehicleBooking?.vehicle = selectedMapVehicle
            // Runs last so the booking view replaces the default reservation and rental button
            // states set above.
            mCurrentVehicleBooking?.let {
                switchToBookingViewOnVehicleBottomSheet(
                    it
                )
            }
        }
    }
}
