/*
 * Puts CarpoolingSettingsFragment into the modal's container frame, built from the settings object
 * passed in the intent.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.fragments.CarpoolingSettingsFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler_sdk.models.CarpoolSettings

/**
 * Modal with the user's carpooling settings (enrolment, bonus programme), opened with the settings
 * CarpoolSettingsCallback has just loaded.
 */
class CarpoolingSettingsActivity : RoundEdgeModalActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setModalTitle(getString(R.string.carpool_settings_title))

        // Null when the extra is missing; it is handed on as it is.
        val carpoolSettings = intent.getParcelableExtra<CarpoolSettings>(CarpoolingSettingsFragment.ARGUMENT_CARPOOL_SETTINGS)
        // replace, not add, so after a recreation the restored fragment is swapped for a new one
        // built from the intent again.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container_frame, CarpoolingSettingsFragment.newInstance(carpoolSettings))
            .commit()
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "carpooling_settings")
    }
}
