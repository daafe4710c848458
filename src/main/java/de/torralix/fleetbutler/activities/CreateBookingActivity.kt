/*
 * The car, the times, the usage type and the availability flag come from the intent into fields.
 * The calendar's result replaces the times and redraws the time row. The book button asks for
 * times first when they are missing, or else launches the confirmation modal with the chosen
 * extras. The confirmed booking is handed on, and this screen finishes.
 */
package de.torralix.fleetbutler.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.BookableExtrasAdapter
import de.torralix.fleetbutler.extensions.setupToolbarWithHome
import de.torralix.fleetbutler.fragments.StationBasedConfirmBookingFragment
import de.torralix.fleetbutler.helper.AcknowledgementHelper
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.BookableExtrasHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.models.BookableExtra
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.Car
import java.util.Calendar

/**
 * Pre-booking of a station-based vehicle: shows the car, the chosen time and the usage type,
 * leads to the tariffs and, for a booking again (no time given yet) or on request, to the
 * availability calendar. Booking goes through the confirmation modal; its booking is handed to
 * the caller as RESULT_OK with "RESULT_BOOKING".
 */
open class CreateBookingActivity : IndividualActivity() {

    /**
     * Null when the extra is missing; the calendar then gets car id -1.
     */
    private var mCar: Car? = null
    /**
     * Both times are needed before booking; until then the time row shows a prompt.
     */
    private var mFrom: Calendar? = null
    private var mUntil: Calendar? = null
    private var mIsPrivate = false
    /**
     * When set, a tap on the time row opens the calendar even if times are already chosen.
     */
    private var mShouldShowCheckAvailability = false
    /**
     * The listener shows the full name and description of an extra whose description is cut short;
     * empty text replaces null.
     */
    private val mBookableExtrasAdapter = BookableExtrasAdapter(mListener = object : BookableExtrasAdapter.BookableExtraListener {
        override fun onTruncatedBookableExtraDescriptionClicked(bookableExtra: BookableExtra) {
            AcknowledgementHelper.showAlertDialog(this@CreateBookingActivity, bookableExtra.name ?: "", bookableExtra.description ?: "")
        }
    })

    /**
     * Registered as a field so it exists before the activity starts, as result launchers require.
     */
    private val mAvailabilityCalendarActivityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            // A cancel or a result without data keeps the old times; a result lacking one of the
            // times sets that time back to null.
            if (result.resultCode == Activity.RESULT_OK && data != null) {
                mFrom = data.getSerializableExtra(AvailabilityCalendarActivity.ARGUMENT_SELECTED_FROM) as? Calendar
                mUntil = data.getSerializableExtra(AvailabilityCalendarActivity.ARGUMENT_SELECTED_UNTIL) as? Calendar
                showTime()
            }
        }

    private val mConfirmPurchaseActivityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The booking is passed on as it is, null included, under this screen's own key.
                val booking = result.data?.getParcelableExtra<Booking>(StationBasedConfirmBookingFragment.RESULT_CONFIRMED_BOOKING)
                setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_BOOKING, booking))
                finish()
                overridePendingTransitionExit()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_booking)
        setupToolbarWithHome()

        mCar = intent.getParcelableExtra(ARGUMENT_CAR)
        mFrom = intent.getSerializableExtra(ARGUMENT_FROM) as? Calendar
        mUntil = intent.getSerializableExtra(ARGUMENT_UNTIL) as? Calendar
        mIsPrivate = intent.getBooleanExtra(ARGUMENT_IS_PRIVATE, false)
        // Set for a booking again, when the availability calendar should be reachable from the
        // time row.
        mShouldShowCheckAvailability = intent.getBooleanExtra(ARGUMENT_SHOULD_SHOW_CHECK_AVAILABILITY, false)

        val car = mCar
        // The toolbar shows the label; the card below falls back to the model name when there is
        // no label.
        title = car?.label
        findViewById<TextView>(R.id.car_title).text = car?.label ?: car?.carModel?.name
        findViewById<TextView>(R.id.car_subtitle).text = car?.license
        // The medium image is preferred, the full-size URL is the fallback, and with neither the
        // view is left as it is.
        val imageUrl = car?.image?.mediumUrl ?: car?.image?.url
        if (imageUrl != null) {
            Glide.with(this).load(imageUrl).into(findViewById<ImageView>(R.id.car_image))
        }

        findViewById<View>(R.id.usage_type_layout).apply {
            findViewById<View>(R.id.icon).visibility = View.GONE
            findViewById<TextView>(R.id.title).setText(R.string.pre_booking_usage_type_label)
            // The usage type row is read-only and shows private or commercial from mIsPrivate.
            findViewById<TextView>(R.id.value).setText(if (mIsPrivate) R.string.booking_scope_private else R.string.booking_scope_commercial)
        }
        findViewById<View>(R.id.time_layout).apply {
            findViewById<View>(R.id.icon).visibility = View.GONE
            findViewById<TextView>(R.id.title).setText(R.string.create_booking_time_label)
            setOnClickListener {
                // Otherwise a tap does nothing, so fixed times given by the caller cannot be
                // changed here.
                if (mShouldShowCheckAvailability || mFrom == null || mUntil == null) {
                    openAvailabilityCalendar()
                }
            }
        }
        // First draw, showing the prompt when either time is missing.
        showTime()

        // The car's extras to choose, those the user may opt out of chosen already; the chosen ids go to the confirmation.
        mBookableExtrasAdapter.selectedBookableExtras = BookableExtrasHelper.getPreselectedBookableExtraIds(car?.bookableExtras) ?: arrayListOf()
        mBookableExtrasAdapter.setEntries(car?.bookableExtras)
        findViewById<RecyclerView>(R.id.bookable_extras_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@CreateBookingActivity)
            adapter = mBookableExtrasAdapter
        }

        findViewById<View>(R.id.tariffs_button).setOnClickListener {
            // Only shows the tariffs; nothing comes back from that screen.
            startActivity(Intent(this, TariffsActivity::class.java)
                .putExtra(TariffsActivity.ARGUMENT_CAR, car)
                .putExtra(TariffsActivity.ARGUMENT_IS_PRIVATE, mIsPrivate))
            overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
        }
        findViewById<View>(R.id.book_button).setOnClickListener {
            // Booking without times leads to the calendar first; a second tap on book then
            // confirms.
            if (mFrom == null || mUntil == null) {
                openAvailabilityCalendar()
            } else {
                confirmBooking()
            }
        }
    }

    private fun showTime() {
        val from = mFrom
        val until = mUntil
        // Both ends joined by an en dash, each in the short date-time form.
        findViewById<View>(R.id.time_layout).findViewById<TextView>(R.id.value).text =
            if (from == null || until == null) getString(R.string.create_booking_choose_time_label)
            else "${PrintHelper.getShortDateTimeString(from)} – ${PrintHelper.getShortDateTimeString(until)}"
    }

    private fun openAvailabilityCalendar() {
        val intent = Intent(this, AvailabilityCalendarActivity::class.java)
            .putExtra(AvailabilityCalendarActivity.ARGUMENT_CAR_ID, mCar?.id ?: -1)
            .putExtra(AvailabilityCalendarActivity.ARGUMENT_SELECTED_FROM, mFrom)
            .putExtra(AvailabilityCalendarActivity.ARGUMENT_SELECTED_UNTIL, mUntil)
            .putExtra(AvailabilityCalendarActivity.ARGUMENT_IS_PRIVATE, mIsPrivate)
        mAvailabilityCalendarActivityResultLauncher.launch(intent)
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
    }

    private fun confirmBooking() {
        // The confirmation modal builds the station-based fragment from these extras; the chosen
        // extras go as a list of integer ids.
        val intent = Intent(this, ConfirmPurchaseActivity::class.java)
            .putExtra(ConfirmPurchaseActivity.ARGUMENT_CONFIRMATION_CONTEXT, ConfirmPurchaseActivity.EnumConfirmationContext.STATION_BASED_BOOKING)
            .putExtra(ARGUMENT_CAR, mCar)
            .putExtra(ARGUMENT_FROM, mFrom)
            .putExtra(ARGUMENT_UNTIL, mUntil)
            .putExtra(ARGUMENT_IS_PRIVATE, mIsPrivate)
            .putExtra(ARGUMENT_PLANNED_DISTANCE, intent.getIntExtra(ARGUMENT_PLANNED_DISTANCE, 0))
            .putExtra(ARGUMENT_WITH_COST_CENTER, intent.getBooleanExtra(ARGUMENT_WITH_COST_CENTER, false))
            .putExtra(ARGUMENT_WITH_CUSTOMER_REFERENCE, intent.getBooleanExtra(ARGUMENT_WITH_CUSTOMER_REFERENCE, false))
            .putIntegerArrayListExtra(StationBasedConfirmBookingFragment.ARGUMENT_SELECTED_BOOKABLE_EXTRAS, mBookableExtrasAdapter.selectedBookableExtras)
        mConfirmPurchaseActivityResultLauncher.launch(intent)
        // Slides up from the bottom, as modals open.
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "create_booking")
    }

    override fun onSupportNavigateUp(): Boolean {
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        finish()
        overridePendingTransitionExit()
        return false
    }

    companion object {
        const val ARGUMENT_CAR = "ARGUMENT_CAR"
        const val ARGUMENT_FROM = "ARGUMENT_FROM"
        const val ARGUMENT_UNTIL = "ARGUMENT_UNTIL"
        const val ARGUMENT_IS_PRIVATE = "ARGUMENT_IS_PRIVATE"
        const val ARGUMENT_PLANNED_DISTANCE = "ARGUMENT_PLANNED_DISTANCE"
        const val ARGUMENT_WITH_COST_CENTER = "ARGUMENT_WITH_COST_CENTER"
        const val ARGUMENT_WITH_CUSTOMER_REFERENCE = "ARGUMENT_WITH_CUSTOMER_REFERENCE"
        const val ARGUMENT_SHOULD_SHOW_CHECK_AVAILABILITY = "ARGUMENT_SHOULD_SHOW_CHECK_AVAILABILITY"
        /**
         * The key under which the caller finds the confirmed booking.
         */
        const val RESULT_BOOKING = "RESULT_BOOKING"
    }
}
