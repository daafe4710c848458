/*
 * Fetches a booking's damage protocol and flattens it into one list of damages per car. The list
 * is stored as JSON, under the car id, in a preferences file separate from the one DamageHelper
 * uses. The clear functions either wipe that file or pass the clearing of unsent damages on to
 * DamageHelper.
 */
package de.torralix.fleetbutler.helper

import android.app.Activity
import android.content.Context
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.DamageProtocol
import de.torralix.fleetbutler_sdk.special_models.BaseModel

/**
 * The older offline form of a car's damages: one flat list per car instead of the protocol.
 */
object DeprecatedDamageHelper {

    private const val PREFERENCES = "OFFLINE_DAMAGES"

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    @JvmStatic
    fun setOfflineDamagesFromRemote(context: Context?, booking: Booking?) {
        val bookingId = booking?.id ?: return
        val carId = booking.car?.id ?: return
        val appContext = context?.applicationContext ?: return
        // The flat list is built from the same protocol endpoint that DamageHelper uses.
        Api.getInstance().getDamageProtocol(appContext, bookingId, object : Callback<DamageProtocol>() {
            override fun success(result: DamageProtocol?) {
                // The order is each location's damages in category order, then the damages the
                // protocol holds outside locations. A null result gives an empty list, which is
                // still written and replaces the car's earlier list.
                val damages = result?.categories.orEmpty().flatMap { it.locations.orEmpty() }.flatMap { it.damages.orEmpty() } + result?.damages.orEmpty()
                preferences(appContext).edit()
                    .putString(carId.toString(), BaseModel.getObjectMapper().writeValueAsString(damages)).apply()
            }
        })
    }

    @JvmStatic
    fun clearOfflineRemoteDamages(activity: Activity) {
        preferences(activity).edit().clear().apply()
    }

    /** Damages reported without a connection and not sent yet. */
    @JvmStatic
    fun clearLocalDamages(activity: Activity) {
        // The activity is not used; the queue lives in DamageHelper.
        DamageHelper.clearLocalDamages()
    }
}
