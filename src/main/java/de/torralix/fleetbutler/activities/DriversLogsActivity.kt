package de.torralix.fleetbutler.activities

import android.app.Activity
import android.os.Bundle
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.extensions.setupToolbarWithHome
import de.torralix.fleetbutler.fragments.DriversLogsFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler_sdk.models.Booking

/**
 * Hosts the drivers' logs of one booking. The caller reloads the booking on any result, because
 * completed logs change its incomplete count.
 */
class DriversLogsActivity : IndividualActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_host)
        setupToolbarWithHome()
        setTitle(R.string.drivers_logs_title)

        // Added only once; after a recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            val booking = intent.getParcelableExtra<Booking>(BookingActivity.ARGUMENT_BOOKING)
            supportFragmentManager.beginTransaction()
                .add(R.id.frame, DriversLogsFragment.newInstance(booking))
                .commit()
        }
        setResult(Activity.RESULT_OK)
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "drivers_logs")
    }

    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }
}
