package ch.landerel.ccorebtlib.interfaces

import ch.landerel.ccorebtlib.CAppLibError
import ch.landerel.ccorebtlib.Interceptor
import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.entities.Reservation
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier

/**
 * What a car and its procedures may ask of the library: sessions, commands and data requests.
 */
interface CarActionHandler {
    fun connect(car: Car)
    fun disconnect(car: Car)
    fun disableCarDataSubscription(car: Car)
    fun performAction(action: Interceptor.Action, car: Car, reservation: Reservation?, result: (Boolean, CAppLibError?) -> Unit)
    fun performService(service: Interceptor.Service, car: Car, data: ByteArray?)
    fun requestCarData(carData: Interceptor.CarData, car: Car)
    fun reset(carIdentifier: CarIdentifier)
}
