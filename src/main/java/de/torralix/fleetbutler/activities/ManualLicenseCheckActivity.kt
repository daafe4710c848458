package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.fragments.ManualLicenseCheckFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper

/**
 * Hosts the manual driving licence check (entering the licence number), opened by
 * LicenseCheckHelper, also as the fallback of the digital check.
 */
class ManualLicenseCheckActivity : GenericInstructionsActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		findViewById<View>(R.id.separator).visibility = View.GONE
		findViewById<View>(R.id.alright).visibility = View.GONE
		findViewById<TextView>(R.id.title).text = getString(R.string.digital_license_validation_title)
		supportFragmentManager
				.beginTransaction()
				.replace(R.id.content, ManualLicenseCheckFragment.newInstance(intent.getBooleanExtra(ARGUMENT_IS_FALLBACK, false)))
				.commit()
		AnalyticsHelper.trackCustomScreen(this, "manual_license_validation")
	}

	companion object {
		const val ARGUMENT_IS_FALLBACK = "ARGUMENT_IS_FALLBACK"
	}
}
