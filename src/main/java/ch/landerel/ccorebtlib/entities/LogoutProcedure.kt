package ch.landerel.ccorebtlib.entities

import ch.landerel.ccorebtlib.CAppLibError
import ch.landerel.ccorebtlib.Interceptor
import ch.landerel.ccorebtlib.interfaces.CarActionHandler

/**
 * Logout: connect, send the logout command and, once the car accepted it, disconnect. The procedure
 * stays open until the car is disconnected, so the logged-out dashboard the car pushes meanwhile is
 * not taken for a logout of the car's own; it then completes without error. A disconnect before the
 * car answered ends it with CONNECTION_LOST.
 */
class LogoutProcedure(private val car: Car, private val actions: CarActionHandler) {
    var hasCompleted = false
        private set
    private var completion: ((CAppLibError?) -> Unit)? = null
    private var loggedOut = false

    fun performLogout(completion: (CAppLibError?) -> Unit) {
        this.completion = completion
        actions.connect(car)
        actions.performAction(Interceptor.Action.LOGOUT, car, null) { success, error ->
            if (success) {
                loggedOut = true
                car.internalDisconnect()
            } else {
                finish(error ?: CAppLibError.INTERNAL_LIBRARY_ERROR)
            }
        }
    }

    fun disconnected() {
        if (!hasCompleted) finish(if (loggedOut) null else CAppLibError.CONNECTION_LOST)
    }

    /**
     * Errors after the car accepted the logout do not undo it.
     */
    fun reportError(e: CAppLibError) {
        if (!hasCompleted && !loggedOut) finish(e)
    }

    private fun finish(error: CAppLibError?) {
        hasCompleted = true
        completion?.invoke(error)
        completion = null
    }
}
