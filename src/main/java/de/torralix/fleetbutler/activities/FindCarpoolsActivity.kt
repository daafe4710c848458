/*
 * Lets the user pick a pickup place and then lists carpools for that place. The screen opens the
 * place picker right away, and tapping the title reopens it. Each successful pick stores the
 * place, updates the title and calls getCarpools. getCarpools creates the list adapter on the
 * first pick and, on later picks, passes the new place to the adapter and reloads it. Tapping a
 * carpool opens its details, with the carpool and the chosen place passed along.
 */
package de.torralix.fleetbutler.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.CarpoolsAdapter
import de.torralix.fleetbutler.extensions.setupToolbarWithHome
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.LocationManagerHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.models.Carpool

class FindCarpoolsActivity : IndividualActivity() {
    private var mSearchBarTitle: TextView? = null
    private var mSelectedPlace: Place? = null
    /**
     * This is a field initializer, so the launcher is registered before the activity starts, as
     * the Activity Result API requires.
     */
    val locationSearchActivityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val intent = result.data
                intent?.let {
                    val place = Autocomplete.getPlaceFromIntent(intent)
                    mSelectedPlace = place
                    mSearchBarTitle?.text =
                        getString(
                            R.string.find_carpools_home_address_search_title,
                            PrintHelper.locationStringFromPlace(place)
                        )
                    // mSelectedPlace is set just above, so the adapter always receives a place.
                    getCarpools()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_carpools)
        setupToolbarWithHome()
        mSearchBarTitle = findViewById(R.id.search_title)
        mSearchBarTitle?.text = getString(R.string.find_carpool_confirm_location_label)
        mSearchBarTitle?.setOnClickListener {
            showLocationSearch()
        }
        // The picker opens at once, so the list stays empty until a first place is chosen.
        showLocationSearch()
    }

    private fun showLocationSearch() {
        LocationManagerHelper.showLocationPicker(this, locationSearchActivityResultLauncher)
    }

    private fun getCarpools() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        var adapter: CarpoolsAdapter? = recyclerView.adapter as? CarpoolsAdapter

        // Only this branch configures the list. Later picks take the else branch and reuse the
        // same adapter.
        if (adapter == null) {
            adapter = CarpoolsAdapter(true)
            // The adapter receives the place here; this branch does not call reload itself.
            adapter.mSelectedPlace = mSelectedPlace
            recyclerView.itemAnimator = DefaultItemAnimator()
            recyclerView.adapter = adapter
            val layoutManager = LinearLayoutManager(this)
            recyclerView.addItemDecoration(DividerItemDecoration(this, layoutManager.orientation))

            val emptyState = findViewById<View>(R.id.empty)
            adapter.applyScrollListener(recyclerView, LinearLayoutManager(this))
            adapter.applyEmptyState(recyclerView, emptyState)
            adapter.setOnItemClickListener { _, carpool ->
                showCarpoolDetails(carpool)
            }
        } else {
            adapter.mSelectedPlace = mSelectedPlace
            // The second argument differs from the family screen's reload call, which passes
            // false.
            adapter.reload(this, true)
        }
    }

    private fun showCarpoolDetails(carpool : Carpool) {
        val intent = Intent(this, CarpoolDetailsActivity::class.java)
        intent.putExtra("ARGUMENT_CARPOOL", carpool)
        // The chosen place goes along as the pickup location. This can only run after a successful
        // pick, because the list is built only then.
        intent.putExtra("ARGUMENT_PICKUP_LOCATION", mSelectedPlace)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
    }

    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "find_carpools")
    }
}
