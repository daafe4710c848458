/*
 * A callback contract for decoded car messages: file transfer start and frames, OBS init
 * notifications, errors, GPS data, vehicle state, the fuel card PIN and whether fuel cards exist,
 * and dashboards.
 */
package ch.landerel.ccorebtlib.entities.internal

import ch.landerel.ccorebtlib.CAppLibError
import ch.landerel.ccorebtlib.entities.Dashboard
import ch.landerel.ccorebtlib.entities.FuelCardPin
import ch.landerel.ccorebtlib.entities.vehicleState.GPSData
import ch.landerel.ccorebtlib.entities.vehicleState.VehicleState
import ch.landerel.ccorebtlib.messaging.DataTransfer
import ch.landerel.ccorebtlib.messaging.Notification

/**
 * Receives what the Interceptor decoded from a car's answers; a connected Car subscribes for itself.
 */
interface CarSubscriber {
    fun onObsInitNotification(carIdentifier: CarIdentifier, notification: Notification)
    fun onUpdateFileTransfer(carIdentifier: CarIdentifier, data: DataTransfer)
    fun onStartFileTransfer(carIdentifier: CarIdentifier, numberOfFiles: Int, status: Int)
    /**
     * The car overloads are told apart by the type of their second parameter. Every method carries
     * the CarIdentifier, so a subscriber can tell which car the data belongs to.
     */
    fun car(carIdentifier: CarIdentifier, error: CAppLibError)
    fun car(carIdentifier: CarIdentifier, gpsData: GPSData)
    fun car(carIdentifier: CarIdentifier, vehicleState: VehicleState)
    fun car(carIdentifier: CarIdentifier, fuelCardPin: FuelCardPin)
    fun car(carIdentifier: CarIdentifier, hasFuelCards: Boolean)
    fun car(carIdentifier: CarIdentifier, dashboard: Dashboard)
}
