package ch.landerel.ccorebtlib.entities

import ch.landerel.ccorebtlib.CAppLibError
import ch.landerel.ccorebtlib.Interceptor
import ch.landerel.ccorebtlib.interfaces.CarActionHandler
import ch.landerel.ccorebtlib.utils.Logger

/**
 * Login: connect, send the login command, then subscribe to the dashboard and fuel cards. The login
 * is done when the car's first dashboard after the command shows the user logged in (Car calls
 * dashboardSubscribed); a refused command or any car error ends it with that error.
 */
class LoginProcedure(private val car: Car, private val reservation: Reservation?, private val actions: CarActionHandler) {
    var hasCompleted = false
        private set
    private var completion: ((CAppLibError?) -> Unit)? = null
    private var disconnectOnSuccess = false
    private var loggedIn = false

    fun performLogin(disconnectOnSuccess: Boolean, completion: (CAppLibError?) -> Unit) {
        this.completion = completion
        this.disconnectOnSuccess = disconnectOnSuccess
        actions.connect(car)
        actions.performAction(Interceptor.Action.LOGIN, car, reservation) { success, error ->
            if (success) {
                loggedIn = true
                actions.requestCarData(Interceptor.CarData.DASHBOARD_AND_FUEL_CARDS, car)
            } else {
                finish(error ?: CAppLibError.LOGIN_FAILED)
            }
        }
    }

    fun dashboardSubscribed() {
        if (!loggedIn || hasCompleted) return
        finish(null)
        if (disconnectOnSuccess) {
            car.internalDisconnect()
        }
    }

    /**
     * The fuel cards come with the dashboard the login subscribed to; they do not change the login.
     */
    fun fuelCardsRequested() {
        Logger.default?.debug("LoginProcedure", "Fuel cards of $car received.")
    }

    fun reportError(e: CAppLibError) {
        if (!hasCompleted) finish(e)
    }

    private fun finish(error: CAppLibError?) {
        hasCompleted = true
        completion?.invoke(error)
        completion = null
    }
}
