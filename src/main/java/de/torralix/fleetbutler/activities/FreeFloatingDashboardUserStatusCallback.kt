/*
 * Applies the user's status to the dashboard. Server notifications are handed to the activity to
 * merge with local ones. A vehicle marker is then chosen from the first booking or, with
 * precedence, the first reservation, and selected on the map. The global progress indicator is
 * dismissed in finished().
 */
package de.torralix.fleetbutler.activities

import com.google.android.gms.maps.model.Marker
import de.torralix.fleetbutler.api.GraphitiBasicCallback
import de.torralix.fleetbutler.models.GraphitiGenericResponse
import de.torralix.fleetbutler.models.UserStatus
import de.torralix.fleetbutler_sdk.models.AppUserNotificationResponse

class FreeFloatingDashboardUserStatusCallback(private val activity: FreeFloatingDashboardActivity) :
    GraphitiBasicCallback<GraphitiGenericResponse<UserStatus>>(activity) {
    override fun success(userStatusResponse: GraphitiGenericResponse<UserStatus>) {
        super.success(userStatusResponse)
        userStatusResponse.data?.let {
            // An empty or null notification list becomes null rather than an empty response
            // object.
            val appUserNotifications: AppUserNotificationResponse? =
                if (it.appUserNotifications.isNullOrEmpty()) {
                    null
                } else {
                    AppUserNotificationResponse().apply {
                        this.notifications = it.appUserNotifications
                    }
                }
            activity.enrichWithLocalNotifications(appUserNotifications)
            var isPrivate: Boolean = activity.mIsPrivate
            var vehicleMarkerId: String? = null
            var vehicleMarker: Marker? = null
            // A booking places the booked vehicle's marker and uses that marker and vehicle id for
            // the selection.
            it.bookings?.takeIf { it.isNotEmpty() }?.run {
                first()?.let { booking ->
                    vehicleMarkerId = booking.vehicle?.id
                    vehicleMarker = activity.setVehicleLocationMarker(booking.vehicle)
                }
            }
            // This runs after the booking block, so a reservation overrides any id and marker
            // taken from a booking. A null isPrivate falls back to mIsPrivate.
            it.reservations?.takeIf { it.isNotEmpty() }?.run {
                first()?.let { reservation ->
                    isPrivate = reservation.isPrivate ?: activity.mIsPrivate
                    vehicleMarkerId = reservation.carId
                    // The marker is looked up by carId in mVehicleMarkersMap and is null if no
                    // marker is registered for that car.
                    vehicleMarker = activity.mVehicleMarkersMap[reservation.carId]
                }
            }
            // This call runs whenever data is non-null. With neither bookings nor reservations it
            // gets a null marker and id.
            activity.selectVehicleMarkerOnMap(vehicleMarker, vehicleMarkerId, isPrivate, true)
        }
    }

    override fun finished() {
        super.finished()
        activity.dismissGlobalProgress()
    }
}
