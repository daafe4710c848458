package ch.landerel.ccorebtlib.entities

import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.storage.ReservationRow

import java.util.Date

/**
 * A reservation of the user for one car; car is set once that car has been seen nearby or is
 * connected.
 */
class Reservation(row: ReservationRow) {
    val identifier: Int = row.identifier
    val vehicleName: String? = row.vehicleName
    val begin: Date? = row.begin
    val end: Date? = row.end
    internal val carIdentifier = CarIdentifier(row.organisationId, row.vehicleId)
    var car: Car? = null
        private set

    /**
     * Takes the car when it is the reserved one; true when the assignment changed.
     */
    internal fun assignCarWhenValid(car: Car): Boolean {
        if (car.carIdentifier != carIdentifier || this.car === car) return false
        this.car = car
        return true
    }

    /**
     * Drops the assigned car when it is no longer among the given cars; true when it was dropped.
     */
    internal fun removeUnknownCar(cars: List<Car>): Boolean {
        val assigned = car ?: return false
        if (cars.any { it === assigned }) return false
        car = null
        return true
    }

    override fun toString(): String = "Reservation $identifier ($carIdentifier, car ${car ?: "-"})"
}
