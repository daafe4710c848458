package de.torralix.fleetbutler.activities

import android.os.Bundle
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.fragments.DamageProtocolFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.DamageProtocol

/**
 * Modal with the damage protocol of the booking's vehicle: the known damages by category and
 * location, from which a new damage is reported.
 */
class DamageProtocolActivity : RoundEdgeModalActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setModalTitle(getString(R.string.report_problem_damage_title))

        val damageProtocol = intent.getParcelableExtra<DamageProtocol>(ARGUMENT_DAMAGE_PROTOCOL)
        val booking = intent.getParcelableExtra<Booking>(ARGUMENT_BOOKING)
        val fragment = DamageProtocolFragment.newInstance(damageProtocol, booking)
        // Outside the start steps "no new damage" simply means the user is done here.
        fragment.setDamageProtocolListener(object : DamageProtocolFragment.DamageProtocolListener {
            override fun onNoNewDamageClicked() {
                finishActivity()
            }
        })
        supportFragmentManager.beginTransaction()
            .replace(R.id.container_frame, fragment)
            .commit()
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "damage_protocol")
    }

    companion object {
        const val ARGUMENT_DAMAGE_PROTOCOL = "ARGUMENT_DAMAGE_PROTOCOL"
        const val ARGUMENT_BOOKING = "ARGUMENT_BOOKING"
    }
}
