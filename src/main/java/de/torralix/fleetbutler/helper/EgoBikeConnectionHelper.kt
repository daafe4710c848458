/*
 * Marks this vehicle connection as lockable only by hand and gives every replay hook an empty
 * body, so replaying booking state has no effect, whatever the reason and whether it happens at
 * start, at end or generically.
 */
package de.torralix.fleetbutler.helper

import android.content.Context

import de.torralix.fleetbutler_sdk.models.Car
import de.torralix.fleetbutler_sdk.models.EnumReplayReason
import de.torralix.fleetbutler_sdk.models.Location

class EgoBikeConnectionHelper(context: Context) : VehicleConnectionHelper(context) {

    override fun isOnlyManualLockable(): Boolean = true


    override fun replayState(bookingId: Int?, car: Car, reason: EnumReplayReason, replaySecret: String?, location: Location?) {

    }

    override fun startReplayState(bookingId: Int?, car: Car, replaySecret: String?, location: Location?) {}

    override fun endReplayState(bookingId: Int?, car: Car, replaySecret: String?, location: Location?) {}

    override fun genericReplayState(bookingId: Int?, car: Car, replaySecret: String?, location: Location?) {}
}
