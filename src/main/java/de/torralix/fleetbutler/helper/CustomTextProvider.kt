/*
 * Each public function fills one booking-screen string resource with a vehicle word picked by
 * vehicleName, so callers pass only a vehicle type (or, for the force-end hint, the whole booking)
 * and get back finished text. All the format strings take that word as their single argument.
 */
package de.torralix.fleetbutler.helper

import android.content.Context
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.EnumVehicleType

/**
 * Texts of the booking screens that name the kind of vehicle ("unlock the bike", "lock the car").
 * An unknown type is called a vehicle.
 */
class CustomTextProvider {

    companion object {
        @JvmStatic
        fun startBookingSliderText(context: Context, vehicleType: EnumVehicleType?): String =
            context.getString(R.string.start_booking_slider_text, vehicleName(context, vehicleType))

        @JvmStatic
        fun endBookingSliderText(context: Context, vehicleType: EnumVehicleType?): String =
            context.getString(R.string.end_booking_slider_text, vehicleName(context, vehicleType))

        @JvmStatic
        fun endBookingStartLayoutTitle(context: Context, vehicleType: EnumVehicleType?): String =
            context.getString(R.string.end_booking_start_title, vehicleName(context, vehicleType))

        @JvmStatic
        fun endBookingStartInfoText(context: Context, vehicleType: EnumVehicleType?): String =
            context.getString(R.string.end_booking_start_info_text, vehicleName(context, vehicleType))

        @JvmStatic
        fun endBookingIsFinishingTitle(context: Context, vehicleType: EnumVehicleType?): String =
            context.getString(R.string.end_booking_is_finishing_title, vehicleName(context, vehicleType))

        @JvmStatic
        fun vehicleIsNowAvailableStatusMessage(context: Context, vehicleType: EnumVehicleType?): String =
            context.getString(R.string.booking_vehicle_available_again_text, vehicleName(context, vehicleType))

        @JvmStatic
        fun bookingVehicleRelatedInfoTitle(context: Context, vehicleType: EnumVehicleType?): String =
            context.getString(R.string.booking_vehicle_related_info_title, vehicleName(context, vehicleType))

        /**
         * Unlike the others, this takes the booking. A null booking, a null car or a null
         * vehicleType all reach vehicleName as null, which gives the common vehicle word.
         */
        @JvmStatic
        fun endBookingForceEndHintText(context: Context, booking: Booking?): String =
            context.getString(R.string.end_booking_force_end_hint_text, vehicleName(context, booking?.car?.vehicleType))

        /**
         * The word is read through context.getString at call time, so it follows the current
         * locale. A null type takes the else branch too. For example, BIKE picks
         * vehicle_type_bike, and that text becomes the format argument of, say,
         * start_booking_slider_text.
         */
        private fun vehicleName(context: Context, vehicleType: EnumVehicleType?): String = context.getString(
            when (vehicleType) {
                EnumVehicleType.CAR -> R.string.vehicle_type_car
                EnumVehicleType.BIKE -> R.string.vehicle_type_bike
                EnumVehicleType.SCOOTER -> R.string.vehicle_type_scooter
                EnumVehicleType.KICKSCOOTER -> R.string.vehicle_type_kickscooter
                else -> R.string.common_vehicle
            }
        )
    }
}
