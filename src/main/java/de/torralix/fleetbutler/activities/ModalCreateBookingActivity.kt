package de.torralix.fleetbutler.activities

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.AnalyticsHelper

/**
 * The pre-booking opened over the live map: the same screen, coming up from the bottom and
 * leaving downwards. The live map has already selected the car's team (ARGUMENT_TEAM), so the
 * booking is made in it.
 */
class ModalCreateBookingActivity : CreateBookingActivity() {

    override fun overridePendingTransitionExit() {
        overridePendingTransition(R.anim.hold, android.R.anim.fade_out)
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "modal_create_booking")
    }
}
