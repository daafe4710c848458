package ch.landerel.ccorebtlib.entities.vehicleState

import java.util.Date

/**
 * Last GPS fix: position in degrees, altitude in metres above sea level, satellites used, HDOP in
 * tenths, speed in km/h and course in degrees.
 */
data class GPSData(
    val timestamp: Date,
    val lat: Double,
    val lon: Double,
    val altitudeMetersAmsl: Double,
    val sat: Int,
    val hdop: Int,
    val speedOverGround: Int,
    val courseOverGround: Int
)
