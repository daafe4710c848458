package de.torralix.fleetbutler.helper

import android.content.Context

/**
 * Registration of this device for push messages. This build has no push service and the API has
 * no device route, so there is no token to hand to the backend and nothing to withdraw.
 */
object PushHelper {

    @JvmStatic
    fun registerDevice(context: Context) {
    }

    /** onDone runs once the backend has forgotten the device, here at once. */
    @JvmStatic
    fun unregisterDevice(context: Context, onDone: () -> Unit) {
        onDone()
    }
}
