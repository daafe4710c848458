package ch.landerel.ccorebtlib.memdump

import ch.landerel.ccorebtlib.entities.Dashboard
import ch.landerel.ccorebtlib.entities.FuelCardPin
import ch.landerel.ccorebtlib.entities.vehicleState.GPSData
import ch.landerel.ccorebtlib.entities.vehicleState.VehicleState

/**
 * A parsed vehicle data dump of one API version: which groups it holds and their values.
 */
internal interface Memdump {
    fun hasAccessories(): Boolean
    fun hasAccessoriesAndStates(): Boolean
    fun hasDashboardGroup(): Boolean
    fun hasGPSData(): Boolean
    fun hasVehicleState(): Boolean
    fun parseAccessories(ignoreFOB: Boolean): FuelCardPin?
    fun parseAccessoriesHavingAPin(): Int?
    fun parseDashboard(): Dashboard?
    fun parseGPSData(): GPSData?
    fun parseVehicleState(): VehicleState?
}
