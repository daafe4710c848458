package de.torralix.fleetbutler.activities

import android.os.Bundle
import com.google.android.libraries.places.api.model.Place
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.fragments.CarpoolJoinRequestFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper

/**
 * Modal in which the user asks to join a carpool, picked up at the location chosen on the details
 * screen. The fragment sends the request; JoinRequestCallback closes this modal when it succeeds.
 */
class CarpoolJoinRequestActivity : RoundEdgeModalActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setModalTitle(getString(R.string.carpool_join_request_title))

        val carpoolId = intent.getStringExtra(CarpoolJoinRequestFragment.ARGUMENT_CARPOOL_ID)
        val pickupLocation = intent.getParcelableExtra<Place>(CarpoolDetailsActivity.ARGUMENT_PICKUP_LOCATION)
        supportFragmentManager.beginTransaction()
            .replace(R.id.container_frame, CarpoolJoinRequestFragment.newInstance(carpoolId, pickupLocation))
            .commit()
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "carpool_join_request")
    }
}
