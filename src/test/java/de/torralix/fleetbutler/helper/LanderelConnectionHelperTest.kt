package de.torralix.fleetbutler.helper

import android.content.ComponentName
import android.content.Intent
import android.os.Looper

import ch.landerel.ccorebtlib.CAppLibService
import ch.landerel.ccorebtlib.SimulatedCarAir

import com.fasterxml.jackson.databind.ObjectMapper

import de.torralix.fleetbutler.AppDriver
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.CarState
import de.torralix.fleetbutler_sdk.models.DeviceData
import de.torralix.fleetbutler_sdk.models.EnumBookingState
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
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class LanderelConnectionHelperTest {

    @Before
    @After
    fun forgetCarLibrary() = SimulatedCarAir.forgetCarLibrary()

    private fun unit() = ObjectMapper().readTree(File("stubs/backend/seed.json")).get("cars").first { it.path("device_data").has("landerel") }.path("device_data").path("landerel")

    /** The seed's landerel car on the air, and the car library's service for the app to bind. */
    private fun carOnAir(): SimulatedLanderelCar {
        val app = RuntimeEnvironment.getApplication()
        val simulated = SimulatedLanderelCar(unit().path("organisation_id").asInt(), unit().path("vehicle_id").asInt(), 99, "Landerel 23")
        SimulatedCarAir.install(simulated, "00:11:22:33:44:66")
        val service = Robolectric.buildService(CAppLibService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CAppLibService::class.java), service.onBind(Intent()))
        return simulated
    }

    /** The answer of an API call, once it finished. */
    private fun <T> call(request: (Callback<T>) -> Unit): T? {
        var answer: T? = null
        var done = false
        request(object : Callback<T>() {
            override fun success(result: T) {
                answer = result
            }

            override fun finished() {
                done = true
            }
        })
        SimulatedCarAir.idleUntil { done }
        return answer
    }

    /** The booking's state at the backend, as time passes for the replay worker's delay, until it is the expected one. */
    private fun stateAtBackend(id: Int, expected: EnumBookingState): EnumBookingState? {
        var state: EnumBookingState? = null
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            state = call<Booking> { Api.getInstance().getBooking(RuntimeEnvironment.getApplication(), id, it) }?.state
            if (state == expected) break
        }
        return state
    }

    /**
     * A booking of the seed's landerel car made in the app, started and ended over Bluetooth: the
     * replays the app schedules on the start and the end run it, then finish it, at the backend.
     */
    @Test
    fun bluetoothStartAndEndReachTheBackendThroughTheReplayWorker() {
        val app = RuntimeEnvironment.getApplication()
        val backend = AppDriver.startBackend()
        try {
            AppDriver.signIn("ben@example.com", "ben-secret")
            val until = Calendar.getInstance().apply { add(Calendar.HOUR, 2) }
            val booking = call<Booking> { Api.getInstance().createBooking(app, Api.ParamsForCreateBookingBuilder()
                    .setCarId(1).setFrom(Calendar.getInstance()).setUntil(until).setIsPrivate(true), it) }!!
            val simulated = carOnAir()
            val helper = VehicleConnectionHelper.getInstance(app, booking)
            helper.connect()
            SimulatedCarAir.idleUntil(20) { helper.isConnected }

            helper.openCar(app)
            SimulatedCarAir.idleUntil { helper.carState.centralLock == EnumLockState.UNLOCKED }
            helper.startReplayState(booking.id, booking.car, booking.deviceData.replaySecret, null)
            assertEquals(EnumBookingState.RUNNING, stateAtBackend(booking.id, EnumBookingState.RUNNING))

            helper.closeCar(app, false)
            SimulatedCarAir.idleUntil { simulated.isLocked && helper.carState.centralLock == EnumLockState.LOCKED }
            helper.endReplayState(booking.id, booking.car, booking.deviceData.replaySecret, null)
            assertEquals(EnumBookingState.FINISHED, stateAtBackend(booking.id, EnumBookingState.FINISHED))
            helper.disconnect()
        } finally {
            backend.stop()
        }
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
            val simulated = carOnAir()

            val booking = Booking().apply {
                id = 2
                deviceData = DeviceData().apply {
                    landerel = ObjectMapper().treeToValue(unit(), LanderelData::class.java).apply { reservationId = "2" }
                }
            }
            val helper = VehicleConnectionHelper.getInstance(app, booking)
            assertTrue(helper is LanderelConnectionHelper)
            helper.connect()
            SimulatedCarAir.idleUntil(20) { helper.isConnected }

            helper.openCar(app)
            SimulatedCarAir.idleUntil { !simulated.isLocked }
            SimulatedCarAir.idleUntil { helper.carState.centralLock == EnumLockState.UNLOCKED }
            assertEquals("12345678", simulated.userId)

            simulated.drive(12)
            var state: CarState? = null
            helper.getCarState { state = it }
            SimulatedCarAir.idleUntil { state != null }
            assertEquals(40222f, state!!.mileage)

            helper.closeCar(app, false)
            SimulatedCarAir.idleUntil { simulated.isLocked }
            SimulatedCarAir.idleUntil { helper.carState.centralLock == EnumLockState.LOCKED }
            // The helper is kept in a static: let go of its receivers before the next test's app.
            helper.disconnect()
        } finally {
            backend.stop()
        }
    }
}
