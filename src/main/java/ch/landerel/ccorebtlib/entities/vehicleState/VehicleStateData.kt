/*
 * Bundles the car's discrete states, each already mapped from the dump's enums, into one immutable
 * value that is compared with equals.
 */
package ch.landerel.ccorebtlib.entities.vehicleState

data class VehicleStateData(
    val ignitionState: IgnitionState,
    val doorsLockState: DoorsLockState,
    val doorsLastLockAction: DoorsLastLockAction,
    val doorsClosingState: DoorsClosingState,
    val immobilizerState: ImmobilizerState,
    val windowsClosingState: WindowsClosingState,
    val chargeCableState: ChargeCableState
)
