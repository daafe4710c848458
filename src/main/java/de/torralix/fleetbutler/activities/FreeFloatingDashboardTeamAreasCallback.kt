/*
 * Takes the first team in the response as the activity's current map team and shows its areas, as
 * an image in silent mode and otherwise drawn on the map. The global progress indicator is
 * dismissed in finished().
 */
package de.torralix.fleetbutler.activities

import de.torralix.fleetbutler.api.GraphitiBasicCallback
import de.torralix.fleetbutler.models.GraphitiGenericArrayResponse
import de.torralix.fleetbutler.models.GraphitiTeam

class FreeFloatingDashboardTeamAreasCallback(private val activity: FreeFloatingDashboardActivity, private val isSilent: Boolean) :
    GraphitiBasicCallback<GraphitiGenericArrayResponse<GraphitiTeam>>(activity) {
    override fun success(mapTeamsResponse: GraphitiGenericArrayResponse<GraphitiTeam>) {
        super.success(mapTeamsResponse)
        // An empty or null list leaves mCurrentMapTeam unchanged.
        mapTeamsResponse.data?.takeIf { it.isNotEmpty() }
            ?.run {
                activity.mCurrentMapTeam = first()
                // A team without areas still replaces mCurrentMapTeam, but nothing is shown.
                activity.mCurrentMapTeam?.areas?.let {
                    if (isSilent) {
                        activity.showTeamAreasImage()
                    } else {
                        activity.showMapAreas(it)
                    }
                }
            }
    }

    override fun finished() {
        super.finished()
        activity.dismissGlobalProgress()
    }
}
