package ch.landerel.ccorebtlib.utilities

import ch.landerel.ccorebtlib.entities.Proximity

object ProximityCalculator {
    /**
     * RSSI in dBm: -60 and stronger is IMMEDIATE (next to the car), down to -80 NEAR, weaker FAR.
     * No reading, or a non-negative value (Android reports 127 when none is available), is UNKNOWN.
     */
    @JvmStatic
    fun relativeProximity(rssi: Int?): Proximity = when {
        rssi == null || rssi >= 0 -> Proximity.UNKNOWN
        rssi >= -60 -> Proximity.IMMEDIATE
        rssi >= -80 -> Proximity.NEAR
        else -> Proximity.FAR
    }
}
