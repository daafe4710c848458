package de.torralix.fleetbutler.activities

import android.content.Intent
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.fragments.CarpoolingSettingsFragment
import de.torralix.fleetbutler_sdk.models.CarpoolSettings

/**
 * Opens the carpooling settings once they are loaded. The carpools screen showed its progress
 * before the request and gets it hidden again whatever the outcome.
 */
class CarpoolSettingsCallback(private val activity: CarpoolsActivity) : BasicCallback<CarpoolSettings>(activity) {

    override fun success(result: CarpoolSettings?) {
        super.success(result)
        if (activity.isFinishing) return
        val intent = Intent(activity, CarpoolingSettingsActivity::class.java)
        intent.putExtra(CarpoolingSettingsFragment.ARGUMENT_CARPOOL_SETTINGS, result)
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
    }

    override fun finished() {
        super.finished()
        activity.dismissGlobalProgress()
    }
}
