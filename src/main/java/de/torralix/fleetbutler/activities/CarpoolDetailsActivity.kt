/*
 * Shows one carpool (route map, weekdays, times, seats, users and trips) and lets the viewer act
 * on it according to their role. onCreate reads the carpool and an optional pickup place from the
 * intent, wires the views and renders that data once through updateUI. onResume then reloads the
 * carpool from Api, and every successful reload, leave or membership change flows back into
 * updateUI. updateUI stores the carpool in mCarpool, which every render and action method reads.
 * The map is redrawn only once getMapAsync has set mGoogleMap, so whichever of map or data arrives
 * later triggers the drawing; network calls pair showGlobalProgress with dismissGlobalProgress.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.content.Intent
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.libraries.places.api.model.Place
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.maps.android.PolyUtil
import com.kaopiz.kprogresshud.KProgressHUD

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.CarpoolTripsAdapter
import de.torralix.fleetbutler.adapter.CarpoolUsersAdapter
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.extensions.adjustToolbarMarginForNotch
import de.torralix.fleetbutler.extensions.setupGlobalProgressView
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.CustomGraphicsProvider
import de.torralix.fleetbutler.helper.MapHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.SupportHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.Carpool
import de.torralix.fleetbutler_sdk.models.CarpoolStop
import de.torralix.fleetbutler_sdk.models.CarpoolTrip
import de.torralix.fleetbutler_sdk.models.CarpoolUser
import de.torralix.fleetbutler_sdk.models.EnumCarpoolUserRole

import java.util.Locale

class CarpoolDetailsActivity : IndividualActivity() {

    companion object {
        /**
         * Extra key for the Parcelable Carpool read in onCreate; the same key is reused when
         * handing the carpool to the options, answer-request and trip-stops screens.
         */
        const val ARGUMENT_CARPOOL = "ARGUMENT_CARPOOL"
        /**
         * Extra key for an optional Place; when present it adds a pickup marker to the map and its
         * coordinates are sent with every reload.
         */
        const val ARGUMENT_PICKUP_LOCATION = "ARGUMENT_PICKUP_LOCATION"
    }

    /**
     * Launcher for the options screen opened by showEditCarpoolOptions. Only result code 5 closes
     * this screen; with any other result it stays open, and the onResume that follows the return
     * reloads the carpool.
     */
    val carpoolOptionsActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == 5) {
            overridePendingTransitionAndFinish()
        }
    }

    /**
     * Created in onCreate; the show and dismiss helpers use safe calls, so they do nothing while
     * this is null.
     */
    private var mProgressHUD: KProgressHUD? = null
    /**
     * The carpool being shown; updateUI replaces it only with non-null values, so a failed or
     * empty update keeps the last good copy.
     */
    private var mCarpool: Carpool? = null
    private var mPickupLocation: Place? = null
    /**
     * Needs the activity lifecycle forwarded to it, which onCreate and the overrides near the end
     * of the class do.
     */
    private var mMapView: MapView? = null
    /**
     * Null until getMapAsync delivers the map; map drawing is skipped until then.
     */
    private var mGoogleMap: GoogleMap? = null
    /**
     * Top inset from onAttachedToWindow, used for the status bar overlay height and the map's top
     * padding.
     */
    private var mCalculatedMarginTop: Int? = null
    /**
     * Its spinner is stopped in dismissGlobalProgress once the reload finishes.
     */
    private var mRefreshLayout: SwipeRefreshLayout? = null

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "carpool_details")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_carpool_details)

        PrintHelper.setTransparentStatusBar(window)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mProgressHUD = setupGlobalProgressView()

        // Both extras may be absent; every reader of these fields uses safe calls, so a missing
        // carpool just leaves the screen empty.
        mCarpool = intent.getParcelableExtra(ARGUMENT_CARPOOL)
        mPickupLocation = intent.getParcelableExtra(ARGUMENT_PICKUP_LOCATION)

        mMapView = findViewById<MapView>(R.id.map)
        // The saved state is passed on so the MapView can restore its own state;
        // onSaveInstanceState below writes it.
        mMapView?.onCreate(savedInstanceState)
        mMapView?.getMapAsync { googleMap ->
            this.mGoogleMap = googleMap

            // If onAttachedToWindow has already computed the inset, the map is padded by it so the
            // route is not drawn under the transparent status bar; otherwise 24dp is used.
            this.mGoogleMap?.setPadding(0, this.mCalculatedMarginTop ?: PrintHelper.dpToPx(24), 0, 0)
            // The map is a static preview: gestures and the map toolbar are switched off, and the
            // camera is positioned only by updateMapPosition.
            this.mGoogleMap?.uiSettings?.setAllGesturesEnabled(false)
            this.mGoogleMap?.uiSettings?.isMapToolbarEnabled = false
            MapHelper.setStyleOnMap(this, this.mGoogleMap, R.raw.map_style_json_colored)
            // Returning true consumes marker taps, so GoogleMap skips its default reaction of
            // centering the camera and opening an info window.
            this.mGoogleMap?.setOnMarkerClickListener {
                return@setOnMarkerClickListener true
            }

            // Covers the case where updateUI ran before the map existed and therefore skipped
            // drawing.
            updateMapPosition()
        }

        mRefreshLayout = findViewById(R.id.refresh_layout)
        mRefreshLayout?.setOnRefreshListener {
            refreshCurrentCarpool()
        }

        findViewById<Button>(R.id.join_request_action).setOnClickListener {
            // The id is passed on as a String, the form the join-request screen and the Api calls
            // here take; with no carpool or no id the tap does nothing.
            this.mCarpool?.id?.toString()?.let {
                this.sendJoinRequest(it)
            }
        }
        findViewById<Button>(R.id.leave_carpool).setOnClickListener {
            // leaveCarpool runs only from the positive button of this dialog; the negative button
            // just cancels.
            this.mCarpool?.id?.toString()?.let { carpoolId ->
                val materialBuilder = MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog)
                materialBuilder.setTitle(getString(R.string.carpool_details_leave_carpool_agreement_title))
                materialBuilder.setMessage(getString(R.string.carpool_details_leave_carpool_agreement_message))
                materialBuilder.setPositiveButton(getString(R.string.carpool_details_leave_carpool_agreement_positive_button)) { _, _ ->
                    this.leaveCarpool(carpoolId)
                }
                materialBuilder.setNegativeButton(getString(R.string.carpool_details_leave_carpool_negative_button)) { dialog, _ ->
                    dialog.cancel()
                }

                materialBuilder.show()
            }
        }
        // These start hidden. updateUIState shows edit_carpool again only for a driver, while
        // arrow_icon and role_label are not shown anywhere in this class.
        findViewById<View>(R.id.arrow_icon).visibility = View.GONE
        findViewById<View>(R.id.edit_carpool).apply {
            visibility = View.GONE
            setOnClickListener {
                // Qualified because inside apply the plain this is the View.
                this@CarpoolDetailsActivity.showEditCarpoolOptions()
            }
        }
        findViewById<View>(R.id.role_label).visibility = View.GONE

        // Set values for the first time
        updateUI(mCarpool)
    }

    /**
     * Renders the whole screen from mCarpool. A null argument keeps the current carpool, so
     * onCreate can pass the intent value and refreshes pass the server copy. The lists are filled
     * before updateUIState runs last to set the role-dependent visibilities.
     */
    internal fun updateUI(updatedCarpool: Carpool?) {
        if (updatedCarpool != null) {
            mCarpool = updatedCarpool
        }

        setWeekdays()

        // Carpool location name
        findViewById<TextView>(R.id.carpool_location_name)?.text = mCarpool?.destinationAddress?.name
        // Direction
        findViewById<TextView>(R.id.direction)?.text = PrintHelper.carpoolDirection(this, mCarpool?.direction)
        // Departure and arrival times
        val departureTimeView = findViewById<TextView>(R.id.departure_time)
        departureTimeView?.apply {
            // The preview trip's time wins over the sample trip's; "-" is shown when neither
            // yields a printable time.
            val time = mCarpool?.tripPreview?.departureTime ?: mCarpool?.tripSample?.departureTime
            text = PrintHelper.getTimeString(time) ?: "-"
        }
        val arrivalTimeView = findViewById<TextView>(R.id.arrival_time)
        arrivalTimeView?.apply {
            val time = mCarpool?.tripPreview?.arrivalTime ?: mCarpool?.tripSample?.arrivalTime
            text = PrintHelper.getTimeString(time) ?: "-"
        }
        // Number of passengers and free seats
        val passengers = mCarpool?.members?.size
        findViewById<TextView>(R.id.passengers_number)?.text = passengers?.toString() ?: "-"
        // With availableSeats 2 and totalSeats 4 the label reads "2/4".
        findViewById<TextView>(R.id.free_seats_number)?.text = String.format(Locale.getDefault(),"%d/%d", mCarpool?.availableSeats, mCarpool?.totalSeats)

        // Map
        if (mGoogleMap != null) {
            // Before the map is ready this is skipped; the getMapAsync callback draws it later.
            updateMapPosition()
        }

        handleCarpoolUsers()
        handleTrips()

        updateUIState()
    }

    /**
     * Does nothing when userRole is null, leaving views as they were. Otherwise every
     * role-controlled view is first reset to a baseline where only free seats show, then the
     * branch for the role turns its own views on. The reset keeps buttons from a previous role
     * from lingering when a refresh changes the role, for example from PENDING to MEMBER.
     */
    private fun updateUIState() {
        mCarpool?.userRole?.let { role ->
            val passengersLayout = findViewById<View>(R.id.passengers_layout)
            val freeSeatsLayout = findViewById<View>(R.id.free_seats_layout)
            val actionsLayout = findViewById<View>(R.id.actions_layout)
            val actionButton = findViewById<Button>(R.id.join_request_action)
            val actionPendingText = findViewById<TextView>(R.id.request_status_title)
            val leaveCarpoolButton = findViewById<Button>(R.id.leave_carpool)
            val onetimeTripDateLabel = findViewById<TextView>(R.id.onetime_trip_date_label)
            val editCarpoolButton = findViewById<View>(R.id.edit_carpool)

            editCarpoolButton.visibility = View.GONE
            passengersLayout.visibility = View.GONE
            freeSeatsLayout.visibility = View.VISIBLE
            actionsLayout.visibility = View.GONE
            actionButton.visibility = View.GONE
            actionPendingText.visibility = View.GONE
            leaveCarpoolButton.visibility = View.GONE
            onetimeTripDateLabel.visibility = View.GONE

            when (role) {
                EnumCarpoolUserRole.DRIVER -> {
                    editCarpoolButton.visibility = View.VISIBLE
                    passengersLayout.visibility = View.VISIBLE
                    // A driver sees the passengers count and the edit button in place of free
                    // seats, with no join or leave actions.
                    freeSeatsLayout.visibility = View.GONE
                    actionsLayout.visibility = View.GONE
                }
                EnumCarpoolUserRole.GUEST -> {
                    actionsLayout.visibility = View.VISIBLE
                    actionButton.visibility = View.VISIBLE
                }
                EnumCarpoolUserRole.MEMBER -> {
                    leaveCarpoolButton.visibility = View.VISIBLE
                }
                EnumCarpoolUserRole.PENDING -> {
                    actionsLayout.visibility = View.VISIBLE
                    actionPendingText.visibility = View.VISIBLE
                    // Pending requests get green status text plus a leave button; REJECTED below
                    // gets red text and no leave button.
                    actionPendingText.text = getString(R.string.carpool_details_request_status_pending_text)
                    actionPendingText.setTextColor(ContextCompat.getColor(this, R.color.colorGreen))
                    leaveCarpoolButton.visibility = View.VISIBLE
                }
                EnumCarpoolUserRole.REJECTED -> {
                    actionsLayout.visibility = View.VISIBLE
                    actionPendingText.visibility = View.VISIBLE
                    actionPendingText.text = getString(R.string.carpool_details_request_status_rejected_text)
                    actionPendingText.setTextColor(ContextCompat.getColor(this, R.color.colorRed))
                }
                EnumCarpoolUserRole.MEMBER_SINGLE_TRIP -> {
                    leaveCarpoolButton.visibility = View.VISIBLE
                    onetimeTripDateLabel.visibility = View.VISIBLE
                    // Single-trip roles also show the date of the sample trip's departure.
                    val time = mCarpool?.tripSample?.departureTime
                    onetimeTripDateLabel.text = PrintHelper.getDateString(time)
                }
                EnumCarpoolUserRole.PENDING_SINGLE_TRIP -> {
                    leaveCarpoolButton.visibility = View.VISIBLE
                    actionsLayout.visibility = View.VISIBLE
                    actionPendingText.visibility = View.VISIBLE
                    actionPendingText.text = getString(R.string.carpool_details_request_status_pending_text)
                    actionPendingText.setTextColor(ContextCompat.getColor(this, R.color.colorGreen))
                    onetimeTripDateLabel.visibility = View.VISIBLE
                    val time = mCarpool?.tripSample?.departureTime
                    onetimeTripDateLabel.text = PrintHelper.getDateString(time)
                }
                else -> {}
            }
        }
    }

    /**
     * Builds the rows in the order driver, pending users, members: driver D, pending [P] and
     * members [M1, M2] give D, P, M1, M2. Null parts are skipped and duplicates are not removed.
     */
    private fun handleCarpoolUsers() {
        val carpoolUsersList = mutableListOf<CarpoolUser>()
        mCarpool?.driver?.let { carpoolUsersList.add(it) }
        mCarpool?.pendingUsers?.let { carpoolUsersList.addAll(it) }
        mCarpool?.members?.let { carpoolUsersList.addAll(it) }

        findViewById<RecyclerView>(R.id.carpool_users_recycler_view).apply {
            // The adapter, layout manager and divider are set up only on the first call; later
            // calls reuse the adapter and only replace its entries. The role passed to the
            // constructor is therefore the one from the first render, while the click listeners
            // read mCarpool at tap time and see the latest carpool.
            val existingAdapter = adapter
            val carpoolUsersAdapter =
                if (existingAdapter != null && existingAdapter is CarpoolUsersAdapter)
                    existingAdapter
                else {
                    itemAnimator = DefaultItemAnimator()
                    val mLinearLayoutManager = LinearLayoutManager(this@CarpoolDetailsActivity)
                    DividerItemDecoration(this@CarpoolDetailsActivity, mLinearLayoutManager.orientation).apply {
                        // Inside this apply, this is the decoration and addItemDecoration resolves
                        // to the RecyclerView.
                        addItemDecoration(this)
                    }
                    layoutManager = mLinearLayoutManager
                    CarpoolUsersAdapter(mCarpool?.userRole).apply {
                        setOnItemClickListener { _, item ->
                            when (item.userRole) {
                                EnumCarpoolUserRole.PENDING,
                                EnumCarpoolUserRole.PENDING_SINGLE_TRIP -> showPendingRequest(mCarpool, item)
                                else -> {}
                            }
                        }
                        setOnItemOptionsClickListener { view, item ->
                            val popupMenu = PopupMenu(this@CarpoolDetailsActivity, view)
                            val inflater = popupMenu.menuInflater
                            // A MEMBER row gets the driver menu only when the viewer is the
                            // DRIVER; every other non-null role gets the general user menu. A row
                            // with a null role inflates nothing, so its popup has no entries.
                            item.userRole?.let {
                                when (item.userRole) {
                                    EnumCarpoolUserRole.MEMBER -> {
                                        if (mCarpool?.userRole == EnumCarpoolUserRole.DRIVER) {
                                            inflater.inflate(R.menu.menu_carpool_passenger_options_for_driver, popupMenu.menu)
                                        }
                                        else {
                                            inflater.inflate(R.menu.menu_carpool_user_options, popupMenu.menu)
                                        }
                                    }
                                    else -> inflater.inflate(R.menu.menu_carpool_user_options, popupMenu.menu)
                                }
                            }
                            // Returning true marks the click handled; what each item does is
                            // decided in onUserOptionsMenuItemSelected.
                            popupMenu.setOnMenuItemClickListener { menuItem ->
                                onUserOptionsMenuItemSelected(menuItem, item)
                                return@setOnMenuItemClickListener true
                            }
                            popupMenu.show()
                        }
                        // Here adapter is the RecyclerView's property and this is the new adapter.
                        adapter = this
                    }
                }
            carpoolUsersAdapter.apply {
                setEntries(carpoolUsersList)
                reload(this@CarpoolDetailsActivity, false)
            }
        }
    }

    /**
     * Works like handleCarpoolUsers: the adapter is configured once and reused, and each call
     * replaces its entries with mCarpool's trips.
     */
    private fun handleTrips() {
        val tripsRecyclerView = findViewById<RecyclerView>(R.id.trips_recycler_view)
        val tripsTitle = findViewById<TextView>(R.id.trips_title)
        tripsRecyclerView.apply {
            val existingAdapter = adapter
            val tripsAdapter =
                if (existingAdapter != null && existingAdapter is CarpoolTripsAdapter)
                    existingAdapter
                else {
                    itemAnimator = DefaultItemAnimator()
                    val mLinearLayoutManager = LinearLayoutManager(this@CarpoolDetailsActivity)
                    DividerItemDecoration(this@CarpoolDetailsActivity, mLinearLayoutManager.orientation).apply {
                        addItemDecoration(this)
                    }
                    layoutManager = mLinearLayoutManager
                    CarpoolTripsAdapter(mCarpool?.userRole).apply {
                        // Every trip row opens the stops screen, with the carpool as it is at tap
                        // time.
                        setOnItemClickListener { _, item ->
                            showTripStops(mCarpool, item)
                        }
                        adapter = this
                    }
                }
            tripsAdapter.apply {
                // The adapter has no visibility, so this sets the RecyclerView's. Elvis binds
                // tighter than >, so a null trips list counts as 0 and hides both the list and its
                // title.
                visibility = if (mCarpool?.trips?.size ?: 0 > 0) View.VISIBLE else View.GONE
                tripsTitle.visibility = if (mCarpool?.trips?.size ?: 0 > 0) View.VISIBLE else View.GONE
                setEntries(mCarpool?.trips)
                reload(this@CarpoolDetailsActivity,false)
            }
        }
    }

    /**
     * Redraws the map from scratch; clear() removes the markers and polylines of the previous call
     * so refreshes do not stack them. The preview route is drawn grey at zIndex 0 and the sample
     * trip in the accent color at zIndex 1, so the trip lies on top where they overlap.
     */
    private fun updateMapPosition() {
        mGoogleMap?.clear()

        val mapHints = findViewById<View>(R.id.map_hints)
        mapHints.visibility = View.GONE

        var selectedTripLatLngs = mutableListOf<LatLng>()
        var polylineSegment: Polyline? = null
        var polylineTrip: Polyline? = null

        // The encoded polyline string is decoded with PolyUtil; only when a preview route exists
        // are the hints panel and the pickup marker shown.
        mCarpool?.tripPreview?.polyline?.let { polyline ->
            val latLngs = PolyUtil.decode(polyline)

            polylineSegment = mGoogleMap?.addPolyline(PolylineOptions()
                .color(ContextCompat.getColor(this, R.color.colorTextDisabled))
                .zIndex(0f)
                .addAll(latLngs))

            mapHints.visibility= View.VISIBLE

            // The pickup point is also collected for the bounds fallback further down.
            mPickupLocation?.latLng?.let { pickup ->
                selectedTripLatLngs.add(pickup)
                val markerOptions = MarkerOptions()
                markerOptions.position(pickup)
                markerOptions.anchor(0.5f, 0.5f)
                val marker = mGoogleMap?.addMarker(markerOptions)
                // One bitmap serves both the map marker and the hint image, so the two look the
                // same.
                val icon = CustomGraphicsProvider.getSmallMapIconBitmap(layoutInflater, ContextCompat.getDrawable(this, R.drawable.ic_add_user), R.color.colorTextDisabled, null)
                marker?.setIcon(BitmapDescriptorFactory.fromBitmap(icon))
                mapHints.findViewById<TextView>(R.id.preview_pickup_location_text).apply {
                    text = getString(R.string.carpool_route_preview_route_pickup_location_label, PrintHelper.locationStringFromPlace(mPickupLocation))
                    visibility = View.VISIBLE
                }
                mapHints.findViewById<ImageView>(R.id.preview_pickup_location_image).apply {
                    setImageBitmap(icon)
                    visibility = View.VISIBLE
                }
            }
        }
        // Without a sample trip neither its route nor any stop markers are drawn.
        mCarpool?.tripSample?.let { trip ->
            trip.polyline?.let { polyline ->
                val latLngs = PolyUtil.decode(polyline)
                polylineTrip = mGoogleMap?.addPolyline(PolylineOptions()
                    .color(ContextCompat.getColor(this, R.color.colorAccent))
                    .zIndex(1f)
                    .addAll(latLngs))
            }
            // Without explicit stops, origin and destination are shown
            val stops = trip.stops ?: listOf(
                CarpoolStop().apply { location = mCarpool?.originAddress },
                CarpoolStop().apply { location = mCarpool?.destinationAddress }
            )
            // Markers are chosen by position: with 4 stops lastIndex is 3, so index 0 gets the
            // origin marker, 1 and 2 numbered stop markers and 3 the destination. With a single
            // stop index 0 matches the first branch and shows as origin; an empty list draws
            // nothing.
            val lastIndex = stops.size - 1
            stops.forEachIndexed { index, stop ->
                var markerDescriptor: BitmapDescriptor? = null
                when (index) {
                    0       -> markerDescriptor = CustomGraphicsProvider.carpoolOriginMapMarker(layoutInflater, this, mCarpool?.direction, R.color.colorAccent)
                    lastIndex -> markerDescriptor = CustomGraphicsProvider.carpoolDestinationMapMarker(layoutInflater, this, mCarpool?.direction, R.color.colorAccent)
                else    -> markerDescriptor = CustomGraphicsProvider.carpoolStopMapMarker(layoutInflater, index, R.color.colorAccent)
                }
                val location = stop.location
                // A stop without lat or lng gets no marker but still uses its index, so later
                // stops keep their numbers.
                if (location?.lat != null && location.lng != null) {
                    val latLng = LatLng(location.lat!!.toDouble(), location.lng!!.toDouble())
                    selectedTripLatLngs.add(latLng)
                    val markerOptions = MarkerOptions()
                    markerOptions.position(latLng)
                    markerOptions.anchor(0.5f, 0.5f)
                    val marker = mGoogleMap?.addMarker(markerOptions)
                    marker?.setIcon(markerDescriptor)
                }
            }
        }
        // Camera priority: preview route, then sample route, then the bounds of the collected
        // points, then MapHelper's default bound; if that is null the camera stays where it is.
        if (polylineSegment == null) {
            polylineSegment = polylineTrip
        }

        polylineSegment?.let {
            // The bounds are fitted into the display width by 200dp with 24dp padding; the same
            // sizes are used in both fallbacks below.
            MapHelper.moveMapToPolyline(this, it, mGoogleMap, false, PrintHelper.getDisplayWidth(this, false), PrintHelper.dpToPx(200), PrintHelper.dpToPx(24))
        } ?: kotlin.run {
            // In practice these points are the stop coordinates, because the pickup point is added
            // only together with a preview route. The isNotEmpty check is needed because
            // LatLngBounds.Builder.build throws when nothing was included.
            if (selectedTripLatLngs.isNotEmpty()) {
                // Show route between selected stops

                val latLngBounds = LatLngBounds.Builder()
                selectedTripLatLngs.forEach { latLngBounds.include(it) }

                mGoogleMap?.let {
                    it.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds.build(), PrintHelper.getDisplayWidth(this, false), PrintHelper.dpToPx(200), PrintHelper.dpToPx(24)))
                }
            } else {
                // Fall back to the default map bounds

                MapHelper.getDefaultMapBound(this)?.let { defaultMapBound ->
                    mGoogleMap?.let {
                        it.moveCamera(CameraUpdateFactory.newLatLngBounds(defaultMapBound, PrintHelper.getDisplayWidth(this, false), PrintHelper.dpToPx(200), PrintHelper.dpToPx(24)))
                    }
                }
            }
        }
    }

    /**
     * Every day gets one of two styles with the colors swapped: a day set to true shows
     * colorPrimary text on a colorAccent background, any other day the reverse. With no carpool or
     * no days object all seven show the second style.
     */
    private fun setWeekdays() {
        val usedColor = ContextCompat.getColor(this, R.color.colorPrimary)
        val unusedColor = ContextCompat.getColor(this, R.color.colorAccent)
        val mondayView = findViewById<TextView>(R.id.monday_label)
        val tuesdayView = findViewById<TextView>(R.id.tuesday_label)
        val wednesdayView = findViewById<TextView>(R.id.wednesday_label)
        val thursdayView = findViewById<TextView>(R.id.thursday_label)
        val fridayView = findViewById<TextView>(R.id.friday_label)
        val saturdayView = findViewById<TextView>(R.id.saturday_label)
        val sundayView = findViewById<TextView>(R.id.sunday_label)

        if (mCarpool?.days?.monday == true) {
            mondayView?.setTextColor(usedColor)
            mondayView?.setBackgroundColor(unusedColor)
        } else {
            mondayView?.setTextColor(unusedColor)
            mondayView?.setBackgroundColor(usedColor)
        }
        if (mCarpool?.days?.tuesday == true) {
            tuesdayView?.setTextColor(usedColor)
            tuesdayView?.setBackgroundColor(unusedColor)
        } else {
            tuesdayView?.setTextColor(unusedColor)
            tuesdayView?.setBackgroundColor(usedColor)
        }
        if (mCarpool?.days?.wednesday == true) {
            wednesdayView?.setTextColor(usedColor)
            wednesdayView?.setBackgroundColor(unusedColor)
        } else {
            wednesdayView?.setTextColor(unusedColor)
            wednesdayView?.setBackgroundColor(usedColor)
        }
        if (mCarpool?.days?.thursday == true) {
            thursdayView?.setTextColor(usedColor)
            thursdayView?.setBackgroundColor(unusedColor)
        } else {
            thursdayView?.setTextColor(unusedColor)
            thursdayView?.setBackgroundColor(usedColor)
        }
        if (mCarpool?.days?.friday == true) {
            fridayView?.setTextColor(usedColor)
            fridayView?.setBackgroundColor(unusedColor)
        } else {
            fridayView?.setTextColor(unusedColor)
            fridayView?.setBackgroundColor(usedColor)
        }
        if (mCarpool?.days?.saturday == true) {
            saturdayView?.setTextColor(usedColor)
            saturdayView?.setBackgroundColor(unusedColor)
        } else {
            saturdayView?.setTextColor(unusedColor)
            saturdayView?.setBackgroundColor(usedColor)
        }
        if (mCarpool?.days?.sunday == true) {
            sundayView?.setTextColor(usedColor)
            sundayView?.setBackgroundColor(unusedColor)
        } else {
            sundayView?.setTextColor(unusedColor)
            sundayView?.setBackgroundColor(usedColor)
        }
    }

    /**
     * Started through the launcher so the result-code check above applies;
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the options screen forward
     * instead of stacking a new one.
     */
    private fun showEditCarpoolOptions() {
        val editCarpoolIntent = Intent(this, CarpoolOptionsActivity::class.java)
        editCarpoolIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        editCarpoolIntent.putExtra(ARGUMENT_CARPOOL, mCarpool)
        carpoolOptionsActivityResultLauncher.launch(editCarpoolIntent)
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
    }

    /**
     * Started without a result; when the user comes back, onResume reloads the carpool and
     * updateUIState shows the new role.
     */
    private fun sendJoinRequest(carpoolId: String) {
        val detailIntent = Intent(this, CarpoolJoinRequestActivity::class.java).apply {
            putExtra("ARGUMENT_CARPOOL_ID", carpoolId)
            putExtra(ARGUMENT_PICKUP_LOCATION, mPickupLocation)
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        startActivity(detailIntent)
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
    }

    /**
     * On success the carpool is reloaded so the role, buttons and lists reflect the change.
     */
    private fun leaveCarpool(carpoolId: String) {
        showGlobalProgress()
        Api.getInstance().leaveCarpool(this, carpoolId, object : BasicCallback<Void>(this) {
            override fun success(result: Void?) {
                super.success(result)
                refreshCurrentCarpool()
            }

            override fun finished() {
                super.finished()
                dismissGlobalProgress()
            }
        })
    }

    /**
     * Opens the answer screen for a pending user; a null carpool or user does nothing.
     */
    private fun showPendingRequest(carpool: Carpool?, user: CarpoolUser?) {
        if (carpool != null && user != null) {
            val answerRequestIntent = Intent(this, CarpoolAnswerRequestActivity::class.java).apply {
                putExtra(ARGUMENT_CARPOOL, carpool)
                putExtra("ARGUMENT_CARPOOL_USER", user)
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            startActivity(answerRequestIntent)
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
        }
    }

    /**
     * Opens the stops screen for one trip; a null carpool or trip does nothing.
     */
    private fun showTripStops(carpool: Carpool?, trip: CarpoolTrip?) {
        if (carpool != null && trip != null) {
            val tripStopsIntent = Intent(this, CarpoolTripStopsActivity::class.java).apply {
                putExtra(ARGUMENT_CARPOOL, carpool)
                putExtra("ARGUMENT_CARPOOL_TRIP", trip)
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            startActivity(tripStopsIntent)
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
        }
    }

    /**
     * Reloads through Api and renders the result with updateUI; without an id no request is sent.
     */
    private fun refreshCurrentCarpool() {
        // Reload carpool details
        mCarpool?.id?.toString()?.let { id ->
            showGlobalProgress()

            val pickupLatitude = mPickupLocation?.latLng?.latitude
            val pickupLongitude = mPickupLocation?.latLng?.longitude

            val paramsForGetCarpoolBuilder = Api.ParamsForGetCarpoolBuilder()
            if (pickupLatitude != null && pickupLongitude != null) {
                // Coordinates are sent only when both are present, narrowed to Float for the
                // builder.
                paramsForGetCarpoolBuilder.setLat(pickupLatitude.toFloat())
                paramsForGetCarpoolBuilder.setLng(pickupLongitude.toFloat())
            }

            Api.getInstance().getCarpool(this, id, paramsForGetCarpoolBuilder, object : BasicCallback<Carpool>(this) {
                override fun success(carpool: Carpool) {
                    super.success(carpool)
                    updateUI(carpool)
                }

                override fun finished() {
                    super.finished()
                    dismissGlobalProgress()
                }
            })
        }
    }

    /**
     * Handles items from both user menus; ids other than these two are ignored. Removing a
     * passenger first needs confirmation, while calling hands the user's phone to SupportHelper
     * directly.
     */
    private fun onUserOptionsMenuItemSelected(item: MenuItem, user: CarpoolUser) {
        when (item.itemId) {
            R.id.remove_passenger -> {
                val materialBuilder = MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog)
                materialBuilder.setTitle(getString(R.string.carpool_details_remove_passenger_agreement_title))
                materialBuilder.setMessage(getString(R.string.carpool_details_remove_passenger_agreement_message))
                materialBuilder.setPositiveButton(getString(R.string.carpool_details_remove_passenger_positive_button)) { _, _ ->
                    this.removeCarpoolMembership(user)
                }
                materialBuilder.setNegativeButton(getString(R.string.carpool_details_remove_passenger_negative_button)) { dialog, _ ->
                    dialog.cancel()
                }

                materialBuilder.show()
            }
            R.id.call_carpool_user -> SupportHelper.openPhoneAppIntent(this, user.phone)
            else -> {}
        }
    }

    /**
     * Removal is done by setting the user's membership role to GUEST. It needs both the carpool id
     * and the user id; if either is null no request is sent and no progress is shown.
     */
    private fun removeCarpoolMembership(carpoolUser: CarpoolUser) {
        val carpoolId = mCarpool?.id?.toString()
        val userId = carpoolUser.id?.toString()
        if (carpoolId != null && userId != null) {
            showGlobalProgress()
            val paramsForUpdateCarpoolMembershipBuilder = Api.ParamsForUpdateCarpoolMembershipBuilder()
            paramsForUpdateCarpoolMembershipBuilder.setRole(EnumCarpoolUserRole.GUEST)
            Api.getInstance().updateCarpoolMembership(this@CarpoolDetailsActivity, carpoolId, userId, paramsForUpdateCarpoolMembershipBuilder, object : BasicCallback<Void>(this) {
                override fun success(result: Void?) {
                    super.success(result)
                    refreshCurrentCarpool()
                }

                override fun finished() {
                    super.finished()
                    dismissGlobalProgress()
                }
            })
        }
    }

    /**
     * Runs once the window exists, so the cutout insets are known. The computed margin sizes the
     * status bar overlay and, if the map is not ready yet, its later top padding.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Adjust top margin based on cutout insets
        mCalculatedMarginTop = adjustToolbarMarginForNotch(window, findViewById(R.id.toolbar))

        findViewById<View>(R.id.status_bar_overlay).apply {
            layoutParams.apply {
                mCalculatedMarginTop?.let { margin ->
                    height = margin
                    // Assigning the params back makes the overlay view apply the new height.
                    layoutParams = this
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mMapView?.onResume()

        // Reloads on every resume, including right after onCreate and after returning from any
        // screen opened here.
        refreshCurrentCarpool()
    }

    override fun onPause() {
        // The MapView is paused before the activity's own onPause.
        mMapView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // MapView.onDestroy() may throw a NullPointerException
        try {
            // Only a NullPointerException is caught here; super.onDestroy still runs afterwards.
            mMapView?.onDestroy()
        }
        catch (e: NullPointerException) {
            Log.e(this::class.java.simpleName, "Error while attempting MapView.onDestroy(), ignoring exception", e)
        }
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMapView?.onSaveInstanceState(outState)
    }

    /**
     * Skipped while finishing and when already showing, so overlapping requests do not show it
     * twice; a null HUD compares unequal to false and nothing happens.
     */
    private fun showGlobalProgress() {
        if (!isFinishing) {
            if (mProgressHUD?.isShowing == false) {
                mProgressHUD?.show()
            }
        }
    }

    private fun dismissGlobalProgress() {
        if (!isFinishing) {
            if (mProgressHUD?.isShowing == true) {
                mProgressHUD?.dismiss()
            }
        }
        // Stopped even while finishing, because each request's end comes through here and the
        // swipe spinner would otherwise keep spinning.
        if (mRefreshLayout?.isRefreshing == true) {
            mRefreshLayout?.isRefreshing = false
        }
    }

    /**
     * Up closes the screen through the same helper used for result code 5.
     */
    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }

}
