/*
 * Reports whether the current API user's id is in a trip's rejected-user list; a null list returns
 * false.
 */
package de.torralix.fleetbutler.helper

import de.torralix.fleetbutler_sdk.Api
import kotlin.jvm.JvmStatic

class CarPoolHelper {

    companion object {
        @JvmStatic
        fun isUserCancelledTrip(rejectedUserIds: List<Int?>?): Boolean {
            if (rejectedUserIds == null) {
                return false
            }
            val currentUserId = Api.getInstance().currentUser?.id
            // With no current user the id is null, so a null entry in the list still matches.
            return rejectedUserIds.contains(currentUserId)
        }
    }
}
