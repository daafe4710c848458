/*
 * Shows a modal for answering a pending carpool request. The title is the requesting user's name,
 * and the subtitle depends on whether the request is for a single trip. The carpool and user read
 * from the intent are passed unchecked to CarpoolAnswerRequestFragment, which fills the modal's
 * container.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.fragments.CarpoolAnswerRequestFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler_sdk.models.Carpool
import de.torralix.fleetbutler_sdk.models.CarpoolUser
import de.torralix.fleetbutler_sdk.models.EnumCarpoolUserRole

class CarpoolAnswerRequestActivity : RoundEdgeModalActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val carpool = intent.getParcelableExtra<Carpool>(ARGUMENT_CARPOOL)
        val pendingUser = intent.getParcelableExtra<CarpoolUser>(ARGUMENT_CARPOOL_USER)

        // A missing user or name leaves the title empty.
        val title = pendingUser?.name ?: ""
        setModalTitle(title)
        val subtitle = if (pendingUser?.userRole == EnumCarpoolUserRole.PENDING_SINGLE_TRIP) {
            getString(R.string.carpool_details_pending_onetime_trip_passenger_info_label)
        } else {
            getString(R.string.carpool_details_pending_passenger_info_label)
        }
        setModalSubtitle(subtitle, true)

        val fragment = CarpoolAnswerRequestFragment.newInstance(carpool, pendingUser)

        // Using replace means a recreated activity swaps in a fresh fragment instead of stacking a
        // second one on the restored copy.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container_frame, fragment)
            .commit()
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "carpool_answer_request")
    }

    companion object {
        const val ARGUMENT_CARPOOL = "ARGUMENT_CARPOOL"
        const val ARGUMENT_CARPOOL_USER = "ARGUMENT_CARPOOL_USER"
    }

}
