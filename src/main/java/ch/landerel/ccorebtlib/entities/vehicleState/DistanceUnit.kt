/*
 * Unit of a mileage reading, taken by name from the dump's length unit.
 */
package ch.landerel.ccorebtlib.entities.vehicleState

import ch.landerel.ccorebtlib.memdump.kaitaistructs.CappApi007

enum class DistanceUnit {
    KILOMETERS, MILES;

    companion object {
        internal fun create(unit: CappApi007.LengthUnit): DistanceUnit = valueOf(unit.name)
    }
}
