/*
 * Handles the reply to a vehicles request for the same dashboard. On success it replaces the
 * activity's vehicle list, adds a marker for each vehicle with an id and location details, and
 * fills the bottom vehicle list. On the initial load it frames the map around the vehicle
 * locations. Unlike the parkings callback, it frames the map and dismisses the global progress
 * regardless of parkings-only mode, and a failure shows the search-again control.
 */
package de.torralix.fleetbutler.activities

import de.torralix.fleetbutler.api.GraphitiBasicCallback
import de.torralix.fleetbutler.models.GraphitiGenericArrayResponse
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler_sdk.Callback
import org.json.JSONObject

internal class LoadVehicleDataCallback :
    GraphitiBasicCallback<GraphitiGenericArrayResponse<GraphitiVehicle>> {
    private val isInitialLoad: Boolean
    private val activity: StationBasedMapDashboardActivity

    constructor(
        activity: StationBasedMapDashboardActivity,
        isInitialLoad: Boolean
    ) : super(activity) {
        this.activity = activity
        this.isInitialLoad = isInitialLoad
    }

    override fun success(mapVehiclesResponse: GraphitiGenericArrayResponse<GraphitiVehicle>) {
        super.success(mapVehiclesResponse)

        val vehicles = mapVehiclesResponse.data
        if (vehicles == null) {
            activity.mVehiclesArray.clear()
        } else {
            activity.mVehiclesArray = ArrayList(vehicles)
        }

        for (vehicle in vehicles ?: emptyList()) {
            if (vehicle.id == null || vehicle.locationDetails == null) {
                continue
            }

            activity.setVehicleLocationMarker(vehicle)
        }
        // Receives the raw list, null included, so vehicles skipped for markers above still reach
        // the bottom list.
        activity.showVehiclesBottomList(vehicles)

        if (isInitialLoad) {
            val locations = vehicles?.map { it.locationDetails }
            activity.setMapInitialRegion(locations)
        }

        activity.setLastReloadDate()
    }

    override fun failure(error: Callback.Error, json: JSONObject?) {
        super.failure(error, json)
        activity.setSearchAgainVisibilityState(true)
    }

    override fun finished() {
        super.finished()
        activity.dismissGlobalProgress()
    }
}
