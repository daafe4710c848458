/*
 * Checks how ProximityCalculator.relativeProximity maps a signal strength to a Proximity: null and
 * 127 give UNKNOWN, while -45, -70 and -95 give IMMEDIATE, NEAR and FAR.
 */
package ch.landerel.ccorebtlib.utilities

import ch.landerel.ccorebtlib.entities.Proximity

import org.junit.Assert.assertEquals
import org.junit.Test

class ProximityCalculatorTest {
    @Test
    fun proximityFollowsSignalStrength() {
        assertEquals(Proximity.UNKNOWN, ProximityCalculator.relativeProximity(null))
        assertEquals(Proximity.UNKNOWN, ProximityCalculator.relativeProximity(127))
        assertEquals(Proximity.IMMEDIATE, ProximityCalculator.relativeProximity(-45))
        assertEquals(Proximity.NEAR, ProximityCalculator.relativeProximity(-70))
        assertEquals(Proximity.FAR, ProximityCalculator.relativeProximity(-95))
    }
}
