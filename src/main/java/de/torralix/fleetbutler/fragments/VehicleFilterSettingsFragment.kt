/*
 * Shows a refreshable list of vehicle categories and car features as checkable filter items, and
 * hands the current selections to a listener when the apply button is tapped. Loading is a chain:
 * loadFilters disables the button, loadVehicleCategories fetches categories, its success starts
 * loadCarFeatures for the selected team, and that call's finished hook rebuilds the list through
 * updateUI. Selections start from the fragment arguments, change in place through item clicks and
 * updateSelectedArray, and are emptied by resetFilters. The activity's global progress indicator
 * is shown before the first request and dismissed where the chain ends.
 */
package de.torralix.fleetbutler.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.VehicleFilterSettingsActivity
import de.torralix.fleetbutler.adapter.VehicleFilterSettingsAdapter
import de.torralix.fleetbutler.adapter.VehicleFilterSettingsAdapter.EnumVehicleFilterSettingsType
import de.torralix.fleetbutler.adapter.VehicleFilterSettingsAdapter.VehicleFilterSettingsItem
import de.torralix.fleetbutler.api.GraphitiBasicCallback
import de.torralix.fleetbutler.models.GraphitiCarFeature
import de.torralix.fleetbutler.models.GraphitiGenericArrayResponse
import de.torralix.fleetbutler.models.GraphitiVehicleCategory
import de.torralix.fleetbutler.models.ParamsForGraphitiCallBuilder
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import org.json.JSONObject

/**
 * A [Fragment] subclass for setting the vehicle filters.
 */
class VehicleFilterSettingsFragment : Fragment() {

    /**
     * Bundle keys under which newInstance stores the preselected lists and onCreate reads them
     * back.
     */
    companion object {
        const val ARGUMENT_VEHICLE_CATEGORIES_SELECTED = "ARGUMENT_VEHICLE_CATEGORIES_SELECTED"
        const val ARGUMENT_CAR_FEATURES_SELECTED = "ARGUMENT_CAR_FEATURES_SELECTED"

        fun newInstance(selectedVehicleCategories: ArrayList<VehicleFilterSettingsItem>,
                        selectedCarFeatures: ArrayList<VehicleFilterSettingsItem>,
        ) = VehicleFilterSettingsFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(ARGUMENT_VEHICLE_CATEGORIES_SELECTED, selectedVehicleCategories)
                putParcelableArrayList(ARGUMENT_CAR_FEATURES_SELECTED, selectedCarFeatures)
            }
        }

    }

    private lateinit var mVehicleFilterSettingsRecyclerView: RecyclerView
    private lateinit var mEmptyState: View
    private lateinit var mApplyFiltersButton: Button

    /**
     * Null means not loaded yet or cleared by a failed load; updateUI then adds no items from that
     * group.
     */
    private var mVehicleCategories: ArrayList<GraphitiVehicleCategory>? = null
    private var mCarFeatures: ArrayList<GraphitiCarFeature>? = null

    /**
     * These list instances are handed directly to the listener on apply, so it receives the live
     * lists, not copies.
     */
    private var mSelectedVehicleCategories = ArrayList<VehicleFilterSettingsItem>()
    private var mSelectedCarFeatures = ArrayList<VehicleFilterSettingsItem>()

    /**
     * While unset, taps on the apply button have no effect.
     */
    private var listener: VehicleFilterSettingsListener? = null

    fun setVehicleFilterSettingsListener(listener: VehicleFilterSettingsListener) {
        this.listener = listener
    }

    /**
     * Clears both selections and rebuilds the list so that every item is shown unchecked again.
     */
    fun resetFilters() {
        mSelectedVehicleCategories.clear()
        mSelectedCarFeatures.clear()
        updateUI()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key falls back to an empty list, so the selection fields are never null.
        if (arguments != null) {
            mSelectedVehicleCategories =
                arguments?.getParcelableArrayList(ARGUMENT_VEHICLE_CATEGORIES_SELECTED)
                    ?: ArrayList()
            mSelectedCarFeatures =
                arguments?.getParcelableArrayList(ARGUMENT_CAR_FEATURES_SELECTED) ?: ArrayList()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_vehicle_filter_settings, container, false)

        // Set up buttons.
        mApplyFiltersButton = view.findViewById(R.id.apply_filters_button)
        mApplyFiltersButton.setOnClickListener {
            listener?.onApplyFiltersClicked(mSelectedVehicleCategories, mSelectedCarFeatures)
        }

        // Find views.
        mVehicleFilterSettingsRecyclerView = view.findViewById(R.id.recycler_view)
        mEmptyState = view.findViewById(R.id.empty)
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)

        // Set up swipe refresh layout.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = false
            loadFilters()
        }

        // Filters are fetched each time the view is created.
        loadFilters()

        return view
    }

    /**
     * The button stays disabled until updateUI finds at least one item.
     */
    private fun loadFilters() {
        enableApplyFilterButton(false)
        loadVehicleCategories()
    }

    private fun loadVehicleCategories() {
        // If the fragment is detached, no request is made.
        val context = this.context ?: return
        val activity = activity as? VehicleFilterSettingsActivity
        activity?.showGlobalProgress()
        Api.GraphitiApi().getGraphitiCallResults(
            context,
            GraphitiGenericArrayResponse(GraphitiVehicleCategory::class.java).classType,
            listOf("vehicle_categories"),
            ParamsForGraphitiCallBuilder().export(),
            object : GraphitiBasicCallback<GraphitiGenericArrayResponse<GraphitiVehicleCategory>>(
                context
            ) {
                override fun success(response: GraphitiGenericArrayResponse<GraphitiVehicleCategory>) {
                    // Null data keeps the previous list; for example, 5 categories from an earlier
                    // load stay in place. Car features are then requested either way, so the
                    // progress indicator stays up until that call ends.
                    if (response.data != null) {
                        mVehicleCategories = ArrayList(response.data)
                    }

                    loadCarFeatures()
                }

                override fun failure(error: Callback.Error, json: JSONObject?) {
                    // Only a missing connection is passed on to the base callback's handling;
                    // every error clears both lists, so the rebuilt list is empty and the apply
                    // button is disabled.
                    if (error == Callback.Error.NO_CONNECTION) {
                        super.failure(error, json)
                    }

                    mVehicleCategories = null
                    mCarFeatures = null

                    activity?.dismissGlobalProgress()
                    updateUI()
                }
            }
        )
    }

    private fun loadCarFeatures() {
        val context = this.context ?: return
        val activity = activity as? VehicleFilterSettingsActivity
        val selectedTeamId = Api.getInstance().selectedTeam?.id
        // Without a selected team, no feature request is made; the list is rebuilt from the
        // categories and any features kept from an earlier load.
        if (selectedTeamId == null) {
            activity?.dismissGlobalProgress()
            updateUI()
            return
        }

        val params = ParamsForGraphitiCallBuilder()
        // Restricts the returned car features to those available in the selected team.
        params.setFilter("available_in_team_id", null, selectedTeamId)

        Api.GraphitiApi().getGraphitiCallResults(
            context,
            GraphitiGenericArrayResponse(GraphitiCarFeature::class.java).classType,
            listOf("car_features"),
            params.export(),
            object : GraphitiBasicCallback<GraphitiGenericArrayResponse<GraphitiCarFeature>>(
                context
            ) {
                // Success only stores the data; the rebuild happens in finished.
                override fun success(response: GraphitiGenericArrayResponse<GraphitiCarFeature>) {
                    if (response.data != null) {
                        mCarFeatures = ArrayList(response.data)
                    }
                }

                override fun failure(error: Callback.Error, json: JSONObject?) {
                    if (error == Callback.Error.NO_CONNECTION) {
                        super.failure(error, json)
                    }

                    // Categories that loaded in the previous step are dropped too, so a feature
                    // failure leaves the whole list empty.
                    mVehicleCategories = null
                    mCarFeatures = null
                }

                // Progress dismissal and the list rebuild are placed here rather than in success
                // or failure.
                override fun finished() {
                    super.finished()
                    activity?.dismissGlobalProgress()
                    updateUI()
                }
            }
        )
    }

    private fun updateUI() {
        val context = this.context ?: return

        // Copied into locals so the nullable fields are read once for the whole rebuild.
        val vehicleCategories = mVehicleCategories
        val carFeatures = mCarFeatures

        val items = arrayListOf<VehicleFilterSettingsItem>()
        // Categories come first, then features. Fresh items are built on each call, so contains
        // finds a saved selection only through VehicleFilterSettingsItem equality.
        vehicleCategories?.forEach {
            val item = VehicleFilterSettingsItem.newInstanceFromVehicleCategory(it)
            item.checkedState = mSelectedVehicleCategories.contains(item)
            items += item
        }
        carFeatures?.forEach {
            val item = VehicleFilterSettingsItem.newInstanceFromCarFeature(it)
            item.checkedState = mSelectedCarFeatures.contains(item)
            items += item
        }

        // The adapter, layout manager and decorations are set up only on the first rebuild; later
        // reloads reuse them, so divider and header decorations do not stack.
        var adapter = mVehicleFilterSettingsRecyclerView.adapter as? VehicleFilterSettingsAdapter
        if (adapter == null) {
            mVehicleFilterSettingsRecyclerView.itemAnimator = DefaultItemAnimator()
            val mLayoutManager = LinearLayoutManager(context)
            mVehicleFilterSettingsRecyclerView.addItemDecoration(
                DividerItemDecoration(
                    context,
                    mLayoutManager.orientation
                )
            )
            mVehicleFilterSettingsRecyclerView.layoutManager = mLayoutManager
            adapter = VehicleFilterSettingsAdapter()
            adapter.applyEmptyState(mVehicleFilterSettingsRecyclerView, mEmptyState)
            // The sticky header decoration takes its header data from the adapter, so it is
            // attached after the adapter is created.
            val headersDecoration = StickyRecyclerHeadersDecoration(adapter)
            mVehicleFilterSettingsRecyclerView.addItemDecoration(headersDecoration)
            mVehicleFilterSettingsRecyclerView.adapter = adapter
        }
        adapter.setEntries(items)
        // Registered again on every rebuild. Only a checkedState of exactly false removes the item
        // from its selection; any other value adds it.
        adapter.setOnItemClickListener { view, item ->
            when (item.filterType) {
                EnumVehicleFilterSettingsType.VEHICLE_CATEGORY -> {
                    updateSelectedArray(
                        mSelectedVehicleCategories,
                        item,
                        item.checkedState == false
                    )
                }
                EnumVehicleFilterSettingsType.CAR_FEATURE -> {
                    updateSelectedArray(mSelectedCarFeatures, item, item.checkedState == false)
                }
                else -> {}
            }
        }
        adapter.reload(context, false)
        // With both lists null or empty, no items exist and the apply button is disabled.
        enableApplyFilterButton(items.size > 0)
    }

    /**
     * Keeps each list free of duplicates: selecting the same item twice leaves one entry, and
     * removing an item that is not present changes nothing.
     */
    private fun updateSelectedArray(
        selectedArray: ArrayList<VehicleFilterSettingsItem>,
        filterItem: VehicleFilterSettingsItem,
        shouldRemove: Boolean
    ) {
        if (shouldRemove) {
            if (selectedArray.contains(filterItem)) {
                selectedArray.remove(filterItem)
            }
        } else {
            if (!selectedArray.contains(filterItem)) {
                selectedArray += filterItem
            }
        }
    }

    /**
     * The tint colour and the enabled flag are changed together so the button looks disabled
     * whenever it cannot be tapped; nothing happens when detached.
     */
    private fun enableApplyFilterButton(isEnabled: Boolean) {
        val context = context ?: return
        ViewCompat.setBackgroundTintList(
            mApplyFiltersButton, ContextCompat.getColorStateList(
                context, if (isEnabled) R.color.colorAccent else R.color.colorTextDisabled
            )
        )
        mApplyFiltersButton.isEnabled = isEnabled
    }

    /**
     * Implemented by the host to receive both selection lists when the user applies the filters.
     */
    interface VehicleFilterSettingsListener {
        fun onApplyFiltersClicked(
            selectedVehicleCategories: ArrayList<VehicleFilterSettingsItem>,
            selectedCarFeatures: ArrayList<VehicleFilterSettingsItem>
        )
    }
}
