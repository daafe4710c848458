package ch.landerel.ccorebtlib.entities.service

import android.content.Context

import ch.landerel.ccorebtlib.Interceptor
import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.interfaces.ServiceJobListener
import ch.landerel.ccorebtlib.messaging.Notification
import ch.landerel.ccorebtlib.networking.KMessageId
import ch.landerel.ccorebtlib.storage.DatabaseHandler
import ch.landerel.ccorebtlib.storage.ServiceJobRow
import ch.landerel.ccorebtlib.utils.Logger

/**
 * A service job CCom holds for a car (in service mode): a payload to hand to the car. The job is done
 * when the car answers with a notification, which marks its message completed in the database.
 */
class ServiceJob(row: ServiceJobRow, private val databaseHandler: DatabaseHandler, private val context: Context) {
    val kMessageId: KMessageId = row.kMessageId
    val organisationId: Int
        get() = kMessageId.organisationId
    val vehicleId: Int
        get() = kMessageId.vehicleId
    private val obsInitialization = row.obsInitialization

    /**
     * Sends the job to the car; the listener hears whether it was sent and the car's answer.
     */
    fun perform(car: Car, listener: ServiceJobListener) {
        val actions = car.actions ?: run {
            listener.serviceCar(car, false)
            return
        }
        car.serviceJobListener = object : ServiceJobListener {
            override fun serviceCar(car: Car, success: Boolean) = listener.serviceCar(car, success)

            override fun serviceCar(car: Car, notification: Notification) {
                Logger.getInstance(context).info("ServiceJob", "Service job $kMessageId answered by $car.")
                databaseHandler.updateMessage(kMessageId, notification.receivedAt)
                listener.serviceCar(car, notification)
            }
        }
        car.waitingForServiceMessage = true
        actions.performService(Interceptor.Service.OBS_INIT, car, obsInitialization)
    }

    override fun toString(): String = "ServiceJob $kMessageId"
}
