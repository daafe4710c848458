/*
 * Stores the parking list from the response on the activity and places a map marker for each
 * usable parking. A null list empties the stored array.
 */
package de.torralix.fleetbutler.activities

import de.torralix.fleetbutler.api.GraphitiBasicCallback
import de.torralix.fleetbutler.models.GraphitiGenericArrayResponse
import de.torralix.fleetbutler.models.GraphitiParking

class FreeFloatingDashboardParkingsCallback(private val activity: FreeFloatingDashboardActivity) :
    GraphitiBasicCallback<GraphitiGenericArrayResponse<GraphitiParking>>(activity) {
    override fun success(mapParkingResponse: GraphitiGenericArrayResponse<GraphitiParking>) {
        super.success(mapParkingResponse)
        mapParkingResponse.data?.let {
            // ArrayList(it) copies the list, so the activity's array does not share the response
            // list.
            activity.mParkingsArray = ArrayList(it)
            for (parking in it) {
                // Parkings without an id or center stay in mParkingsArray but get no marker.
                if (parking.id != null && parking.center != null) {
                    activity.setParkingLocationMarker(parking)
                }
            }
        } ?: run {
            // Only the stored array is emptied here; no markers are removed.
            activity.mParkingsArray.clear()
        }
    }
}
