/*
 * Drives one booking of the seed's landerel car from start to finish. The backend runs for the
 * length of the test. The simulated car gets its ids from stubs/backend/seed.json and a fixed
 * address, and the car library's service is bound by hand. The helper that getInstance picks for
 * the booking then connects, opens, reads and closes the car. After each step,
 * SimulatedCarAir.idleUntil waits until the car or the helper shows the result.
 * SimulatedCarAir.forgetCarLibrary runs before and after each test.
 */
package de.torralix.fleetbutler.helper

import android.content.ComponentName
import android.content.Intent

import ch.landerel.ccorebtlib.CAppLibService
import ch.landerel.ccorebtlib.SimulatedCarAir

import com.fasterxml.jackson.databind.ObjectMapper

import de.torralix.fleetbutler.AppDriver
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.CarState
import de.torralix.fleetbutler_sdk.models.DeviceData
import de.torralix.fleetbutler_sdk.models.EnumLockState
import de.torralix.fleetbutler_sdk.models.LanderelData

import devices.landerel.SimulatedLanderelCar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class LanderelConnectionHelperTest {

    @Before
    fun forgetCarLibrary() = SimulatedCarAir.forgetCarLibrary()

    /** The helper the test leaves in its static and the car library belong to this test's app: they go with it. */
    @After
    fun letGo() {
        VehicleConnectionHelper.getInstance(RuntimeEnvironment.getApplication(), null)
        SimulatedCarAir.forgetCarLibrary()
    }

    /**
     * A booking of the seed's landerel car: the app's helper finds its reservation in the backend's
     * cloud, then unlocks, reads and locks the simulated car.
     */
    @Test
    fun landerelCarIsUnlockedReadAndLockedThroughTheHelper() {
        val app = RuntimeEnvironment.getApplication()
        val backend = AppDriver.startBackend()
        try {
            // first throws if no seed car has landerel device data. The same unit node also fills
            // the booking below, so the car and the booking carry the same ids.
            val seedCar = ObjectMapper().readTree(File("stubs/backend/seed.json")).get("cars").first { it.path("device_data").has("landerel") }
            val unit = seedCar.path("device_data").path("landerel")
            val simulated = SimulatedLanderelCar(unit.path("organisation_id").asInt(), unit.path("vehicle_id").asInt(), 99, "Landerel 23")
            SimulatedCarAir.install(simulated, "00:11:22:33:44:66")
            val service = Robolectric.buildService(CAppLibService::class.java).create().get()
            // Robolectric binds no service by itself, so this makes bindService for CAppLibService
            // return the binder of the service built above.
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CAppLibService::class.java), service.onBind(Intent()))

            val booking = Booking().apply {
                id = 2
                deviceData = DeviceData().apply {
                    // The seed's landerel data is copied into the booking, with reservationId set
                    // to the booking id as text.
                    landerel = ObjectMapper().treeToValue(unit, LanderelData::class.java).apply { reservationId = "2" }
                }
            }
            val helper = VehicleConnectionHelper.getInstance(app, booking)
            assertTrue(helper is LanderelConnectionHelper)
            helper.connect()
            SimulatedCarAir.idleUntil(20) { helper.isConnected }

            helper.openCar(app)
            // The car unlocks first and the helper's own state follows, so the two are awaited in
            // turn.
            SimulatedCarAir.idleUntil { !simulated.isLocked }
            SimulatedCarAir.idleUntil { helper.carState.centralLock == EnumLockState.UNLOCKED }
            assertEquals("12345678", simulated.userId)

            simulated.drive(12)
            var state: CarState? = null
            // The state arrives through a callback, hence the captured var and the wait for it to
            // be set.
            helper.getCarState { state = it }
            SimulatedCarAir.idleUntil { state != null }
            assertEquals(40222f, state!!.mileage)

            helper.closeCar(app, false)
            SimulatedCarAir.idleUntil { simulated.isLocked }
            SimulatedCarAir.idleUntil { helper.carState.centralLock == EnumLockState.LOCKED }
        } finally {
            // The backend is stopped even when an assertion fails.
            backend.stop()
        }
    }
}
