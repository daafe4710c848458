/*
 * The modal's content comes from a fragment built from the intent's title, icon, description and
 * two button titles. The hosting activity only places that fragment and ends with whatever result
 * code it is given.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import de.torralix.fleetbutler.fragments.GenericActionHintsFragment
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.AnalyticsHelper

/**
 * A modal with hints and up to two actions; the caller learns the chosen one from the result code
 * the fragment sets.
 */
class GenericActionHintsActivity : RoundEdgeModalActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so replacing it
        // again is skipped.
        if (savedInstanceState == null) {
            // A missing icon extra reaches the fragment as -1.
            val fragment = GenericActionHintsFragment.newInstance(intent.getStringExtra("ARGUMENT_TITLE"), intent.getIntExtra("ARGUMENT_ICON_DRAWABLE_ID", -1),
                intent.getStringExtra("ARGUMENT_DESCRIPTION"), intent.getStringExtra("ARGUMENT_PRIMARY_BUTTON_TITLE"),
                intent.getStringExtra("ARGUMENT_SECONDARY_BUTTON_TITLE"))
            supportFragmentManager.beginTransaction().replace(R.id.container_frame, fragment).commit()
        }
    }

    /**
     * The result is set before finishing so that it is delivered to the caller.
     */
    fun setResultAndFinish(resultCode: Int) {
        setResult(resultCode)
        finishActivity()
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, AnalyticsHelper.SCREEN_NAME_GENERIC_ACTION_HINTS)
    }
}
