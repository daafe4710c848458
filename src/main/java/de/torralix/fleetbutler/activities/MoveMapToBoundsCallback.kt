/*
 * Camera-animation callback for the dashboard map: once the move to the target bounds completes,
 * it triggers a full refresh when asked to and passes the initial-load flag on, while a cancelled
 * animation loads nothing.
 */
package de.torralix.fleetbutler.activities

import com.google.android.gms.maps.GoogleMap

internal class MoveMapToBoundsCallback :
    GoogleMap.CancelableCallback {
    private val shouldLoadData: Boolean
    private val activity: StationBasedMapDashboardActivity
    private val isInitialLoad: Boolean

    constructor(
        shouldLoadData: Boolean,
        activity: StationBasedMapDashboardActivity,
        isInitialLoad: Boolean
    ) {
        this.shouldLoadData = shouldLoadData
        this.activity = activity
        this.isInitialLoad = isInitialLoad
    }

    override fun onFinish() {
        if (shouldLoadData) {
            activity.refreshAll(isInitialLoad)
        }
    }

    override fun onCancel() {
        // ignore
    }
}
