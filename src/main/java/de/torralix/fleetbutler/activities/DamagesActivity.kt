package de.torralix.fleetbutler.activities

import android.os.Bundle
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.fragments.StartBookingDamagesFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler_sdk.models.Booking

/**
 * The damages of the booking's vehicle as a plain list, for vehicles whose damage protocol has no
 * categories. New damages are reported from the list.
 */
class DamagesActivity : IndividualBluetoothConnectionAwareActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_damages)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.report_problem_damage_title)

        // A restored fragment keeps its own arguments.
        if (savedInstanceState == null) {
            val booking = intent.getParcelableExtra<Booking>("ARGUMENT_BOOKING")
            supportFragmentManager.beginTransaction()
                .replace(R.id.container_frame, StartBookingDamagesFragment.newInstance(booking))
                .commit()
        }
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "damages")
    }

    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }
}
