/*
 * Walks the user through a short series of pages after a booking starts, one page per step in a
 * ViewPager2. The booking and an optional damage protocol are read from the intent. The step list
 * is built once in onCreate from the vehicle type, the live charging state, keyfob support and a
 * team feature flag. Each page reports back through one listener: next either advances or closes
 * after the last step, and FAQ clicks open FAQOverviewActivity with a filter that depends on which
 * kind of item was clicked. Every close path sets RESULT_CANCELED.
 */
package de.torralix.fleetbutler.activities

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.BookingStartedStepsAdapter
import de.torralix.fleetbutler.fragments.BookingStartedStepFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.BookingHelper
import de.torralix.fleetbutler.helper.CarHelper
import de.torralix.fleetbutler.helper.TeamHelper
import de.torralix.fleetbutler.models.FAQItem
import de.torralix.fleetbutler.models.VehicleFAQ
import de.torralix.fleetbutler.helper.WebRoutesHelper
import de.torralix.fleetbutler.helper.FAQHelper
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.DamageProtocol
import de.torralix.fleetbutler_sdk.models.EnumOnOffState
import me.relex.circleindicator.CircleIndicator3

class BookingStartedStepsActivity : ModalBluetoothConnectionAwareActivity() {

    private var mDamageProtocol: DamageProtocol? = null
    private lateinit var mBooking: Booking

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_started_steps)

        // A missing extra, or one that is not a Booking, closes the activity before any view is
        // wired.
        mBooking = intent.getParcelableExtra<Parcelable>(ARGUMENT_BOOKING) as? Booking ?: run {
            closeActivity()
            return
        }
        // This may be null, and the damage-protocol step is offered only when it is present and
        // the team feature is on.
        mDamageProtocol = intent.getParcelableExtra(ARGUMENT_DAMAGE_PROTOCOL)

        val viewPager = findViewById<ViewPager2>(R.id.steps_pager)
        val bookingStartedSteps = getBookingStartedSteps()
        val bookingStartedStepsAdapter = BookingStartedStepsAdapter(
            this,
            bookingStartedSteps,
            mBooking,
            mDamageProtocol,
            object : BookingStartedStepFragment.BookingStartedStepListener {
                override fun onNextClicked() {
                    // move on to the next step, close after the last one
                    if (viewPager.currentItem < bookingStartedSteps.size - 1) {
                        viewPager.currentItem = viewPager.currentItem + 1
                    } else {
                        closeActivity()
                    }
                }

                override fun onUsageInstructionsClicked(url: String) {
                    WebRoutesHelper.openUrlInChromeTab(this@BookingStartedStepsActivity, url, false, false)
                }

                override fun onFAQItemClicked(faqItem: FAQItem) {
                    FAQHelper.getVehicleFAQ(this@BookingStartedStepsActivity, mBooking.car)?.let { showFAQItemDetails(it, faqItem) }
                }

                override fun onOtherFAQItemClicked() {
                    FAQHelper.getVehicleFAQ(this@BookingStartedStepsActivity, mBooking.car)?.let { showOtherFAQItem(it) }
                }
            }
        )
        viewPager.adapter = bookingStartedStepsAdapter
        // The indicator is attached only when there are at least two pages, so a lone success step
        // shows no dots.
        if (bookingStartedSteps.size > 1) {
            val circleIndicator = findViewById<CircleIndicator3>(R.id.steps_indicator)
            circleIndicator.setViewPager(viewPager)
        }

        val closeButton = findViewById<View>(R.id.close)
        closeButton.setOnClickListener {
            closeActivity()
        }
    }

    /**
     * Steps are appended in a fixed order, and each branch ends with exactly one success step, so
     * the list is never empty. For example, a non-bike that is charging, counts as a scooter and
     * supports a keyfob yields DETACH_CABLE_STEP, GRAB_HELMET_STEP, REMOVE_KEY_STEP and
     * SUCCESS_STEP. An electric bike yields DETACH_BIKE_CABLE_STEP and SUCCESS_BIKE_STEP. An
     * active damage protocol puts its step first in either case.
     */
    private fun getBookingStartedSteps(): List<BookingStartedStepsAdapter.EnumBookingStartedStep> {
        val bookingStartedSteps =
            ArrayList<BookingStartedStepsAdapter.EnumBookingStartedStep>()

        val bike = CarHelper.isBike(mBooking.car?.vehicleType)
        val bookingIsElectricBike = CarHelper.isElectricBike(mBooking.car)
        val hasHelmet = CarHelper.isScooter(mBooking.car?.vehicleType)
        val supportKeyfob = BookingHelper.supportsKeyfob(mBooking)
        // This is null when there is no connection helper or no known state, and in that case the
        // cable-detach step is left out.
        val carState = mVehicleConnectionHelper?.carState

        // add damage protocol step if currently an active damage protocol is present
        if (TeamHelper.featureAdvertiseDamageAssessment() && mDamageProtocol != null) {
            bookingStartedSteps.add(BookingStartedStepsAdapter.EnumBookingStartedStep.DAMAGE_PROTOCOL_STEP)
        }

        if (!bike) {
            // Adding cable detach step if vehicle is still charging
            if (carState?.evCharging == EnumOnOffState.ON) {
                bookingStartedSteps.add(BookingStartedStepsAdapter.EnumBookingStartedStep.DETACH_CABLE_STEP)
            }

            // Adding helmet grab step for scooters
            if (hasHelmet) {
                bookingStartedSteps.add(BookingStartedStepsAdapter.EnumBookingStartedStep.GRAB_HELMET_STEP)
            }

            // Adding keyfob remove step if keyfob is supported
            if (supportKeyfob) {
                bookingStartedSteps.add(BookingStartedStepsAdapter.EnumBookingStartedStep.REMOVE_KEY_STEP)
            }
            // Adding final success step
            bookingStartedSteps.add(BookingStartedStepsAdapter.EnumBookingStartedStep.SUCCESS_STEP)
        } else {
            // Adding electric bike detach step
            if (bookingIsElectricBike) {
                bookingStartedSteps.add(BookingStartedStepsAdapter.EnumBookingStartedStep.DETACH_BIKE_CABLE_STEP)
            }

            // Adding final success step
            bookingStartedSteps.add(BookingStartedStepsAdapter.EnumBookingStartedStep.SUCCESS_BIKE_STEP)
        }
        return bookingStartedSteps
    }

    fun showFAQItemDetails(vehicleFAQ: VehicleFAQ, faqItem: FAQItem) {
        AnalyticsHelper.screenEvent(
            this,
            "click_faq_item",
            faqItem.label,
            null
        )

        // getFAQOverViewIntent returns null when the FAQ has no items, and then nothing opens.
        val intent = getFAQOverViewIntent(vehicleFAQ) ?: return

        intent.putExtra(
            "ARGUMENT_FILTER",
            FAQOverviewActivity.EnumFAQListFilterState.ALL.filterName
        )
        // The cast selects the Parcelable overload of putExtra so that the overview can open this
        // item's details directly.
        intent.putExtra("ARGUMENT_DIRECT_FAQ_ITEM_DETAILS", faqItem as Parcelable)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
    }

    fun showOtherFAQItem(vehicleFAQ: VehicleFAQ) {
        AnalyticsHelper.screenEvent(
            this,
            "click_faq_category",
            FAQOverviewActivity.EnumFAQListFilterState.START_VEHICLE.filterName,
            null
        )

        val intent = getFAQOverViewIntent(vehicleFAQ) ?: return

        intent.putExtra(
            "ARGUMENT_FILTER",
            FAQOverviewActivity.EnumFAQListFilterState.START_VEHICLE.filterName
        )
        startActivity(intent)
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
    }

    private fun getFAQOverViewIntent(vehicleFAQ: VehicleFAQ): Intent? {
        val faqItems = vehicleFAQ.faqItems ?: return null
        // The items are copied into an ArrayList because putParcelableArrayListExtra accepts only
        // that type.
        ArrayList(faqItems).let {
            val intent = Intent(this, FAQOverviewActivity::class.java)
            intent.putParcelableArrayListExtra("ARGUMENT_FAQ_ITEMS_LIST", it)
            return intent
        }
    }

    /**
     * The lock battery level is sent as the event value, tagged with the booked vehicle's id, or
     * null when the booking has no car or id.
     */
    override fun onUpdateBikeLockBatteryState(lockBatteryState: Int) {
        AnalyticsHelper.screenEvent(
            this,
            "lock_battery_level",
            mBooking.car?.id?.toString(),
            lockBatteryState
        )
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "booking_started_steps")
    }

    /**
     * This is also called after the last step, so the caller receives RESULT_CANCELED whether the
     * steps were completed or dismissed.
     */
    fun closeActivity() {
        setResult(RESULT_CANCELED)
        finishActivity()
    }

    private fun finishActivity() {
        finish()
        overridePendingTransitionExit()
    }

    companion object {
        const val ARGUMENT_BOOKING = "ARGUMENT_BOOKING"
        const val ARGUMENT_DAMAGE_PROTOCOL = "ARGUMENT_DAMAGE_PROTOCOL"
    }

}
