/*
 * Gives the library one entry point for dump bytes. isStream answers whether a dump holds a given
 * group, and the parse methods extract that group. A new adapter is built on every call, so no
 * parse result is cached between calls.
 */
package ch.landerel.ccorebtlib.memdump

import ch.landerel.ccorebtlib.entities.Dashboard
import ch.landerel.ccorebtlib.entities.FuelCardPin
import ch.landerel.ccorebtlib.entities.vehicleState.GPSData
import ch.landerel.ccorebtlib.entities.vehicleState.VehicleState

/**
 * Reads vehicle data dumps. Every car speaks API 007, so each dump goes to CappApi007Adapter.
 */
class MemdumpHelper {
    enum class Type {
        VEHICLE_STATE, DASHBOARD, ACCESSORIES, ACCESSORIES_AND_STATES, GPS_DATA
    }

    /**
     * The single place where the dump reader is constructed; every public method goes through it.
     */
    private fun memdump(data: ByteArray): Memdump = CappApi007Adapter(data)

    /**
     * Looks only at the byte count, without parsing anything.
     */
    fun isEmpty(data: ByteArray): Boolean = data.isEmpty()

    /**
     * Maps the group kind to the adapter's matching check. The when is exhaustive, so a new Type
     * will not compile until it is mapped here.
     */
    fun isStream(data: ByteArray, type: Type): Boolean {
        val memdump = memdump(data)
        return when (type) {
            Type.VEHICLE_STATE -> memdump.hasVehicleState()
            Type.DASHBOARD -> memdump.hasDashboardGroup()
            Type.ACCESSORIES -> memdump.hasAccessories()
            Type.ACCESSORIES_AND_STATES -> memdump.hasAccessoriesAndStates()
            Type.GPS_DATA -> memdump.hasGPSData()
        }
    }

    fun parseVehicleState(data: ByteArray): VehicleState? = memdump(data).parseVehicleState()
    fun parseDashboard(data: ByteArray): Dashboard? = memdump(data).parseDashboard()
    fun parseGPSData(data: ByteArray): GPSData? = memdump(data).parseGPSData()
    fun parseAccessoriesWithPin(data: ByteArray): Int? = memdump(data).parseAccessoriesHavingAPin()
    fun parseAccessories(data: ByteArray, ignoreFOB: Boolean): FuelCardPin? = memdump(data).parseAccessories(ignoreFOB)
}
