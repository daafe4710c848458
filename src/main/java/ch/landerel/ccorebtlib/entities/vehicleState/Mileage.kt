/*
 * Odometer reading paired with the unit it is counted in.
 */
package ch.landerel.ccorebtlib.entities.vehicleState

data class Mileage(val value: Int, val unit: DistanceUnit)
