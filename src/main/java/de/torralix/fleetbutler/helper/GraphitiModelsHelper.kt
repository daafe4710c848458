/*
 * Converts the app's Graphiti booking and vehicle models into the SDK's Booking and Car types by
 * assigning each matching field, with the booking conversion handing its vehicle to the car
 * conversion.
 */
package de.torralix.fleetbutler.helper

import de.torralix.fleetbutler.models.GraphitiBooking
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.Car

class GraphitiModelsHelper {

    companion object {
        /**
         * Always builds a fresh Booking, even though the return type allows null; Booking fields
         * not assigned below keep whatever Booking() starts them with.
         */
        @JvmStatic
        fun getSdkBookingFromGraphitiBooking(graphitiBooking: GraphitiBooking): Booking? {
            val sdkBooking = Booking()
            sdkBooking.id = graphitiBooking.id
            sdkBooking.from = graphitiBooking.from
            sdkBooking.until = graphitiBooking.until
            sdkBooking.state = graphitiBooking.state
            // Without a vehicle, the booking's car keeps its Booking() default rather than getting
            // an empty Car.
            graphitiBooking.vehicle?.let { sdkBooking.car = getSdkCarFromGraphitiVehicle(it) }
            sdkBooking.teamId = graphitiBooking.teamId
            sdkBooking.realTimePricing = graphitiBooking.realTimePricing
            sdkBooking.pricing = graphitiBooking.pricing
            sdkBooking.carState = graphitiBooking.carState
            sdkBooking.incompleteDriversLogCount = graphitiBooking.incompleteDriversLogCount
            sdkBooking.deviceData = graphitiBooking.deviceData
            sdkBooking.returnRequirements = graphitiBooking.returnRequirements

            return sdkBooking
        }

        @JvmStatic
        fun getSdkCarFromGraphitiVehicle(graphitiVehicle: GraphitiVehicle): Car? {
            val sdkCar = Car()
            // A null vehicle id stays null through the safe call; otherwise the id is converted
            // with toInt() for the SDK Car.
            sdkCar.id = graphitiVehicle.id?.toInt()
            sdkCar.license = graphitiVehicle.license
            sdkCar.fuelType = graphitiVehicle.fuelType
            sdkCar.image = graphitiVehicle.image
            // Only the distance's raw value is kept; a missing distance leaves null.
            sdkCar.distance = graphitiVehicle.distance?.rawValue
            sdkCar.location = graphitiVehicle.location
            sdkCar.vehicleType = graphitiVehicle.vehicleType
            sdkCar.carFeatures = graphitiVehicle.carFeatures
            sdkCar.legalDocuments = graphitiVehicle.legalDocuments
            sdkCar.exchangeType = graphitiVehicle.exchangeType
            return sdkCar
        }

    }
}
