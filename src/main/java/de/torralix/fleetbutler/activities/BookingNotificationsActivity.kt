/*
 * Turns the notices passed in the intent into one inflated title row each, appended to the plain
 * list layout in the order they arrive. Nothing is loaded or kept, so the screen only ever shows
 * what the caller sent.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.extensions.setupToolbarWithHome
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler_sdk.models.BookingNotification
import de.torralix.fleetbutler_sdk.models.EnumBookingNotificationSeverity

/**
 * Lists all notices of a booking; the booking screen shows only the most severe one. Errors are
 * shown in the error colour.
 */
class BookingNotificationsActivity : IndividualActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_list)
        setupToolbarWithHome()
        setTitle(R.string.booking_notifications_title)

        // A missing extra gives an empty list, so the screen then shows just the toolbar and no
        // rows.
        val notifications = intent.getParcelableArrayListExtra<BookingNotification>(ARGUMENT_BOOKING_NOTIFICATIONS).orEmpty()
        val listLayout = findViewById<LinearLayout>(R.id.list_layout)
        for (notification in notifications) {
            // attachToRoot is false so the row takes its layout params from listLayout but is
            // added by the explicit addView below.
            val row = LayoutInflater.from(this).inflate(R.layout.list_entry_generic_title_value, listLayout, false)
            // Notices have no icon, so the shared row's icon slot is removed from the layout
            // rather than left as a blank gap.
            row.findViewById<View>(R.id.icon).visibility = View.GONE
            val title = row.findViewById<TextView>(R.id.title)
            title.text = notification.message
            // Only ERROR recolours the text; any other severity, null included, keeps the layout's
            // default colour.
            if (notification.severity == EnumBookingNotificationSeverity.ERROR) {
                title.setTextColor(ContextCompat.getColor(this, R.color.colorRed))
            }
            listLayout.addView(row)
        }
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "booking_notifications")
    }

    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }

    companion object {
        const val ARGUMENT_BOOKING_NOTIFICATIONS = "ARGUMENT_BOOKING_NOTIFICATIONS"
    }
}
