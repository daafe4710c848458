/*
 * Fills the selected-vehicle bottom sheet from the first vehicle in the response and can also
 * place its marker. The activity's private-mode flag for the selection is first set from that
 * vehicle's first reservation. An empty response or a failed request closes the sheet.
 */
package de.torralix.fleetbutler.activities

import de.torralix.fleetbutler.api.GraphitiBasicCallback
import de.torralix.fleetbutler.models.GraphitiGenericArrayResponse
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler_sdk.Callback
import org.json.JSONObject

class FreeFloatingDashboardVehicleBottomSheetCallback(
    private val activity: FreeFloatingDashboardActivity,
    private val showMarkerOnMap: Boolean?
): GraphitiBasicCallback<GraphitiGenericArrayResponse<GraphitiVehicle>>(activity) {
    override fun success(mapVehiclesResponse: GraphitiGenericArrayResponse<GraphitiVehicle>) {
        super.success(mapVehiclesResponse)
        val data = mapVehiclesResponse.data
        if (data.isNullOrEmpty()) {
            activity.closeSelectedVehicleBottomSheet()
            return
        }
        data.first()?.run {
            // Without reservations, mIsCurrentVehicleSelectedPrivateMode keeps its previous value.
            // A reservation whose isPrivate is null falls back to mIsPrivate.
            reservations?.takeIf { it.isNotEmpty() }
                ?.run {
                    activity.mIsCurrentVehicleSelectedPrivateMode = first()?.isPrivate ?: activity.mIsPrivate
                }
            // The flag is set before this call, so anything reading it while the sheet is filled
            // sees this vehicle's value.
            activity.setSelectedVehicleBottomSheetData(this)
            // showMarkerOnMap is nullable, and null is treated like false.
            if (showMarkerOnMap == true) {
                activity.setVehicleLocationMarker(this)
            }
        }
    }

    override fun failure(error: Callback.Error, json: JSONObject?) {
        super.failure(error, json)
        activity.closeSelectedVehicleBottomSheet()
    }
}
