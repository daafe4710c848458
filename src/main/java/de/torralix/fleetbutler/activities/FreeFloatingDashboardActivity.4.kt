package de.torralix.fleetbutler.activities

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.VehiclesInParkingAdapter
import de.torralix.fleetbutler.helper.MapHelper
import de.torralix.fleetbutler.helper.VehicleConnectionHelper
import de.torralix.fleetbutler.models.GraphitiBooking
import de.torralix.fleetbutler.models.GraphitiGenericArrayResponse
import de.torralix.fleetbutler.models.GraphitiParking
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler.models.ParamsForGraphitiCallBuilder
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.LatLng
import java.util.Calendar
import kotlin.math.roundToInt

class FreeFloatingDashboardActivity : DriverDashboardActivity(), VehicleConnectionHelper.VehicleConnectionListener {

    private var mLastSelectedVehicle: GraphitiVehicle? = null
    private var mCurrentVehicleBooking: GraphitiBooking? = null
    private var mLastSelectedParkingId: Int? = null
    private var mGoogleMap: GoogleMap? = null
    private var mLastSelectedMarker: Marker? = null

    private var mDefaultMapPaddingTop: Int = 0
    private var mDefaultMapPaddingHorizontal: Int = 0

    private var mSelectedParkingBottomSheetLayout: View? = null
    private var mSelectedParkingBottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var mSelectedVehicleBottomSheetLayout: View? = null
    private var mSelectedVehicleActionsBottomSheetLayout: View? = null
    private var mSelectedVehicleBottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var mParkingDetailsCollapsedHeightPx: Int = 0
    private var mParkingDetailsExpandedHeightPx: Int = 0
    internal var mIsCurrentVehicleSelectedPrivateMode: Boolean = false
    internal var mIsPrivate: Boolean = false

    /**
     * Places the given Parking in the bottom sheet layout.
     * If the Parking is `null`, a loading layout is displayed.
     */
    @SuppressLint("NotifyDataSetChanged")
    internal fun setSelectedParkingBottomSheetData(selectedParking: GraphitiParking?) {
        // Cleared on every call, including the loading state, so a stale id cannot suppress the
        // status reload when the sheet hides.
        mLastSelectedParkingId = null

        val parkingFrame: View? = mSelectedParkingBottomSheetLayout?.findViewById(R.id.parking_frame)
        val loadingLayout: View? = mSelectedParkingBottomSheetLayout?.findViewById(R.id.loading_layout)

        if (selectedParking == null) {
            loadingLayout?.visibility = View.VISIBLE
            // INVISIBLE keeps the frame's space in the layout while loading, so the sheet height
            // does not jump.
            parkingFrame?.visibility = View.INVISIBLE
        } else {
            loadingLayout?.visibility = View.GONE
            parkingFrame?.visibility = View.VISIBLE

            val close: View? = mSelectedParkingBottomSheetLayout?.findViewById(R.id.close)
            val parkingName: TextView? = mSelectedParkingBottomSheetLayout?.findViewById(R.id.parking_name)
            // The name row stays hidden unless the parking has a non-null name.
            parkingName?.visibility = View.GONE

            close?.setOnClickListener {
                closeSelectedParkingBottomSheet()
            }

            selectedParking.name?.let {
                parkingName?.visibility = View.VISIBLE
                parkingName?.text = it
            }

            val recyclerView: RecyclerView? = mSelectedParkingBottomSheetLayout?.findViewById(R.id.parking_details_recycler_view)
            // The adapter is reused between calls; decorations are added only on first setup,
            // because adding them again would stack extra dividers and headers.
            var adapter = recyclerView?.adapter as? VehiclesInParkingAdapter

            // setup the recycler view
            if (adapter == null) {
                recyclerView?.itemAnimator = DefaultItemAnimator()
                val layoutManager = LinearLayoutManager(this)
                val itemVehicleDivider = DividerItemDecoration(this, layoutManager.orientation)
                recyclerView?.addItemDecoration(itemVehicleDivider)
                recyclerView?.layoutManager = layoutManager
                adapter = VehiclesInParkingAdapter()
                // So I can use it with the RecyclerView
                val headersDecor: RecyclerView.ItemDecoration = StickyRecyclerHeadersDecoration(adapter)
                recyclerView?.addItemDecoration(headersDecor)
                recyclerView?.adapter = adapter
            }
            // set or update data for the recycler view
            adapter.setMListener(object : VehiclesInParkingAdapter.VehiclesInParkingListener {

                override fun onAddressClicked(parking: GraphitiParking?) {
                    parking?.let {
                        MapHelper.openGoogleMapsIntent(
                            this@FreeFloatingDashboardActivity,
                            MapHelper.getMapLatLngFromSDKLocation(it.navigationalPosition ?: it.center),
                            it.name
                        )
                    }
                }

                override fun onVehicleClicked(vehicle: GraphitiVehicle) {
                    // The sheet is closed even when the vehicle has no id. In that case
                    // mLastSelectedParkingId stays null, so hiding the sheet reloads the user
                    // status.
                    closeSelectedParkingBottomSheet(true)
                    val id = vehicle.id ?: return
                    val selectedParking = selectedParking
                    removeLastSelectedMarker()
                    // Set after the close call so that this id is non-null when the HIDDEN
                    // callback arrives, and loadUserStatus is skipped when the sheet closes
                    // because a vehicle was picked.
                    mLastSelectedParkingId = selectedParking.id
                    onShowSelectedVehicleBottomSheet(id)
                }
            })
            adapter.setParking(selectedParking)
            // Passing null clears areas left over from an earlier booking.
            val areas = mCurrentVehicleBooking?.returnRequirements?.areas
            if (areas != null) {
                adapter.setAllowedReturnAreas(areas)
            } else {
                adapter.setAllowedReturnAreas(null)
            }
            adapter.notifyDataSetChanged() // TODO maybe this should be optimized so that not always the whole data set is notified as changed
            // The list content is replaced, so it starts again from the top.
            recyclerView?.scrollToPosition(0)
        }
    }

    /**
     * Collapse/close the bottom bottom sheet containing the selected [Parking]
     * @param forceClose Whether to close the bottom sheet also when it's not hideable
     * @return Whether or not the bottom sheet was actually hidden.
     */
    private fun closeSelectedParkingBottomSheet(forceClose: Boolean? = false): Boolean {
        if (forceClose == true) {
            // This leaves isHideable set to true after the call; it is not restored.
            mSelectedParkingBottomSheetBehavior?.isHideable = true
        }
        // Check if the parking details are actually interactable as BottomSheetBehavior
        if (mSelectedParkingBottomSheetBehavior?.isHideable == false) {
            return false
        }
        val isExpandedOrDraggingExpanded: Boolean =
            (mSelectedParkingBottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED)
        val isCollapsedOrDraggingCollapsed: Boolean =
            (mSelectedParkingBottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED)
        // Only a settled expanded or collapsed sheet is hidden; dragging, settling or already
        // hidden sheets return false.
        if (isExpandedOrDraggingExpanded || isCollapsedOrDraggingCollapsed) {
            // close parking
            mSelectedParkingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
            return true
        }
        return false
    }

    /**
     * Returns the [BottomSheetBehavior.BottomSheetCallback] for the parking details bottom sheet
     */
    private fun getSelectedParkingBottomSheetCallback(): BottomSheetBehavior.BottomSheetCallback {
        return object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Marker has to be restored
                    if (mLastSelectedMarker?.tag is GraphitiParking) {
                        removeLastSelectedMarker()
                    }
                    // after parking details fragment has been hidden, start an update or refresh of the user status
                    if (mLastSelectedParkingId == null) {
                        loadUserStatus()
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // The padding follows the sheet only while it is moving; settled states do not
                // reach setMapBottomPadding from here.
                if (mSelectedParkingBottomSheetBehavior?.state == BottomSheetBehavior.STATE_DRAGGING ||
                    mSelectedParkingBottomSheetBehavior?.state == BottomSheetBehavior.STATE_SETTLING
                ) {
                    setMapBottomPadding(
                        slideOffset,
                        mParkingDetailsCollapsedHeightPx,
                        mParkingDetailsExpandedHeightPx
                    )
                }
            }
        }
    }

    /**
     * Sets the bottom padding for the map. If the heightCorrection is used, it is subtracted from the bottom padding.
     *
     * @param offset       The offset is a value between -1.0 and 1.0, where 0 means that the sheet is in the collapsed state,
     * 1 means that the sheet is in the expanded state and -1 means that the sheet is completely hidden.
     * @param collapsedHeight The height in px of the bottom padding when the sheet is completely collapsed.
     * @param expandedHeight  The height in px of the bottom padding when the sheet is completely expanded.
     * @param heightCorrection The correction in px for the height correction which gets subtracted from the bottom padding.
     */
    private fun setMapBottomPadding(
        offset: Float,
        collapsedHeight: Int,
        expandedHeight: Int,
        heightCorrection: Int = 0
    ) {
        // Between collapsed and expanded the padding runs from collapsedHeight to expandedHeight;
        // e.g. collapsed 200, expanded 600, offset 0.5 gives 0.5 * 400 + 200 = 400 px.
        val delta: Int = expandedHeight - collapsedHeight
        var i_offset: Float = offset
        var i_collapsedHeight: Int = collapsedHeight
        var i_delta: Int = delta
        // At or below zero the sheet is hiding, so the padding shrinks from collapsedHeight to 0;
        // e.g. offset -0.25 with collapsed 200 gives 0.75 * 200 + 0 = 150 px, and offset 0 gives
        // 200 in both branches.
        if (offset <= 0) {
            // short circuit sheet in process of being hidden
            i_offset = 1 + offset
            i_collapsedHeight = 0
            i_delta = collapsedHeight
        }
        val padding = (i_offset * i_delta).roundToInt() + i_collapsedHeight
        mGoogleMap?.setPadding(
            mDefaultMapPaddingHorizontal,
            mDefaultMapPaddingTop,
            mDefaultMapPaddingHorizontal,
            padding - heightCorrection
        )
        // Re-centre on the selected marker after each padding change so it stays in the visible
        // part of the map while the sheet moves.
        val selectedMarkerPos = mLastSelectedMarker?.position
        if (selectedMarkerPos != null) {
            mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLng(selectedMarkerPos))
        }
    }

    /**
     * Shows the bottom sheet for the selected vehicle.
     * @param showMarkerOnMap Whether to highlight the marker on the map for this particular vehicle.
     * The marker is used by the driver to see where the particular vehicle is located.
     */
    private fun onShowSelectedVehicleBottomSheet(
        selectedVehicleId: String,
        isPrivate: Boolean = mIsPrivate,
        showMarkerOnMap: Boolean? = false
    ) {
        // Stored so the is_private filter below and later code see the mode of this request.
        this.mIsCurrentVehicleSelectedPrivateMode = isPrivate

        // close parking details bottom sheet
        closeSelectedParkingBottomSheet()

        // This runs before the request, so a different vehicle never shows the previous vehicle's
        // details while loading.
        showLoadingForSelectedVehicleIfNeeded(selectedVehicleId)

        // An expanded sheet stays expanded; any other state, including hidden, becomes collapsed.
        if (mSelectedVehicleBottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            // show vehicle bottom sheet
            mSelectedVehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            mSelectedVehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }

        // call GraphitiAPI to get all the necessary info
        val p = ParamsForGraphitiCallBuilder()

        p.setFields(
            "cars",
            listOf(
                "id",
                "license",
                "car_type",
                "fuel_type",
                "image",
                "fuel_level",
                "exchange_type",
                "label",
                "car_provisioning"
            )
        )
        p.setFields("car_provisionings", listOf("id", "commercial_access", "private_access"))
        p.setExtraFields("cars", listOf("location", "distance", "pricing", "vehicle_usage_instructions_url"))

        p.setFilter("available", null, true)
        // With no last known location, latLng is sent exactly as constructed.
        val latLng = LatLng()
        mLastKnownLocation?.let {
            latLng.lat = it.latitude.toFloat()
            latLng.lng = it.longitude.toFloat()
        }

        p.setFilter("center_position", null, latLng.toJSON())
        // Limits the results to the requested vehicle; other filters can still exclude it.
        p.setFilter("id", null, selectedVehicleId) // only get the current vehicle

        p.setInclude(listOf("car_features", "car_provisioning.insurances", "legal_documents", "reservations", "bookings"))

        p.setFields("reservations", listOf("id", "from", "until", "is_private"))
        p.setFields("tariffs", listOf("id", "to_pay_per_period", "base_fee", "per_period_duration"))

        p.setExtraFields(
            "bookings",
            listOf("real_time_pricing", "car_state", "device_data", "return_requirements")
        )
        // Only running bookings are included with the vehicle.
        p.setFilter("bookings.running", null, "true")

        val from = Calendar.getInstance()
        // until is a copy, so adding the minute does not move from; the window is one minute
        // starting now.
        val until = from.clone() as Calendar

        until.add(Calendar.MINUTE, 1)
        p.setFilter("from", null, from)
        p.setFilter("until", null, until)
        p.setFilter("planned_distance", null, 1)
        p.setFilter("is_private", null, this.mIsCurrentVehicleSelectedPrivateMode)

        Api.GraphitiApi<GraphitiVehicle>().getGraphitiCallResults(
            this, GraphitiGenericArrayResponse(GraphitiVehicle::class.java).classType,
            listOf("cars"), p.export(),
            ShowSelectedVehicleCallback(this, showMarkerOnMap)
        )
    }

    /**
     * If the previous call does not return the details of the same vehicle which was searched for, the loading animation is shown.
     * This is done to prevent unnecessary loading.
     */
    private fun showLoadingForSelectedVehicleIfNeeded(selectedVehicleId: String) {
        val vehicleFrame: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.vehicle_frame)
        val progressBar: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.progress)

        // For the same vehicle the old content stays visible until the response replaces it.
        if (mLastSelectedVehicle == null || mLastSelectedVehicle?.id != selectedVehicleId) {
            // show progress indicator only if vehicle id is different
            progressBar?.visibility = View.VISIBLE
            vehicleFrame?.visibility = View.GONE
            mSelectedVehicleActionsBottomSheetLayout?.visibility = View.GONE
        }
    }

    companion object

}
