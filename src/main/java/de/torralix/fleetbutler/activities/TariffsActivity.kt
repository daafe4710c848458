/*
 * Lists the tariff slots of the car passed in the intent, using TariffSlotsAdapter with divider
 * lines and sticky section headers. The adapter receives the car id as a string, the private flag
 * (false when absent from the intent) and the car's pricing. The adapter is then given the
 * recycler view to manage scrolling, along with an empty-state view. Navigating up finishes the
 * screen with its transition.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.TariffSlotsAdapter
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler_sdk.models.Car

class TariffsActivity : IndividualActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        val car = intent.getParcelableExtra<Car>(ARGUMENT_CAR)
        val isPrivate = intent.getBooleanExtra(ARGUMENT_IS_PRIVATE, false)
        // Without a car or car id the layout stays shown but no adapter is attached, so the list
        // remains blank.
        if (car == null || car.id == null) {
            return
        }

        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        val adapter: TariffSlotsAdapter =
            TariffSlotsAdapter(this, "" + car.id, isPrivate, car.pricing)

        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter

        // This layout manager only supplies the orientation for the divider, and
        // applyScrollListener below receives its own separate instance.
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                this,
                linearLayoutManager.orientation
            )
        )
        recyclerView.addItemDecoration(
            StickyRecyclerHeadersDecoration(
                adapter
            )
        )

        val emptyState: View = findViewById(R.id.empty)

        adapter.applyScrollListener(recyclerView, LinearLayoutManager(this))
        adapter.applyEmptyState(recyclerView, emptyState)
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "tariffs")
    }

    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()

        return false
    }

    companion object {
        const val ARGUMENT_CAR: String = "ARGUMENT_CAR"
        const val ARGUMENT_IS_PRIVATE: String = "ARGUMENT_IS_PRIVATE"
    }
}
