package ch.landerel.ccorebtlib.entities.internal

/**
 * What a car supports, from the version byte of its advertisement. Cars before version 2 only know
 * the legacy GPS group; the vehicle state request needs version 3.
 */
class CarCapabilities(val version: Int) {
    val usesLegacyGPSGroup: Boolean
        get() = version < 2
    val vehicleState: Boolean
        get() = version >= 3

    companion object {
        /**
         * Until a car advertised its version it is treated as the oldest one.
         */
        val default = CarCapabilities(0)
    }
}
