/*
 * Hosts the intro's permission fragment inside a screen that has a close button. Both the close
 * button and the public setResultAndFinish end the screen with a result code and the modal exit
 * transition.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.view.View
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.fragments.IntroPermissionFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper

/**
 * The intro's location permission page on its own. The page ends it with its result once the
 * permission is granted; closing leaves RESULT_CANCELED.
 */
class LocationPermissionActivity : ModalActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_permission)
        // Skipped on recreation, where the fragment manager has already restored the page.
        if (savedInstanceState == null) {
            val fragment = IntroPermissionFragment.newInstance(
                R.color.colorAccent, R.color.colorTextDark, R.drawable.img_location_3d_image,
                getString(R.string.location_permission_search_title), getString(R.string.location_permission_search_info_text))
            supportFragmentManager.beginTransaction().replace(R.id.frame, fragment).commit()
        }
        // The close button always reports RESULT_CANCELED.
        findViewById<View>(R.id.close).setOnClickListener { setResultAndFinish(RESULT_CANCELED) }
    }

    /**
     * The result is set before finish() so that it reaches the caller, and the exit transition is
     * applied right after finish().
     */
    fun setResultAndFinish(resultCode: Int) {
        setResult(resultCode)
        finish()
        overridePendingTransitionExit()
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, AnalyticsHelper.SCREEN_NAME_LOCATION_PERMISSION)
    }
}
