package de.torralix.fleetbutler.activities

import android.content.Intent
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.CalendarHelper
import de.torralix.fleetbutler.helper.TeamHelper
import de.torralix.fleetbutler_sdk.models.Car
import java.util.Calendar

/**
 * Opens the pre-booking for the car the user tapped on the station-based map. A car that is free
 * in [from, until] is offered for that window; otherwise from its next free start, for the
 * recommended duration (as the search list does).
 */
class ShowCreateBookingCallback(
    private val activity: StationBasedMapDashboardActivity,
    private val from: Calendar,
    private val until: Calendar
) : BasicCallback<Car>(activity) {

    override fun success(car: Car) {
        super.success(car)
        val isAvailable = car.available == true || car.availableFrom == null
        val intent = Intent(activity, CreateBookingActivity::class.java)
            .putExtra(CreateBookingActivity.ARGUMENT_CAR, car)
            .putExtra(CreateBookingActivity.ARGUMENT_FROM, if (isAvailable) from else car.availableFrom)
            .putExtra(CreateBookingActivity.ARGUMENT_UNTIL,
                if (isAvailable) until else CalendarHelper.getSuitableRecommendedCarAvailableUntil(car.availableFrom))
            .putExtra(CreateBookingActivity.ARGUMENT_IS_PRIVATE, activity.mIsPrivate)
            .putExtra(CreateBookingActivity.ARGUMENT_PLANNED_DISTANCE, activity.mPlannedDistance ?: 0)
            .putExtra(CreateBookingActivity.ARGUMENT_WITH_COST_CENTER, !activity.mIsPrivate && TeamHelper.featureCostCenters())
            .putExtra(CreateBookingActivity.ARGUMENT_WITH_CUSTOMER_REFERENCE, !activity.mIsPrivate && TeamHelper.featureCustomerReference())
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
    }

    override fun finished() {
        super.finished()
        activity.dismissGlobalProgress()
    }
}
