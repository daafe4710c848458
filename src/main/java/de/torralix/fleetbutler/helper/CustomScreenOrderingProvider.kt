/*
 * Shows the put-key-back end-booking screen only when CarHelper accepts the vehicle type and the
 * booking supports a key fob; a missing type is checked as CAR.
 */
package de.torralix.fleetbutler.helper

import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.EnumVehicleType
import kotlin.jvm.JvmStatic

class CustomScreenOrderingProvider {

    companion object {
        @JvmStatic
        fun shouldShowEndBookingPutKeyBackScreen(booking: Booking?): Boolean {
            return CarHelper.isCar(booking?.car?.vehicleType ?: EnumVehicleType.CAR) && BookingHelper.supportsKeyfob(booking)
        }
    }
}
