package ch.landerel.ccorebtlib.entities

import ch.landerel.ccorebtlib.entities.vehicleState.ChargeCableState
import ch.landerel.ccorebtlib.entities.vehicleState.DistanceUnit
import ch.landerel.ccorebtlib.entities.vehicleState.FuelChargeLevel
import ch.landerel.ccorebtlib.entities.vehicleState.IgnitionState
import ch.landerel.ccorebtlib.entities.vehicleState.LogoutOptions
import ch.landerel.ccorebtlib.entities.vehicleState.Mileage

/**
 * The car's dashboard: login state, distance driven in the current use, fuel or charge level and the
 * states that decide whether a logout is possible. A null distance or level means the car does not
 * know it.
 */
class Dashboard(
    drivenDistance: Int?,
    lengthUnit: DistanceUnit,
    fuelLevel: Int?,
    ignition: IgnitionState,
    chargeCable: ChargeCableState,
    val authState: Car.AuthState,
    logoutOptions: LogoutOptions
) {
    class States(val ignition: IgnitionState, val chargeCable: ChargeCableState, val logoutOptions: LogoutOptions) {
        override fun toString(): String = "ignition $ignition, charge cable $chargeCable, logout $logoutOptions"
    }

    val drivenDistance: Mileage? = drivenDistance?.let { Mileage(it, lengthUnit) }
    val fuelChargeLevel: FuelChargeLevel? = fuelLevel?.let { FuelChargeLevel(it) }
    val states = States(ignition, chargeCable, logoutOptions)

    override fun toString(): String =
        "Dashboard($authState, distance ${drivenDistance ?: "-"}, level ${fuelChargeLevel?.level ?: "-"}, $states)"
}
