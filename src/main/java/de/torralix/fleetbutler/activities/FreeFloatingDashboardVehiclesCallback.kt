/*
 * Passes the vehicle list of a map vehicles response to FreeFloatingDashboardActivity for its
 * markers, and dismisses the activity's global progress view when the request reports finished().
 */
package de.torralix.fleetbutler.activities

import de.torralix.fleetbutler.api.GraphitiBasicCallback
import de.torralix.fleetbutler.models.GraphitiGenericArrayResponse
import de.torralix.fleetbutler.models.GraphitiVehicle

/**
 * Vehicle markers of the map: the activity replaces its markers with the received vehicles.
 */
class FreeFloatingDashboardVehiclesCallback(private val activity: FreeFloatingDashboardActivity) :
    GraphitiBasicCallback<GraphitiGenericArrayResponse<GraphitiVehicle>>(activity) {
    override fun success(mapVehiclesResponse: GraphitiGenericArrayResponse<GraphitiVehicle>) {
        super.success(mapVehiclesResponse)
        // Only the response's data list reaches the activity, after the base callback's own
        // success handling has run.
        activity.showMapVehicles(mapVehiclesResponse.data)
    }

    override fun finished() {
        super.finished()
        activity.dismissGlobalProgress()
    }
}
