/*
 * Wraps a fragment that is built from the intent's title, icon, description and button title. The
 * fragment is placed only on first creation and is restored by the fragment manager afterwards.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import de.torralix.fleetbutler.fragments.GenericInfoFragment
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.AnalyticsHelper

/**
 * A modal with one piece of information (title, icon, text) and a button that closes it.
 */
class GenericInfoModalActivity : RoundEdgeModalActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // A missing icon extra reaches the fragment as -1.
            val fragment = GenericInfoFragment.newInstance(intent.getStringExtra("ARGUMENT_TITLE"), intent.getIntExtra("ARGUMENT_ICON_DRAWABLE_ID", -1),
                intent.getStringExtra("ARGUMENT_DESCRIPTION"), intent.getStringExtra("ARGUMENT_BUTTON_TITLE"))
            supportFragmentManager.beginTransaction().replace(R.id.container_frame, fragment).commit()
        }
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, AnalyticsHelper.SCREEN_NAME_GENERIC_INFO)
    }
}
