/*
 * Sends the end-reservation action and waits for the disconnect that follows before reporting.
 * Errors that arrive after the car accepted the command are ignored, and each completion is
 * invoked at most once.
 */
package ch.landerel.ccorebtlib.entities

import ch.landerel.ccorebtlib.CAppLibError
import ch.landerel.ccorebtlib.Interceptor
import ch.landerel.ccorebtlib.interfaces.CarActionHandler

/**
 * Ending the reservation in the car runs like a logout (see LogoutProcedure): command, disconnect,
 * then completion.
 */
class EndReservationProcedure(private val car: Car, private val reservation: Reservation?, private val actions: CarActionHandler) {
    var hasCompleted = false
        private set
    private var completion: ((CAppLibError?) -> Unit)? = null
    private var ended = false

    fun performEndReservation(completion: (CAppLibError?) -> Unit) {
        this.completion = completion
        actions.connect(car)
        // On success, ended is set before disconnecting, so disconnected then completes without an
        // error.
        actions.performAction(Interceptor.Action.END_RESERVATION, car, reservation) { success, error ->
            if (success) {
                ended = true
                car.internalDisconnect()
            } else {
                finish(error ?: CAppLibError.INTERNAL_LIBRARY_ERROR)
            }
        }
    }

    fun disconnected() {
        // A disconnect before the car accepted the command ends the procedure with
        // CONNECTION_LOST.
        if (!hasCompleted) finish(if (ended) null else CAppLibError.CONNECTION_LOST)
    }

    fun reportError(e: CAppLibError) {
        if (!hasCompleted && !ended) finish(e)
    }

    private fun finish(error: CAppLibError?) {
        hasCompleted = true
        completion?.invoke(error)
        // Cleared after the call, so a later finish invokes nothing.
        completion = null
    }
}
