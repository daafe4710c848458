package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.view.View
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.AnalyticsHelper

/**
 * Modal screen with a title, a content area and an "alright" button that closes it. Subclasses
 * fill the content (or hide the button and put a fragment into it).
 */
open class GenericInstructionsActivity : ModalActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_instructions)
        findViewById<View>(R.id.alright).setOnClickListener {
            finish()
            overridePendingTransitionExit()
        }
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "instructions")
    }
}
