/*
 * Reads a mode flag and a chosen place from the intent, builds search parameters with a position,
 * requests the matching teams once and fills a two-line list from the answer. The position is the
 * place's coordinates, else the last known location, else none at all. The mode flag is kept only
 * to pass on when a row opens its sign-up page in a custom tab.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.SimpleAdapter
import com.google.android.libraries.places.api.model.Place
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.extensions.setupToolbarWithHome
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.LocationManagerHelper
import de.torralix.fleetbutler.helper.WebRoutesHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.SearchTeamsResponse

/**
 * The list view of the public sharing offers around the chosen place (else around the user); a tap
 * opens the offer's sign-up page.
 */
class SearchTeamsActivity : IndividualActivity() {

    /**
     * Set once in onCreate (false when the extra is absent) and read later by the row click
     * listener in showTeams.
     */
    private var mIsLoggedInMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar_list)
        setupToolbarWithHome()
        setTitle(R.string.sharing_offers_hints_title)
        mIsLoggedInMode = intent.getBooleanExtra("ARGUMENT_IS_LOGGED_IN_MODE", false)

        val params = Api.ParamsForSearchTeamsBuilder()
        val place: Place? = intent.getParcelableExtra("ARGUMENT_SELECTED_PLACE")
        val latLng = place?.latLng
        // A place without coordinates is treated like no place. When there is no last known
        // location either, lat and lng stay unset and the search is sent without a position.
        // Coordinates are narrowed from Double to Float.
        if (latLng != null) {
            params.setLat(latLng.latitude.toFloat()).setLng(latLng.longitude.toFloat())
        } else {
            LocationManagerHelper.requestLastKnownLocation(this)?.let { params.setLat(it.latitude.toFloat()).setLng(it.longitude.toFloat()) }
        }
        // Only success is overridden: on failure BasicCallback alone reacts, showTeams is not
        // reached, and neither the list nor the empty view is updated.
        Api.getInstance().searchTeams(this, params, object : BasicCallback<SearchTeamsResponse>(this) {
            override fun success(response: SearchTeamsResponse) {
                showTeams(response)
            }
        })
    }

    private fun showTeams(response: SearchTeamsResponse) {
        // A null team list counts as empty, so the empty view shows instead of the mapping
        // failing.
        val teams = response.teams ?: emptyList()
        val listView = findViewById<ListView>(R.id.list)
        // Key "name" fills text1 and "age" fills text2. A team without a minimum age gets a null
        // value, which SimpleAdapter shows as an empty second line; a minimum age of 21 fills the
        // label string with 21.
        val rows = teams.map { team ->
            mapOf("name" to team.name, "age" to team.minimumAgeInsuranceRequirement?.let { getString(R.string.search_teams_minimum_age_label, it) })
        }
        listView.adapter = SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, arrayOf("name", "age"), intArrayOf(android.R.id.text1, android.R.id.text2))
        // The list position indexes teams directly, since rows were built from teams in the same
        // order.
        listView.setOnItemClickListener { _, _, position, _ ->
            WebRoutesHelper.openUrlInChromeTab(this, teams[position].signupUrl, true, mIsLoggedInMode)
        }
        // Toggled on each response, so a later empty answer hides the list content behind the
        // empty view.
        findViewById<View>(R.id.empty).visibility = if (teams.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, AnalyticsHelper.SCREEN_NAME_SEARCH_TEAMS)
    }
}
