/*
 * Counts down a reservation's remaining time and writes a minutes string to the text view once per
 * second. On expiry it clears the activity's current reservation and hides the remaining-time
 * view.
 */
package de.torralix.fleetbutler.activities

import android.os.CountDownTimer
import android.widget.TextView
import de.torralix.fleetbutler.helper.CalendarHelper

class ReservationRemainingTimer(private val reservationRemainingTime: TextView?, private val activity: FreeFloatingDashboardActivity, millisUntilReservationFinish: Long) :
    CountDownTimer(millisUntilReservationFinish, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        // With a null text view each tick does nothing, but the timer still reaches onFinish.
        reservationRemainingTime?.text = CalendarHelper.millisecondsToMinutesTimeString(millisUntilFinished)
    }

    override fun onFinish() {
        activity.mCurrentVehicleReservation = null
        activity.hideReservationRemainingTimeView()
    }
}
