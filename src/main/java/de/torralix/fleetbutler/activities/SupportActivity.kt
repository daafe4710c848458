/*
 * Help screen offering three actions: opening the help center, uploading internal logs through the
 * Landerel Connection, and opening the licenses screen. It also shows a version line. Each click
 * listener delegates to a small private method. Only the log upload can fail visibly, and in that
 * case a fixed alert dialog explains the requirement instead of the underlying error.
 */
package de.torralix.fleetbutler.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import de.alrilor.devices.external.landerel.Connection
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.AcknowledgementHelper
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.StaticRedirectsHelper
import java.util.Locale

class SupportActivity : IndividualActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)

        val openHelpCenter: View = findViewById(R.id.open_help_center)
        openHelpCenter.setOnClickListener { openHelpCenter() }

        val pushLogs: View = findViewById(R.id.push_logs)
        pushLogs.setOnClickListener { pushLogs() }

        val licenses: View = findViewById(R.id.licenses)
        licenses.setOnClickListener { openLicenses() }

        val appVersion: TextView = findViewById(R.id.app_version)
        // Builds text of the form "<label>: 2.6.7 (723)" from the localized label and the two
        // literal values, formatted with the default locale.
        appVersion.text = String.format(
            Locale.getDefault(), "%s: %s (%s)",
            getString(R.string.help_app_version_label),
            "2.6.7",
            723
        )
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "help")
    }

    private fun openHelpCenter() {
        StaticRedirectsHelper.openHelpCenter(this)
    }

    private fun openLicenses() {
        // The new screen slides in from the right while this one holds in place.
        startActivity(Intent(this, LicensesActivity::class.java))
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
    }

    private fun pushLogs() {
        try {
            // Any exception here shows the same dialog. Per its text, the upload needs at least
            // one Landerel booking to exist.
            Connection.pushInternalLogs(this)
        } catch (e: Exception) {
            AcknowledgementHelper.showAlertDialog(
                this,
                "Pushing logs failed!!",
                "You need to at least create one Landerel booking to use this."
            )
        }
    }
}
