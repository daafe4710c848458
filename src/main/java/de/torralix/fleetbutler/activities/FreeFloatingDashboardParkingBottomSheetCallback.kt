/*
 * Handles the response for one selected parking. The first parking in the returned list fills the
 * activity's parking bottom sheet, and an empty or null list or a failed request closes that sheet
 * instead.
 */
package de.torralix.fleetbutler.activities

import de.torralix.fleetbutler.api.GraphitiBasicCallback
import de.torralix.fleetbutler.models.GraphitiGenericArrayResponse
import de.torralix.fleetbutler.models.GraphitiParking
import de.torralix.fleetbutler_sdk.Callback
import org.json.JSONObject

class FreeFloatingDashboardParkingBottomSheetCallback(private val activity: FreeFloatingDashboardActivity) :
    GraphitiBasicCallback<GraphitiGenericArrayResponse<GraphitiParking>>(activity) {
    override fun success(mapParkingResponse: GraphitiGenericArrayResponse<GraphitiParking>) {
        super.success(mapParkingResponse)
        val data = mapParkingResponse.data
        // The early return on an empty or null list keeps first() from throwing
        // NoSuchElementException.
        if (data.isNullOrEmpty()) {
            activity.closeSelectedParkingBottomSheet()
            return
        }
        // Only the first element is used. A null first element leaves the sheet as it was.
        data.first()?.run {
            activity.setSelectedParkingBottomSheetData(this)
        }
    }

    override fun failure(error: Callback.Error, json: JSONObject?) {
        super.failure(error, json)
        activity.closeSelectedParkingBottomSheet()
    }
}
