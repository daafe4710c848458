/*
 * Shows the stops of one carpool trip in a modal. It reads the carpool and the trip from the
 * launching intent, builds a title from the direction and a subtitle from the departure time, then
 * hosts a CarpoolTripStopsFragment that is given both objects.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.fragments.CarpoolTripStopsFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.CarPoolHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.models.Carpool
import de.torralix.fleetbutler_sdk.models.CarpoolTrip
import de.torralix.fleetbutler_sdk.models.EnumCarpoolDirection

class CarpoolTripStopsActivity: RoundEdgeModalActivity() {

    /**
     * Extra keys a caller uses to pass the Carpool and CarpoolTrip parcelables. Either may be
     * absent, so both values read in onCreate are nullable.
     */
    companion object {
        const val ARGUMENT_CARPOOL = "ARGUMENT_CARPOOL"
        const val ARGUMENT_CARPOOL_TRIP = "ARGUMENT_CARPOOL_TRIP"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val carpool = intent.getParcelableExtra<Carpool>(ARGUMENT_CARPOOL)
        val carpoolTrip = intent.getParcelableExtra<CarpoolTrip>(ARGUMENT_CARPOOL_TRIP)

        // Only TO_WORK_TRIP picks the to-work title. Any other direction, or a missing carpool,
        // falls through to the to-home title.
        val title = getString(if (carpool?.direction == EnumCarpoolDirection.TO_WORK_TRIP) {
            R.string.carpool_trip_stops_to_work_title
        } else {
            R.string.carpool_trip_stops_to_home_title
        })
        setModalTitle(title)
        // With no trip, or a null result from the helper, the subtitle shows "-".
        val dateTime = PrintHelper.getDateTimeString(carpoolTrip?.departureTime) ?: "-"
        val isCancelledTrip = CarPoolHelper.isUserCancelledTrip(carpoolTrip?.cancelledUserIds)
        // The flag is the negation of the user-cancelled check, so it is true only for a trip the
        // user has not cancelled.
        setModalSubtitle(dateTime, !isCancelledTrip)

        // Using replace rather than add swaps out any fragment already in container_frame instead
        // of stacking a second one.
        supportFragmentManager.beginTransaction()
                .replace(
                        R.id.container_frame,
                        CarpoolTripStopsFragment.newInstance(carpool, carpoolTrip)
                )
                .commit()
    }


    // region Analytics

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "carpool_trip_stops")
    }

    // endregion
}
