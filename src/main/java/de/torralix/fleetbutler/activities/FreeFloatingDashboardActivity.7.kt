package de.torralix.fleetbutler.activities

import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.daasuu.bl.BubbleLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.CalendarHelper
import de.torralix.fleetbutler.helper.CustomGraphicsProvider
import de.torralix.fleetbutler.helper.MapHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.VehicleConnectionHelper
import de.torralix.fleetbutler.models.GraphitiBooking
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler.models.VehicleReservation
import java.util.Calendar
import java.util.Locale

class FreeFloatingDashboardActivity : DriverDashboardActivity(), VehicleConnectionHelper.VehicleConnectionListener {

    private var mLastSelectedVehicle: GraphitiVehicle? = null
    private var mSelectedVehicleBottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var mSelectedVehicleBottomSheetLayout: View? = null
    private var mSelectedVehicleActionsBottomSheetLayout: View? = null
    private var mRemainingReservationTimer: CountDownTimer? = null


    private fun navigateToSelectedVehicle() {
        MapHelper.navigateWithGoogleMaps(this, MapHelper.getMapLatLngFromSDKLocation(mLastSelectedVehicle?.location), true)
    }

    private fun setSecondaryButtonState(state: EnumSecondaryButtonState) {
        val button = mSelectedVehicleActionsBottomSheetLayout?.findViewById<MaterialButton>(R.id.secondary_action_button)
        // Shown on every call because hideSecondaryButton() sets it to GONE.
        button?.visibility = View.VISIBLE
        when (state) {
            EnumSecondaryButtonState.RESERVE_VEHICLE -> {
                button?.text = getString(R.string.vehicle_bottom_sheet_reserve_button_title)
                button?.setTextColor(ContextCompat.getColorStateList(this, R.color.colorAccent))
                button?.setStrokeColor(ContextCompat.getColorStateList(this, R.color.colorAccent))
                button?.setOnClickListener {
                    reserveVehicle()
                }
            }
            EnumSecondaryButtonState.CANCEL_RESERVATION -> {
                button?.text = getString(R.string.common_cancel)
                button?.setTextColor(ContextCompat.getColorStateList(this, R.color.colorPerfectRed))
                button?.setStrokeColor(ContextCompat.getColorStateList(this, R.color.colorPerfectRed))
                button?.setOnClickListener {
                    // Cancelling a reservation asks for confirmation first; "No" only closes the
                    // dialog.
                    MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog)
                            .setTitle(getString(R.string.vehicle_bottom_sheet_cancel_reservation_title))
                            .setMessage(getString(R.string.vehicle_bottom_sheet_cancel_reservation_message))
                            .setPositiveButton(getString(R.string.common_yes)) { _, _ ->
                                cancelReservation()
                            }
                            .setNegativeButton(getString(R.string.common_no)) { dialog, _ ->
                                dialog.cancel()
                            }
                            .show()
                }
            }
            EnumSecondaryButtonState.STOPOVER -> {
                button?.text = getString(R.string.booking_intermediate_action_button_title)
                button?.setTextColor(ContextCompat.getColorStateList(this, R.color.colorAccent))
                button?.setStrokeColor(ContextCompat.getColorStateList(this, R.color.colorAccent))
                button?.setOnClickListener {
                    intermediateAction()
                }
            }
        }
    }

    private fun hideSecondaryButton() {
        mSelectedVehicleActionsBottomSheetLayout?.findViewById<MaterialButton>(R.id.secondary_action_button)?.visibility = View.GONE
    }

    private fun setPrimaryButtonState(state: EnumPrimaryButtonState) {
        val button = mSelectedVehicleActionsBottomSheetLayout?.findViewById<MaterialButton>(R.id.primary_action_button)
        when (state) {
            EnumPrimaryButtonState.START_RENTAL -> {
                button?.text = getString(R.string.vehicle_bottom_sheet_start_rental_button_title)
                button?.setOnClickListener {
                    startBooking()
                }
            }
            EnumPrimaryButtonState.FINISH_RENTAL -> {
                button?.text = getString(R.string.vehicle_bottom_sheet_finish_rental_button_title)
                button?.setOnClickListener {
                    endBooking()
                }
            }
        }
    }

    private fun setSelectedVehicleBottomSheetPeekHeight(isExtendedHeight: Boolean) {
        // While a reservation is shown the sheet peeks higher (448 dp) and cannot be swiped away;
        // otherwise 384 dp and hideable.
        mSelectedVehicleBottomSheetBehavior?.peekHeight = PrintHelper.dpToPx(if (isExtendedHeight) 448 else 384)
        mSelectedVehicleBottomSheetBehavior?.isHideable = !isExtendedHeight
    }

    private fun setSelectedVehicleBottomSheetBottomPadding(isExtendedHeight: Boolean) {
        // Bottom padding of 120 dp matches the extended state, 56 dp the normal one; keep it in
        // step with the peek height.
        mSelectedVehicleBottomSheetLayout?.findViewById<ConstraintLayout>(R.id.frame)?.setPadding(
            0, 0, 0, PrintHelper.dpToPx(if (isExtendedHeight) 120 else 56)
        )
    }

    fun showReservationRemainingTimeView(vehicleReservation: VehicleReservation) {
        // With no end time nothing changes: the button, bubble and sheet size stay as they were.
        val endTimeMs = vehicleReservation.until?.timeInMillis ?: return

        setSecondaryButtonState(EnumSecondaryButtonState.CANCEL_RESERVATION)

        val remainingTimeView = mSelectedVehicleActionsBottomSheetLayout?.findViewById<TextView>(R.id.reservation_remaining_time)
        val reservationRemainingTimeView = mSelectedVehicleActionsBottomSheetLayout?.findViewById<BubbleLayout>(R.id.reservation_time)

        // Points the bubble arrow at two thirds of the display width, e.g. 1080 px gives 720 px.
        reservationRemainingTimeView?.setArrowPosition(PrintHelper.getDisplayWidth(this, false) / 1.5f)
        reservationRemainingTimeView?.visibility = View.VISIBLE

        // Negative if the reservation end has already passed; it is handed to the timer unchanged.
        val remainingTime = endTimeMs - Calendar.getInstance().timeInMillis

        // Cancel any earlier countdown before replacing it, so two timers never write to the same
        // text view.
        mRemainingReservationTimer?.cancel()
        mRemainingReservationTimer =
            ReservationRemainingCountDownTimer(remainingTimeView, this, remainingTime).also { it.start() }

        setSelectedVehicleBottomSheetPeekHeight(true)
        setSelectedVehicleBottomSheetBottomPadding(true)
        changeBookingModeAvailability(false)
    }

    /**
     * Disabled state uses lighter card and text colours in addition to turning off clicks.
     */
    private fun changeBookingModeAvailability(isEnabled: Boolean) {
        val changeModeCard = mSelectedVehicleBottomSheetLayout?.findViewById<CardView>(R.id.change_mode)
        val changeModeTitle = mSelectedVehicleBottomSheetLayout?.findViewById<TextView>(R.id.change_mode_button_title)

        changeModeCard?.isEnabled = isEnabled
        changeModeCard?.setCardBackgroundColor(ContextCompat.getColor(this, if (isEnabled) R.color.colorLightLightGray else R.color.colorVeryLightGray))
        changeModeTitle?.setTextColor(ContextCompat.getColor(this, if (isEnabled) R.color.colorTextDark else R.color.colorLightGray))
    }

    fun hideReservationRemainingTimeView() {
        setSecondaryButtonState(EnumSecondaryButtonState.RESERVE_VEHICLE)
        changeBookingModeAvailability(true)
        mSelectedVehicleActionsBottomSheetLayout?.findViewById<BubbleLayout>(R.id.reservation_time)?.visibility = View.GONE

        setSelectedVehicleBottomSheetPeekHeight(false)
        setSelectedVehicleBottomSheetBottomPadding(false)
        // Stops the countdown; the timer reference is kept and is replaced on the next
        // showReservationRemainingTimeView().
        mRemainingReservationTimer?.cancel()
    }

    private fun switchToBookingViewOnVehicleBottomSheet(vehicleBooking: GraphitiBooking) {
        initializeConnectionHelper(vehicleBooking)

        mSelectedVehicleBottomSheetLayout?.findViewById<View>(R.id.distance_layout)?.visibility = View.GONE
        mSelectedVehicleBottomSheetLayout?.findViewById<View>(R.id.price_layout)?.visibility = View.GONE

        // This resets the secondary button to RESERVE_VEHICLE, re-enables the mode card and sets
        // peek height 384 dp with hideable true. It must run before the secondary button, peek
        // height and hideable lines below, or it would undo them.
        hideReservationRemainingTimeView()

        val runningRentalLayout = mSelectedVehicleBottomSheetLayout?.findViewById<View>(R.id.running_rental_layout)
        runningRentalLayout?.visibility = View.VISIBLE
        mSelectedVehicleBottomSheetLayout?.findViewById<ImageView>(R.id.running_rental_icon)?.let { view ->
            view.setImageDrawable(CustomGraphicsProvider.vehicleRentalTicketIcon(this, vehicleBooking.vehicle?.vehicleType))
        }

        val costValueView = mSelectedVehicleBottomSheetLayout?.findViewById<TextView>(R.id.cost_value)
        // Hidden first so a value from an earlier booking never stays visible when this booking
        // has no formatted total.
        costValueView?.visibility = View.GONE
        vehicleBooking.realTimePricing?.totalToPay?.formatted?.let {
            costValueView?.text = it
            costValueView?.visibility = View.VISIBLE
        }

        val rentalTimeView = mSelectedVehicleBottomSheetLayout?.findViewById<TextView>(R.id.rental_time_value)
        // Hidden first so the duration only appears when the booking has a start time.
        rentalTimeView?.visibility = View.GONE
        vehicleBooking.startedAt?.timeInMillis?.let {
            // Adds 65,000 ms (65 s) to the elapsed time before formatting, e.g. a rental started
            // 10 min ago gives 600,000 + 65,000 = 665,000 ms.
            val durationMillis = Calendar.getInstance().timeInMillis - it + 65000
            rentalTimeView?.text = CalendarHelper.millisecondsToHoursTimeString(durationMillis)
            rentalTimeView?.visibility = View.VISIBLE
        }

        mSelectedVehicleBottomSheetLayout?.findViewById<View>(R.id.covered_distance_layout)?.visibility = View.VISIBLE
        val coveredDistanceView = mSelectedVehicleBottomSheetLayout?.findViewById<TextView>(R.id.covered_distance_value)
        // Falls back to "-" when km is null, giving "- km".
        coveredDistanceView?.text = String.format(Locale.getDefault(), "%s km", vehicleBooking.realTimePricing?.km?.toString() ?: "-")

        // The stopover action is only offered when the device data reports intermediate lock
        // support; otherwise the button is removed.
        if (vehicleBooking.deviceData?.supportsIntermediateLock == true) {
            setSecondaryButtonState(EnumSecondaryButtonState.STOPOVER)
        } else {
            hideSecondaryButton()
        }
        setPrimaryButtonState(EnumPrimaryButtonState.FINISH_RENTAL)

        // Set after hideReservationRemainingTimeView(), which left 384 dp and hideable true;
        // during a rental the sheet is 376 dp and cannot be hidden.
        mSelectedVehicleBottomSheetBehavior?.peekHeight = PrintHelper.dpToPx(376)
        mSelectedVehicleBottomSheetBehavior?.isHideable = false

        // The booking mode card is removed entirely while a rental runs, not just disabled.
        mSelectedVehicleBottomSheetLayout?.findViewById<View>(R.id.change_mode)?.visibility = View.GONE
    }

    /**
     * Modes of the secondary action button; each sets its text, colours and click action.
     */
    private enum class EnumSecondaryButtonState {
        RESERVE_VEHICLE,
        CANCEL_RESERVATION,
        STOPOVER
    }

    private enum class EnumPrimaryButtonState {
        START_RENTAL,
        FINISH_RENTAL
    }
}
