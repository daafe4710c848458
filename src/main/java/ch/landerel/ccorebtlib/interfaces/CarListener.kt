package ch.landerel.ccorebtlib.interfaces

import ch.landerel.ccorebtlib.CAppLibError
import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.entities.Dashboard

interface CarListener {
    fun onCarIsConnecting(car: Car)
    fun onCarDidConnect(car: Car)
    fun onCarIsDisconnecting(car: Car)
    fun onCarDidDisconnect(car: Car)
    fun onCarDidDisconnectWithError(car: Car, e: CAppLibError)
    fun car(car: Car, authState: Car.AuthState)
    fun car(car: Car, error: CAppLibError)
    fun car(car: Car, hasFuelCards: Boolean)
    fun car(car: Car, dashboard: Dashboard)

    /**
     * The car logged the user out by itself (e.g. the key was put back) and the library disconnected.
     */
    fun carDidLogoutAndDisconnect()
}
