package ch.landerel.ccorebtlib.interfaces

import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.messaging.Notification

interface ServiceJobListener {
    /**
     * Whether the service job message could be sent to the car.
     */
    fun serviceCar(car: Car, success: Boolean)

    /**
     * The car's answer to the service job.
     */
    fun serviceCar(car: Car, notification: Notification)
}
