package de.torralix.fleetbutler.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.libraries.places.api.model.Place
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.AppUserNotificationsAdapter
import de.torralix.fleetbutler.adapter.StationBasedMapVehiclesAdapter
import de.torralix.fleetbutler.adapter.VehicleFilterSettingsAdapter.VehicleFilterSettingsItem
import de.torralix.fleetbutler.extensions.removeSeconds
import de.torralix.fleetbutler.extensions.setupGlobalProgressView
import de.torralix.fleetbutler.extensions.setupToolbarWithoutHome
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.CalendarHelper
import de.torralix.fleetbutler.helper.CustomGraphicsProvider
import de.torralix.fleetbutler.helper.LocationManagerHelper
import de.torralix.fleetbutler.helper.MapHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.TeamHelper
import de.torralix.fleetbutler.models.BoundingBox
import de.torralix.fleetbutler.models.GraphitiGenericArrayResponse
import de.torralix.fleetbutler.models.GraphitiParking
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler.models.ParamsForGraphitiCallBuilder
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.AppUserNotification
import de.torralix.fleetbutler_sdk.models.Location
import de.torralix.fleetbutler_sdk.models.Team
import java.util.Calendar
import java.util.Locale

/**
 * Extends DriverDashboardActivity, whose members such as mLastKnownLocation,
 * checkForLocationPermission, updateCurrentBooking and checkAppUserNotifications are used here and
 * several of whose hooks are overridden below.
 */
class StationBasedMapDashboardActivity : DriverDashboardActivity() {

    /**
     * Set to true only once the map is ready and location permission is either granted or denied;
     * refreshAll returns immediately while it is false, so any refresh requested before that point
     * loads nothing.
     */
    internal var mIsMapConfigured = false

    /**
     * The MapView must receive every lifecycle call the activity gets (create, start, resume,
     * pause, stop, destroy, low memory, save state), which the overrides below forward.
     */
    private var mMapView: MapView? = null

    /**
     * Stays null until the getMapAsync callback in configureMap runs; every use goes through ?. so
     * calls made before that are no-ops.
     */
    private var mGoogleMap: GoogleMap? = null

    private var mProgressHUD: KProgressHUD? = null
    /**
     * Booking scope sent as the is_private filter; reset to the team default by setDefaultParams.
     */
    internal var mIsPrivate = false
    /**
     * Both null and 0 mean that no planned_distance filter is sent and no km text is shown.
     */
    internal var mPlannedDistance: Int? = null
    /**
     * A null mFrom or mUntil means "now" and the end recommended by CalendarHelper for now, which
     * are computed afresh at each use.
     */
    private var mFrom: Calendar? = null
    private var mUntil: Calendar? = null
    /**
     * When set, this place takes precedence over the user location as the center for distance
     * sorting, and updateUI moves the map to it.
     */
    private var mFilteredPlace: Place? = null
    /**
     * Written by setLastReloadDate and read by the once-a-minute check and the last-reload title.
     */
    private var mLastReloadDate: Calendar? = null
    private var mVehiclesRecyclerView: RecyclerView? = null
    private lateinit var mVehiclesEmptyView: TextView
    private var mSearchLayout: View? = null
    private var mSearchAgainButton: View? = null
    /**
     * One marker per vehicle id, so a repeated setVehicleLocationMarker call only moves the
     * existing marker instead of stacking a second one; it is emptied by clearVehicles.
     */
    private val mVehicleMarkersArray: SparseArray<Marker> = SparseArray()
    /**
     * Same one-marker-per-id bookkeeping for parkings; emptied by clearParkings.
     */
    private val mParkingMarkersArray: SparseArray<Marker> = SparseArray()
    internal var mVehiclesArray = arrayListOf<GraphitiVehicle>()
    internal var mParkingsArray = arrayListOf<GraphitiParking>()
    /**
     * At most one marker is highlighted at a time; removeLastSelectedMarker restores its normal
     * icon and sets this back to null.
     */
    private var mLastSelectedMarker: Marker? = null
    /**
     * Replaced whenever a parking is selected and removed by removeParkingRegion, so at most one
     * region is drawn.
     */
    private var mSelectedParkingRegion: Any? = null // can be a polygon or a circle
    /**
     * Set to true just before a code-driven camera animation and reset on the next camera idle, so
     * the search-again button appears only after the user moved the map.
     */
    private var mIsAutoMovement: Boolean = false
    /**
     * Drives the parking detail sheet; it stays null when the layout has no such sheet, and every
     * use is null-safe.
     */
    private var mSelectedParkingBottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var mSelectedParkingBottomSheetLayout: View? = null
    private var mNotificationsRecyclerView: RecyclerView? = null
    private var mNotificationsLayout: View? = null
    /**
     * Passed to the search options screen and read back from its result; the map queries in this
     * class do not use it.
     */
    private var mIsIncludingUnavailableCars = false

    /**
     * Selected vehicle categories; a non-empty list adds a vehicle_category_id filter and shows
     * the filter badge.
     */
    private var mVehicleCategoriesSelected = arrayListOf<VehicleFilterSettingsItem>()
    /**
     * Selected car features; a non-empty list adds a car_feature_id filter and shows the filter
     * badge.
     */
    private var mCarFeaturesSelected = arrayListOf<VehicleFilterSettingsItem>()

    /**
     * 1000 ms * 60 = 60 000 ms, so the last-reload check runs once a minute.
     */
    private val updateLastReloadStringInterval = 1000L * 60L
    private val updateLastReloadStringHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself after every run, forming a loop that lasts from onResume until onPause or
     * onDestroy removes its callbacks.
     */
    private val updateLastReloadStringRunnable = object : Runnable {
        override fun run() {
            refreshingLastReloadString()
            updateLastReloadStringHandler.postDelayed(this, updateLastReloadStringInterval)
        }
    }

    /**
     * Activity-result launchers have to be registered while the activity is being created, which
     * is why they are property initializers; results without a data intent, such as a plain back
     * press, are ignored, and the result code is not checked.
     */
    private val searchOptionsActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result?.data?.let {
            refreshWithSearchOptions(it)
        }
    }

    /**
     * Result from SearchActivity, which may change both the search arguments and the vehicle
     * filters.
     */
    private val searchActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result?.data?.let {
            refreshWithOptions(it)
        }
    }

    /**
     * Result from VehicleFilterSettingsActivity, which changes only the category and feature
     * filters.
     */
    private val vehicleFilterSettingsActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result?.data?.let {
            refreshWithFilterSettings(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_station_based_map_dashboard)
        setupToolbarWithoutHome()
        // The search field beside the drawer button takes the row: the toolbar shows no title.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Setup the global progressHUD
        mProgressHUD = setupGlobalProgressView()
        // Must run after setContentView, because setSuitableFilterIcon dereferences the filter
        // badge view without a null check.
        setDefaultParams()
        setupMenu()
        setupBookingsLayout()
        setupFriendsReferral()
        setupQrCodeLayout()
        changeQrCodeButtonVisibility(true)

        findViewById<View>(R.id.current_location_frame)?.setOnClickListener { moveMapToCurrentLocation() }
        mSearchLayout = findViewById<View>(R.id.search_layout)
        mSearchLayout?.setOnClickListener { onSearchClicked() }
        findViewById<View>(R.id.filter_settings_layout).setOnClickListener { onShowVehicleFilterSettingsClicked() }
        findViewById<View>(R.id.list_view_icon).setOnClickListener { onShowListView() }

        // BottomSheetBehavior.from needs a view inside a CoordinatorLayout, so the behavior is
        // only created when the sheet view exists.
        mSelectedParkingBottomSheetLayout = findViewById(R.id.parking_details_bottom_sheet)
        if (mSelectedParkingBottomSheetLayout != null) {
            mSelectedParkingBottomSheetBehavior = BottomSheetBehavior.from(mSelectedParkingBottomSheetLayout as View)
        }
        // When the sheet is hidden, the callback removes the highlight from a selected parking
        // marker.
        mSelectedParkingBottomSheetBehavior?.addBottomSheetCallback(getSelectedParkingBottomSheetCallback())

        // The parking sheet starts hidden until a parking marker is tapped.
        mSelectedParkingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        mNotificationsLayout = findViewById(R.id.notifications_layout)
        mNotificationsRecyclerView = findViewById(R.id.list_notifications)
        mNotificationsRecyclerView?.isNestedScrollingEnabled = false
        // Snaps the horizontal notification cards so that one card settles at a time.
        PagerSnapHelper().attachToRecyclerView(mNotificationsRecyclerView)

        // If there are static links included in this activity-opening, then forward
        // those urls to the app links handling for further action
        val uri: Uri? = intent.getParcelableExtra("ARGUMENT_STATIC_LINK")
        // handleAppLinks is inherited; onAppLinksHandlingStarted and onAppLinksHandlingFinished
        // below show and dismiss the progress HUD around it.
        if (uri != null) {
            handleAppLinks(uri)
        }
        handleBackgroundNotification()
        checkCustomUrlFromServer()
        mVehiclesRecyclerView = findViewById(R.id.list_vehicle)
        mVehiclesEmptyView = findViewById(R.id.vehicle_empty)
        mSearchAgainButton = findViewById(R.id.search_again)
        // A manual search-again is a non-initial refresh: it keeps the current search state and
        // asks for up to 100 items inside the visible map region.
        mSearchAgainButton?.setOnClickListener {
            refreshAll()
        }
        mMapView = findViewById(R.id.map)
        // MapView requires its own onCreate with the saved state before getMapAsync is called in
        // reloadMap.
        mMapView?.onCreate(savedInstanceState)
        reloadMap()

        // This activity can also get a team argument inside (as string)
        // It occurs e.g. as notification or deeplink forwarding me
        // to the StationBasedMap with a specific team (while I may have another team selected)
        val teamID = intent.getStringExtra("ARGUMENT_TEAM")
        // A non-empty team extra that is not numeric makes toInt throw a NumberFormatException,
        // since no check is made here.
        if (!teamID.isNullOrEmpty()) {
            // On success the team goes through onTeamSelected, which either reloads this screen or
            // routes to RoutingActivity.
            TeamHelper.changeSelectedTeam(this, teamID.toInt(), object : TeamHelper.TeamChangeListener {
                override fun teamChanged(team: Team) {
                    onTeamSelected(team)
                }

                override fun teamChangeFailed() {
                    // ignored
                }
            })
        }
    }

    /**
     * Full reset used on create, after location permission is granted and after a team change;
     * data loads again only through configureMap once the map is ready.
     */
    private fun reloadMap() {
        showGlobalProgress()
        clearVehicles()
        clearParkings()
        clearMap()
        configureMap()
    }

    /**
     * GoogleMap.clear removes every marker, circle and polygon, but it does not empty the marker
     * SparseArrays, which is why clearVehicles and clearParkings run alongside it.
     */
    private fun clearMap() {
        mGoogleMap?.clear()
        // Remove the bb-menu that shows details of a selected parking
        mSelectedParkingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Clearing each tag before removing the marker means later tag checks never see the old
     * vehicle; emptying the array lets the next load add fresh markers, and the bottom list is
     * emptied as well.
     */
    private fun clearVehicles() {
        for (index in 0 until mVehicleMarkersArray.size()) {
            mVehicleMarkersArray.valueAt(index)?.tag = null
            mVehicleMarkersArray.valueAt(index)?.remove()
        }
        mVehicleMarkersArray.clear()
        clearVehiclesBottomList()
    }

    /**
     * Parking counterpart of clearVehicles, without any list to empty.
     */
    private fun clearParkings() {
        for (index in 0 until mParkingMarkersArray.size()) {
            mParkingMarkersArray.valueAt(index)?.tag = null
            mParkingMarkersArray.valueAt(index)?.remove()
        }
        mParkingMarkersArray.clear()
    }

    /**
     * The getMapAsync callback runs on the main thread once the map is ready; the padding sets
     * 12dp on the sides, 120dp on top for the search layout and 12dp at the bottom until a vehicle
     * list is shown.
     */
    private fun configureMap() {
        mMapView?.getMapAsync { googleMap ->
            mGoogleMap = googleMap
            // set map-padding for the top search layout and the bottom vehicles list
            mGoogleMap?.setPadding(PrintHelper.dpToPx(12), PrintHelper.dpToPx(120), PrintHelper.dpToPx(12), PrintHelper.dpToPx(12))
            mGoogleMap?.uiSettings?.isMapToolbarEnabled = false
            mGoogleMap?.uiSettings?.isMyLocationButtonEnabled = false
            mGoogleMap?.uiSettings?.isRotateGesturesEnabled = false
            mGoogleMap?.uiSettings?.isTiltGesturesEnabled = false
            mGoogleMap?.uiSettings?.isCompassEnabled = false
            // Apply the colored map style
            MapHelper.setStyleOnMap(this@StationBasedMapDashboardActivity, mGoogleMap, R.raw.map_style_json_colored)
            // Set the default map position
            val mapBounds = MapHelper.getDefaultMapBound(this@StationBasedMapDashboardActivity)
            // The newLatLngBounds overload with explicit width and height can be used before the
            // map view has been laid out, so the display size is passed here with zero padding.
            if (mapBounds != null) {
                mGoogleMap?.moveCamera(
                        CameraUpdateFactory.newLatLngBounds(
                                mapBounds,
                                PrintHelper.getDisplayWidth(this@StationBasedMapDashboardActivity, false),
                                PrintHelper.getDisplayHeight(this@StationBasedMapDashboardActivity, false),
                                0))
            }
            // Returning false from onMarkerClicked lets the map run its default click behaviour,
            // while true consumes the click.
            mGoogleMap?.setOnMarkerClickListener {
                onMarkerClicked(it)
            }
            mGoogleMap?.setOnCameraIdleListener {
                onCameraIdleListener()
            }
            mGoogleMap?.setOnMapClickListener {
                onMapClickListener()
            }
            // Without fine location permission, mIsMapConfigured stays false and the permission
            // request is posted one second later; the granted and denied hooks below then finish
            // the setup.
            if (ActivityCompat.checkSelfPermission(
                            this@StationBasedMapDashboardActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED) {
                Handler(Looper.getMainLooper()).postDelayed({
                    checkForLocationPermission()
                }, 1000)
            } else {
                // Must be set before the refreshAll or moveMapToBounds calls below, otherwise
                // their loads would be skipped.
                mIsMapConfigured = true
                // requestSingleUpdate may return a location at once, which is stored in
                // mLastKnownLocation immediately; a later fix arrives through the listener.
                readOneTimeCurrentLocation(onLocationListener())
                // Enabling the my-location layer needs the location permission, which this branch
                // has already confirmed.
                mGoogleMap?.isMyLocationEnabled = true
                // Builds bounds about DEFAULT_REGION_SPAN_METERS (1000 m) around the user and
                // animates there, passing shouldLoadData and isInitialLoad as true to the
                // finishing callback.
                if (mLastKnownLocation != null) { // Move to current user location
                    val bounds = LocationManagerHelper.getLocationBoundAroundLocation(
                            LatLng(mLastKnownLocation!!.latitude, mLastKnownLocation!!.longitude),
                            DEFAULT_REGION_SPAN_METERS
                    )
                    moveMapToBounds(bounds, true, true)
                } else {
                    // An initial refresh resets the search state and asks for 10 items without a
                    // bounding box while the camera stays at the default bounds.
                    refreshAll(true) // move to default location
                }
            }
        }
    }

    /**
     * A null bounds leads to no load, so the progress HUD is dismissed here instead of waiting for
     * a load callback.
     */
    private fun moveMapToBounds(bounds: LatLngBounds?, shouldLoadData: Boolean, isInitialLoad: Boolean) {
        if (bounds == null) {
            dismissGlobalProgress()
            return
        }
        // Marks the coming camera idle as code-driven, so onCameraIdleListener does not show the
        // search-again button.
        mIsAutoMovement = true
        // 200 ms animation with 64dp padding; MoveMapToBoundsCallback receives both flags and this
        // activity when the animation ends.
        mGoogleMap?.animateCamera(
                CameraUpdateFactory.newLatLngBounds(bounds, PrintHelper.getDisplayWidth(this@StationBasedMapDashboardActivity, false),
                        PrintHelper.getDisplayHeight(this@StationBasedMapDashboardActivity, false), PrintHelper.dpToPx(64)),
                200,
                MoveMapToBoundsCallback(shouldLoadData, this, isInitialLoad)
        )
    }

    /**
     * Used for a place picked in search: zooms to level 16 and refreshes the visible region when
     * the animation finishes.
     */
    private fun moveMapToLatLng(latLng: LatLng?) {
        if (latLng == null) {
            dismissGlobalProgress()
            return
        }
        mIsAutoMovement = true
        mGoogleMap?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(latLng, 16f), 200,
                object : GoogleMap.CancelableCallback {
                    // An interrupted animation starts no reload.
                    override fun onCancel() {}
                    override fun onFinish() {
                        refreshAll(false)
                    }
                })
    }

    /**
     * Uses whatever location is known at this moment, since a newer fix requested here arrives
     * later through the listener; mIsAutoMovement is not set, so the following camera idle shows
     * the search-again button.
     */
    private fun moveMapToCurrentLocation() {
        readOneTimeCurrentLocation(onLocationListener())
        if (mLastKnownLocation != null) { // Move to current user location
            mGoogleMap?.animateCamera(
                    CameraUpdateFactory.newLatLng(LatLng(mLastKnownLocation!!.latitude, mLastKnownLocation!!.longitude)), 200,
                    null
            )
        }
    }

    /**
     * Example for a non-initial load: with mFrom at 09:00 and now 10:00, mFrom becomes 10:00; if
     * mUntil was 09:30 and so lies before the new start, it is replaced by CalendarHelper's
     * recommended end for 10:00, whereas an mUntil of 12:00 would be kept.
     */
    internal fun refreshAll(isInitialLoad: Boolean = false) {
        if (!mIsMapConfigured) return // Map had not been configured before refreshAll() was called
        // Adjust filter if the stored dates are outdated (e.g. when starting the app at a later date or time)
        if (isInitialLoad) { // Reset params only on initial load (onCreate or Team switch)
            // Resets booking scope, distance, dates, place and both filter lists.
            setDefaultParams()
        } else {
            // Move an outdated start to now
            if (mFrom != null && mFrom!!.before(Calendar.getInstance())) {
                mFrom = Calendar.getInstance()
            }
            // Change until only if the search is outdated
            if (mUntil != null && mFrom != null && mUntil!!.before(mFrom)) {
                mUntil = CalendarHelper.getSuitableRecommendedCarAvailableUntil(mFrom!!)
            }
        }
        // Hide the search-again button while loading
        setSearchAgainVisibilityState(false)
        // Team features decide which queries run; when neither is enabled, only notifications and
        // the current booking are refreshed.
        if (TeamHelper.featureStationBasedMapShowsVehicles()) {
            loadVehicleData(isInitialLoad)
        }
        if (TeamHelper.featureStationBasedMapShowsParkings()) {
            loadParkingsData(isInitialLoad)
        }
        checkAppUserNotifications()
        updateCurrentBooking(false)
    }

    /**
     * Both filter lists are cleared in place before the badge and the search bar text are updated
     * to match.
     */
    private fun setDefaultParams() {
        mIsPrivate = TeamHelper.isDefaultModePrivate()
        mPlannedDistance = null
        mFrom = null
        mUntil = null
        mFilteredPlace = null
        mVehicleCategoriesSelected.clear()
        mCarFeaturesSelected.clear()
        setSuitableFilterIcon()
        setSearchBarText()
    }

    /**
     * Builds one cars query from the current search state; the results are handled by
     * LoadVehicleDataCallback, which is told whether this is the initial load.
     */
    private fun loadVehicleData(isInitialLoad: Boolean = false) {
        showGlobalProgress()
        // clearMap also wipes parking markers from the map, so refreshAll runs loadParkingsData
        // after this call, which empties the parking array and requests the parkings again.
        clearMap()
        clearVehicles()
        // Construct the where-field data model
        val paramsBuilder = ParamsForGraphitiCallBuilder()
        // Set fields that we want to extract
        paramsBuilder.setFields(
                "cars",
                listOf(
                        "id",
                        "license",
                        "car_type",
                        "fuel_type",
                        "image",
                        "fuel_level",
                        "label",
                        "has_fuel_charge_card"
                )
        )
        // Set the extra-fields that we want to be extracted
        paramsBuilder.setExtraFields(
                "cars",
                listOf(
                        "car_model_name",
                        "location",
                        "location_details",
                        "distance",
                        "pricing",
                        "available_description"
                )
        )
        // Also request the tariff fields
        paramsBuilder.setFields(
                "tariffs",
                listOf(
                        "id",
                        "to_pay_per_period",
                        "base_fee",
                        "per_period_duration"
                )
        )
        // Apply filter depending on booking mode (from list of team modes)
        paramsBuilder.setFilter("is_private", null, mIsPrivate)
        // Same defaulting as in showCreateBooking, onSearchClicked and onShowListView: a stored
        // date wins, otherwise now and the recommended end for now.
        var from = Calendar.getInstance()
        var until = CalendarHelper.getSuitableRecommendedCarAvailableUntil(from)
        if (mFrom != null) {
            from = mFrom!!
        }
        if (mUntil != null) {
            until = mUntil!!
        }
        from.removeSeconds()
        until.removeSeconds()
        // Apply filter for time-slot
        paramsBuilder.setFilter("from", null, from)
        paramsBuilder.setFilter("until", null, until)
        // Apply filter for planned distance
        if (mPlannedDistance != null && mPlannedDistance!! != 0) {
            paramsBuilder.setFilter("planned_distance", null, mPlannedDistance!!)
        }
        // Apply filter for vehicle categories
        if (mVehicleCategoriesSelected.isNotEmpty()) {
            paramsBuilder.setFilter(
                    "vehicle_category_id",
                    null,
                    VehicleFilterSettingsItem.getFilterIdsList(mVehicleCategoriesSelected)
            )
        }
        // Apply filter for car features
        if (mCarFeaturesSelected.isNotEmpty()) {
            paramsBuilder.setFilter(
                    "car_feature_id",
                    null,
                    VehicleFilterSettingsItem.getFilterIdsList(mCarFeaturesSelected)
            )
        }
        // The initial load has no bounding box, so the query is limited only by the distance sort
        // and a page of 10; later loads cover just the visible region with up to 100 items.
        if (!isInitialLoad) {
            // Apply filter for bounding box which is limited to the current visible region
            val bb = mGoogleMap?.projection?.visibleRegion?.latLngBounds
            val boundingBox = BoundingBox()
            boundingBox.neLat = bb?.northeast?.latitude?.toFloat()
            boundingBox.neLng = bb?.northeast?.longitude?.toFloat()
            boundingBox.swLat = bb?.southwest?.latitude?.toFloat()
            boundingBox.swLng = bb?.southwest?.longitude?.toFloat()
            // The box is sent only when all four corners are known, which requires the map and its
            // projection to be available.
            if (boundingBox.neLat != null && boundingBox.neLng != null && boundingBox.swLat != null && boundingBox.swLng != null) {
                paramsBuilder.setFilter("bounding_box", null, boundingBox.toJSON())
            }
        }
        // Provide CENTER POSITION (for the sorting)
        var centerPosition: de.torralix.fleetbutler_sdk.models.LatLng? = null
        // A searched place wins over the user's last location as the sorting center; with neither
        // known, no center_position is sent although the distance sort is still requested.
        if (mFilteredPlace != null && mFilteredPlace!!.latLng != null) {
            centerPosition = de.torralix.fleetbutler_sdk.models.LatLng()
            centerPosition.lat = mFilteredPlace!!.latLng!!.latitude.toFloat()
            centerPosition.lng = mFilteredPlace!!.latLng!!.longitude.toFloat()
        } else if (mLastKnownLocation != null) {
            centerPosition = de.torralix.fleetbutler_sdk.models.LatLng()
            centerPosition.lat = mLastKnownLocation!!.latitude.toFloat()
            centerPosition.lng = mLastKnownLocation!!.longitude.toFloat()
        }
        if (centerPosition != null) {
            paramsBuilder.setFilter("center_position", null, centerPosition.toJSON())
        }
        // Apply SORTING by relative DISTANCE (needs a center_position)
        paramsBuilder.setSort("distance", false)
        // Apply filter for AVAILABILITY to true
        paramsBuilder.setFilter("available", null, true)
        // Apply PAGING: 10 entries on the initial load, otherwise 100
        paramsBuilder.setPage("size", if (isInitialLoad) "10" else "100")
        // Make the call (this is an array call)
        val responseObject = GraphitiGenericArrayResponse(GraphitiVehicle::class.java)
        // Build the API call
        Api.GraphitiApi().getGraphitiCallResults(
                this,
                responseObject.classType,
                listOf("cars"),
                paramsBuilder.export(),
                LoadVehicleDataCallback(this, isInitialLoad)
        )
        // The search bar shows the effective dates, including the computed defaults when mFrom or
        // mUntil is null.
        setSearchBarText(from, until)
    }

    /**
     * Parkings query with a single field set; unlike the vehicle query it has no time, scope or
     * availability filters, only the optional bounding box and the page size.
     */
    private fun loadParkingsData(isInitialLoad: Boolean = false) {
        // Only show the loading progress if it only shows parkings
        if (shouldOnlyShowParkings()) {
            showGlobalProgress()
        }
        clearParkings()
        // Construct the where-field data model
        val paramsBuilder = ParamsForGraphitiCallBuilder()
        // Set fields that we want to extract
        paramsBuilder.setFields(
                "parkings",
                listOf(
                    "id",
                    "name",
                    "town",
                    "zipcode",
                    "street",
                    "street_number",
                    "radius",
                    "polygon",
                    "navigational_position",
                    "center",
                    "area_kind"
                )
        )
        if (!isInitialLoad) {
            // Apply filter for bounding box which is limited to the current visible region
            val bb = mGoogleMap?.projection?.visibleRegion?.latLngBounds
            val boundingBox = BoundingBox()
            boundingBox.neLat = bb?.northeast?.latitude?.toFloat()
            boundingBox.neLng = bb?.northeast?.longitude?.toFloat()
            boundingBox.swLat = bb?.southwest?.latitude?.toFloat()
            boundingBox.swLng = bb?.southwest?.longitude?.toFloat()
            if (boundingBox.neLat != null && boundingBox.neLng != null && boundingBox.swLat != null && boundingBox.swLng != null) {
                paramsBuilder.setFilter("bounding_box", null, boundingBox.toJSON())
            }
        }
        // Apply PAGING: 10 entries on the initial load, otherwise 100
        paramsBuilder.setPage("size", if (isInitialLoad) "10" else "100")
        // Make the call (this is an array call)
        val responseObject = GraphitiGenericArrayResponse(GraphitiParking::class.java)
        // Build the API call
        Api.GraphitiApi().getGraphitiCallResults(
                this,
                responseObject.classType,
                listOf("parkings"),
                paramsBuilder.export(),
                LoadParkingsDataCallback(isInitialLoad, this)
        )
    }

    /**
     * Insert-or-update by vehicle id: a null id or missing coordinates skip the vehicle, a new id
     * adds a marker with the unselected icon built from vehicle type and fuel level, and a known
     * id only moves the marker.
     */
    internal fun setVehicleLocationMarker(vehicle: GraphitiVehicle) {
        val vehicleId = vehicle.id?.toInt() ?: return
        val lat = vehicle.locationDetails?.lat
        val lng = vehicle.locationDetails?.lng
        if (lat == null || lng == null) {
            return // Skip markers with lat/lng NULL
        }
        val latLng = LatLng(lat.toDouble(), lng.toDouble())
        var marker = mVehicleMarkersArray[vehicleId]
        if (marker == null) {
            marker = mGoogleMap?.addMarker(MarkerOptions().position(latLng))
            marker?.tag = vehicle
            mVehicleMarkersArray.put(vehicleId, marker)
            marker?.setIcon(
                    BitmapDescriptorFactory.fromBitmap(
                    MapHelper.getMapIconBitmap(
                            this, CustomGraphicsProvider.vehicleSimpleIcon(
                            this, vehicle.vehicleType),
                            vehicle.fuelLevel?.toFloat()
                    )
                ))
        } else {
            // The tag and icon keep the vehicle object stored when the marker was added.
            marker.position = latLng
        }

    }

    /**
     * Same insert-or-update as for vehicles, keyed by parking id; the navigational position is
     * preferred and the center is used when either of its coordinates is missing.
     */
    internal fun setParkingLocationMarker(parking: GraphitiParking) {
        val parkingId = parking.id ?: return
        var lat = parking.navigationalPosition?.lat
        var lng = parking.navigationalPosition?.lng
        if (lat == null || lng == null) {
            // Applies for e.g. polygon areas
            lat = parking.center?.lat
            lng = parking.center?.lng
        }
        if (lat == null || lng == null) {
            return // Skip markers with lat/lng NULL
        }
        val latLng = LatLng(lat.toDouble(), lng.toDouble())
        var marker = mParkingMarkersArray[parkingId]
        if (marker == null) {
            marker = mGoogleMap?.addMarker(MarkerOptions().position(latLng))
            marker?.tag = parking
            mParkingMarkersArray.put(parkingId, marker)
            // Parking markers use the white parking sign at size 32 in the unselected style;
            // removeLastSelectedMarker restores exactly these arguments.
            marker?.setIcon(
                BitmapDescriptorFactory.fromBitmap(
                    MapHelper.getMapIconBitmap(
                        this,
                        ContextCompat.getDrawable(this, R.drawable.ic_parking_sign_white_24dp),
                        null,
                        false,
                        32
                    )
                ))
        } else {
            marker.position = latLng
        }
    }

    /**
     * The adapter is created once on the first call together with the snap helper, layout manager,
     * empty view and listeners; later calls only replace the entries and reload.
     */
    internal fun showVehiclesBottomList(vehicles: List<GraphitiVehicle>?) {
        if (vehicles == null) return
        val vehiclesRecycler = mVehiclesRecyclerView ?: return
        var adapter = vehiclesRecycler.adapter as? StationBasedMapVehiclesAdapter
        if (adapter == null) {
            vehiclesRecycler.isNestedScrollingEnabled = false
            PagerSnapHelper().attachToRecyclerView(vehiclesRecycler)
            vehiclesRecycler.visibility = View.VISIBLE
            adapter = StationBasedMapVehiclesAdapter(this)
            vehiclesRecycler.adapter = adapter
            adapter.applyScrollListener(vehiclesRecycler, LinearLayoutManager(this, RecyclerView.HORIZONTAL, false))
            adapter.applyEmptyState(vehiclesRecycler, mVehiclesEmptyView)
            // Each time a card becomes the visible one, its marker is highlighted and the map pans
            // to it.
            adapter.setOnItemImpressionListener { item, _ ->
                selectVehicleMarker(item)
            }
            // Tapping a card loads the car and opens booking creation for it.
            adapter.setOnItemClickListener { _, item ->
                onSelectVehicle(item.id?.toInt())
            }
        }
        adapter.setEntries(vehicles)
        adapter.reload(this, false)
        // Change the map bottom padding (since the vehicles list may be shown at the bottom)
        // Increase the bottom padding if vehicles list is not empty
        mGoogleMap?.setPadding(
                PrintHelper.dpToPx(12),
                PrintHelper.dpToPx(120),
                PrintHelper.dpToPx(12),
                PrintHelper.dpToPx(if (vehicles.isNotEmpty()) 198 else 12))
    }

    /**
     * Does nothing before the first list has been shown, because the adapter is only created
     * there.
     */
    private fun clearVehiclesBottomList() {
        // Remove the vehicles-bb-menu
        val adapter = mVehiclesRecyclerView?.adapter as? StationBasedMapVehiclesAdapter
        if (adapter != null) {
            adapter.setEntries(listOf())
            adapter.reload(this, false)
            // Change the map bottom padding (since the vehicles list may be shown at the bottom)
            mGoogleMap?.setPadding(PrintHelper.dpToPx(12), PrintHelper.dpToPx(120), PrintHelper.dpToPx(12), PrintHelper.dpToPx(12))
        }
    }

    /**
     * Returns quietly when the vehicle has no id or no marker; otherwise closes the parking sheet
     * first, so a parking selection does not stay open next to a vehicle selection.
     */
    private fun selectVehicleMarker(vehicle: GraphitiVehicle?) {
        val id = vehicle?.id ?: return
        val marker = mVehicleMarkersArray[id.toInt()] ?: return
        closeSelectedParkingBottomSheet()
        selectMarkerOnMap(marker, true)
    }

    /**
     * Re-selecting the highlighted marker is ignored, which also avoids a repeated camera
     * animation; the pan keeps the current zoom and falls back to 18 when no camera position is
     * available.
     */
    private fun selectMarkerOnMap(marker: Marker, shouldMoveMapToMarker: Boolean = false) {
        if (mLastSelectedMarker == marker) return
        if (shouldMoveMapToMarker) // Animate to the marker without changing the zoom level
            mGoogleMap?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    marker.position,
                    mGoogleMap?.cameraPosition?.zoom ?: 18F
                ),
                400,
                null
            )
        changeMarkerIconToSelected(marker)
    }

    /**
     * The previous highlight is always removed first, so a marker without a tag ends with no
     * highlighted marker at all.
     */
    private fun changeMarkerIconToSelected(marker: Marker?) {
        if (marker == null) return
        removeLastSelectedMarker()
        if (marker.tag == null) return
        if (marker.tag is GraphitiVehicle) {
            val vehicle = marker.tag as GraphitiVehicle
            marker.setIcon(
                BitmapDescriptorFactory.fromBitmap(
                    MapHelper.getMapIconBitmap(
                        this,
                        CustomGraphicsProvider.vehicleSimpleIcon(
                            this,
                            vehicle.vehicleType
                        ),
                        vehicle.fuelLevel?.toFloat(),
                        true,
                    )
                )
            )
        } else if (marker.tag is GraphitiParking) {
            marker.setIcon(
                BitmapDescriptorFactory.fromBitmap(
                    MapHelper.getMapIconBitmap(
                        this,
                        ContextCompat.getDrawable(this, R.drawable.ic_parking_sign_white_24dp),
                        null,
                        true
                    )
                )
            )
        }
        marker.setAnchor(0.5f, 1f) // move up to the marker icon's bottom position
        // A zIndex of 1 draws the selected marker above the unselected ones, which have 0.
        marker.zIndex = 1f
        mLastSelectedMarker = marker
    }

    /**
     * Restores the normal icon, the centered anchor and zIndex 0 for the highlighted marker, and
     * also removes any drawn parking region, since that region belongs to the selected parking.
     */
    private fun removeLastSelectedMarker() {
        val marker = mLastSelectedMarker ?: return
        if (marker.tag == null) return
        if (marker.tag is GraphitiVehicle) {
            val vehicle = marker.tag as GraphitiVehicle
            marker.setIcon(
                BitmapDescriptorFactory.fromBitmap(
                    MapHelper.getMapIconBitmap(
                        this, CustomGraphicsProvider.vehicleSimpleIcon(
                        this, vehicle.vehicleType),
                        vehicle.fuelLevel?.toFloat()
                    )
                ))
        } else if (marker.tag is GraphitiParking) {
            marker.setIcon(
                BitmapDescriptorFactory.fromBitmap(
                    MapHelper.getMapIconBitmap(
                        this,
                        ContextCompat.getDrawable(this, R.drawable.ic_parking_sign_white_24dp),
                        null,
                        false,
                        32
                    )
                ))
        }
        marker.setAnchor(0.5f, 0.5f) // move down to the center of the marker icon again
        marker.zIndex = 0f
        mLastSelectedMarker = null
        removeParkingRegion()
    }

    private fun removeParkingRegion() {
        if (mSelectedParkingRegion != null) {
            // The stored region is typed as Any, so it is matched against both overlay types
            // before being removed from the map.
            when (mSelectedParkingRegion) {
                is Polygon -> (mSelectedParkingRegion as Polygon).remove()
                is Circle -> (mSelectedParkingRegion as Circle).remove()
            }
        }
        mSelectedParkingRegion = null
    }

    /**
     * Fits the camera around all given locations that have both coordinates, plus the user when
     * known, and asks MoveMapToBoundsCallback not to load data; for example two vehicles and no
     * user location give bounds spanning just those two.
     */
    internal fun setMapInitialRegion(locations: List<Location?>?) {
        if (locations == null) return
        val builder = LatLngBounds.Builder()
        var wasSomethingIncluded = false
        for (location in locations) {
            if (location?.lat != null && location.lng != null) {
                builder.include(LatLng(location.lat!!.toDouble(), location.lng!!.toDouble()))
                wasSomethingIncluded = true
            }
        }
        // Even include current user location
        if (mLastKnownLocation != null) {
            builder.include(LatLng(mLastKnownLocation!!.latitude, mLastKnownLocation!!.longitude))
        }
        // LatLngBounds.Builder.build throws when no point was included, so the move is skipped in
        // that case.
        if (mLastKnownLocation != null || wasSomethingIncluded) { // Only move if something was actually included
            moveMapToBounds(builder.build(), false, false)
        }
    }

    /**
     * Showing scales the button to full width over 150 ms; hiding scales it to zero within 1 ms
     * and sets it to GONE when the animation stops; both paths also refresh the last-reload title
     * when a reload date exists.
     */
    internal fun setSearchAgainVisibilityState(isVisible: Boolean) {
        if (isVisible) {
            mSearchAgainButton?.visibility = View.VISIBLE
            ViewAnimator.animate(mSearchAgainButton)
                    .scaleX(1.0f)
                    .accelerate()
                    .duration(150)
                    .start()
        } else {
            ViewAnimator.animate(mSearchAgainButton)
                    .scaleX(0f)
                    .duration(1)
                    .start()
                    .onStop { mSearchAgainButton?.visibility = View.GONE }
        }
        mLastReloadDate?.let {
            val titleView = findViewById<TextView>(R.id.last_reload_title)
            titleView?.text = PrintHelper.getLastReloadTimeString(this, it)
        }
    }

    /**
     * The default arguments let callers use the stored dates; when either date is null, the
     * timeframe view keeps whatever text and visibility it already had.
     */
    private fun setSearchBarText(from: Calendar? = mFrom, until: Calendar? = mUntil) {
        val titleView = findViewById<TextView>(R.id.search_timeframe)
        if (from != null && until != null) {
            titleView?.visibility = View.VISIBLE
            titleView?.text = String.format(Locale.getDefault(), "%s - %s",
                    PrintHelper.getShortDateTimeString(from),
                    PrintHelper.getShortDateTimeString(until))
        }
        val infoView = findViewById<TextView>(R.id.search_more_info)
        val moreInfoText = StringBuilder()
        // The scope label appears only when the team allows both private and commercial bookings;
        // for example, private with 150 km yields the private label, a comma and "150 km".
        if (TeamHelper.featurePrivateBookings() && TeamHelper.featureCommercialBookings()) {
            moreInfoText.append(getString(if (mIsPrivate) R.string.booking_scope_private else R.string.booking_scope_commercial))
        }
        if (mPlannedDistance != null && mPlannedDistance!! != 0) {
            if (moreInfoText.isNotEmpty()) {
                moreInfoText.append(", ")
            }
            moreInfoText.append(String.format(Locale.getDefault(), "%d km", mPlannedDistance))
        }
        if (moreInfoText.isNotEmpty()) {
            infoView?.visibility = View.VISIBLE
            infoView?.text = moreInfoText.toString()
        } else {
            infoView?.visibility = View.GONE
        }
    }

    /**
     * The badge is shown whenever at least one category or feature filter is selected.
     */
    private fun setSuitableFilterIcon() {
        val badge = findViewById<View>(R.id.filter_badge)
        if (isFilterApplied()) {
            badge.visibility = View.VISIBLE
        } else {
            badge.visibility = View.GONE
        }
    }

    /**
     * Draws the selected parking's area: a polygon when the parking has one, otherwise a circle of
     * its radius around its center; without center or radius nothing is drawn, but the earlier
     * region has already been removed.
     */
    private fun drawParkingRegion(parking: GraphitiParking) {
        removeParkingRegion()
        val parkingRegionPolygon = parking.polygon
        // If the polygon area for this parking is NULL, create a green circle
        // with radius around the parking center instead
        if (parkingRegionPolygon == null) {
            val centerLat = parking.center?.lat
            val centerLng = parking.center?.lng
            val radius = parking.radius
            if (centerLat != null && centerLng != null && radius != null) {
                val circleOptions = CircleOptions()
                        .center(LatLng(centerLat.toDouble(), centerLng.toDouble()))
                        .radius(radius.toDouble())
                        .strokeWidth(4f)
                        .strokeColor(ContextCompat.getColor(this, R.color.colorGreen))
                        .fillColor(ContextCompat.getColor(this, R.color.twentyAlphaGreen))
                // The zoom for the camera move is derived from the circle just added, so the whole
                // area comes into view.
                mSelectedParkingRegion = mGoogleMap?.addCircle(circleOptions)
                // Move the map to the circle center and zoom it in slightly
                mGoogleMap?.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                circleOptions.center,
                                MapHelper.getZoomLevelFromCircle(mSelectedParkingRegion as Circle, false).toFloat()
                        ),
                        400,
                        null
                )
            }
            return
        }
        val rectOptions = PolygonOptions()
        // Points with a missing coordinate are skipped rather than failing the whole polygon.
        parkingRegionPolygon.forEach {
            val lat = it.lat
            val lng = it.lng
            if (lat != null && lng != null) {
                rectOptions.add(LatLng(lat.toDouble(), lng.toDouble()))
            }
        }
        rectOptions
                .strokeWidth(4f)
                .strokeColor(ContextCompat.getColor(this, R.color.colorGreen))
                .fillColor(ContextCompat.getColor(this, R.color.twentyAlphaGreen))
        mSelectedParkingRegion = mGoogleMap?.addPolygon(rectOptions)
        // Move the map to the polygon
        MapHelper.moveMapToPolygon(
                this,
                mSelectedParkingRegion as Polygon,
                mGoogleMap,
                true,
                PrintHelper.getDisplayWidth(this, false),
                PrintHelper.getDisplayHeight(this, true),
                PrintHelper.dpToPx(16)
        )
    }

    /**
     * A null id does nothing; otherwise the progress HUD is shown while showCreateBooking loads
     * the car.
     */
    private fun onSelectVehicle(vehicleID: Int?) {
        vehicleID ?: return
        showGlobalProgress()
        showCreateBooking(vehicleID)
    }

    /**
     * For vehicles, when the card is not the first fully visible item, the list scrolls to it;
     * otherwise the marker is highlighted directly; false is returned either way so the map still
     * runs its default behaviour.
     */
    private fun onMarkerClicked(marker: Marker): Boolean {
        if (marker.tag == null) return false
        if (marker.tag is GraphitiVehicle) {
            val vehicle = marker.tag as GraphitiVehicle
            val vehicleID = vehicle.id ?: return false
            // show vehicle
            val adapter = mVehiclesRecyclerView?.adapter as? StationBasedMapVehiclesAdapter
            // A vehicle marker whose vehicle is not in the card list, or a list without an
            // adapter, gets no selection.
            val vehicleIndex = adapter?.entries?.indexOfFirst { it.id == vehicleID } ?: return false
            if (vehicleIndex == -1) return false
            val firstVisibleItem = (mVehiclesRecyclerView?.layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition()
            if (firstVisibleItem == null || firstVisibleItem != vehicleIndex) {
                mVehiclesRecyclerView?.smoothScrollToPosition(vehicleIndex)
            } else {
                selectVehicleMarker(vehicle)
            }
            return false
        } else if (marker.tag is GraphitiParking) {
            // Parking taps highlight the marker, draw its area and open the detail sheet, and
            // return true so the map does not run its own click handling.
            val parking = marker.tag as GraphitiParking
            selectMarkerOnMap(marker)
            drawParkingRegion(parking)
            onShowSelectedParkingBottomSheet(parking)
            return true
        }
        return false
    }

    // Show the bottom bb-menu that shows details of a selected parking
    private fun onShowSelectedParkingBottomSheet(parking: GraphitiParking) {
        // Every field is hidden and emptied first, so values of a previously shown parking never
        // remain for fields the new one lacks.
        mSelectedParkingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        val closeButton = mSelectedParkingBottomSheetLayout?.findViewById<View>(R.id.close)
        val titleView = mSelectedParkingBottomSheetLayout?.findViewById<TextView>(R.id.parking_name)
        val addressView = mSelectedParkingBottomSheetLayout?.findViewById<TextView>(R.id.parking_address)
        val radiusView = mSelectedParkingBottomSheetLayout?.findViewById<TextView>(R.id.parking_radius)
        val distanceView = mSelectedParkingBottomSheetLayout?.findViewById<TextView>(R.id.distance)
        val showCarsButton = mSelectedParkingBottomSheetLayout?.findViewById<Button>(R.id.show_vehicles_action)
        val addressLayout = mSelectedParkingBottomSheetLayout?.findViewById<View>(R.id.parking_address_layout)
        titleView?.visibility = View.GONE
        addressView?.visibility = View.GONE
        addressView?.text = ""
        radiusView?.visibility = View.GONE
        distanceView?.visibility = View.GONE
        closeButton?.setOnClickListener {
            closeSelectedParkingBottomSheet()
        }
        // Apply config to the UI elements (visible elements only)
        if (parking.name != null) {
            titleView?.visibility = View.VISIBLE
            titleView?.text = parking.name
        }
        val street = PrintHelper.getAddressLine1(parking.street, parking.streetNumber)
        if (street != null) {
            addressView?.visibility = View.VISIBLE
            addressView?.text = street
        }
        // When both address lines exist, they are joined with a newline, for example the street
        // line followed by the zipcode and town line.
        val city = PrintHelper.getAddressLine2(parking.zipcode, parking.town)
        if (city != null) {
            addressView?.visibility = View.VISIBLE
            val currentAddress = addressView?.text
            if (!currentAddress.isNullOrEmpty()) {
                addressView?.text = String.format(Locale.getDefault(), "%s\n%s", currentAddress, city)
            } else {
                addressView?.text = city
            }
        }
        if (parking.radius != null) {
            radiusView?.visibility = View.VISIBLE
            // The radius is converted to Int for the format argument of the string resource.
            radiusView?.text = getString(R.string.parking_details_parking_radius_text, parking.radius!!.toInt())
        }
        addressLayout?.setOnClickListener {
            // The Maps intent uses the navigational position when present, otherwise the center,
            // as with the marker.
            MapHelper.openGoogleMapsIntent(
                    this,
                    MapHelper.getMapLatLngFromSDKLocation(parking.navigationalPosition ?: parking.center),
                    parking.name
            )
        }
        showCarsButton?.setOnClickListener {
            showParkingVehicles(parking)
        }
    }

    // Close the bottom bb-menu that shows details of a selected parking
    private fun closeSelectedParkingBottomSheet(): Boolean {
        val behaviour = mSelectedParkingBottomSheetBehavior
        if (behaviour == null || !behaviour.isHideable)
            return false
        else if ((behaviour.state == BottomSheetBehavior.STATE_EXPANDED || behaviour.state == BottomSheetBehavior.STATE_COLLAPSED)) {
            behaviour.state = BottomSheetBehavior.STATE_HIDDEN
            return true
        } else {
            return false
        }
    }

    private fun getSelectedParkingBottomSheetCallback() : BottomSheetBehavior.BottomSheetCallback {
        return object : BottomSheetBehavior.BottomSheetCallback() {
            /**
             * Only a hidden sheet needs handling: it clears the highlight when the selected marker
             * is a parking, and leaves a highlighted vehicle as it is.
             */
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        if (mLastSelectedMarker?.tag == null) return
                        if (mLastSelectedMarker?.tag is GraphitiParking) {
                            removeLastSelectedMarker()
                        }
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {}
                    BottomSheetBehavior.STATE_COLLAPSED -> {}
                    BottomSheetBehavior.STATE_HALF_EXPANDED -> {}
                    else -> { }
                }
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // nothing to do here
            }
        }
    }

    /**
     * A camera idle after a code-driven move keeps the button hidden, one after a user move shows
     * it, and the flag is reset for the next move.
     */
    private fun onCameraIdleListener() {
        setSearchAgainVisibilityState(!mIsAutoMovement)
        mIsAutoMovement = false
    }

    /**
     * A tap on empty map clears the parking highlight only if an open sheet was closed by this
     * tap.
     */
    private fun onMapClickListener() {
        if (closeSelectedParkingBottomSheet()) {
            removeLastSelectedMarker()
        }
    }

    /**
     * The car is requested including unavailable cars and the next available slot, so its details
     * can load even when it is not free in the chosen time; the same from and until go to
     * ShowCreateBookingCallback.
     */
    internal fun showCreateBooking(vehicleID: Int?) {
        if (vehicleID != null) {
            var from = Calendar.getInstance()
            var until = CalendarHelper.getSuitableRecommendedCarAvailableUntil(from)
            if (mFrom != null) {
                from = mFrom!!
            }
            if (mUntil != null) {
                until = mUntil!!
            }
            val paramsBuilder = Api.ParamsForGetCarBuilder()
            paramsBuilder.setIsPrivate(mIsPrivate)
            paramsBuilder.setIncludeUnavailableCars(true)
            paramsBuilder.setIncludeNextAvailableSlot(true)
            paramsBuilder.setFrom(from)
            paramsBuilder.setUntil(until)
            // Load the car details from backend
            Api.getInstance().getCar(this, vehicleID, paramsBuilder, ShowCreateBookingCallback(this, from, until))
        }
    }

    /**
     * Opens the search options with the effective dates and the current scope, distance, locations
     * and allowed booking modes; the result returns through searchOptionsActivityResultLauncher.
     */
    private fun onSearchClicked() {
        var from = Calendar.getInstance()
        var until = CalendarHelper.getSuitableRecommendedCarAvailableUntil(from)
        if (mFrom != null) {
            from = mFrom!!
        }
        if (mUntil != null) {
            until = mUntil!!
        }
        // Open Search category screen
        val myIntent = Intent(this, SearchOptionsActivity::class.java)
        // Pass par data to the next screen
        myIntent.putExtra("ARGUMENT_FROM_DATE", from)
        myIntent.putExtra("ARGUMENT_UNTIL_DATE", until)
        myIntent.putExtra("ARGUMENT_IS_PRIVATE", mIsPrivate)
        myIntent.putExtra("ARGUMENT_COMMERCIAL_ALLOWED", TeamHelper.featureCommercialBookings())
        myIntent.putExtra("ARGUMENT_PRIVATE_ALLOWED", TeamHelper.featurePrivateBookings())
        myIntent.putExtra("ARGUMENT_PLANNED_DISTANCE", mPlannedDistance)
        myIntent.putExtra("ARGUMENT_IS_INCLUDING_UNAVAILABLE_CARS", false)
        myIntent.putExtra("ARGUMENT_CURRENT_LAST_KNOWN_LOCATION", mLastKnownLocation)
        myIntent.putExtra("ARGUMENT_CUSTOM_LOCATION", mFilteredPlace)
        myIntent.putExtra("ARGUMENT_IS_INCLUDING_UNAVAILABLE_CARS", mIsIncludingUnavailableCars)
        myIntent.putExtra("ARGUMENT_OPENED_FROM_MAP", true)
        searchOptionsActivityResultLauncher.launch(myIntent)
        // Remove the default transition for the opening screen
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
    }

    /**
     * Passes the current selections so the filter screen starts from them;
     * FLAG_ACTIVITY_REORDER_TO_FRONT reuses an existing instance in the task instead of creating
     * another.
     */
    private fun onShowVehicleFilterSettingsClicked() {
        // Open the settings to choose vehicle filter settings
        val myIntent = Intent(this, VehicleFilterSettingsActivity::class.java)
        myIntent.putParcelableArrayListExtra("ARGUMENT_VEHICLE_CATEGORIES_SELECTED", mVehicleCategoriesSelected)
        myIntent.putParcelableArrayListExtra("ARGUMENT_CAR_FEATURES_SELECTED", mCarFeaturesSelected)
        myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        vehicleFilterSettingsActivityResultLauncher.launch(myIntent)
        // Remove the default transition for the opening screen
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
    }

    /**
     * Opens the list search with the full search state; when a parking is passed, it is added so
     * the list can show that parking's vehicles.
     */
    private fun onShowListView(parking: GraphitiParking? = null) {
        var from = Calendar.getInstance()
        var until = CalendarHelper.getSuitableRecommendedCarAvailableUntil(from)
        if (mFrom != null) {
            from = mFrom!!
        }
        if (mUntil != null) {
            until = mUntil!!
        }
        from.removeSeconds()
        until.removeSeconds()
        // Open Search category screen
        val myIntent = Intent(this, SearchActivity::class.java)
        myIntent.putExtra("ARGUMENT_FROM", from)
        myIntent.putExtra("ARGUMENT_UNTIL", until)
        myIntent.putExtra("ARGUMENT_IS_PRIVATE", mIsPrivate)
        myIntent.putExtra("ARGUMENT_PLANNED_DISTANCE", mPlannedDistance)
        myIntent.putExtra("ARGUMENT_CURRENT_LAST_KNOWN_LOCATION", mLastKnownLocation)
        myIntent.putExtra("ARGUMENT_IS_INCLUDING_UNAVAILABLE_CARS", true)
        myIntent.putParcelableArrayListExtra("ARGUMENT_VEHICLE_CATEGORIES_SELECTED", mVehicleCategoriesSelected)
        myIntent.putParcelableArrayListExtra("ARGUMENT_CAR_FEATURES_SELECTED", mCarFeaturesSelected)
        myIntent.putExtra("ARGUMENT_CUSTOM_LOCATION", mFilteredPlace)
        if (parking != null) {
            myIntent.putExtra("ARGUMENT_PARKING", parking)
        }
        myIntent.putExtra("ARGUMENT_OPENED_FROM_MAP", true)
        searchActivityResultLauncher.launch(myIntent)
        // Remove the default transition for the opening screen
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
    }

    private fun showParkingVehicles(parking: GraphitiParking) {
        onShowListView(parking)
    }

    /**
     * Besides forwarding to MapView, this refreshes notifications and the current booking, shows
     * the search-again button and restarts the one-minute last-reload timer.
     */
    override fun onResume() {
        super.onResume()
        animateFriendsReferralButton()
        mMapView?.onResume()
        checkAppUserNotifications()
        updateCurrentBooking(false)
        setSearchAgainVisibilityState(true)
        scheduleRefreshingLastReloadString()
    }

    private fun scheduleRefreshingLastReloadString() {
        // Removing any pending run first means repeated onResume calls never start a second loop.
        updateLastReloadStringHandler.removeCallbacks(updateLastReloadStringRunnable)
        updateLastReloadStringHandler.postDelayed(updateLastReloadStringRunnable, updateLastReloadStringInterval)
    }

    /**
     * Example: with the last reload at 10:00 and the check at 10:01, the difference is 1 minute,
     * so the button is shown and the last-reload title is rewritten.
     */
    private fun refreshingLastReloadString() {
        val reloadDate = mLastReloadDate
        if (reloadDate != null && CalendarHelper.getDifferenceInMinutes(reloadDate, Calendar.getInstance()) >= 1) {
            setSearchAgainVisibilityState(true)
        }
    }

    override fun onPause() {
        super.onPause()
        updateLastReloadStringHandler.removeCallbacks(updateLastReloadStringRunnable)
        mMapView?.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMapView?.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The timer is stopped before teardown so it cannot run on a destroyed activity; a
        // NullPointerException from MapView.onDestroy is logged and ignored.
        updateLastReloadStringHandler.removeCallbacks(updateLastReloadStringRunnable)
        try {
            mMapView?.onDestroy()
        } catch (npe: NullPointerException) {
            Log.e(javaClass.simpleName, "Error while attempting MapView.onDestroy(), ignoring exception", npe)
        }
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        mMapView?.onStop()
    }

    override fun onStart() {
        super.onStart()
        mMapView?.onStart()
    }

    /**
     * A null result keeps the previous mLastKnownLocation instead of clearing it.
     */
    private fun readOneTimeCurrentLocation(listener: LocationManagerHelper.LocationCallback) {
        val foundLocation = LocationManagerHelper.requestSingleUpdate(this, listener)
        if (foundLocation != null) {
            mLastKnownLocation = foundLocation
        }
    }

    /**
     * Each call builds a new listener that converts an SDK location to an Android location; a
     * failed read leaves the last known location unchanged.
     */
    private fun onLocationListener(): LocationManagerHelper.LocationCallback {
        return object : LocationManagerHelper.LocationCallback {
            override fun onNewLocationAvailable(receivedLocation: Location) {
                mLastKnownLocation = LocationManagerHelper.getAndroidLocationFromSdkLocation(receivedLocation)
            }

            override fun onReadLocationFailed() {
                // user location not available
            }
        }
    }

    override fun onReceivedAppUserNotifications(appUserNotifications: List<AppUserNotification>) {
        mNotificationsLayout?.visibility = View.VISIBLE
        mNotificationsRecyclerView?.visibility = View.VISIBLE
        // Show snap helping cards, if there is any entry
        val deviceWidth = PrintHelper.getDisplayWidth(this, false)
        // Cards are 90% of the display width, for example 1080 px gives 972 px, so part of the
        // next card remains visible beside the snapped one.
        val displayWidth = deviceWidth * 90 / 100 // card item width at 90% of the full width
        val notificationsAdapter = AppUserNotificationsAdapter(appUserNotifications, displayWidth)
        mNotificationsRecyclerView?.adapter = notificationsAdapter
        mNotificationsRecyclerView?.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        notificationsAdapter.setOnItemClickListener { notification ->
            handleAppUserNotificationClicked(notification)
        }
    }

    override fun onNotAuthenticatedErrorShown() {
        mNotificationsLayout?.visibility = View.GONE
    }

    override fun onReceivedEmptyAppUserNotifications() {
        mNotificationsLayout?.visibility = View.GONE
    }

    override fun onAppLinksHandlingStarted() {
        // Show loader until the app links handling finished
        showGlobalProgress()
    }

    override fun onAppLinksHandlingFinished() {
        dismissGlobalProgress()
    }

    override fun onLocationPermissionGranted() {
        super.onLocationPermissionGranted()
        // With permission granted, the whole map is rebuilt so configureMap takes the branch that
        // sets mIsMapConfigured.
        reloadMap()
    }

    override fun onLocationPermissionDenied() {
        super.onLocationPermissionDenied()
        // Without permission, the map still counts as configured so the initial refresh at the
        // default location can run.
        mIsMapConfigured = true
        refreshAll(true) // move to default location
    }

    override fun getToolbar(): Toolbar {
        return findViewById(R.id.toolbar)
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "station_based_map_dashboard")
    }

    /**
     * Stays on this screen only when the team uses the station-based map and there is no link to
     * open; otherwise RoutingActivity takes over, receiving the link if there is one, and this
     * activity finishes.
     */
    override fun onTeamSelectedForStaticLink(team: Team, staticLinkData: Uri?) {
        if (TeamHelper.featureStationBasedMap() && staticLinkData == null) {
            // Stay on this screen and reload it for the selected team
            setDefaultParams()
            reloadMap()
            handleFriendsReferralVisibility()
            updateCurrentBooking(false)
            checkAppUserNotifications()
        } else {
            val myIntent = Intent(this, RoutingActivity::class.java)
            if (staticLinkData != null) {
                myIntent.putExtra("ARGUMENT_STATIC_LINK", staticLinkData)
            }
            startActivity(myIntent)
            finish()
        }
    }

    override fun onTeamSelected(team: Team?) {
        super.onTeamSelected(team)
        // A null team is passed to the parent and then ignored here.
        onTeamSelectedForStaticLink(team ?: return, null)
    }

    private fun isFilterApplied(): Boolean {
        return mVehicleCategoriesSelected.isNotEmpty() || mCarFeaturesSelected.isNotEmpty()
    }

    override fun overridePendingTransitionExit() {
        // no animation here
    }

    override fun setRefreshing(isRefreshing: Boolean) {
        // not required here
    }

    /**
     * Does nothing while finishing or while the HUD is already up, so repeated calls from parallel
     * loads do not stack; the search-again button is hidden while the HUD shows.
     */
    private fun showGlobalProgress() {
        // Skip when the activity is finishing
        if (!isFinishing && !(mProgressHUD?.isShowing ?: false)) {
            mProgressHUD?.show()
            setSearchAgainVisibilityState(false)
        }
    }

    /**
     * Only dismisses a HUD that is showing, and keeps the search-again button hidden after a load
     * completes.
     */
    internal fun dismissGlobalProgress() {
        // Skip when the activity is finishing
        if (!isFinishing && (mProgressHUD?.isShowing ?: false)) {
            mProgressHUD?.dismiss()
            setSearchAgainVisibilityState(false)
        }
    }

    /**
     * True when the team shows parkings but not vehicles; loadParkingsData uses it to decide who
     * shows the progress HUD.
     */
    internal fun shouldOnlyShowParkings(): Boolean {
        return TeamHelper.featureStationBasedMapShowsParkings() && !TeamHelper.featureStationBasedMapShowsVehicles()
    }

    /**
     * Stamps the current time; the once-a-minute check compares against it.
     */
    internal fun setLastReloadDate() {
        mLastReloadDate = Calendar.getInstance()
    }

    companion object {
        /**
         * Span in meters of the bounds built around the user's location on the first camera move.
         */
        private const val DEFAULT_REGION_SPAN_METERS = 1000.0
    }

    /**
     * Return from SearchOptions with result code
     */
    private fun refreshWithSearchOptions(it: Intent) {
        setSelectedSearchArguments(it)
        updateUI(it)
    }

    /**
     * Return from settings with result code
     */
    private fun refreshWithFilterSettings(it: Intent) {
        setSelectedFilterArguments(it)
        updateUI(it)
    }

    /*
     * Return from SearchActivity with result code
     */
    private fun refreshWithOptions(it: Intent) {
        setSelectedSearchArguments(it)
        setSelectedFilterArguments(it)
        updateUI(it)
    }

    /**
     * getIntExtra falls back to 0 when no distance is returned, which the queries treat as no
     * distance filter; a missing date or place becomes null and is later replaced by the defaults.
     */
    private fun setSelectedSearchArguments(it: Intent) {
        mFrom = it.getSerializableExtra("ARGUMENT_FROM") as Calendar?
        mUntil = it.getSerializableExtra("ARGUMENT_UNTIL") as Calendar?
        mIsPrivate = it.getBooleanExtra("ARGUMENT_IS_PRIVATE", TeamHelper.isDefaultModePrivate())
        mPlannedDistance = it.getIntExtra("ARGUMENT_PLANNED_DISTANCE", 0)
        mFilteredPlace = it.getParcelableExtra("ARGUMENT_CUSTOM_LOCATION")
        mIsIncludingUnavailableCars = it.getBooleanExtra("ARGUMENT_IS_INCLUDING_UNAVAILABLE_CARS", false)
    }

    /**
     * Missing lists become empty, which removes those filters and hides the badge.
     */
    private fun setSelectedFilterArguments(it: Intent) {
        mVehicleCategoriesSelected = it.getParcelableArrayListExtra<VehicleFilterSettingsItem>("ARGUMENT_VEHICLE_CATEGORIES_SELECTED") ?: arrayListOf()
        mCarFeaturesSelected = it.getParcelableArrayListExtra<VehicleFilterSettingsItem>("ARGUMENT_CAR_FEATURES_SELECTED") ?: arrayListOf()
    }

    /**
     * The changed flag defaults to true, so a result without it still refreshes; a place with
     * coordinates moves the map, and moveMapToLatLng refreshes the new region when the animation
     * finishes, otherwise the current region is refreshed.
     */
    private fun updateUI(it: Intent) {
        // Skip refresh when no search arguments were changed
        if (it.getBooleanExtra("ARGUMENT_SEARCH_CRITERIA_CHANGED", true)) {
            // When a location was provided from the search screen, enforce a map movement to that location
            // instead of refreshing the items for the current (selected) map position, since the location was already changed.
            // Otherwise, the vehicle/parking markers are shown for outdated map positions.
            if (mFilteredPlace?.latLng != null) {
                moveMapToLatLng(mFilteredPlace?.latLng)
            } else {
                refreshAll()
            }
        }
        // The badge and search bar are updated even when nothing changed, so they always match the
        // stored state.
        setSuitableFilterIcon()
        setSearchBarText()
    }

}
