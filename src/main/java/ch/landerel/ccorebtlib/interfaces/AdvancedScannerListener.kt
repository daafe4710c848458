package ch.landerel.ccorebtlib.interfaces

import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.entities.service.ServiceJob

/**
 * For service apps: pending service jobs and the cars found in service mode.
 */
interface AdvancedScannerListener {
    fun didUpdateServiceJobs(jobs: List<ServiceJob>)
    fun didUpdateServiceJobVehicles(cars: List<Car>)
}
