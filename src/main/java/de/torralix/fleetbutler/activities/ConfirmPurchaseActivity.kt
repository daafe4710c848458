/*
 * Reads the context enum from the intent and builds the one fragment that context needs from
 * further extras. It closes at once when the context or a required object is missing, and adds the
 * fragment only on first creation.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import androidx.fragment.app.Fragment
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.fragments.ConfirmDiscountCodePurchaseFragment
import de.torralix.fleetbutler.fragments.FreeFloatingConfirmRentalFragment
import de.torralix.fleetbutler.fragments.StationBasedConfirmBookingFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler_sdk.models.BuyableCoupon
import de.torralix.fleetbutler_sdk.models.Car
import java.util.Calendar

/**
 * Modal that hosts the confirmation fragment for ARGUMENT_CONFIRMATION_CONTEXT. The fragments set
 * the result and close this screen themselves (a booking comes back as RESULT_CONFIRMED_BOOKING or
 * ARGUMENT_BOOKING, a bought coupon as plain RESULT_OK).
 */
class ConfirmPurchaseActivity : RoundEdgeModalActivity() {

    /**
     * Passed as a Serializable extra, which every enum is.
     */
    enum class EnumConfirmationContext { DISCOUNT_CODE_PURCHASE, STATION_BASED_BOOKING, FREE_FLOATING_BOOKING }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the fragment manager brings the fragment back by itself.
        if (savedInstanceState != null) {
            return
        }
        // Read once because both booking contexts use it; the coupon purchase ignores it.
        val isPrivate = intent.getBooleanExtra(StationBasedConfirmBookingFragment.ARGUMENT_IS_PRIVATE, false)
        // A missing extra, or a value of another type, yields null and so closes the screen.
        val fragment: Fragment? = when (intent.getSerializableExtra(ARGUMENT_CONFIRMATION_CONTEXT) as? EnumConfirmationContext) {
            // The coupon key is a literal, so senders must use exactly this string.
            EnumConfirmationContext.DISCOUNT_CODE_PURCHASE ->
                intent.getParcelableExtra<BuyableCoupon>("ARGUMENT_COUPON")?.let { ConfirmDiscountCodePurchaseFragment.newInstance(it) }
            // Always yields a fragment, even when the car or the times are missing; defaults are
            // distance 0, no cost centre, no customer reference and takeover id -1.
            EnumConfirmationContext.STATION_BASED_BOOKING -> StationBasedConfirmBookingFragment.newInstance(
                intent.getParcelableExtra<Car>(StationBasedConfirmBookingFragment.ARGUMENT_CAR),
                intent.getSerializableExtra(StationBasedConfirmBookingFragment.ARGUMENT_FROM) as? Calendar,
                intent.getSerializableExtra(StationBasedConfirmBookingFragment.ARGUMENT_UNTIL) as? Calendar,
                isPrivate,
                intent.getIntExtra(StationBasedConfirmBookingFragment.ARGUMENT_PLANNED_DISTANCE, 0),
                intent.getBooleanExtra(StationBasedConfirmBookingFragment.ARGUMENT_WITH_COST_CENTER, false),
                intent.getBooleanExtra(StationBasedConfirmBookingFragment.ARGUMENT_WITH_CUSTOMER_REFERENCE, false),
                intent.getIntExtra(StationBasedConfirmBookingFragment.ARGUMENT_TAKEOVER_BOOKING_ID, -1),
                intent.getIntegerArrayListExtra(StationBasedConfirmBookingFragment.ARGUMENT_SELECTED_BOOKABLE_EXTRAS)
            )
            // The vehicle key is a literal as well; without a vehicle the screen closes.
            EnumConfirmationContext.FREE_FLOATING_BOOKING ->
                intent.getParcelableExtra<GraphitiVehicle>("ARGUMENT_VEHICLE")?.let { FreeFloatingConfirmRentalFragment.newInstance(it, isPrivate) }
            // Needed because the subject is nullable, and it keeps the when exhaustive.
            null -> null
        }
        // Closes instead of showing an empty modal.
        if (fragment == null) {
            closeActivity()
            return
        }
        // add suffices because this only runs when nothing was restored.
        supportFragmentManager.beginTransaction().add(R.id.container_frame, fragment).commit()
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "confirm_purchase")
    }

    companion object {
        const val ARGUMENT_CONFIRMATION_CONTEXT = "ARGUMENT_CONFIRMATION_CONTEXT"
    }
}
