/*
 * Handles the reply to a parkings request for the station map dashboard. On success it replaces
 * the activity's parking list and places a marker for each parking that has both an id and a
 * center. On the initial load in parkings-only mode it also frames the map around the parking
 * centers. A failure shows the search-again control. The global progress is dismissed here only in
 * parkings-only mode, because LoadVehicleDataCallback.finished dismisses it unconditionally.
 */
package de.torralix.fleetbutler.activities

import de.torralix.fleetbutler.api.GraphitiBasicCallback
import de.torralix.fleetbutler.models.GraphitiGenericArrayResponse
import de.torralix.fleetbutler.models.GraphitiParking
import de.torralix.fleetbutler_sdk.Callback
import org.json.JSONObject

internal class LoadParkingsDataCallback :
    GraphitiBasicCallback<GraphitiGenericArrayResponse<GraphitiParking>> {
    private val isInitialLoad: Boolean
    private val activity: StationBasedMapDashboardActivity

    constructor(
        isInitialLoad: Boolean,
        activity: StationBasedMapDashboardActivity
    ) : super(activity) {
        this.isInitialLoad = isInitialLoad
        this.activity = activity
    }

    override fun success(mapParkingResponse: GraphitiGenericArrayResponse<GraphitiParking>) {
        super.success(mapParkingResponse)

        // A null data list empties the activity's list in place. Otherwise the list is replaced by
        // a new ArrayList copy, so later changes to the response list do not reach the activity's
        // list.
        val parkings = mapParkingResponse.data
        if (parkings == null) {
            activity.mParkingsArray.clear()
        } else {
            activity.mParkingsArray = ArrayList(parkings)
        }

        for (parking in parkings ?: emptyList()) {
            if (parking.id == null || parking.center == null) {
                continue
            }

            activity.setParkingLocationMarker(parking)
        }

        if (isInitialLoad && activity.shouldOnlyShowParkings()) {
            val centers = parkings?.map { it.center }
            activity.setMapInitialRegion(centers)
        }

        activity.setLastReloadDate()
    }

    override fun failure(error: Callback.Error, json: JSONObject?) {
        super.failure(error, json)
        activity.setSearchAgainVisibilityState(true)
    }

    override fun finished() {
        super.finished()
        if (activity.shouldOnlyShowParkings()) {
            activity.dismissGlobalProgress()
        }
    }
}
