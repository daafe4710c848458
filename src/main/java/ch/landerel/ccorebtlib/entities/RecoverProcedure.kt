package ch.landerel.ccorebtlib.entities

import ch.landerel.ccorebtlib.CAppLibError
import ch.landerel.ccorebtlib.Interceptor
import ch.landerel.ccorebtlib.interfaces.CarActionHandler
import ch.landerel.ccorebtlib.utils.Logger

/**
 * Finds out whether the user is logged in to the car, e.g. after the app restarted: connect and ask
 * for the dashboard once. Logged in, the car stays connected and the dashboard and fuel cards are
 * subscribed as after a login; logged out, the car is disconnected again.
 */
class RecoverProcedure(private val car: Car, private val actions: CarActionHandler) {
    var hasCompleted = false
        private set
    var isRecovering = false
        private set
    private var callback: ((Car.AuthState?, CAppLibError?) -> Unit)? = null

    fun performRecover(callback: (Car.AuthState?, CAppLibError?) -> Unit) {
        this.callback = callback
        isRecovering = true
        actions.connect(car)
        actions.requestCarData(Interceptor.CarData.RECOVER, car)
    }

    fun authStateRecovered(state: Car.AuthState) {
        finish(state)
        if (state == Car.AuthState.LOGGED_IN) {
            actions.requestCarData(Interceptor.CarData.DASHBOARD_AND_FUEL_CARDS, car)
        } else {
            car.internalDisconnect()
        }
    }

    fun dashboardSubscribed() {
        Logger.default?.debug("RecoverProcedure", "Dashboard of $car subscribed.")
    }

    fun fuelCardsRequested() {
        Logger.default?.debug("RecoverProcedure", "Fuel cards of $car received.")
    }

    /**
     * Car has already handed the error to its listener, so the recovery ends without state or error.
     */
    fun reportError(e: CAppLibError) {
        Logger.default?.warn("RecoverProcedure", "Recovering $car failed: $e")
        if (isRecovering) finish(null)
    }

    private fun finish(state: Car.AuthState?) {
        isRecovering = false
        hasCompleted = true
        callback?.invoke(state, null)
        callback = null
    }
}
