/*
 * Keeps two stores that work together. One is a preferences file holding each car's damage
 * protocol as JSON under its car id. The other is an in-memory queue of damages that were not yet
 * sent. setOfflineDamageProtocolFromRemote fills the file from the API. addLocalDamage marks the
 * new damage in the stored protocol, queues it, and makes sure a default-network callback is
 * registered. Each time a network becomes available, the queue is drained and each entry is sent.
 * Entries that fail for lack of a connection go back into the queue, and a photo is uploaded once
 * its damage has an id.
 */
package de.torralix.fleetbutler.helper

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.Damage
import de.torralix.fleetbutler_sdk.models.DamageLocation
import de.torralix.fleetbutler_sdk.models.DamageProtocol
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException

/**
 * The offline copy of each car's damage protocol, and damages reported without a connection,
 * which are sent as soon as a network is back.
 */
object DamageHelper {

    /**
     * In this preferences file, each key is a car id as a string and each value is that car's
     * protocol JSON.
     */
    private const val PREFERENCES = "OFFLINE_DAMAGE_PROTOCOLS"

    /**
     * Holds everything needed to repeat the create request later: the booking id, the prepared
     * parameter builder and the optional photo.
     */
    private class LocalDamage(val bookingId: Int, val params: Api.ParamsForCreateDamagesForBookingBuilder, val photo: File?)

    /**
     * Both the callers and the network callback touch this list, so every access locks on the list
     * itself.
     */
    private val sLocalDamages = ArrayList<LocalDamage>()
    /**
     * Set once and never reset, so at most one callback is ever registered. Later calls to
     * addLocalDamage only add to the queue.
     */
    private var sNetworkCallback: ConnectivityManager.NetworkCallback? = null

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    @JvmStatic
    fun getOfflineRemoteDamageProtocol(context: Context?, carId: Int?): DamageProtocol? {
        if (context == null || carId == null) return null
        return DamageProtocol.fromJSON(preferences(context).getString(carId.toString(), null))
    }

    @JvmStatic
    fun updateOfflineRemoteDamageProtocol(context: Context?, carId: Int?, protocol: DamageProtocol?) {
        if (context == null || carId == null || protocol == null) return
        // This replaces any protocol stored for the car. apply() writes to disk in the background.
        preferences(context).edit().putString(carId.toString(), protocol.toJSON()).apply()
    }

    /** Fetches the protocol of the booking's car, so it can be shown without a connection. */
    @JvmStatic
    fun setOfflineDamageProtocolFromRemote(context: Context?, booking: Booking?) {
        // A missing booking id, car id or context ends the call without any request. The
        // application context is kept because the callback can outlive the calling screen.
        val bookingId = booking?.id ?: return
        val carId = booking.car?.id ?: return
        val appContext = context?.applicationContext ?: return
        Api.getInstance().getDamageProtocol(appContext, bookingId, object : Callback<DamageProtocol>() {
            override fun success(result: DamageProtocol?) {
                // A null result is ignored by updateOfflineRemoteDamageProtocol, so the copy
                // stored earlier stays.
                updateOfflineRemoteDamageProtocol(appContext, carId, result)
            }
        })
    }

    @JvmStatic
    fun clearOfflineRemoteDamageProtocol(activity: Activity) {
        // Removes the stored protocols of every car, not only one.
        preferences(activity).edit().clear().apply()
    }

    /**
     * Keeps a damage that could not be sent: it shows at its location in the car's offline
     * protocol at once, and is sent with its photo when a network becomes available.
     */
    @JvmStatic
    fun addLocalDamage(context: Context, params: Api.ParamsForCreateDamagesForBookingBuilder, photo: File?, booking: Booking, location: DamageLocation?) {
        val bookingId = booking.id ?: return
        val appContext = context.applicationContext
        val protocol = getOfflineRemoteDamageProtocol(appContext, booking.car?.id)
        // The location is matched by id across all categories. If none matches, or the car has no
        // stored protocol, the stored copy is left alone, but the damage is still queued below.
        val offlineLocation = protocol?.categories?.flatMap { it.locations.orEmpty() }?.firstOrNull { it.id == location?.id }
        if (offlineLocation != null) {
            // This is a placeholder Damage that carries only its location id. It goes into a new
            // list, and the protocol is written back so the new damage shows at that location.
            offlineLocation.damages = offlineLocation.damages.orEmpty() + Damage().apply { locationId = location?.id }
            updateOfflineRemoteDamageProtocol(appContext, booking.car?.id, protocol)
        }
        synchronized(sLocalDamages) { sLocalDamages.add(LocalDamage(bookingId, params, photo)) }
        sendWhenConnected(appContext)
    }

    /** Forgets the damages not sent yet (on sign-out). */
    internal fun clearLocalDamages() {
        synchronized(sLocalDamages) { sLocalDamages.clear() }
    }

    private fun sendWhenConnected(context: Context) {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return
        if (sNetworkCallback != null) return
        sNetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The queue is copied and emptied under the lock, then sent outside it. A send
                // that fails for lack of a connection adds its entry back for the next
                // onAvailable, not to the batch being sent now.
                val pending = synchronized(sLocalDamages) { ArrayList(sLocalDamages).also { sLocalDamages.clear() } }
                pending.forEach { send(context, it) }
            }
        }
        // When it is registered, Android also reports the current default network, so if a
        // connection is already up the queue is sent right away.
        connectivityManager.registerDefaultNetworkCallback(sNetworkCallback!!)
    }

    private fun send(context: Context, damage: LocalDamage) {
        Api.getInstance().createDamagesForBooking(context, damage.bookingId.toString(), damage.params, object : Callback<Damage>() {
            override fun success(result: Damage?) {
                // If the response has no damage id, or the damage has no photo, there is nothing
                // left to do.
                val damageId = result?.id ?: return
                val photo = damage.photo ?: return
                try {
                    // The image upload uses a plain Callback, so its result is not checked.
                    Api.getInstance().addImageToDamage(context, damageId.toString(), Api.ParamsForAddImageToDamageBuilder().setFile(photo), Callback<Damage>())
                } catch (e: FileNotFoundException) {
                    // The photo is gone; the damage itself has been reported.
                }
            }

            override fun failure(error: Error?, json: JSONObject?) {
                // Only NO_CONNECTION puts the damage back in the queue. Any other error drops it.
                if (error == Error.NO_CONNECTION) synchronized(sLocalDamages) { sLocalDamages.add(damage) }
            }
        })
    }
}
