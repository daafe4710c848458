/*
 * Runs NetworkMessageHandler against the stub backend, seeded from stubs/backend/seed.json with
 * one car's unit rewritten to the ids the test checks. The stored access token is swapped before
 * each of two forced contacts. An observer records created reservations and whether the contact
 * finished successfully, and SimulatedCarAir.idleUntil drives the work until that flag is set.
 */
package ch.landerel.ccorebtlib.networking

import android.app.Application
import android.content.Context

import backend.BackendServer

import ch.landerel.ccorebtlib.SimulatedCarAir
import ch.landerel.ccorebtlib.entities.AppKey
import ch.landerel.ccorebtlib.entities.User
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.gateway.MessageHandler
import ch.landerel.ccorebtlib.gateway.NetworkMessageHandler
import ch.landerel.ccorebtlib.gateway.NetworkMessageHandlerDataSource
import ch.landerel.ccorebtlib.gateway.NetworkMessageHandlerObserverCallback
import ch.landerel.ccorebtlib.gateway.QueueManager
import ch.landerel.ccorebtlib.networking.responseEntities.AccessToken
import ch.landerel.ccorebtlib.networking.responseEntities.NetworkReservation
import ch.landerel.ccorebtlib.networking.responseEntities.NetworkResponseMessage

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable, so stop can run after a test that failed before the server started.
     */
    private var server: BackendServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    /**
     * A token CCom no longer takes, and one expired here, are both renewed; the user's booking of the
     * car with the unit comes as a reservation.
     */
    @Test
    fun expiredTokenIsRenewedAndReservationsArrive() {
        val mapper = ObjectMapper()
        val seed = mapper.readTree(File("stubs/backend/seed.json")) as ObjectNode
        // Takes the landerel entry of the first seeded car that has one; the puts below change it
        // in place inside seed before seed is written out.
        val unit = seed.get("cars").first { it.path("device_data").has("landerel") }.path("device_data").get("landerel") as ObjectNode
        unit.put("organisation_id", 17).put("vehicle_id", 4711).put("user_id", "12345678")
        val file = File.createTempFile("seed", ".json").apply { deleteOnExit() }
        mapper.writeValue(file, seed)
        val backend = BackendServer(file).also { server = it }
        backend.start()
        // commit writes synchronously, so the setting is stored before the handler is created.
        app.getSharedPreferences("CAppLib", Context.MODE_PRIVATE).edit().putString(NetworkHandler.SERVER_URL, backend.baseUrl).commit()
        // The key and the user match the rewritten unit: its application_secret and the user_id
        // 12345678.
        val appKey = AppKey.create(unit.path("application_secret").asText())!!
        User.create("12345678", appKey)!!.store(app)

        val handler = NetworkMessageHandler(NetworkHandler(app), QueueManager(), app)
        handler.setDataSource(object : NetworkMessageHandlerDataSource {
            // No message is ignored, and the lowest message id is all zeros.
            override fun ignoredMessages(): List<KMessageId> = listOf()
            override fun lowestMessage() = KMessageId(0, 0, 0)
        })
        val reservations = mutableListOf<CarIdentifier>()
        // Stays null until the handler reports the end of a contact; the idle loops wait for that
        // change.
        var finished: Boolean? = null
        handler.registerObserver(NetworkMessageHandler.Observer(object : NetworkMessageHandlerObserverCallback {
            override fun messageHandler(handler: MessageHandler, receivedReservation: NetworkReservation, car: CarIdentifier, vehicleName: String?) {
                if (receivedReservation.state == NetworkReservation.State.CREATED) reservations.add(car)
            }
            override fun messageHandler(handler: MessageHandler, receivedServiceJob: NetworkResponseMessage, car: CarIdentifier) = Unit
            override fun messageHandler(handler: MessageHandler, receivedMessage: NetworkResponseMessage, car: CarIdentifier, direction: QueueManager.Direction) = Unit
            override fun messageHandler(handler: MessageHandler, finishedSuccessful: Boolean) { finished = finishedSuccessful }
        }))
        val storage = AccessTokenStorage()

        // The token is still valid for another hour (3,600,000 ms), so only the backend's refusal
        // of "revoked" can make the handler fetch a new one.
        storage.saveAccessToken(AccessToken("revoked", Date(System.currentTimeMillis() + 3_600_000)), appKey, app)
        handler.forceContactingCComE()
        SimulatedCarAir.idleUntil { finished != null }
        assertTrue(finished!!)
        // Exactly one created reservation, for car 17/4711, the ids written into the seed.
        assertEquals(listOf(CarIdentifier(17, 4711)), reservations)
        val renewed = storage.getAccessToken(appKey, app)!!.accessToken
        assertNotEquals("revoked", renewed)

        // The same token, but expired one second ago, so this time the renewal must come from the
        // local expiry date.
        storage.saveAccessToken(AccessToken(renewed, Date(System.currentTimeMillis() - 1000)), appKey, app)
        // Reset, so the next idle loop waits for the second contact and not for the first one's
        // result.
        finished = null
        handler.forceContactingCComE()
        SimulatedCarAir.idleUntil { finished != null }
        assertTrue(finished!!)
        assertNotEquals(renewed, storage.getAccessToken(appKey, app)!!.accessToken)
    }
}
