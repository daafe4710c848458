/*
 * Shows a list of damages handed over by the caller, titled by their damage location. The intent
 * supplies the damage list and an optional location. The RecyclerView is set up with a
 * DamagesAdapter only if it has none yet, and then the adapter receives the list and is reloaded.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.DamagesAdapter
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler_sdk.models.Damage
import de.torralix.fleetbutler_sdk.models.DamageLocation

class DamagesListActivity: IndividualBluetoothConnectionAwareActivity() {

    companion object {

        /**
         * Keys for the parcelable list of damages and the optional DamageLocation read in
         * onCreate.
         */
        const val ARGUMENT_DAMAGES = "ARGUMENT_DAMAGES"
        const val ARGUMENT_DAMAGE_LOCATION = "ARGUMENT_DAMAGE_LOCATION"
    }
    /**
     * Null when the caller passed no ARGUMENT_DAMAGES extra.
     */
    private var mDamages: java.util.ArrayList<Damage>? = null
    private var mDamageLocation: DamageLocation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_damages_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mDamages = intent.getParcelableArrayListExtra(ARGUMENT_DAMAGES)
        mDamageLocation = intent.getParcelableExtra(ARGUMENT_DAMAGE_LOCATION)

        // With no location, or a location whose name is null, the generic other-damages title is
        // used.
        title = mDamageLocation?.name ?: getString(R.string.damages_list_other_damages_title)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        // On a freshly inflated layout there is no adapter yet. This branch then sets the
        // animator, the divider, the layout manager and the adapter, and the check keeps a second
        // divider from being added.
        var adapter = recyclerView.adapter as? DamagesAdapter
        if (adapter == null) {
            recyclerView.itemAnimator = DefaultItemAnimator()

            val context = this
            val layoutManager = LinearLayoutManager(context)
            recyclerView.addItemDecoration(
                    DividerItemDecoration(
                            context,
                            layoutManager.orientation
                    )
            )
            recyclerView.layoutManager = layoutManager

            adapter = DamagesAdapter()
            recyclerView.adapter = adapter
        }

        // The entries are handed over first, then reload is called. mDamages may be null when the
        // extra is missing.
        adapter.setEntries(mDamages)
        adapter.reload(this, false)
    }


    // region Analytics

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "damages_list")
    }

    // endregion

    override fun onSupportNavigateUp(): Boolean {
        // Closes through overridePendingTransitionAndFinish and returns false.
        overridePendingTransitionAndFinish()
        return false
    }
}
