package ch.landerel.ccorebtlib

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper

import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.entities.vehicleState.DoorsLockState
import ch.landerel.ccorebtlib.entities.vehicleState.VehicleState

import devices.landerel.SimulatedLanderelCar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CarLibraryTest {

    /**
     * Scan, login (unlock), vehicle state, logout (lock), end of the reservation: CAppLib against the
     * simulated car.
     */
    @Test
    fun carIsUnlockedReadAndLockedOverBluetooth() {
        val app = RuntimeEnvironment.getApplication()
        val simulated = SimulatedLanderelCar(17, 4711, 99, "Landerel 17")
        SimulatedCarAir.install(simulated, "00:11:22:33:44:55")
        assertTrue(CAppLib.setUserId("12345678", "app-secret", app))
        val service = Robolectric.buildService(CAppLibService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CAppLibService::class.java), service.onBind(Intent()))
        val lib = CAppLib.getInstance(app)
        SimulatedCarAir.idleUntil { lib.serviceState == CAppLib.ServiceState.ACTIVE }

        lib.scanForNearbyCars(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val car = lib.nearbyCar("174711")
        assertNotNull(car)
        assertEquals("Landerel 17", car!!.name)

        var loginDone = false
        var loginError: CAppLibError? = null
        car.login(null, object : Car.LoginResult {
            override fun onCompletion(error: CAppLibError?) { loginDone = true; loginError = error }
        })
        SimulatedCarAir.idleUntil { loginDone }
        assertNull(loginError)
        assertFalse(simulated.isLocked)
        assertEquals("12345678", simulated.userId)
        assertEquals(Car.AuthState.LOGGED_IN, car.dashboard?.authState)

        simulated.drive(12)
        var state: VehicleState? = null
        car.requestVehicleState(object : Car.VehicleStateResult {
            override fun onComplete(vehicleState: VehicleState) { state = vehicleState }
            override fun onFailure(error: CAppLibError) = throw AssertionError(error)
        })
        SimulatedCarAir.idleUntil { state != null }
        assertEquals(DoorsLockState.UNLOCKED, state!!.doorsLockState)
        assertEquals(40222, state!!.totalMileage?.value)

        var logoutDone = false
        var logoutError: CAppLibError? = null
        car.logout(object : Car.LogoutResult {
            override fun onCompletion(error: CAppLibError?) { logoutDone = true; logoutError = error }
        })
        SimulatedCarAir.idleUntil { logoutDone }
        assertNull(logoutError)
        assertTrue(simulated.isLocked)
        assertFalse(car.isConnected)

        var endDone = false
        var endError: CAppLibError? = null
        car.endReservation(null, object : Car.EndReservationResult {
            override fun onCompletion(error: CAppLibError?) { endDone = true; endError = error }
        })
        SimulatedCarAir.idleUntil { endDone }
        assertNull(endError)
        assertFalse(simulated.isReservationRunning)
    }
}
