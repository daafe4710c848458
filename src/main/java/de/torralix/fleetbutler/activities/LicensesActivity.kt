/*
 * Fills a toolbar list with one plain text row per entry of the third_party_licenses string array;
 * the rows have no click handling.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.extensions.setupToolbarWithHome
import de.torralix.fleetbutler.helper.AnalyticsHelper

/**
 * The third-party libraries the app is built with and their licenses.
 */
class LicensesActivity : IndividualActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar_list)
        setupToolbarWithHome()
        setTitle(R.string.support_licenses_button)
        findViewById<ListView>(R.id.list).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, resources.getStringArray(R.array.third_party_licenses))
    }

    /**
     * Finishing goes through the base class so that the slide-out exit transition is applied.
     */
    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, AnalyticsHelper.SCREEN_NAME_THIRD_PARTY_LICENSES)
    }
}
