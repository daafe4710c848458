package de.torralix.fleetbutler.activities

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.CustomGraphicsProvider
import de.torralix.fleetbutler_sdk.models.Car

/**
 * Explains the forced end of a booking whose return steps are not all done. RESULT_OK means the
 * user wants to go on to the details screen; closing gives RESULT_CANCELED.
 */
class ForceEndInfoActivity : RoundEdgeModalActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setModalTitle(getString(R.string.force_end_info_title))
        val content = layoutInflater.inflate(R.layout.layout_force_end_info, findViewById<FrameLayout>(R.id.container_frame), true)

        val car = intent.getParcelableExtra<Car>("ARGUMENT_CAR")
        content.findViewById<ImageView>(R.id.image)
            .setImageResource(CustomGraphicsProvider.endBookingForceEndImage(car?.vehicleType))
        content.findViewById<android.view.View>(R.id.continue_button).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finishActivity()
        }
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "force_end_info")
    }
}
