package ch.landerel.ccorebtlib.entities.internal

/**
 * A car is addressed by its organisation (operator) and vehicle id; (0, 0) is a car in service mode.
 */
data class CarIdentifier(val organisationId: Int, val vehicleId: Int)
