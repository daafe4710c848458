package ch.landerel.ccorebtlib.entities.vehicleState

/**
 * Fuel or battery level in percent.
 */
data class FuelChargeLevel(val level: Int)
