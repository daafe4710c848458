/*
 * Reuses the parent instructions layout but hides its separator and confirm button. It then sets
 * the title, puts the license check fragment in the content container and records the screen view.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.fragments.DigitalLicenseCheckFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper

/**
 * Activity holding the digital license validation explanation and instructions
 */
class DigitalLicenseCheckActivity : GenericInstructionsActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// These lookups come after super.onCreate because they expect the inherited layout to
		// already hold these ids.
		findViewById<View>(R.id.separator).visibility = View.GONE
		findViewById<View>(R.id.alright).visibility = View.GONE
		findViewById<TextView>(R.id.title).text = getString(R.string.digital_license_validation_title)
		supportFragmentManager
				.beginTransaction()
				.replace(R.id.content, DigitalLicenseCheckFragment())
				.commit()
		AnalyticsHelper.trackCustomScreen(this, "digital_license_validation")
	}
}
