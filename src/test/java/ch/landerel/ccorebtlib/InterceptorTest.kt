/*
 * Runs the Interceptor under Robolectric in two ways. The first test hands it encoded car answers
 * directly and checks which CAppLibError each answer code turns into. The second puts a simulated
 * car behind the shadowed Bluetooth stack and stops its answers. Two queued requests must then
 * fail with TIMEOUT and the session must close. Once answering is back on, a new connection must
 * carry a request through again.
 */
package ch.landerel.ccorebtlib

import android.app.Application

import ch.landerel.ccorebtlib.bluetooth.BLEConfig
import ch.landerel.ccorebtlib.bluetooth.BluetoothHandler
import ch.landerel.ccorebtlib.bluetooth.CarScanner
import ch.landerel.ccorebtlib.bluetooth.SessionHandler
import ch.landerel.ccorebtlib.entities.AppKey
import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.entities.Dashboard
import ch.landerel.ccorebtlib.entities.User
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.entities.vehicleState.GPSData
import ch.landerel.ccorebtlib.gateway.BluetoothMessageHandler
import ch.landerel.ccorebtlib.gateway.BluetoothMessageHandlerDataSource
import ch.landerel.ccorebtlib.gateway.QueueManager
import ch.landerel.ccorebtlib.messaging.MessageDecoder
import ch.landerel.ccorebtlib.messaging.MessageRemoteFunction
import ch.landerel.ccorebtlib.messaging.MessageRemoteFunctionAnswer
import ch.landerel.ccorebtlib.storage.DatabaseHandler

import devices.landerel.SimulatedLanderelCar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InterceptorTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun commandAnswersMapToLibraryErrors() {
        // A user with an app key is stored before the interceptor is built and before any action
        // runs.
        User.create("12345678", AppKey.create("k")!!)!!.store(app)
        val interceptor = Interceptor(QueueManager(), DatabaseHandler(app), SessionHandler(BluetoothHandler.getInstance(app)), app)
        val car = Car("AA:BB", "x")
        // These ids match the "17" and "4711" that the encoded answers below carry as strings.
        car.organizationId = 17
        car.vehicleId = 4711
        fun answer(action: Interceptor.Action, function: MessageRemoteFunction.Function, code: Int): CAppLibError? {
            // BUSY marks a callback that never ran, so a null result can only come from the
            // callback reporting success.
            var got: CAppLibError? = CAppLibError.BUSY
            interceptor.performAction(action, car, null) { _, e -> got = e }
            val bytes = MessageRemoteFunctionAnswer("17", "4711", byteArrayOf(0, 0, 0, 1), function, code).encoded()
            // The answer goes through a real encode and decode before the interceptor sees it as
            // if the queue had just received it. The next line reads got at once, so the callback
            // has to run before this call returns.
            interceptor.queueManagerDidEnqueueItem(MessageDecoder().decode(bytes)!!)
            return got
        }
        // Code 0 means success. Code 2 on LOGIN, 6 on LOGOUT and 8 on END_RES map to the errors
        // named here, and an unknown code such as 99 falls back to INTERNAL_LIBRARY_ERROR.
        assertEquals(null, answer(Interceptor.Action.LOGIN, MessageRemoteFunction.Function.LOGIN, 0))
        assertEquals(CAppLibError.NO_LOGIN_ENGINE_ON, answer(Interceptor.Action.LOGIN, MessageRemoteFunction.Function.LOGIN, 2))
        assertEquals(CAppLibError.CHARGE_CABLE_UNPLUGGED, answer(Interceptor.Action.LOGOUT, MessageRemoteFunction.Function.LOGOUT, 6))
        assertEquals(CAppLibError.INTERNAL_LIBRARY_ERROR, answer(Interceptor.Action.LOGOUT, MessageRemoteFunction.Function.LOGOUT, 99))
        assertEquals(CAppLibError.FUEL_CARD_2_MISSING, answer(Interceptor.Action.END_RESERVATION, MessageRemoteFunction.Function.END_RES, 8))
    }

    /**
     * A car that stops answering: the pending and the queued request fail with TIMEOUT, the session
     * is closed, and the car's queue takes requests again afterwards.
     */
    @Test
    fun unansweredRequestTimesOutAndFreesTheQueue() {
        val simulated = SimulatedLanderelCar(17, 4711, 99, "Landerel 17")
        // The car's advertisement becomes a scan result, and a GATT connection to this address
        // reaches the simulated car.
        SimulatedCarAir.install(simulated, "00:11:22:33:44:66")
        val bluetooth = BluetoothHandler.getInstance(app)
        val scanner = CarScanner(bluetooth)
        val sessions = SessionHandler(bluetooth)
        val queue = QueueManager()
        // When the handler looks up a car, it checks the connected sessions first and then the
        // cars the scanner has seen while they are disconnected.
        BluetoothMessageHandler(sessions, queue).dataSource = object : BluetoothMessageHandlerDataSource {
            override fun connectedCar(car: CarIdentifier) = sessions.connectedCar(car)
            override fun visibleCar(car: CarIdentifier) = scanner.resolveDisconnectedCar(car)
        }
        val interceptor = Interceptor(queue, DatabaseHandler(app), sessions, app)
        var found: Car? = null
        // Scans for the library's service, and the first car reported ends the wait below.
        scanner.scan(BLEConfig.BLE_CCORE_BT_SERVICE_UUID, null, { car, _ -> car?.let { found = it } }, { _, _ -> })
        SimulatedCarAir.idleUntil { found != null }
        scanner.stopScanning()
        val car = found!!
        car.actions = interceptor

        // The car still accepts a connection but answers no request from here on.
        simulated.setAnswering(false)
        car.connect()
        SimulatedCarAir.idleUntil { car.isConnected }
        val errors = mutableListOf<CAppLibError>()
        car.requestDashboard(object : Car.DashboardResult {
            override fun onCompletion(dashboard: Dashboard) = throw AssertionError("no answer expected")
            override fun onFailure(error: CAppLibError) { errors.add(error) }
        })
        car.requestLatestGPSPosition(object : Car.GPSResult {
            override fun onCompletion(gpsData: GPSData) = throw AssertionError("no answer expected")
            override fun onFailure(error: CAppLibError) { errors.add(error) }
        })
        // The wait is bounded at 8 seconds of real time, because the library's timers run on the
        // wall clock. It ends only when both requests have failed and the link is down.
        SimulatedCarAir.idleUntil(8) { errors.size == 2 && !car.isConnected }
        assertEquals(listOf(CAppLibError.TIMEOUT, CAppLibError.TIMEOUT), errors)

        // A fresh connection that completes a request shows the timeout left the car's queue free.
        simulated.setAnswering(true)
        car.connect()
        SimulatedCarAir.idleUntil { car.isConnected }
        var received: Dashboard? = null
        car.requestDashboard(object : Car.DashboardResult {
            override fun onCompletion(dashboard: Dashboard) { received = dashboard }
            override fun onFailure(error: CAppLibError) = throw AssertionError(error)
        })
        SimulatedCarAir.idleUntil { received != null }
        // The simulated car reports LOGGED_OUT and has no reservation running.
        assertEquals(Car.AuthState.LOGGED_OUT, received!!.authState)
        assertFalse(simulated.isReservationRunning)
    }
}
