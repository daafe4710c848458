/*
 * Unpacks the search options from the launching intent's extras and hands them, with a fixed
 * starting order, to a single SearchFragment placed in the frame. The fragment is created only on
 * a fresh start; after recreation the fragment manager brings back the existing one. Up navigation
 * finishes the screen through the base class's transition-and-finish.
 */
package de.torralix.fleetbutler.activities

import android.location.Location
import android.os.Bundle
import com.google.android.libraries.places.api.model.Place
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.VehicleFilterSettingsAdapter.VehicleFilterSettingsItem
import de.torralix.fleetbutler.extensions.setupToolbarWithHome
import de.torralix.fleetbutler.fragments.SearchFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.models.GraphitiParking
import de.torralix.fleetbutler_sdk.models.EnumCarsOrder
import java.util.Calendar

/**
 * The list of vehicles for the search options it is opened with (time, mode, distance, place or
 * parking, filters). A booking made from it finishes it with SearchFragment.RESULT_BOOKED_SUCCESSFULLY.
 */
class SearchActivity : IndividualActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_host)
        setupToolbarWithHome()
        setTitle(R.string.search_results_title)

        // Only on the first creation: after a configuration change the fragment manager restores
        // the earlier fragment, and replacing it here would throw away that fragment's state.
        if (savedInstanceState == null) {
            // Missing extras fall back to defaults: null calendars, locations, parking and filter
            // lists, false for both flags and 0 for the planned distance. The order always starts
            // as EnumCarsOrder.DEFAULT, since no extra carries one.
            val fragment = SearchFragment.newInstance(
                intent.getSerializableExtra("ARGUMENT_FROM") as Calendar?,
                intent.getSerializableExtra("ARGUMENT_UNTIL") as Calendar?,
                intent.getBooleanExtra("ARGUMENT_IS_PRIVATE", false),
                intent.getIntExtra("ARGUMENT_PLANNED_DISTANCE", 0),
                intent.getParcelableExtra<Location>("ARGUMENT_CURRENT_LAST_KNOWN_LOCATION"),
                intent.getParcelableExtra<Place>("ARGUMENT_CUSTOM_LOCATION"),
                intent.getParcelableExtra<GraphitiParking>("ARGUMENT_PARKING"),
                intent.getParcelableArrayListExtra<VehicleFilterSettingsItem>("ARGUMENT_VEHICLE_CATEGORIES_SELECTED"),
                intent.getParcelableArrayListExtra<VehicleFilterSettingsItem>("ARGUMENT_CAR_FEATURES_SELECTED"),
                intent.getBooleanExtra("ARGUMENT_IS_INCLUDING_UNAVAILABLE_CARS", false),
                EnumCarsOrder.DEFAULT)
            supportFragmentManager.beginTransaction().replace(R.id.frame, fragment).commit()
        }
    }

    /**
     * Returning false keeps the framework from doing its own up navigation;
     * overridePendingTransitionAndFinish does the finish and exit transition instead.
     */
    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, AnalyticsHelper.SCREEN_NAME_SEARCH)
    }
}
