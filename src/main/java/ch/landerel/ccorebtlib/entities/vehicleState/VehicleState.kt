/*
 * Bundles one timestamped vehicle snapshot: ignition, lock, door, window, immobilizer and charge
 * cable states, plus position, cellular, mileage, fuel or charge, usage and accessories.
 */
package ch.landerel.ccorebtlib.entities.vehicleState

import java.util.Date

/**
 * Only lastPosition and totalMileage may be null; every other field must be given.
 */
data class VehicleState(
    val timestamp:Date,
    val ignitionState:IgnitionState,
    val doorsLockState:DoorsLockState,
    val doorsLastLockAction: DoorsLastLockAction,
    val doorsClosingState:DoorsClosingState,
    val immobilizerState:ImmobilizerState,
    val windowsClosingState:WindowsClosingState,
    val chargeCableState:ChargeCableState,
    val lastPosition:GPSData?,
    val cellular:CellularData,
    val totalMileage: Mileage?,
    val fuelCharge:FuelChargeData,
    val currentUsage:VehicleUsage,
    val accessory:VehicleAccessory
)
