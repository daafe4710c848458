/*
 * Lists the return areas passed in the intent and starts Google Maps navigation to the centre of
 * the tapped area. Navigational coordinates are preferred and plain lat/lng are the fallback. An
 * area without a centre, or without a complete coordinate pair, does nothing on tap.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.ReturnLocationsAdapter
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.MapHelper
import de.torralix.fleetbutler_sdk.models.Area

class ReturnLocationsActivity : IndividualBluetoothConnectionAwareActivity() {

    companion object {
        const val ARGUMENT_RETURN_AREAS = "ARGUMENT_RETURN_AREAS"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_return_locations)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        // Without the ARGUMENT_RETURN_AREAS extra, onCreate stops here, so the list gets no
        // adapter, divider or click handling.
        val areas = intent.getParcelableArrayListExtra<Area>(ARGUMENT_RETURN_AREAS)
            ?: return

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.itemAnimator = DefaultItemAnimator()

        // Initialise and set the adapter to the RecyclerView
        val adapter = ReturnLocationsAdapter(this, areas)
        recyclerView.adapter = adapter

        // Add decoration to the RecyclerView (subtle separator between the items)
        val layoutManager = LinearLayoutManager(this)
        // This manager only supplies the divider orientation; applyScrollListener below receives a
        // separate new LinearLayoutManager.
        recyclerView.addItemDecoration(DividerItemDecoration(this, layoutManager.orientation))

        val emptyStateView = findViewById<View>(R.id.empty)
        adapter.applyScrollListener(recyclerView, LinearLayoutManager(this))
        adapter.applyEmptyState(recyclerView, emptyStateView)
        // Example: if navigationalLat is set but navigationalLng is null, the first check fails
        // and lat/lng are used if both are present; otherwise the tap is ignored.
        adapter.setOnItemClickListener { _, returnLocation ->
            returnLocation.center?.let { location ->
                // Prefer the navigational coordinates, fall back to the plain ones
                if (location.navigationalLat != null && location.navigationalLng != null) {
                    MapHelper.navigateWithGoogleMaps(
                        this,
                        LatLng(
                            location.navigationalLat!!.toDouble(),
                            location.navigationalLng!!.toDouble()
                        ),
                        false
                    )
                } else if (location.lat != null && location.lng != null) {
                    MapHelper.navigateWithGoogleMaps(
                        this,
                        LatLng(location.lat!!.toDouble(), location.lng!!.toDouble()),
                        false
                    )
                }
            }
        }
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "return_locations")
    }

    /**
     * Finishes with the shared exit transition instead of the default up navigation.
     */
    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }

}
