/*
 * Runs a map dashboard for free-floating vehicles: a Google Map shows team operating and
 * restricted areas, available vehicles and parkings, all loaded through Api.GraphitiApi requests
 * whose callback objects call back into the internal methods here. Each camera idle compares the
 * zoom with two thresholds stored in shared state. Crossing them either reloads all map data or
 * swaps in team-image pins, and either shows detailed vehicle icons or small dots. Tapping a
 * marker selects it, fetches its details and fills one of two bottom sheets, with an actions sheet
 * below the vehicle sheet. The actions sheet's buttons move between reserve, cancel, start rental,
 * stopover and finish rental. While a booking runs, a VehicleConnectionHelper is registered with
 * this activity as listener, and the MapView and a ten-second vehicle refresh loop follow the
 * activity lifecycle.
 */
package de.torralix.fleetbutler.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.daasuu.bl.BubbleLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.hypertrack.hyperlog.HyperLog
import com.kaopiz.kprogresshud.KProgressHUD
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.AppUserNotificationsAdapter
import de.torralix.fleetbutler.adapter.VehiclesInParkingAdapter
import de.torralix.fleetbutler.extensions.setupGlobalProgressView
import de.torralix.fleetbutler.extensions.setupToolbarWithoutHome
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.CalendarHelper
import de.torralix.fleetbutler.helper.CarHelper
import de.torralix.fleetbutler.helper.CustomGraphicsProvider
import de.torralix.fleetbutler.helper.GraphitiModelsHelper
import de.torralix.fleetbutler.helper.LocationManagerHelper
import de.torralix.fleetbutler.helper.MapHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.TeamHelper
import de.torralix.fleetbutler.helper.VehicleConnectionHelper
import de.torralix.fleetbutler.helper.VehicleConnectionHelper.BikeLockState
import de.torralix.fleetbutler.helper.VehicleConnectionHelper.ConnectionStatus
import de.torralix.fleetbutler.helper.VehicleConnectionHelper.EnumBleActionError
import de.torralix.fleetbutler.helper.WebRoutesHelper
import de.torralix.fleetbutler.models.EnumProvisioningAccess
import de.torralix.fleetbutler.models.EnumTeamAreaKind
import de.torralix.fleetbutler.models.GraphitiBooking
import de.torralix.fleetbutler.models.GraphitiGenericArrayResponse
import de.torralix.fleetbutler.models.GraphitiGenericResponse
import de.torralix.fleetbutler.models.GraphitiParking
import de.torralix.fleetbutler.models.GraphitiTeam
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler.models.ParamsForGraphitiCallBuilder
import de.torralix.fleetbutler.models.TeamArea
import de.torralix.fleetbutler.models.UserStatus
import de.torralix.fleetbutler.models.VehicleReservation
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.AppUserNotification
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.Car
import de.torralix.fleetbutler_sdk.models.CarState
import de.torralix.fleetbutler_sdk.models.EnumFuelType
import de.torralix.fleetbutler_sdk.models.ErrorMessage
import de.torralix.fleetbutler_sdk.models.Location
import de.torralix.fleetbutler_sdk.models.Team
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Acts as VehicleConnectionHelper.VehicleConnectionListener for the running booking. Only
 * onCarConnectionChanged does any work; the other listener callbacks have empty bodies.
 */
class FreeFloatingDashboardActivity : DriverDashboardActivity(),
    VehicleConnectionHelper.VehicleConnectionListener {

    companion object {
        const val END_BOOKING_REQUEST: Int = 2
        const val CONFIRM_RENTAL_REQUEST: Int = 1
        const val DEFAULT_BOTTOM_SHEET_EXPANDED_HEIGHT = 500
        const val DEFAULT_PARKING_BOTTOM_SHEET_COLLAPSED_HEIGHT = 360
        const val DEFAULT_PARKING_BOTTOM_SHEET_EXPANDED_HEIGHT = 560
        const val DEFAULT_BOTTOM_SHEET_PEEK_HEIGHT = 384
        const val DEFAULT_BOTTOM_ACTIONS_WITH_RESERVATIONS_HEIGHT = 120
        const val DEFAULT_BOTTOM_ACTIONS_HEIGHT = 56
        /**
         * onEndBookingResult reacts only to these two custom result codes (22 and 11). Any other
         * code, including Activity.RESULT_CANCELED, leaves the map and the booking state as they
         * are.
         */
        const val RESULT_END_BOOKING_SUCCESS = 22
        const val RESULT_END_BOOKING_FAILURE = 11
    }

    /**
     * Set from the first reservation of a selected vehicle, or from a successful reserve request.
     * cancelReservation deletes by its id, and a successful end of booking resets it to null.
     */
    internal var mCurrentVehicleReservation: VehicleReservation? = null
    /**
     * At most one countdown is kept here. It is cancelled before a replacement is started, when
     * the reservation view is hidden, and in onDestroy.
     */
    private var mRemainingReservationTimer: CountDownTimer? = null
    private var mVehicleConnectionHelper: VehicleConnectionHelper? = null
    /**
     * Holds the first running booking of the selected vehicle. endBooking, the replay-state
     * location update and the parking return-area filter use it, and onResume uses it to
     * re-register the connection helper.
     */
    private var mCurrentVehicleBooking: GraphitiBooking? = null
    private var mMapSmallIcon: BitmapDescriptor? = null

    /**
     * The vehicle currently shown in the vehicle sheet. setVehicleLocationMarker compares its id
     * to keep that marker drawn as selected across refreshes, and
     * showLoadingForSelectedVehicleIfNeeded compares it to skip the spinner. It is cleared when
     * the vehicle sheet becomes hidden.
     */
    private var mLastSelectedVehicle: GraphitiVehicle? = null
    /**
     * Holds the parking whose vehicle list led to the current vehicle sheet. When the vehicle
     * sheet hides, that parking marker is reselected. It also stops the parking sheet's hidden
     * callback from reloading the user status.
     */
    private var mLastSelectedParkingId: Int? = null
    /**
     * Holds the zoom seen at the previous camera idle, shared by isOverviewChangeNeeded and
     * isMarkerChangeNeeded. The value 0f marks that no overview has been chosen yet, and
     * onTeamSelectedForStaticLink resets it to 0f to force a fresh overview.
     */
    private var mLastZoomLevel: Float = 0f
    /**
     * Above zoom 14 vehicle markers get detailed icons. At 14 and above vehicle taps open the
     * sheet.
     */
    private val mMarkerChangeThreshold: Float = 14f
    /**
     * At zoom 9 or below the map drops vehicles and parkings, stops the refresh loop and shows one
     * team pin per operational area. A tap on such a pin zooms to 10.
     */
    private var mRemoveMapDataThreshold: Float = 9f
    private val mMapVehicleDataRefreshInterval: Long = 10 * 1000 // ten seconds
    /**
     * Maps each vehicle id string to its marker, so refreshes move existing markers instead of
     * adding duplicates.
     */
    internal val mVehicleMarkersMap: HashMap<String, Marker?> = HashMap()
    private val mMapAreaPolygons: ArrayList<Polygon?> = ArrayList()
    private val mTeamAreasMarkers: ArrayList<Marker?> = ArrayList()
    /**
     * Maps each parking id to its marker. setParkingLocationMarker reuses an existing marker and
     * only updates its position, so the tag keeps the first loaded parking object.
     */
    internal var mParkingMarkersArray: SparseArray<Marker?> = SparseArray()
    internal var mParkingsArray: ArrayList<GraphitiParking> = ArrayList()
    /**
     * Holds dp until onCreate converts it to px with PrintHelper.dpToPx. Every setPadding call
     * afterwards uses the px value.
     */
    private var mDefaultMapPaddingHorizontal: Int = 12
    private var mDefaultMapPaddingTop: Int = 80
    /**
     * Holds the private-or-commercial mode used for the map's vehicle filter, reset from
     * TeamHelper on every loadMapData.
     */
    internal var mIsPrivate: Boolean = true
    /**
     * Holds the mode chosen for the vehicle in the sheet. It can differ from mIsPrivate after the
     * user picks another mode in onSelectBookingMode, and it is sent with the sheet request, the
     * reservation and the booking.
     */
    internal var mIsCurrentVehicleSelectedPrivateMode: Boolean = true

    private var mGoogleMap: GoogleMap? = null
    private var mLastSelectedMarker: Marker? = null

    private var mParkingDetailsCollapsedHeightPx: Int = 0
    private var mParkingDetailsExpandedHeightPx: Int = 0

    private var mMapView: MapView? = null
    private var mSelectedVehicleBottomSheetLayout: View? = null
    private var mSelectedVehicleBottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var mSelectedVehicleActionsBottomSheetLayout: View? = null
    private var mSelectedVehicleActionsBottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var mSelectedParkingBottomSheetLayout: View? = null
    private var mSelectedParkingBottomSheetBehavior: BottomSheetBehavior<View>? = null

    private var mNotificationsLayout: View? = null
    private var mNotificationsRecyclerView: RecyclerView? = null

    private var mProgressHUD: KProgressHUD? = null
    internal var mCurrentMapTeam: GraphitiTeam? = null

    private enum class EnumSecondaryButtonState {
        RESERVE_VEHICLE, CANCEL_RESERVATION, STOPOVER
    }

    private enum class EnumPrimaryButtonState {
        START_RENTAL, FINISH_RENTAL
    }

    /**
     * Uses the main looper so the refresh runs on the UI thread, where map markers may be touched.
     */
    private val mMapVehicleDataRefreshHandler = Handler(Looper.getMainLooper())
    /**
     * Reloads vehicles silently, without the progress HUD, and posts itself again. loadVehicles
     * also reschedules through scheduleRefreshingMapVehicleData, whose removeCallbacks clears
     * every pending post of this runnable before adding one.
     */
    private val mMapVehicleDataRefreshRunnable: Runnable = object : Runnable {
        override fun run() {
            loadVehicles(true)
            mMapVehicleDataRefreshHandler.postDelayed(this, mMapVehicleDataRefreshInterval)
        }
    }

    /**
     * The result launchers are registered as property initializers, so they exist before the
     * activity reaches STARTED, which the Activity Result API requires.
     */
    private val endBookingActivityResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onEndBookingResult(it) }

    private val confirmPurchaseActivityResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onConfirmPurchaseResult(it) }

    private val locationSearchActivityResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onLocationSearchResult(it) }

    /**
     * The result is not inspected; the user status is reloaded because the action may have changed
     * the booking.
     */
    private val mIntermediateActionLauncherActivityResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { loadUserStatus() }

    /**
     * The order here matters: sheets and views are found before the map is configured, and
     * configureMap ends in onConfigureMapReady, which may at once load data that fills those
     * views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_free_floating_dashboard)
        setupToolbarWithoutHome()
        mProgressHUD = setupGlobalProgressView()

        // Private mode is read before any map data is requested, because loadVehicles filters on
        // it.
        mIsPrivate = TeamHelper.isDefaultModePrivate()
        // Converts dp to px once. For example, 80 dp becomes 240 px on a 3x density screen,
        // assuming dpToPx scales by display density.
        mDefaultMapPaddingHorizontal = PrintHelper.dpToPx(mDefaultMapPaddingHorizontal)
        mDefaultMapPaddingTop = PrintHelper.dpToPx(mDefaultMapPaddingTop)

        mMapView = findViewById(R.id.map)
        mMapView?.onCreate(savedInstanceState)

        // The small dot icon is built once and shared by all vehicle markers at low zoom.
        mMapSmallIcon = getSmallMapIcon()

        mSelectedVehicleBottomSheetLayout = findViewById(R.id.selected_vehicle_bottom_sheet)
        mSelectedVehicleBottomSheetLayout?.let {
            mSelectedVehicleBottomSheetBehavior = BottomSheetBehavior.from(it)
        }
        // Starts hidden, and only a vehicle selection brings it up. The callback added next keeps
        // the actions sheet and map padding in step with it.
        mSelectedVehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        mSelectedVehicleBottomSheetBehavior?.addBottomSheetCallback(getSelectedVehicleBottomSheetCallback())

        mSelectedVehicleActionsBottomSheetLayout = findViewById(R.id.selected_vehicle_actions_bottom_sheet)
        mSelectedVehicleActionsBottomSheetLayout?.let {
            mSelectedVehicleActionsBottomSheetBehavior = BottomSheetBehavior.from(it)
        }
        mSelectedVehicleActionsBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

        // With a display height of 2000 px, the parking sheet gets 1600 px as its full height and
        // 1200 px as its peek height.
        val displayHeight = PrintHelper.getDisplayHeight(this, false)
        // expanded height of the parking bottom sheet (therefore set it 80% of the display)
        mParkingDetailsExpandedHeightPx = (displayHeight * 0.8).toInt()
        // collapsed height of the parking bottom sheet (therefore set it 60% of the display)
        mParkingDetailsCollapsedHeightPx = (displayHeight * 0.6).toInt()
        mSelectedParkingBottomSheetLayout = findViewById(R.id.parking_details_bottom_sheet)
        mSelectedParkingBottomSheetLayout?.let {
            // The layout height is forced to the expanded value, so the sheet can never grow past
            // 80% of the display.
            val sheetParams = it.layoutParams
            sheetParams.height = mParkingDetailsExpandedHeightPx
            it.layoutParams = sheetParams
            mSelectedParkingBottomSheetBehavior = BottomSheetBehavior.from(it)
        }
        // The callback is attached before the state is set to hidden, so that first state change
        // also reaches it.
        mSelectedParkingBottomSheetBehavior?.addBottomSheetCallback(getSelectedParkingBottomSheetCallback())
        mSelectedParkingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        // Peek height is what the sheet shows when collapsed, here 60% of the display.
        mSelectedParkingBottomSheetBehavior?.peekHeight = mParkingDetailsCollapsedHeightPx

        setupQrCodeLayout()

        // QuickActions
        findViewById<View>(R.id.location_icon)?.setOnClickListener { moveMapToCurrentLocation() }
        // The filter icon opens a place search instead of a filter, and the result only moves the
        // camera.
        findViewById<View>(R.id.filter_icon)?.setOnClickListener { showLocationSearch() }

        // Setup Drawer/Side Menu
        setupMenu()

        // Friends referral
        setupFriendsReferral()

        // Notifications
        mNotificationsLayout = findViewById(R.id.notifications_layout)
        // Nested scrolling is turned off so the horizontal notification strip does not fight the
        // map for gestures.
        mNotificationsRecyclerView = findViewById(R.id.list_notifications)
        mNotificationsRecyclerView?.isNestedScrollingEnabled = false
        // The PagerSnapHelper snaps the horizontal list one notification card at a time.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(mNotificationsRecyclerView)

        // Check for app links
        intent.getParcelableExtra<Uri>("ARGUMENT_STATIC_LINK")?.let {
            // Handles a static link passed by the starting intent before the map exists.
            // openCreateBooking then finds no markers and falls back to selecting by id.
            handleAppLinks(it)
        }
        // Checks for pending work from a background notification or a server-provided URL as the
        // dashboard starts.
        handleBackgroundNotification()
        checkCustomUrlFromServer()

        // Start loading map
        clearMap()
        // configureMap is asynchronous. Map data is only requested once getMapAsync delivers the
        // map.
        configureMap()

        // Change the selected team, if one was passed
        val teamId = intent.getStringExtra("ARGUMENT_TEAM")
        // A blank id is ignored; a non-numeric id would make toInt() throw.
        teamId?.let { id ->
            if (id.isNotBlank()) {
                // A successful team change runs onTeamSelected, which resets and reloads the map
                // for that team. A failure is ignored.
                TeamHelper.changeSelectedTeam(this, id.toInt(), object : TeamHelper.TeamChangeListener {
                    override fun teamChanged(team: Team) {
                        onTeamSelected(team)
                    }

                    override fun teamChangeFailed() {}
                })
            }
        }

    }

    /**
     * Selects the vehicle from an app link only when the link's team is the selected team. In
     * every other case the progress HUD is dismissed and nothing is selected.
     */
    override fun openCreateBooking(carId: Int?, team: Team?) {

        val bookingTeamId = team?.id
        val selectedTeamId = Api.getInstance().getSelectedTeam()?.id

        if (bookingTeamId == null || selectedTeamId == null || selectedTeamId != bookingTeamId) {
            // Either the app link has no team, no team is currently selected or the team has changed
            onAppLinksHandlingFinished()
            return
        }

        // Try to find the marker
        val marker = mVehicleMarkersMap[carId?.toString()]
        // Uses the existing marker when the vehicle is on the map. Otherwise it selects by id
        // alone, which opens the sheet and passes showMarkerOnMap true to the vehicle sheet
        // callback.
        if (marker != null) {
            selectVehicleMarkerOnMap(marker, null, mIsPrivate, true)
        } else if (carId != null) {
            selectVehicleMarkerOnMap(null, carId.toString(), mIsPrivate, true)
        }

    }

    /**
     * The picked place comes back in onLocationSearchResult.
     */
    private fun showLocationSearch() {
        LocationManagerHelper.showLocationPicker(this, locationSearchActivityResultLauncher)
    }

    private fun moveMapToLatLng(latLng: LatLng?) {
        if (latLng != null) {
            // Animates over 200 ms, keeping the current zoom.
            mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLng(latLng), 200, null)
        }
    }

    /**
     * Requests a fresh fix, which only updates mLastKnownLocation for later use. The camera moves
     * at once to the last known location, or not at all when none is known yet.
     */
    private fun moveMapToCurrentLocation() {
        // Use one time location listener
        readOneTimeCurrentLocation(getOnLocationListener())

        // Use current available location
        val lastLocation = mLastKnownLocation
        lastLocation?.let {
            val latLng = LatLng(it.latitude, it.longitude)
            moveMapToLatLng(latLng)
        }

    }

    /**
     * Removes every map object and resets selection state, then hides both sheets by force. The
     * default padding is restored and GoogleMap.clear() removes anything still left.
     */
    private fun clearMap() {
        clearMapVehicles()
        clearMapParkings()

        mMapAreaPolygons.forEach {
            it?.remove()
        }
        mMapAreaPolygons.clear()

        mTeamAreasMarkers.forEach {
            // Tags are cleared before removal so no handler still holding this marker finds a
            // stale vehicle, parking or area object.
            it?.tag = null
            it?.remove()
        }
        mTeamAreasMarkers.clear()

        mLastSelectedMarker = null
        mLastSelectedVehicle = null
        mLastSelectedParkingId = null

        closeSelectedVehicleBottomSheet(true)
        closeSelectedParkingBottomSheet(true)

        // Bottom padding goes back to 0 because both sheets are hidden.
        mGoogleMap?.setPadding(mDefaultMapPaddingHorizontal, mDefaultMapPaddingTop,
                mDefaultMapPaddingHorizontal, 0)
        mGoogleMap?.clear()

    }

    /**
     * Called before every vehicle refresh so only vehicles in the latest response stay on the map.
     */
    private fun clearMapVehicles() {
        // A selected vehicle marker is forgotten here because it is about to be removed. A
        // selected parking marker stays selected.
        if (mLastSelectedMarker?.tag is GraphitiVehicle) {
            mLastSelectedMarker?.tag = null
            mLastSelectedMarker = null
        }
        mVehicleMarkersMap.forEach {
            it.value?.tag = null
            it.value?.remove()
        }
        mVehicleMarkersMap.clear()
    }

    /**
     * Clears tag and marker for each entry, then empties the cache so setParkingLocationMarker
     * creates new markers.
     */
    private fun clearMapParkings() {
        val parkingsSize = mParkingMarkersArray.size()
        if (parkingsSize > 0) {
            for (index in 0 until parkingsSize) {
                mParkingMarkersArray.valueAt(index)?.tag = null
                mParkingMarkersArray.valueAt(index)?.remove()
            }
        }
        mParkingMarkersArray.clear()
    }

    /**
     * onConfigureMapReady runs on each call, so calling this again, as team changes and end of
     * booking do, re-applies style, listeners and camera to the same map.
     */
    private fun configureMap() {

        mMapView?.getMapAsync {
            onConfigureMapReady(it)
        }

    }

    /**
     * Stores the map first; every other method uses mGoogleMap with a null check and does nothing
     * before this point.
     */
    private fun onConfigureMapReady(googleMap: GoogleMap) {
        this.mGoogleMap = googleMap

        //Set map paddings
        mGoogleMap?.setPadding(mDefaultMapPaddingHorizontal, mDefaultMapPaddingTop, mDefaultMapPaddingHorizontal, 0)

        //Set map style
        MapHelper.setStyleOnMap(this, mGoogleMap, R.raw.map_style_json_colored)

        //Set map UI
        mGoogleMap?.uiSettings?.isMapToolbarEnabled = false
        // Hides the built-in location button, since the location_icon quick action does this job,
        // and turns off rotation and tilt so the map stays north-up and flat.
        mGoogleMap?.uiSettings?.isMyLocationButtonEnabled = false
        mGoogleMap?.uiSettings?.isRotateGesturesEnabled = false
        mGoogleMap?.uiSettings?.isTiltGesturesEnabled = false
        mGoogleMap?.uiSettings?.isCompassEnabled = false

        //Set map listeners
        mGoogleMap?.setOnCameraIdleListener { this.onCameraIdleListener() }
        // The click listener's return value decides whether Google Maps also runs its default
        // marker behaviour, which centres the camera and opens the info window.
        mGoogleMap?.setOnMarkerClickListener { marker ->
            this.onMarkerClickListener(marker)
        }
        // Any tap on empty map space closes an open sheet.
        mGoogleMap?.setOnMapClickListener { _: LatLng? -> this.onMapClickListener() }

        //Move camera to the default map bounds
        val mapBound = MapHelper.getDefaultMapBound(this)
        // The default bounds fill the whole display width and height with no extra padding. When
        // MapHelper has no default bound, the camera stays where it is.
        if (mapBound != null) {
            // Passing the display size lets newLatLngBounds run before the map view has been laid
            // out.
            mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBound, PrintHelper.getDisplayWidth(this, false), PrintHelper.getDisplayHeight(this, false), 0))
        }

        //  The location layer needs the permission, so check it here as well
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates mLastKnownLocation in the background for later use; the camera uses whatever
            // location is already known.
            readOneTimeCurrentLocation(getOnLocationListener())

            //  Show the blue location dot
            mGoogleMap?.isMyLocationEnabled = true
            // With a known location, the map zooms to it and loads data. When no fix exists yet,
            // only the default bounds are shown; data then loads from the first camera-idle
            // overview switch.
            updateMapPosition(mLastKnownLocation)
        } else {
            //  Show the default bounds and ask for the permission a bit later
            updateMapPosition(null)
            // Asks for the permission after one second instead of at once. A grant leads to
            // onLocationPermissionGranted, which configures the map again.
            val handler = Handler(Looper.getMainLooper())
            // The delayed check runs on the main looper, so any permission dialog it opens is
            // shown from the UI thread.
            handler.postDelayed({ checkForLocationPermission() }, 1000)
        }
    }

    /**
     * Zoom 17 is above both thresholds (9 and 14), so the map shows full data with detailed
     * vehicle icons.
     */
    private fun updateMapPosition(location: android.location.Location?) {
        if (location != null) {
            // Moves without animation, so the camera is already in place when loadMapData asks for
            // vehicles around it.
            mGoogleMap?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            LatLng(location.latitude, location.longitude), 17F))
            loadMapData()
        } else {
            val mapBound = MapHelper.getDefaultMapBound(this)
            if (mapBound != null) {
                mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBound, PrintHelper.getDisplayWidth(this, false), PrintHelper.getDisplayHeight(this, false), 0))
            }
        }
    }

    /**
     * Makes three independent requests whose callbacks can finish in any order. Each one only
     * draws its own layer.
     */
    internal fun loadMapData() {
        mIsPrivate = TeamHelper.isDefaultModePrivate()
        loadTeamAreas()
        loadVehicles()
        loadParkingsData()
    }

    private fun scheduleRefreshingMapVehicleData() {
        // Removing the pending runnable first keeps at most one refresh queued, so calling
        // loadVehicles repeatedly never stacks several refresh timers.
        mMapVehicleDataRefreshHandler.removeCallbacks(mMapVehicleDataRefreshRunnable)
        mMapVehicleDataRefreshHandler.postDelayed(mMapVehicleDataRefreshRunnable, mMapVehicleDataRefreshInterval)
    }

    /**
     * With isSilent true, the team-areas callback is only asked for the data needed by
     * showTeamAreasImage. Callers do not need the loading UI then.
     */
    private fun loadTeamAreas(isSilent: Boolean = false) {
        val params = ParamsForGraphitiCallBuilder()
        params.setFields("teams", listOf("id", "image"))
        params.setFields("areas", listOf("id", "kind", "polygon", "center"))
        params.setInclude(listOf("areas"))
        val selectedTeam = Api.getInstance().getSelectedTeam()
        // Without a selected team, no id filter is sent and the request asks for all teams.
        if (selectedTeam != null && selectedTeam.id != null) {
            params.setFilter("id", null, selectedTeam.id!!)
        }
        Api.GraphitiApi().getGraphitiCallResults(this, GraphitiGenericArrayResponse(GraphitiTeam::class.java).getClassType(), listOf("teams"), params.export(), FreeFloatingDashboardTeamAreasCallback(this, isSilent))
    }

    /**
     * Builds one polygon covering the whole map with every operational area cut out as a hole. The
     * space outside the operating areas is tinted, and each restricted area is added as its own
     * red polygon on top.
     */
    internal fun showMapAreas(teamAreas: List<TeamArea>) {
        // Built before the loop because holes are added to it inside the loop; it is drawn only
        // after all areas are seen.
        val operationalAreaPolygonOptions = PolygonOptions().addAll(MapHelper.getEntireMapPolygonPointsList())
        operationalAreaPolygonOptions.strokeWidth(4f).strokeColor(ContextCompat.getColor(this, R.color.fortyAlphaBlack)).fillColor(ContextCompat.getColor(this, R.color.twentyAlphaBlack))
        var polygonArea: Polygon? = null
        for (teamArea in teamAreas) {
            val mapPointsList = MapHelper.getMapLatLngListFromLatLngList(teamArea.polygon)
            if (mapPointsList != null) {
                // Areas with no polygon points, or of any other kind, add nothing to the map.
                if (teamArea.areaKind === EnumTeamAreaKind.OPERATIONAL_AREA) {
                    operationalAreaPolygonOptions.addHole(mapPointsList)
                } else if (teamArea.areaKind === EnumTeamAreaKind.RESTRICTED_AREA) {
                    val restrictedAreaPolygonOptions = PolygonOptions().addAll(mapPointsList)
                    restrictedAreaPolygonOptions.strokeWidth(4f).strokeColor(ContextCompat.getColor(this, R.color.colorPerfectRed)).fillColor(ContextCompat.getColor(this, R.color.twentyAlphaRed))
                    // Each restricted polygon is kept in mMapAreaPolygons so clearMap can remove
                    // it.
                    polygonArea = mGoogleMap?.addPolygon(restrictedAreaPolygonOptions)
                    mMapAreaPolygons.add(polygonArea)
                }
            }
        }
        // The outer tinted polygon is drawn last, after all restricted polygons.
        polygonArea = mGoogleMap?.addPolygon(operationalAreaPolygonOptions)
        mMapAreaPolygons.add(polygonArea)
    }

    /**
     * When the team is not loaded yet, it fetches silently and leaves drawing to the callback.
     * When the team is known, it places one pin per operational area centre.
     */
    internal fun showTeamAreasImage() {
        if (mCurrentMapTeam == null) {
            loadTeamAreas(true)
        } else {
            // Drawing requires areas to be set; a team with null areas places no pins.
            if (mCurrentMapTeam!!.areas != null) {
                for (teamArea in mCurrentMapTeam!!.areas!!) {
                    val areaLatitude: Float? = teamArea.center?.lat
                    val areaLongitude: Float? = teamArea.center?.lng
                    // Only operational areas that have a centre get a pin. The tag TeamArea makes
                    // a tap zoom in through onMarkerClickListener.
                    if (teamArea.areaKind === EnumTeamAreaKind.OPERATIONAL_AREA && areaLatitude != null && areaLongitude != null) {
                        val latLng = LatLng(areaLatitude.toDouble(), areaLongitude.toDouble())
                        // Anchored at its centre, so the round team image sits on the area centre.
                        val marker = mGoogleMap?.addMarker(MarkerOptions().position(latLng).anchor(0.5f, 0.5f))
                        marker?.tag = teamArea
                        mTeamAreasMarkers.add(marker)

                        val mapVehicleIconUrl = mCurrentMapTeam?.image?.thumbUrl
                        // Loads the team thumbnail into the pin. The marker keeps its default icon
                        // until the image arrives.
                        MapHelper.loadTeamImageIntoMapPin(this, mapVehicleIconUrl, marker, null)
                    }
                }
            }
        }
    }

    /**
     * Each call drops the pending refresh and arms a new one ten seconds out.
     */
    private fun loadVehicles(isSilent: Boolean = false) {
        // The next refresh is armed before the request goes out, so the refresh cycle keeps
        // running even when this request fails or returns an error.
        scheduleRefreshingMapVehicleData()
        // Timer-driven refreshes pass isSilent true so the HUD does not flash every ten seconds.
        if (!isSilent) {
            showGlobalProgress()
        }
        val params = ParamsForGraphitiCallBuilder()
        // Asks only for fields the markers need; details are fetched when a vehicle is tapped.
        params.setFields("cars", listOf("id", "fuel_level", "car_type"))
        params.setExtraFields("cars", listOf("location"))
        // Requests only available vehicles of the current mode. latest_parking_id is filtered with
        // the string "null", while vehicles inside parkings reach the user through the parking
        // sheet.
        params.setFilter("available", null, true)
        params.setFilter("is_private", null, mIsPrivate)
        params.setFilter("latest_parking_id", null, "null")

        //  Page size of up to 1000 results
        params.setPage("size", "1000")
        // One page of up to 1000 vehicles is requested; FreeFloatingDashboardVehiclesCallback
        // hands the list to showMapVehicles.
        Api.GraphitiApi().getGraphitiCallResults(this, GraphitiGenericArrayResponse(GraphitiVehicle::class.java).getClassType(), listOf("cars"), params.export(), FreeFloatingDashboardVehiclesCallback(this))
    }

    /**
     * A null list keeps the current markers. Any non-null list, even an empty one, replaces them
     * all.
     */
    internal fun showMapVehicles(mapVehiclesList: List<GraphitiVehicle>?) {
        if (mapVehiclesList != null) {
            // Clearing first means a vehicle missing from the response loses its marker.
            clearMapVehicles()
            for (vehicle in mapVehiclesList) {
                if (vehicle.id != null && vehicle.location != null) {
                    setVehicleLocationMarker(vehicle)
                }
            }
        }
        // The user status is reloaded after every vehicle refresh, also when the list is null, so
        // running bookings and reservations stay current.
        loadUserStatus()
    }

    /**
     * One page of up to 1000 parkings is requested, unfiltered, and
     * FreeFloatingDashboardParkingsCallback places them on the map.
     */
    private fun loadParkingsData() {
        val params = ParamsForGraphitiCallBuilder()
        params.setFields("parkings", listOf("id", "name", "radius", "polygon", "navigational_position", "center", "area_kind", "capacity_max", "capacity_currently_free"))

        //  Page size of up to 1000 results
        params.setPage("size", "1000")
        Api.GraphitiApi().getGraphitiCallResults(this, GraphitiGenericArrayResponse(GraphitiParking::class.java).getClassType(), listOf("parkings"), params.export(), FreeFloatingDashboardParkingsCallback(this))
    }

    /**
     * Parkings without an id are skipped, and the marker is placed even when capacity fields are
     * missing.
     */
    internal fun setParkingLocationMarker(parking: GraphitiParking) {
        if (parking.id == null) {
            return
        }
        // Uses the navigational position only when both its lat and lng are present, and the
        // centre otherwise. Mixing one coordinate from each source cannot happen.
        val latitude = if (parking.navigationalPosition?.lat != null && parking.navigationalPosition?.lng != null) parking.navigationalPosition?.lat else parking.center?.lat
        val longitude = if (parking.navigationalPosition?.lat != null && parking.navigationalPosition?.lng != null) parking.navigationalPosition?.lng else parking.center?.lng
        val parkingServerID = parking.id
        if (latitude != null && longitude != null && parkingServerID != null) {
            val latLng = LatLng(latitude.toDouble(), longitude.toDouble())

            //Retrieve marker from cache
            val marker = mParkingMarkersArray[parkingServerID]
            // A cached marker is only moved; its tag and icon are not refreshed.
            if (marker != null) {
                marker.position = latLng
            } else {
                // Every new parking marker uses the same parking-sign icon at size 32, the same
                // size removeLastSelectedMarker restores to.
                val newMarker = mGoogleMap?.addMarker(MarkerOptions().position(latLng))
                newMarker?.tag = parking
                mParkingMarkersArray.put(parkingServerID, newMarker)
                val pointIcon = BitmapDescriptorFactory.fromBitmap(MapHelper.getMapIconBitmap(this, ContextCompat.getDrawable(this, R.drawable.ic_parking_sign_white_24dp), null, false, 32))
                // newMarker is null when the map is not ready; the tag check then skips setting
                // the icon.
                if (newMarker?.tag != null) { // Only set the icon on an existing, tagged marker
                    newMarker.setIcon(pointIcon)
                }
            }
        }
    }

    /**
     * Fetches the account with reservations, running bookings and notifications for the selected
     * team. The callback can then react to a booking or reservation made elsewhere.
     */
    private fun loadUserStatus() {
        val params = ParamsForGraphitiCallBuilder()
        params.setFields("accounts", listOf("id"))
        // Nested includes bring along each booking's and reservation's car, with location as an
        // extra field for those cars.
        params.setInclude(listOf("reservations", "bookings", "app_user_notifications", "bookings.car", "reservations.car"))
        params.setFields("reservations", listOf("id", "car_id", "is_private"))
        val selectedTeam = Api.getInstance().getSelectedTeam()
        if (selectedTeam != null && selectedTeam.id != null) {
            // With no selected team, reservations and bookings of all teams are returned.
            params.setFilter("reservations.team_id", null, selectedTeam.id!!)
            params.setFilter("bookings.team_id", null, selectedTeam.id!!)
        }
        // Only bookings still running are included.
        params.setFilter("bookings.running", null, "true")
        params.setExtraFields("cars", listOf("location"))
        Api.GraphitiApi().getGraphitiCallResults(this, GraphitiGenericResponse(UserStatus::class.java).getClassType(), listOf("account"), params.export(), FreeFloatingDashboardUserStatusCallback(this))
    }

    // region Geolocation methods
    internal fun setVehicleLocationMarker(mapVehicle: GraphitiVehicle?): Marker? {
        // Returns null, and draws nothing, when the vehicle, its id or either coordinate is
        // missing.
        val latitude = mapVehicle?.location?.lat
        val longitude = mapVehicle?.location?.lng
        val markerId = mapVehicle?.id
        if (latitude != null && longitude != null && markerId != null) {
            val position = LatLng(latitude.toDouble(), longitude.toDouble())
            // Reuses the marker for this id so a refresh moves it instead of stacking a second
            // one.
            var vehicleMarker = mVehicleMarkersMap[markerId]
            if (vehicleMarker == null) {
                vehicleMarker = mGoogleMap?.addMarker(
                    MarkerOptions().position(position).anchor(0.5f, 0.5f)
                )
            } else {
                vehicleMarker.position = position
            }

            // The tag is refreshed every time, so fuel level and type in a later refresh reach the
            // icon and click handler.
            vehicleMarker?.tag = mapVehicle

            // The vehicle shown in the sheet keeps its selected icon and anchor across the
            // ten-second refresh.
            if (mLastSelectedVehicle?.id == markerId) {
                changeMarkerIconToSelected(vehicleMarker)
            } else {
                // Other markers get the icon for the current zoom: detailed above 14, small dot
                // otherwise.
                val markerIcon = getVehicleMarkerIconBasedOnZoomLevel(mGoogleMap?.cameraPosition?.zoom, vehicleMarker)
                if (vehicleMarker?.tag != null) {
                    vehicleMarker.setIcon(markerIcon)
                }
            }

            // Stored even when addMarker returned null (no map), so the map can hold null entries.
            mVehicleMarkersMap[markerId] = vehicleMarker
            return vehicleMarker
        }

        return null
    }

    // region Google Maps methods
    /**
     * Switches between the overview of the map.
     * When zooming out it switches to a compact map overview otherwise to the more detailed one.
     * This function is called by [onCameraIdleListener].
     *
     * @param [currentZoomLevel] The current zoom level of the map.
     */
    private fun switchMapOverview(currentZoomLevel: Float?) {
        // Both branches start from clearMap, so the overview switch drops any selection and hides
        // open sheets.
        if (currentZoomLevel != null) {
            clearMap()
            // At zoom 10, for example, everything reloads and the QR button shows. At zoom 9 the
            // team pins replace all data.
            if (currentZoomLevel > mRemoveMapDataThreshold) {
                loadMapData()
                changeQrCodeButtonVisibility(true)
            } else {
                // Team pins replace area polygons, vehicles and parkings when zoomed out.
                showTeamAreasImage()
                changeQrCodeButtonVisibility(false)
                // Stops the refresh loop while zoomed out, since no vehicles are shown.
                // loadVehicles restarts it when zooming back in.
                mMapVehicleDataRefreshHandler.removeCallbacks(mMapVehicleDataRefreshRunnable)
            }
        }
    }

    /**
     * Switches the custom icons for the vehicle markers.
     * When the map is zoomed out a scaled marker is applied otherwise a more detailed image is applied.
     * This function is called by [onCameraIdleListener].
     *
     * @param [currentZoomLevel] The current zoom level of the map.
     */
    private fun switchMarkerIcons(currentZoomLevel: Float?) {
        // Walks every vehicle marker but the selected one, which keeps its selected icon.
        for (marker in mVehicleMarkersMap.entries) {
            val markerValue = marker.value

            if (mLastSelectedMarker == markerValue) {
                continue
            }

            val markerIcon = getVehicleMarkerIconBasedOnZoomLevel(currentZoomLevel, markerValue)
            // A marker without a tag, or a missing icon, is left unchanged.
            if (markerIcon != null && markerValue?.tag != null) {
                markerValue.setIcon(markerIcon)
            }
        }
    }

    /**
     * Returns the icon for a vehicle marker based on the [currentZoomLevel].
     * If the zoom level is above a certain threshold a more detailed vehicle icon is generated and returned.
     * Otherwise the small map icon is returned.
     */
    private fun getVehicleMarkerIconBasedOnZoomLevel(currentZoomLevel: Float?, marker: Marker?): BitmapDescriptor? {
        // An untagged marker, missing zoom or missing marker falls back to the small dot.
        if (currentZoomLevel != null && marker != null && marker.tag != null) {
            val graphitiVehicle = marker.tag as? GraphitiVehicle

            // For example, zoom 15 gives the vehicle-type drawable with its fuel level, while zoom
            // 14 or below gives the shared dot.
            if (currentZoomLevel > mMarkerChangeThreshold) {
                val vehicleMarkerDrawable = CustomGraphicsProvider.vehicleSimpleIcon(this, graphitiVehicle?.vehicleType)
                return BitmapDescriptorFactory.fromBitmap(MapHelper.getMapIconBitmap(this, vehicleMarkerDrawable, graphitiVehicle?.fuelLevel?.toFloat()))
            }

            // A null vehicle type or fuel level is passed on to the helpers as null rather than
            // stopping the icon build.
            return mMapSmallIcon
        }

        return mMapSmallIcon
    }

    /**
     * Handles the switch between the different map overviews and switches
     * the vehicle icons on map. This is also the main entry point when the camera idles.
     *
     */
    private fun onCameraIdleListener() {
        // Both checks read and write mLastZoomLevel in this order. isMarkerChangeNeeded always
        // stores the current zoom, so the next overview check compares against this idle's zoom.
        val currentZoomLevel = mGoogleMap?.cameraPosition?.zoom

        if (currentZoomLevel != null) {
            // Runs before the icon switch, so when clearMap removes all markers the icon loop then
            // finds an empty map.
            if (isOverviewChangeNeeded(currentZoomLevel)) {
                switchMapOverview(currentZoomLevel)
            }

            // Called on every idle, because isMarkerChangeNeeded keeps mLastZoomLevel up to date
            // even when it returns false.
            if (isMarkerChangeNeeded(currentZoomLevel)) {
                switchMarkerIcons(currentZoomLevel)
            }
        }
    }

    /**
     * Checks if a map overview needs to be changed.
     *
     * @param [currentZoomLevel] The current zoom level of the map.
     * @return True if a needed to be changed otherwise false.
     */
    private fun isOverviewChangeNeeded(currentZoomLevel: Float): Boolean {
        // Returns true only when zoom crosses 9 in either direction, or on the first idle with
        // mLastZoomLevel at 0f. For example, 12 to 8 returns true, 12 to 11 returns false, and 8
        // to 9 returns true.
        if (mLastZoomLevel > mRemoveMapDataThreshold) {
            if (currentZoomLevel <= mRemoveMapDataThreshold) {
                mLastZoomLevel = currentZoomLevel
                return true
            }
        } else {
            // The >= comparison also accepts exactly 9 from below, even though 9 itself is treated
            // as zoomed out.
            if (currentZoomLevel >= mRemoveMapDataThreshold || mLastZoomLevel == 0f) {
                mLastZoomLevel = currentZoomLevel
                return true
            }
        }

        return false
    }

    /**
     * Checks if the marker icons need to be changed.
     *
     * @param [currentZoomLevel] The current zoom level of the map.
     * @return True if a needed to be changed otherwise false.
     */
    private fun isMarkerChangeNeeded(currentZoomLevel: Float): Boolean {
        // Same crossing test around 14: 15 to 14 returns true, 13 to 14 returns true, 15 to 16
        // returns false.
        if (mLastZoomLevel > mMarkerChangeThreshold) {
            if (currentZoomLevel <= mMarkerChangeThreshold) {
                mLastZoomLevel = currentZoomLevel
                return true
            }
        } else {
            if (currentZoomLevel >= mMarkerChangeThreshold) {
                mLastZoomLevel = currentZoomLevel
                return true
            }
        }

        // The zoom is stored even with no crossing, so the next check compares against this idle.
        mLastZoomLevel = currentZoomLevel
        return false
    }

    /**
     * Entry point when tapping a marker in Google Map.
     *
     * @param [marker] The selected marker.
     */
    private fun onMarkerClickListener(marker: Marker): Boolean {
        // Tapping the selected marker again falls back to the map's default marker behaviour.
        if (mLastSelectedMarker == marker) {
            return false
        }

        // Untagged markers, such as a parking marker created while the map was not ready, get the
        // default behaviour.
        if (marker.tag == null) {
            return false
        }

        when (marker.tag) {
            is TeamArea -> {
                // Zooms to 10, just above the removal threshold, over 400 ms. The next camera idle
                // then loads full map data.
                mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, mRemoveMapDataThreshold + 1), 400, null)
                return true
            }

            is GraphitiParking -> {
                selectParkingMarkerOnMap(marker)
                return true
            }

            is GraphitiVehicle -> {
                // Below zoom 14 a vehicle tap returns false, and the map does its default action
                // instead of opening the sheet.
                if ((mGoogleMap?.cameraPosition?.zoom ?: 0f) >= mMarkerChangeThreshold) {
                    selectVehicleMarkerOnMap(marker)
                    return true
                }
            }

            else -> return false
        }

        // Reached only when a vehicle tap came below zoom 14.
        return false
    }

    /**
     * Entry point when tapping the map handles the closing of bottom sheets/popups and resets the map markers.
     *
     */
    private fun onMapClickListener() {
        // Because of the short circuit, the parking sheet is only closed when no vehicle sheet was
        // closed. The selected marker is restored only if one of them actually hid.
        if (closeSelectedVehicleBottomSheet() || closeSelectedParkingBottomSheet()) {
            removeLastSelectedMarker()
        }
    }

    /**
     * Centres the parking marker, marks it selected and opens its sheet. An explicit id wins over
     * the marker's tag.
     */
    private fun selectParkingMarkerOnMap(marker: Marker?, selectedParkingId: Int? = null) {
        marker?.let {
            mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLng(marker.position), 400, null)

            changeMarkerIconToSelected(marker)
        }

        // With no marker and no id, nothing is opened.
        val id = selectedParkingId ?: (marker?.tag as? GraphitiParking)?.id
        if (id != null) {
            onShowSelectedParkingBottomSheet(id)
        }
    }

    /**
     * isAutoSelect is set for selections from app links or callbacks, not user taps. Such a
     * selection never replaces an open parking sheet or a different vehicle already shown.
     */
    internal fun selectVehicleMarkerOnMap(marker: Marker?, selectedVehicleId: String? = null, isPrivate: Boolean = mIsPrivate, isAutoSelect: Boolean? = false) {
        // Manual taps skip these guards and always take over the sheet.
        if (isAutoSelect == true) {
            if (this.isParkingBottomSheetVisible()) {
                return
            }

            // The same vehicle being reselected automatically is allowed through, for example to
            // refresh its data.
            if (this.isVehicleBottomSheetVisible() && mLastSelectedVehicle != null &&
                mLastSelectedVehicle?.id != selectedVehicleId) {
                return
            }
        }

        marker?.let {
            mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLng(marker.position), 400, null)

            changeMarkerIconToSelected(marker)
        }

        // An explicit id wins; otherwise the id comes from the marker's GraphitiVehicle tag.
        val id = selectedVehicleId ?: (marker?.tag as? GraphitiVehicle)?.id
        if (id != null) {
            // Passing marker == null tells the sheet request to find and highlight the marker
            // itself later.
            onShowSelectedVehicleBottomSheet(id, isPrivate, marker == null)
        }
    }

    /**
     * Changes the last selected marker icon to not selected,
     * removes the old reference and sets the new one.
     *
     * @param [marker] The marker which is one being selected currently.
     */
    private fun changeMarkerIconToSelected(marker: Marker?) {
        // Only a tagged marker restores the previous selection and gets a new icon. Passing an
        // untagged marker changes nothing.
        val selectedMarkerIcon = marker?.tag?.let { tag ->
            removeLastSelectedMarker()

            when (tag) {
                is GraphitiVehicle -> {
                    val vehicleMarkerDrawable = CustomGraphicsProvider.vehicleSimpleIcon(
                        this, tag.vehicleType
                    )
                    BitmapDescriptorFactory.fromBitmap(MapHelper.getMapIconBitmap(
                        this, vehicleMarkerDrawable, tag.fuelLevel?.toFloat(), true)
                    )
                }

                is GraphitiParking -> {
                    // Selecting a parking closes a vehicle sheet if it is hideable. A sheet locked
                    // by a running booking stays open.
                    closeSelectedVehicleBottomSheet()
                    BitmapDescriptorFactory.fromBitmap(MapHelper.getMapIconBitmap(
                        this, ContextCompat.getDrawable(this, R.drawable.ic_parking_sign_white_24dp), null, isSelected = true))
                }
                else -> null
            }
        }

        // The icon may be null for an unknown tag type. setIcon(null) shows the default pin.
        if (marker != null && marker.tag != null) {
            marker.setIcon(selectedMarkerIcon)
            // The selected icon is a pin, so it is anchored at its bottom centre, with zIndex 1 to
            // draw above the other markers.
            marker.setAnchor(0.5f, 1f)
            marker.zIndex = 1f
            mLastSelectedMarker = marker
        }
    }

    /**
     * Removes and restores the last selected marker icon and removes the reference.
     *
     */
    internal fun removeLastSelectedMarker() {
        // Rebuilds the unselected icon from the tag: the zoom-based vehicle icon or the size-32
        // parking sign.
        val selectedMarkerIcon = mLastSelectedMarker?.tag?.let { tag ->
            when (tag) {
                is GraphitiVehicle -> {
                    getVehicleMarkerIconBasedOnZoomLevel(mGoogleMap?.cameraPosition?.zoom, mLastSelectedMarker)
                }

                is GraphitiParking -> {
                    BitmapDescriptorFactory.fromBitmap(MapHelper.getMapIconBitmap(
                        this, ContextCompat.getDrawable(this, R.drawable.ic_parking_sign_white_24dp), null, isSelected = false,
                        customIconSize = 32))
                }
                else -> null
            }
        }

        // The anchor goes back to the centre and zIndex to 0, matching how unselected markers are
        // created.
        if (mLastSelectedMarker != null && mLastSelectedMarker!!.tag != null) {
            mLastSelectedMarker!!.setIcon(selectedMarkerIcon)
            mLastSelectedMarker!!.setAnchor(0.5f, 0.5f)
            mLastSelectedMarker!!.zIndex = 0f
        }

        // The reference is dropped even when the marker had no tag.
        mLastSelectedMarker = null
    }

    /**
     * Shows the selected parking bottom sheet.
     *
     * @param [parkingId] The id of the parking.
     */
    private fun onShowSelectedParkingBottomSheet(parkingId: Int) {
        // Forced close, so even a locked running-booking vehicle sheet yields to a parking
        // selection.
        closeSelectedVehicleBottomSheet(true)

        // Shows the loading layout while the details request runs.
        setSelectedParkingBottomSheetData(null)
        // Opens the sheet at its peek height (60% of the display) rather than fully expanded.
        mSelectedParkingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED

        val mParamsForGraphitiCallBuilder = ParamsForGraphitiCallBuilder().apply {
            setFields("parkings", listOf(
                "id", "name", "town", "zipcode", "street", "street_number",
                "radius", "polygon", "navigational_position", "center",
                "area_kind", "pickup_description", "return_description",
                "capacity_max", "capacity_currently_free", "image"
            ))
            setInclude(listOf("current_cars"))
            setFields("cars", listOf(
                "id", "license", "car_type", "fuel_type", "image", "fuel_level", "label"
            ))
            // Only this parking, with only its available current cars.
            setFilter("id", null, parkingId)
            setFilter("cars.available", null, true)
            setExtraFields("parkings", listOf("distance"))

            // Without a known location, the filter is sent with the LatLng's default values rather
            // than being left out.
            val locationEvent = de.torralix.fleetbutler_sdk.models.LatLng()
            if (mLastKnownLocation != null) {
                locationEvent.lat = mLastKnownLocation!!.latitude.toFloat()
                locationEvent.lng = mLastKnownLocation!!.longitude.toFloat()
            }
            val location = locationEvent.toJSON()

            // Sent as center_position, together with the distance extra field, so the response can
            // include a distance to the parking.
            setFilter("center_position", null, location)
        }

        // FreeFloatingDashboardParkingBottomSheetCallback fills the sheet through
        // setSelectedParkingBottomSheetData.
        Api.GraphitiApi().getGraphitiCallResults(
            this, GraphitiGenericArrayResponse(GraphitiParking::class.java).getClassType(),
            listOf("parkings"), mParamsForGraphitiCallBuilder.export(),
            FreeFloatingDashboardParkingBottomSheetCallback(this)
        )
    }
    // endregion

    /**
     * Places the given Parking in the bottom sheet layout.
     * If the Parking is `null`, a loading layout is displayed.
     */
    @SuppressLint("NotifyDataSetChanged")
    internal fun setSelectedParkingBottomSheetData(selectedParking: GraphitiParking?) {
        // Reset on every fill; only a vehicle click from this list sets it again.
        mLastSelectedParkingId = null

        val parkingFrame: View? = mSelectedParkingBottomSheetLayout?.findViewById(R.id.parking_frame)
        val loadingLayout: View? = mSelectedParkingBottomSheetLayout?.findViewById(R.id.loading_layout)

        // A null parking shows the loading layout. INVISIBLE keeps the frame's size so the sheet
        // does not jump.
        if (selectedParking == null) {
            loadingLayout?.visibility = View.VISIBLE
            parkingFrame?.visibility = View.INVISIBLE
        } else {
            loadingLayout?.visibility = View.GONE
            parkingFrame?.visibility = View.VISIBLE

            val close: View? = mSelectedParkingBottomSheetLayout?.findViewById(R.id.close)
            val parkingName: TextView? = mSelectedParkingBottomSheetLayout?.findViewById(R.id.parking_name)
            parkingName?.visibility = View.GONE

            close?.setOnClickListener {
                closeSelectedParkingBottomSheet()
            }

            selectedParking.name?.let {
                parkingName?.visibility = View.VISIBLE
                parkingName?.text = it
            }

            val recyclerView: RecyclerView? = mSelectedParkingBottomSheetLayout?.findViewById(R.id.parking_details_recycler_view)
            // The adapter, layout manager and decorations are created on the first fill only.
            // Later fills reuse them, so dividers and sticky headers are not added twice.
            var adapter = recyclerView?.adapter as? VehiclesInParkingAdapter

            // setup the recycler view
            if (adapter == null) {
                // Only this first-time path adds decorations, since addItemDecoration adds another
                // one on every call.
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
            adapter.mListener = object : VehiclesInParkingAdapter.VehiclesInParkingListener {

                override fun onAddressClicked(parking: GraphitiParking?) {
                    parking?.let {
                        MapHelper.openGoogleMapsIntent(
                            this@FreeFloatingDashboardActivity,
                            MapHelper.getMapLatLngFromSDKLocation(it.navigationalPosition ?: it.center),
                            it.name
                        )
                    }
                }

                // Opening a vehicle from the list hides the parking sheet by force. It remembers
                // the parking so hiding the vehicle sheet returns to it.
                override fun onVehicleClicked(vehicle: GraphitiVehicle) {
                    // Closing first makes room for the vehicle sheet.
                    closeSelectedParkingBottomSheet(true)
                    val id = vehicle.id ?: return
                    val selectedParking = selectedParking
                    removeLastSelectedMarker()
                    // Set after closing, which clears any earlier value through this method's
                    // reset on the next fill.
                    mLastSelectedParkingId = selectedParking.id
                    onShowSelectedVehicleBottomSheet(id)
                }
            }
            // The listener is replaced on every fill so its lambdas capture the parking now shown.
            adapter.setParking(selectedParking)
            // A running booking's return-area rules go to the adapter; without a booking, null
            // clears earlier rules.
            val areas = mCurrentVehicleBooking?.returnRequirements?.areas
            if (areas != null) {
                adapter.setAllowedReturnAreas(areas)
            } else {
                adapter.setAllowedReturnAreas(null)
            }
            adapter.notifyDataSetChanged() // TODO maybe this should be optimized so that not always the whole data set is notified as changed
            recyclerView?.scrollToPosition(0)
        }
    }

    /**
     * Collapse/close the bottom bottom sheet containing the selected [Parking]
     * @param forceClose Whether to close the bottom sheet also when it's not hideable
     * @return Whether or not the bottom sheet was actually hidden.
     */
    internal fun closeSelectedParkingBottomSheet(forceClose: Boolean? = false): Boolean {
        // forceClose makes the sheet hideable before testing, so a forced call can always hide it
        // from a settled state.
        if (forceClose == true) {
            mSelectedParkingBottomSheetBehavior?.isHideable = true
        }
        // Check if the parking details are actually interactable as BottomSheetBehavior
        if (mSelectedParkingBottomSheetBehavior?.isHideable == false) {
            return false
        }
        // Checks the exact settled states only. A sheet that is dragging or settling is left alone
        // and false is returned.
        val isExpandedOrDraggingExpanded: Boolean =
            (mSelectedParkingBottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED)
        val isCollapsedOrDraggingCollapsed: Boolean =
            (mSelectedParkingBottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED)
        // Returns true only when this call actually asked the sheet to hide.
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
        // Handles hiding the parking sheet and keeps the map's bottom padding in step while the
        // sheet moves.
        return object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // On hide, a selected parking marker gets its normal icon back.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Marker has to be restored
                    if (mLastSelectedMarker?.tag is GraphitiParking) {
                        removeLastSelectedMarker()
                    }
                    // after parking details fragment has been hidden, start an update or refresh of the user status
                    if (mLastSelectedParkingId == null) {
                        // Skipped when the sheet was hidden to show a vehicle from its list, where
                        // the vehicle sheet takes over.
                        loadUserStatus()
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Padding follows only a user drag or the settle animation, not setState calls
                // that jump straight to a state.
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
        // Maps the sheet's slide offset to a bottom map padding. For collapsed 1200 and expanded
        // 1600, offset 0.5 gives 0.5 × 400 + 1200 = 1400 px.
        val delta: Int = expandedHeight - collapsedHeight
        var i_offset: Float = offset
        var i_collapsedHeight: Int = collapsedHeight
        var i_delta: Int = delta
        // Between hidden and collapsed, the range becomes 0 to collapsedHeight. For example,
        // offset -0.25 gives i_offset 0.75, so the padding is 0.75 × 1200 + 0 = 900 px.
        if (offset <= 0) {
            // short circuit sheet in process of being hidden
            i_offset = 1 + offset
            i_collapsedHeight = 0
            i_delta = collapsedHeight
        }
        // With offset 0 both branches give collapsedHeight. The hidden-side formula gives 1 ×
        // collapsedHeight + 0, so the curve is continuous.
        val padding = (i_offset * i_delta).roundToInt() + i_collapsedHeight
        mGoogleMap?.setPadding(
            mDefaultMapPaddingHorizontal,
            mDefaultMapPaddingTop,
            mDefaultMapPaddingHorizontal,
            padding - heightCorrection
        )
        // Re-centres on the selected marker after each padding change so it stays visible above
        // the sheet.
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
        // Stored before the request so the sheet, the reservation and the booking all use the mode
        // the data was loaded for.
        this.mIsCurrentVehicleSelectedPrivateMode = isPrivate

        // close parking details bottom sheet
        closeSelectedParkingBottomSheet()

        // Shows the spinner only when a different vehicle is loading, so refreshing the same
        // vehicle keeps its data on screen.
        showLoadingForSelectedVehicleIfNeeded(selectedVehicleId)

        // An expanded sheet stays expanded, and any other state, including hidden, becomes
        // collapsed.
        if (mSelectedVehicleBottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            // show vehicle bottom sheet
            mSelectedVehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            mSelectedVehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }

        // call GraphitiAPI to get all the necessary info
        val p = ParamsForGraphitiCallBuilder()

        // Asks for every field the sheet displays, plus the car provisioning used to decide
        // whether the mode switch is offered.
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
        // commercial_access and private_access decide in setSelectedVehicleBottomSheetData whether
        // the mode card is shown.
        p.setFields("car_provisionings", listOf("id", "commercial_access", "private_access"))
        p.setExtraFields("cars", listOf("location", "distance", "pricing", "vehicle_usage_instructions_url"))

        // Only an available vehicle is returned, and the request filters by this single vehicle
        // id.
        p.setFilter("available", null, true)
        // Without a known location the LatLng keeps its default values and is still sent as
        // center_position.
        val latLng = de.torralix.fleetbutler_sdk.models.LatLng()
        mLastKnownLocation?.let {
            latLng.lat = it.latitude.toFloat()
            latLng.lng = it.longitude.toFloat()
        }

        p.setFilter("center_position", null, latLng.toJSON())
        p.setFilter("id", null, selectedVehicleId) // only get the current vehicle

        // Includes features, insurances, legal documents, reservations and running bookings, so
        // one response fills the whole sheet.
        p.setInclude(listOf("car_features", "car_provisioning.insurances", "legal_documents", "reservations", "bookings"))

        p.setFields("reservations", listOf("id", "from", "until", "is_private"))
        p.setFields("tariffs", listOf("id", "to_pay_per_period", "base_fee", "per_period_duration"))

        p.setExtraFields(
            "bookings",
            listOf("real_time_pricing", "car_state", "device_data", "return_requirements")
        )
        // Only running bookings are included, which then switches the sheet to the rental view.
        p.setFilter("bookings.running", null, "true")

        // from is now and until is exactly one minute later. Both go out as filters with
        // planned_distance 1 and the mode, next to the pricing extra field.
        val from = Calendar.getInstance()
        val until = from.clone() as Calendar

        // clone() keeps from unchanged while until is moved.
        until.add(Calendar.MINUTE, 1)
        p.setFilter("from", null, from)
        p.setFilter("until", null, until)
        p.setFilter("planned_distance", null, 1)
        p.setFilter("is_private", null, this.mIsCurrentVehicleSelectedPrivateMode)

        // The callback receives showMarkerOnMap and passes the vehicle on to
        // setSelectedVehicleBottomSheetData.
        Api.GraphitiApi().getGraphitiCallResults(
            this, GraphitiGenericArrayResponse(GraphitiVehicle::class.java).classType,
            listOf("cars"), p.export(),
            FreeFloatingDashboardVehicleBottomSheetCallback(this, showMarkerOnMap)
        )
    }

    /**
     * If the previous call does not return the details of the same vehicle which was searched for, the loading animation is shown.
     * This is done to prevent unnecessary loading.
     */
    private fun showLoadingForSelectedVehicleIfNeeded(selectedVehicleId: String) {
        // Hides the previous vehicle's content and its action buttons while loading, so a tap
        // during loading cannot act on the old vehicle.
        val vehicleFrame: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.vehicle_frame)
        val progressBar: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.progress)

        // A null last vehicle counts as different, so the first selection always shows the
        // spinner.
        if (mLastSelectedVehicle == null || mLastSelectedVehicle?.id != selectedVehicleId) {
            // show progress indicator only if vehicle id is different
            progressBar?.visibility = View.VISIBLE
            vehicleFrame?.visibility = View.GONE
            mSelectedVehicleActionsBottomSheetLayout?.visibility = View.GONE
        }
    }

    // code to handle the selected vehicle's bottom sheets
    internal fun setSelectedVehicleBottomSheetData(selectedMapVehicle: GraphitiVehicle) {
        //save the vehicle to the marker
        mLastSelectedMarker?.tag = selectedMapVehicle
        // Storing the vehicle here is what later actions (reserve, start, navigate, pricing) read.
        mLastSelectedVehicle = selectedMapVehicle

        // init all views
        // layouts
        val vehicleFrame: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.vehicle_frame)
        val progress: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.progress)
        val fuelLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.fuel_layout)
        val priceLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.price_layout)
        val featuresLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.features_layout)
        val insurancesLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.insurances_layout)
        val distanceLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.distance_layout)
        val usageInstructionsLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.usage_instructions_layout)
        val reportProblemLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.report_problem_layout)
        val legalDocsLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.legal_docs_layout)
        val navigationLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.navigation_layout)
        val runningRentalLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.running_rental_layout)
        val coveredDistanceLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.covered_distance_layout)
        // data holders
        val image: ImageView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.image)
        val model: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.model)
        val license: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.license)
        val fuelLevel: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.fuel_level)
        val fuelTitle: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.fuel_title)
        val fuelIcon: ImageView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.fuel_level_icon)
        val priceText: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.price_text)
        val priceTextBaseFee: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.price_base_fee)
        val priceTextKm: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.price_km)
        val distance: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.distance_value)
        val changeModeLayout: View? = mSelectedVehicleBottomSheetLayout?.findViewById(R.id.change_mode)
        val changeModeButtonTitle: TextView? = mSelectedVehicleBottomSheetLayout?.findViewById<TextView>(R.id.change_mode_button_title)


        // show vehicle action buttons and default state
        mSelectedVehicleBottomSheetBehavior?.isHideable = true
        // Every fill starts from the plain available-vehicle layout: rental rows hidden, reserve
        // and start-rental buttons. Reservation and booking blocks below then change what applies.
        vehicleFrame?.visibility = View.VISIBLE
        progress?.visibility = View.GONE
        mSelectedVehicleActionsBottomSheetLayout?.visibility = View.VISIBLE
        runningRentalLayout?.visibility = View.GONE
        coveredDistanceLayout?.visibility = View.GONE

        // default button states
        setSecondaryButtonState(EnumSecondaryButtonState.RESERVE_VEHICLE)
        // Each state call rewires the button's click handler, so the defaults must come before the
        // reservation or booking branches change them.
        setPrimaryButtonState(EnumPrimaryButtonState.START_RENTAL)

        // init UI
        image?.let {
            // A missing image URL leaves the ImageView showing whatever it showed before.
            if (selectedMapVehicle.image?.mediumUrl != null) {
                PrintHelper.picture(this,
                    selectedMapVehicle.image?.mediumUrl ?: "", it, 0, false)
            }
        }

        // A dash stands in for a missing label or licence.
        model?.text = selectedMapVehicle.label ?: "-"

        license?.text = selectedMapVehicle.license ?: "-"

        // change booking mode (commercial/private)
        changeModeLayout?.visibility = if ((selectedMapVehicle.carProvisioning?.commercialAccess != null && selectedMapVehicle.carProvisioning?.commercialAccess != EnumProvisioningAccess.NONE)
            && (selectedMapVehicle.carProvisioning?.privateAccess != null && selectedMapVehicle.carProvisioning?.privateAccess != EnumProvisioningAccess.NONE)) View.VISIBLE else View.GONE

        // Shows the mode currently selected for this sheet, not the map's default mode.
        changeModeButtonTitle?.text = if (mIsCurrentVehicleSelectedPrivateMode) getString(R.string.booking_scope_private) else getString(R.string.booking_scope_commercial)

        // The handler is set even when the card is hidden; the card only shows when both
        // commercial and private access exist and neither is NONE.
        changeModeLayout?.setOnClickListener {
            onSelectBookingMode(selectedMapVehicle.id)
        }

        // Re-enabled on each fill; showReservationRemainingTimeView disables it again for reserved
        // vehicles.
        changeBookingModeAvailability(true)

        // pricing
        val pricing = selectedMapVehicle.pricing

        // Without pricing the whole price block is hidden, though its click handler is still set.
        priceLayout?.visibility = if (pricing == null) View.GONE else View.VISIBLE

        priceText?.visibility = View.GONE
        // With a formatted total, the text reads the localized "from" word followed by the amount.
        pricing?.totalToPay?.formatted?.let {
            priceText?.text = String.format(Locale.getDefault(),
                "%s %s",
                getString(R.string.common_from),
                it)
            priceText?.visibility = View.VISIBLE
        }

        priceTextBaseFee?.visibility = View.GONE
        // A base fee of 0 cents, or with no cents value, stays hidden.
        pricing?.baseFee?.let { baseFee ->
            if ((baseFee.cents ?: 0) != 0) {
                priceTextBaseFee?.text =
                    getString(R.string.vehicle_bottom_sheet_included_starting_fee_text,
                        baseFee.formatted)
                priceTextBaseFee?.visibility = View.VISIBLE
            }
        }

        priceTextKm?.visibility = View.GONE
        // PrintHelper builds the per-distance line; null hides it.
        val pricingKmInfoString = PrintHelper.getPricingKmInfoString(this, pricing)
        if (pricingKmInfoString != null) {
            priceTextKm?.text = pricingKmInfoString
            priceTextKm?.visibility = View.VISIBLE
        }

        priceLayout?.setOnClickListener {
            showPricingDetails()
        }

        // fuel and battery level
        fuelLayout?.visibility = if (selectedMapVehicle.fuelLevel == null) View.GONE else View.VISIBLE

        // With fuelLevel 80 this shows "80%". Without a value the "- " placeholder is formatted,
        // though the layout is hidden then.
        fuelLevel?.text = String.format(
            Locale.getDefault(),
            "%s%%",
            selectedMapVehicle.fuelLevel ?: "- "
        )

        // Electric vehicles show the battery title and charge icon; every other fuel type uses its
        // fuel-type name and the combustion icon.
        fuelTitle?.text =
            if (selectedMapVehicle.fuelType == EnumFuelType.ELECTRIC)
                getString(R.string.vehicle_bottom_sheet_battery_title)
            else PrintHelper.fuelType(this, selectedMapVehicle.fuelType)

        fuelIcon?.setImageDrawable(ContextCompat.getDrawable(this,
            if (selectedMapVehicle.fuelType == EnumFuelType.ELECTRIC)
                R.drawable.ic_charge_level_full
            else
                R.drawable.ic_fuel_combustion))

        // distance
        distanceLayout?.visibility = View.GONE
        // The distance row appears only when the response has a formatted distance.
        selectedMapVehicle.distance?.formatted?.let {
            distance?.text = it
            distanceLayout?.visibility = View.VISIBLE
        }

        // navigation
        navigationLayout?.setOnClickListener {
            navigateToSelectedVehicle()
        }


        // car features
        featuresLayout?.visibility = View.GONE
        // An empty feature list hides the row; otherwise the title shows the count and a tap opens
        // the list.
        selectedMapVehicle.carFeatures?.let { carFeatures ->
            if (carFeatures.size > 0) {
                featuresLayout?.visibility = View.VISIBLE
                featuresLayout?.findViewById<TextView>(R.id.car_features_title)?.text =
                    getString(R.string.pre_booking_car_features_text, carFeatures.size)
                featuresLayout?.setOnClickListener {
                    val intent = Intent(this, CarFeaturesActivity::class.java)
                    intent.putParcelableArrayListExtra("ARGUMENT_CAR_FEATURES", ArrayList(carFeatures))
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
                }
            }
        }

        // car insurances
        insurancesLayout?.visibility = View.GONE
        // The row is shown only when CarHelper returns a sorted list; null hides it.
        selectedMapVehicle.carProvisioning?.insurances?.let { insurances ->
            val sortedInsurancesList =
                CarHelper.getSortedInsurancesList(this,
                    insurances)
            if (sortedInsurancesList != null) {
                insurancesLayout?.visibility = View.VISIBLE
                insurancesLayout?.setOnClickListener {
                    val intent = Intent(this, InsuranceDetailsActivity::class.java)
                    intent.putParcelableArrayListExtra("ARGUMENT_INSURANCES_LIST", sortedInsurancesList)
                    intent.putExtra("ARGUMENT_INSURANCE_TITLE", getString(R.string.vehicle_bottom_sheet_insurance_title))
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
                }
            }
        }

        // usage instructions
        usageInstructionsLayout?.visibility =
            if (selectedMapVehicle.vehicleUsageInstructionsUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The handler is set even when the row is hidden for a null or empty URL.
        usageInstructionsLayout?.setOnClickListener {
            WebRoutesHelper.openUrlInChromeTab(this, selectedMapVehicle.vehicleUsageInstructionsUrl, false, false)
        }

        // report problem
        reportProblemLayout?.visibility = View.GONE
        // Hidden by default and shown only for a running booking below.
        reportProblemLayout?.setOnClickListener {
            showProblemReport()
        }

        // legal docs
        legalDocsLayout?.visibility = View.GONE
        // The documents screen gets the legal documents combined with the provisioning's
        // insurances as attachments.
        selectedMapVehicle.legalDocuments?.let { legalDocuments ->
            if (legalDocuments.size > 0) {
                legalDocsLayout?.visibility = View.VISIBLE
                legalDocsLayout?.setOnClickListener {
                    val intent = Intent(this, LegalDocumentsActivity::class.java)
                    intent.putParcelableArrayListExtra("ARGUMENT_LEGAL_DOCUMENTS",
                        CarHelper.getAttachmentsList(this, legalDocuments, selectedMapVehicle.carProvisioning?.insurances))
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
                }
            }
        }

        // check for active reservation; shown at once only when the sheet is collapsed or expanded
        selectedMapVehicle.reservations?.let { reservations ->
            if (reservations.isNotEmpty()) {
                // Only the first reservation is used.
                mCurrentVehicleReservation = reservations.first()
                // When the sheet is not settled collapsed or expanded, the timer view is shown
                // after 200 ms, once the sheet has had time to settle.
                if ((mSelectedVehicleBottomSheetBehavior == null)
                    || (mSelectedVehicleBottomSheetBehavior?.state != BottomSheetBehavior.STATE_COLLAPSED
                            && mSelectedVehicleBottomSheetBehavior?.state != BottomSheetBehavior.STATE_EXPANDED)) {
                    // The delayed post is not cancelled if the sheet closes within those 200 ms.
                    Handler(Looper.getMainLooper()).postDelayed({ showReservationRemainingTimeView(reservations.first()) }, 200)
                } else {
                    showReservationRemainingTimeView(reservations.first())
                }
            } else {
                hideReservationRemainingTimeView()
            }
        } ?: hideReservationRemainingTimeView()
        // check for active booking
        if ((selectedMapVehicle.bookings?.isNotEmpty()) == true) {
            // The report-problem row is offered only while a booking runs.
            reportProblemLayout?.visibility = View.VISIBLE
            // The first running booking becomes the current one, and the vehicle is attached to
            // it. This gives initializeConnectionHelper and the rental icon the car data they
            // need.
            mCurrentVehicleBooking = selectedMapVehicle.bookings?.first()
            // Sets the vehicle on the booking before switching the view, because the switch reads
            // it.
            mCurrentVehicleBooking?.vehicle = selectedMapVehicle
            mCurrentVehicleBooking?.let {
                switchToBookingViewOnVehicleBottomSheet(
                    it
                )
            }
        }
    }

    /**
     * Offers the two booking scopes and reloads the sheet in the chosen mode. A null vehicle id
     * does nothing.
     */
    private fun onSelectBookingMode(vehicleId: String?) {
        vehicleId ?: return
        MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog).apply {
            setTitle(R.string.pre_booking_usage_type_label)
            // Index 1 is private and index 0 is commercial, so the current mode is pre-checked.
            setSingleChoiceItems(R.array.booking_scope_entries_array, if (mIsCurrentVehicleSelectedPrivateMode) 1 else 0) { dialog, which ->
                mIsCurrentVehicleSelectedPrivateMode = which == 1
                // Reloading also reprices the vehicle for the new mode. A vehicle not available in
                // that mode gets no result.
                onShowSelectedVehicleBottomSheet(vehicleId, mIsCurrentVehicleSelectedPrivateMode)
                dialog.dismiss()
            }
            show()
        }
    }

    /**
     * Unlike the parking version this also hides a sheet that is settling. A running booking makes
     * the sheet non-hideable, so only a forced call closes it then.
     */
    internal fun closeSelectedVehicleBottomSheet(forceClose: Boolean? = false): Boolean {
        if (forceClose == true) {
            mSelectedVehicleBottomSheetBehavior?.isHideable = true
        }
        // Returns false when the sheet is locked, was already hidden, or is being dragged.
        if (mSelectedVehicleBottomSheetBehavior?.isHideable == false) {
            // Don't close the sheet if it isn't hideable
            return false
        } else if (mSelectedVehicleBottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED ||
                mSelectedVehicleBottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED ||
                mSelectedVehicleBottomSheetBehavior?.state == BottomSheetBehavior.STATE_SETTLING) {
            mSelectedVehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
            return true
        }
        return false
    }

    /**
     * Keeps the actions sheet tied to the vehicle sheet and cleans up selection state once the
     * vehicle sheet hides.
     */
    private fun getSelectedVehicleBottomSheetCallback(): BottomSheetBehavior.BottomSheetCallback {
        return object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Hiding clears the vehicle selection, resets the reservation view and reloads the
                // user status. When the vehicle came from a parking list, that parking marker and
                // sheet are reopened.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Only remove the last selected marker if it belongs to a vehicle
                    if (mLastSelectedMarker?.tag is GraphitiVehicle) {
                        removeLastSelectedMarker()
                    }
                    mLastSelectedVehicle = null
                    hideReservationRemainingTimeView()
                    loadUserStatus()
                    // mParkingMarkersArray[parkingId] may be null; selectParkingMarkerOnMap still
                    // opens the sheet from the id.
                    mLastSelectedParkingId?.let { parkingId -> selectParkingMarkerOnMap(mParkingMarkersArray[parkingId], null) }
                }
                // Compares newState for collapsed but the behaviour's current state for expanded.
                // In both cases the actions sheet is collapsed and locked so it cannot be swiped
                // away while a vehicle is shown.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED ||
                        mSelectedVehicleBottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
                    // Collapsing comes before locking, so the actions sheet is visible before it
                    // stops being hideable.
                    mSelectedVehicleActionsBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                    mSelectedVehicleActionsBottomSheetBehavior?.isHideable = false
                } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Made hideable first, because a BottomSheetBehavior only enters the hidden
                    // state when it is hideable.
                    mSelectedVehicleActionsBottomSheetBehavior?.isHideable = true
                    mSelectedVehicleActionsBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                if (mSelectedVehicleBottomSheetBehavior?.state == BottomSheetBehavior.STATE_DRAGGING ||
                        mSelectedVehicleBottomSheetBehavior?.state == BottomSheetBehavior.STATE_SETTLING) {
                    // Falls back to 384 dp (96 × 4) for peek and 500 dp for the expanded height
                    // when either is unknown.
                    val bottomSheetPeekHeight = mSelectedVehicleBottomSheetBehavior?.peekHeight
                            ?: PrintHelper.dpToPx(96 * 4)
                    val bottomSheetExpandedHeight = mSelectedVehicleBottomSheetLayout?.height
                            ?: PrintHelper.dpToPx(500)
                    // A fixed 72 dp (18 × 4) is taken off the computed padding. For example, 1400
                    // px at 3x density gives 1400 − 216 = 1184 px.
                    setMapBottomPadding(slideOffset, bottomSheetPeekHeight, bottomSheetExpandedHeight,
                            PrintHelper.dpToPx(18 * 4))
                }
            }
        }
    }

    /**
     * Only stores the location; the map is not moved.
     */
    private fun getOnLocationListener(): OnLocationListener {
        return OnLocationListener { location ->
            if (!isFinishing) {
                // Fixes arriving while the activity is finishing are dropped.
                mLastKnownLocation = location
            }
        }
    }

    /**
     * Reserves the selected vehicle in the sheet's mode. It stops early when LocationManagerHelper
     * reports location not ready.
     */
    private fun reserveVehicle() {
        if (!LocationManagerHelper.isLocationReady(this)) return
        showGlobalProgress()
        // The progress HUD is shown before this check, so with no selected vehicle or id nothing
        // dismisses it.
        mLastSelectedVehicle?.let { vehicle ->
            vehicle.id?.let { vehicleId ->
                val requestParams = ParamsForGraphitiCallBuilder().apply {
                    setFields("reservations", listOf("id", "from", "until"))
                    setParams("reservation", "car_id", vehicleId)
                    setParams("reservation", "is_private", mIsCurrentVehicleSelectedPrivateMode)
                    setParams("reservation", "terms_acceptance", true)
                }.export()
                // Accepting the terms is sent as true with every reservation.
                Api.GraphitiApi().postGraphitiCallResults(this, GraphitiGenericResponse(VehicleReservation::class.java).classType, listOf("reservations"), requestParams,
                        object : Callback.GeneralCallback<GraphitiGenericResponse<VehicleReservation>>() {
                            override fun onSuccess(data: GraphitiGenericResponse<VehicleReservation>) {
                                super.onSuccess(data)
                                // The reservation is attached to the vehicle object, so later code
                                // reading mLastSelectedVehicle sees it.
                                data.data?.let { reservation ->
                                    mLastSelectedVehicle?.reservations = listOf(reservation)
                                }
                                // Showing the timer also switches the secondary button to cancel,
                                // extends the peek height and disables the mode switch.
                                data.data?.let {
                                    mCurrentVehicleReservation = it
                                    showReservationRemainingTimeView(it)
                                }
                                // The timer view has switched the secondary button to cancelling the
                                // reservation.
                                dismissGlobalProgress()
                            }

                            override fun onError(message: ErrorMessage?) {
                                super.onError(message)
                                dismissGlobalProgress()
                            }
                        })
            }
        }
    }

    /**
     * Deletes the current reservation by id. On success it hides the vehicle by force and reloads
     * both map data and user status, so the vehicle shows as available again.
     */
    private fun cancelReservation() {
        showGlobalProgress()
        // The progress HUD is shown before this check, so a missing reservation or id leaves it
        // showing.
        mCurrentVehicleReservation?.let { reservation ->
            reservation.id?.let { reservationId ->
                Api.GraphitiApi().deleteGraphitiCallResults(this, GraphitiGenericResponse(VehicleReservation::class.java).classType, "reservations", reservationId,
                        object : Callback.GeneralCallback<GraphitiGenericResponse<VehicleReservation>>() {
                            override fun onSuccess(data: GraphitiGenericResponse<VehicleReservation>) {
                                super.onSuccess(data)

                                // The selected vehicle marker is restored before the forced close,
                                // so the hidden callback finds no vehicle marker left to restore.
                                if (mLastSelectedMarker?.tag is GraphitiVehicle) {
                                    removeLastSelectedMarker()
                                }
                                mLastSelectedVehicle = null
                                closeSelectedVehicleBottomSheet(true)
                                // The success path does not dismiss the HUD itself; the reload
                                // requests that follow run with progress.
                                loadMapData()
                                loadUserStatus()
                            }

                            override fun onError(message: ErrorMessage?) {
                                super.onError(message)
                                dismissGlobalProgress()
                            }
                        })
            }
        }
    }

    /**
     * Opens the purchase confirmation for the selected vehicle in the sheet's mode. A confirmed
     * booking comes back in onConfirmPurchaseResult.
     */
    private fun startBooking() {
        if (!LocationManagerHelper.isLocationReady(this)) return
        mLastSelectedVehicle?.let { vehicle ->
            val bookVehicleIntent = Intent(this, ConfirmPurchaseActivity::class.java)
            // The FREE_FLOATING_BOOKING context tells ConfirmPurchaseActivity which flow to run.
            bookVehicleIntent.putExtra("ARGUMENT_CONFIRMATION_CONTEXT", ConfirmPurchaseActivity.EnumConfirmationContext.FREE_FLOATING_BOOKING)
            bookVehicleIntent.putExtra("ARGUMENT_VEHICLE", vehicle)
            bookVehicleIntent.putExtra("ARGUMENT_IS_PRIVATE", mIsCurrentVehicleSelectedPrivateMode)
            // overridePendingTransition after launch sets the slide-up animation for the opened
            // screen.
            confirmPurchaseActivityResultLauncher.launch(bookVehicleIntent)
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
        }
    }

    /**
     * Passes the running booking in its SDK form. The result is handled in onEndBookingResult.
     */
    private fun endBooking() {
        mCurrentVehicleBooking?.let {
            // The end screen takes the SDK Booking type, so the GraphitiBooking is converted
            // first.
            val sdkBookingFromGraphitiBooking = GraphitiModelsHelper.getSdkBookingFromGraphitiBooking(it)
            val endBookingIntent = Intent(this, EndBookingActivity::class.java)
            endBookingIntent.putExtra("ARGUMENT_BOOKING", sdkBookingFromGraphitiBooking)
            endBookingIntent.putExtra("ARGUMENT_IS_FREE_FLOATING", true)
            endBookingActivityResultLauncher.launch(endBookingIntent)
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
        }
    }

    /**
     * Fetches the running booking again for its confirmation id, then opens the stopover screen.
     * Nothing opens if the booking has no confirmation id.
     */
    private fun intermediateAction() {
        mLastSelectedVehicle?.let { vehicle ->
            vehicle.bookings?.getOrNull(0)?.let { vehicleBooking ->
                vehicleBooking.id?.let { bookingId ->
                    showGlobalProgress()
                    // The HUD is dismissed on both success and error before anything is launched.
                    Api.getInstance().getBooking(this, bookingId, object : Callback.GeneralCallback<GraphitiBooking>() {
                        override fun onSuccess(data: GraphitiBooking) {
                            super.onSuccess(data)
                            dismissGlobalProgress()
                            // The URL is built from the backend scheme and domain of
                            // Api.getInstance() plus the confirmation id.
                            data.confirmationId?.let { confirmationId ->
                                val intent = Intent(this@FreeFloatingDashboardActivity, IntermediateActionsLauncherActivity::class.java)
                                // URL is the API endpoint of the selected backend followed by
                                // /bookings/direktanmietung/ and the confirmation id.
                                intent.putExtra(IntermediateActionsLauncherActivity.ARGUMENT_INTERMEDIATE_ACTION_URL, "${Api.getInstance().backendScheme}://${Api.getInstance().backendDomain}/api/bookings/direktanmietung/${confirmationId}")
                                // When that screen returns, the launcher reloads the user status.
                                mIntermediateActionLauncherActivityResultLauncher?.launch(intent)
                            }
                        }

                        override fun onError(message: ErrorMessage?) {
                            super.onError(message)
                            dismissGlobalProgress()
                        }
                    })
                }
            }
        }
    }

    /**
     * Works like intermediateAction, but the ARGUMENT_PROBLEM_REPORT flag makes the same screen
     * open for a problem report.
     */
    private fun showProblemReport() {
        mLastSelectedVehicle?.let { vehicle ->
            vehicle.bookings?.getOrNull(0)?.let { vehicleBooking ->
                vehicleBooking.id?.let { bookingId ->
                    showGlobalProgress()
                    Api.getInstance().getBooking(this, bookingId, object : Callback.GeneralCallback<GraphitiBooking>() {
                        override fun onSuccess(data: GraphitiBooking) {
                            super.onSuccess(data)
                            dismissGlobalProgress()
                            data.confirmationId?.let { confirmationId ->
                                val intent = Intent(this@FreeFloatingDashboardActivity, IntermediateActionsLauncherActivity::class.java)
                                intent.putExtra(IntermediateActionsLauncherActivity.ARGUMENT_PROBLEM_REPORT, true)
                                intent.putExtra(IntermediateActionsLauncherActivity.ARGUMENT_INTERMEDIATE_ACTION_URL, "${Api.getInstance().backendScheme}://${Api.getInstance().backendDomain}/api/bookings/direktanmietung/${confirmationId}")
                                mIntermediateActionLauncherActivityResultLauncher?.launch(intent)
                            }
                        }

                        override fun onError(message: ErrorMessage?) {
                            super.onError(message)
                            dismissGlobalProgress()
                        }
                    })
                }
            }
        }
    }

    /**
     * Builds a minimal SDK Car holding only id and pricing for the tariff screen.
     */
    private fun showPricingDetails() {
        val car = Car().apply {
            // The vehicle id string is turned into an Int for the SDK Car.
            id = mLastSelectedVehicle?.id?.toInt()
            pricing = mLastSelectedVehicle?.pricing
        }
        val intent = Intent(this, TariffsActivity::class.java)
        intent.putExtra("ARGUMENT_CAR", car)
        // Passes the map's mode, not the mode chosen in the sheet.
        intent.putExtra("ARGUMENT_IS_PRIVATE", mIsPrivate)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
    }

    /**
     * Starts navigation to the selected vehicle's last reported location.
     */
    private fun navigateToSelectedVehicle() {
        MapHelper.navigateWithGoogleMaps(this, MapHelper.getMapLatLngFromSDKLocation(mLastSelectedVehicle?.location), true)
    }

    /**
     * Each state sets text, colours and a new click handler on the same button, so the last call
     * wins.
     */
    private fun setSecondaryButtonState(state: EnumSecondaryButtonState) {
        val button = mSelectedVehicleActionsBottomSheetLayout?.findViewById<MaterialButton>(R.id.secondary_action_button)
        // Every state makes the button visible again after hideSecondaryButton.
        button?.visibility = View.VISIBLE
        when (state) {
            EnumSecondaryButtonState.RESERVE_VEHICLE -> {
                button?.text = getString(R.string.vehicle_bottom_sheet_reserve_button_title)
                button?.setTextColor(ContextCompat.getColorStateList(this, R.color.colorAccent))
                button?.setStrokeColor(ContextCompat.getColorStateList(this, R.color.colorAccent))
                button?.setOnClickListener {
                    reserveVehicle()
                }
            }
            EnumSecondaryButtonState.CANCEL_RESERVATION -> {
                button?.text = getString(R.string.common_cancel)
                button?.setTextColor(ContextCompat.getColorStateList(this, R.color.colorPerfectRed))
                button?.setStrokeColor(ContextCompat.getColorStateList(this, R.color.colorPerfectRed))
                button?.setOnClickListener {
                    // Cancelling needs a yes in the dialog; no only dismisses it.
                    MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog)
                            .setTitle(getString(R.string.vehicle_bottom_sheet_cancel_reservation_title))
                            .setMessage(getString(R.string.vehicle_bottom_sheet_cancel_reservation_message))
                            .setPositiveButton(getString(R.string.common_yes)) { _, _ ->
                                cancelReservation()
                            }
                            .setNegativeButton(getString(R.string.common_no)) { dialog, _ ->
                                dialog.cancel()
                            }
                            .show()
                }
            }
            EnumSecondaryButtonState.STOPOVER -> {
                button?.text = getString(R.string.booking_intermediate_action_button_title)
                button?.setTextColor(ContextCompat.getColorStateList(this, R.color.colorAccent))
                button?.setStrokeColor(ContextCompat.getColorStateList(this, R.color.colorAccent))
                button?.setOnClickListener {
                    intermediateAction()
                }
            }
        }
    }

    /**
     * Used during a booking when the device does not support a stopover lock.
     */
    private fun hideSecondaryButton() {
        mSelectedVehicleActionsBottomSheetLayout?.findViewById<MaterialButton>(R.id.secondary_action_button)?.visibility = View.GONE
    }

    /**
     * Unlike the secondary button, this one is never hidden; it switches only between start and
     * finish.
     */
    private fun setPrimaryButtonState(state: EnumPrimaryButtonState) {
        val button = mSelectedVehicleActionsBottomSheetLayout?.findViewById<MaterialButton>(R.id.primary_action_button)
        when (state) {
            EnumPrimaryButtonState.START_RENTAL -> {
                button?.text = getString(R.string.vehicle_bottom_sheet_start_rental_button_title)
                button?.setOnClickListener {
                    startBooking()
                }
            }
            EnumPrimaryButtonState.FINISH_RENTAL -> {
                button?.text = getString(R.string.vehicle_bottom_sheet_finish_rental_button_title)
                button?.setOnClickListener {
                    endBooking()
                }
            }
        }
    }

    /**
     * Toggles the sheet between its reservation form and normal form. The extended form uses a 448
     * dp peek and cannot be swiped away, so a reserved vehicle stays visible; the normal form uses
     * 384 dp and is hideable.
     */
    private fun setSelectedVehicleBottomSheetPeekHeight(isExtendedHeight: Boolean) {
        mSelectedVehicleBottomSheetBehavior?.peekHeight = PrintHelper.dpToPx(if (isExtendedHeight) 448 else 384)
        mSelectedVehicleBottomSheetBehavior?.isHideable = !isExtendedHeight
    }

    /**
     * The extended bottom padding of 120 dp leaves room for the reservation bubble above the
     * action buttons; otherwise it is 56 dp.
     */
    private fun setSelectedVehicleBottomSheetBottomPadding(isExtendedHeight: Boolean) {
        mSelectedVehicleBottomSheetLayout?.findViewById<ConstraintLayout>(R.id.frame)?.setPadding(
            0, 0, 0, PrintHelper.dpToPx(if (isExtendedHeight) 120 else 56)
        )
    }

    /**
     * Switches the sheet into reserved mode and starts a countdown to the reservation's end. A
     * reservation without an until time changes nothing.
     */
    fun showReservationRemainingTimeView(vehicleReservation: VehicleReservation) {
        val endTimeMs = vehicleReservation.until?.timeInMillis ?: return

        // Set before the early-return-free remainder, so the button offers cancel as soon as the
        // timer shows.
        setSecondaryButtonState(EnumSecondaryButtonState.CANCEL_RESERVATION)

        val remainingTimeView = mSelectedVehicleActionsBottomSheetLayout?.findViewById<TextView>(R.id.reservation_remaining_time)
        val reservationRemainingTimeView = mSelectedVehicleActionsBottomSheetLayout?.findViewById<BubbleLayout>(R.id.reservation_time)

        // Points the bubble arrow at two thirds of the width. A 1080 px wide screen gives 720 px.
        reservationRemainingTimeView?.setArrowPosition(PrintHelper.getDisplayWidth(this, false) / 1.5f)
        reservationRemainingTimeView?.visibility = View.VISIBLE

        // For a reservation ending in 15 minutes this is 900000 ms; an until time already in the
        // past gives a negative value.
        val remainingTime = endTimeMs - Calendar.getInstance().timeInMillis

        // The previous countdown is cancelled first so two timers never write to the same text
        // view.
        mRemainingReservationTimer?.cancel()
        mRemainingReservationTimer =
            ReservationRemainingTimer(remainingTimeView, this, remainingTime).also { it.start() }

        // The sheet is locked open while reserved, since the extended peek also makes it
        // non-hideable.
        setSelectedVehicleBottomSheetPeekHeight(true)
        setSelectedVehicleBottomSheetBottomPadding(true)
        changeBookingModeAvailability(false)
    }

    /**
     * Only greys out and disables the card; its visibility is set elsewhere.
     */
    private fun changeBookingModeAvailability(isEnabled: Boolean) {
        val changeModeCard = mSelectedVehicleBottomSheetLayout?.findViewById<CardView>(R.id.change_mode)
        val changeModeTitle = mSelectedVehicleBottomSheetLayout?.findViewById<TextView>(R.id.change_mode_button_title)

        changeModeCard?.isEnabled = isEnabled
        changeModeCard?.setCardBackgroundColor(ContextCompat.getColor(this, if (isEnabled) R.color.colorLightLightGray else R.color.colorVeryLightGray))
        changeModeTitle?.setTextColor(ContextCompat.getColor(this, if (isEnabled) R.color.colorTextDark else R.color.colorLightGray))
    }

    /**
     * Undoes showReservationRemainingTimeView: reserve button, mode switch enabled, bubble hidden,
     * normal hideable peek, timer stopped.
     */
    fun hideReservationRemainingTimeView() {
        setSecondaryButtonState(EnumSecondaryButtonState.RESERVE_VEHICLE)
        changeBookingModeAvailability(true)
        mSelectedVehicleActionsBottomSheetLayout?.findViewById<BubbleLayout>(R.id.reservation_time)?.visibility = View.GONE

        setSelectedVehicleBottomSheetPeekHeight(false)
        setSelectedVehicleBottomSheetBottomPadding(false)
        // The timer reference is kept after cancel; the next showReservationRemainingTimeView
        // cancels it again before replacing it.
        mRemainingReservationTimer?.cancel()
    }

    /**
     * Turns the sheet into the running-rental view for the booking and connects to the vehicle.
     */
    private fun switchToBookingViewOnVehicleBottomSheet(vehicleBooking: GraphitiBooking) {
        // Connecting first registers this activity as listener, so onCarConnectionChanged can
        // trigger the replay-state update.
        initializeConnectionHelper(vehicleBooking)

        mSelectedVehicleBottomSheetLayout?.findViewById<View>(R.id.distance_layout)?.visibility = View.GONE
        mSelectedVehicleBottomSheetLayout?.findViewById<View>(R.id.price_layout)?.visibility = View.GONE

        // Called before the overrides below. It resets the secondary button, peek height and
        // hideability, which the booking view then changes again, so this order must be kept.
        hideReservationRemainingTimeView()

        val runningRentalLayout = mSelectedVehicleBottomSheetLayout?.findViewById<View>(R.id.running_rental_layout)
        runningRentalLayout?.visibility = View.VISIBLE
        mSelectedVehicleBottomSheetLayout?.findViewById<ImageView>(R.id.running_rental_icon)?.let { view ->
            view.setImageDrawable(CustomGraphicsProvider.vehicleRentalTicketIcon(this, vehicleBooking.vehicle?.vehicleType))
        }

        val costValueView = mSelectedVehicleBottomSheetLayout?.findViewById<TextView>(R.id.cost_value)
        costValueView?.visibility = View.GONE
        vehicleBooking.realTimePricing?.totalToPay?.formatted?.let {
            costValueView?.text = it
            costValueView?.visibility = View.VISIBLE
        }

        val rentalTimeView = mSelectedVehicleBottomSheetLayout?.findViewById<TextView>(R.id.rental_time_value)
        rentalTimeView?.visibility = View.GONE
        vehicleBooking.startedAt?.timeInMillis?.let {
            // Adds 65000 ms to the elapsed time before formatting. A rental started 10 minutes ago
            // gives 600000 + 65000 = 665000 ms.
            val durationMillis = Calendar.getInstance().timeInMillis - it + 65000
            rentalTimeView?.text = CalendarHelper.millisecondsToHoursTimeString(durationMillis)
            rentalTimeView?.visibility = View.VISIBLE
        }

        mSelectedVehicleBottomSheetLayout?.findViewById<View>(R.id.covered_distance_layout)?.visibility = View.VISIBLE
        val coveredDistanceView = mSelectedVehicleBottomSheetLayout?.findViewById<TextView>(R.id.covered_distance_value)
        // For km 12.5 this shows "12.5 km", and "- km" when it is missing.
        coveredDistanceView?.text = String.format(Locale.getDefault(), "%s km", vehicleBooking.realTimePricing?.km?.toString() ?: "-")

        // The stopover button appears only when the device data reports intermediate lock support;
        // otherwise the secondary button is hidden.
        if (vehicleBooking.deviceData?.supportsIntermediateLock == true) {
            setSecondaryButtonState(EnumSecondaryButtonState.STOPOVER)
        } else {
            hideSecondaryButton()
        }
        setPrimaryButtonState(EnumPrimaryButtonState.FINISH_RENTAL)

        // The 376 dp peek replaces the value set by hideReservationRemainingTimeView. Making the
        // sheet non-hideable means only a forced close removes it during a rental.
        mSelectedVehicleBottomSheetBehavior?.peekHeight = PrintHelper.dpToPx(376)
        mSelectedVehicleBottomSheetBehavior?.isHideable = false

        mSelectedVehicleBottomSheetLayout?.findViewById<View>(R.id.change_mode)?.visibility = View.GONE
    }

    // ----- region BIKE CONNECTION -----

    private fun initializeConnectionHelper(vehicleBooking: GraphitiBooking) {
        // Builds an SDK Booking with id, device data, car and car state so
        // VehicleConnectionHelper.getInstance has what it needs.
        val graphitiVehicle: GraphitiVehicle? = vehicleBooking.vehicle
        val car: Car? = graphitiVehicle?.let {
            GraphitiModelsHelper.getSdkCarFromGraphitiVehicle(it)
        }
        val booking = Booking().apply {
            id = vehicleBooking.id
            deviceData = vehicleBooking.deviceData
            this.car = car
            carState = vehicleBooking.carState
        }
        // The same helper is then reloaded from a full SDK conversion of the booking.
        mVehicleConnectionHelper = VehicleConnectionHelper.getInstance(this, booking)
        mVehicleConnectionHelper?.reloadFromBooking(
            GraphitiModelsHelper.getSdkBookingFromGraphitiBooking(vehicleBooking)
        )
        // Registers this activity as listener. onStop unregisters it, and onResume registers again
        // while a booking is known.
        mVehicleConnectionHelper?.register(this, this, false)
    }

    /**
     * Used when a booking already in SDK form comes back from the purchase screen.
     */
    private fun initializeConnectionHelper(booking: Booking) {
        mVehicleConnectionHelper = VehicleConnectionHelper.getInstance(this, booking)
        mVehicleConnectionHelper?.reloadFromBooking(booking)
        mVehicleConnectionHelper?.register(this, this, false)
    }

    /**
     * Only a CONNECTED status is handled, and only when the helper needs the location read on the
     * phone.
     */
    override fun onCarConnectionChanged(connectionStatus: ConnectionStatus?) {
        if (connectionStatus === ConnectionStatus.CONNECTED) {
            // We have an active connection to the bike
            if (mVehicleConnectionHelper?.isClientOnlyLocationReadingRequired == true) {
                // Send a generic replay state using client-only location reading
                sendGenericReplayState()
            }
        }
    }

    /**
     * Asks for one location fix and sends a generic replay state with the booking's replay secret
     * and that fix. Nothing is sent without a car built from the current booking.
     */
    private fun sendGenericReplayState() {
        LocationManagerHelper.requestSingleUpdate(this, object : LocationManagerHelper.LocationCallback {
            override fun onNewLocationAvailable(location: Location?) {
                // The car comes from mCurrentVehicleBooking when the location arrives, not when
                // the request started.
                val sdkCar: Car? = mCurrentVehicleBooking?.vehicle?.let {
                    GraphitiModelsHelper.getSdkCarFromGraphitiVehicle(it)
                }
                if (sdkCar != null) {
                    log("🔁 Trying to schedule a generic replay state...")
                    mVehicleConnectionHelper?.genericReplayState(
                        mCurrentVehicleBooking?.id,
                        sdkCar,
                        mCurrentVehicleBooking?.deviceData?.replaySecret,
                        location
                    )
                    // The fresh fix also becomes the last known location, so later requests send
                    // it as center_position.
                    mLastKnownLocation = LocationManagerHelper.getAndroidLocationFromSdkLocation(location)
                }
            }

            override fun onReadLocationFailed() {
                // The return value is ignored; the call is made only for what isLocationReady does
                // itself.
                LocationManagerHelper.isLocationReady(this@FreeFloatingDashboardActivity)
            }
        })
    }

    override fun onClientAuthenticationError() {}

    override fun onUpdateCarState(carState: CarState, lastCarState: CarState) {}

    override fun onUpdateBikeLockState(bikeLockState: BikeLockState) {}

    override fun onUpdateBikeLockBatteryState(bikeLockBatteryState: Int) {}

    override fun onBleActionError(error: EnumBleActionError) {}

    /**
     * Built once in onCreate into mMapSmallIcon.
     */
    private fun getSmallMapIcon(): BitmapDescriptor? =
            PrintHelper.getBitmapDescriptorFromVector(this, R.drawable.ic_circle_small)

    /**
     * Reconnects to a running booking, resumes the MapView, restarts the refresh loop and reloads
     * the user status, because the state may have changed while paused.
     */
    override fun onResume() {
        super.onResume()
        animateFriendsReferralButton()
        mCurrentVehicleBooking?.let {
            initializeConnectionHelper(it)
        }

        mMapView?.onResume()
        // Started unconditionally, so the loop also runs while zoomed out until the next overview
        // switch stops it.
        scheduleRefreshingMapVehicleData()

        loadUserStatus()
    }

    /**
     * Stops the refresh loop so no requests run in the background. The MapView gets its matching
     * lifecycle call.
     */
    override fun onPause() {
        super.onPause()
        mMapVehicleDataRefreshHandler.removeCallbacks(mMapVehicleDataRefreshRunnable)
        mMapView?.onPause()
    }

    /**
     * MapView needs every lifecycle call forwarded from its host; this and onSaveInstanceState
     * follow that rule.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMapView?.onSaveInstanceState(outState)
    }

    /**
     * Pending map refreshes and the reservation countdown are dropped before the map is torn down,
     * and super.onDestroy() runs last. A NullPointerException from MapView.onDestroy() is logged and swallowed so the
     * activity can still finish destroying.
     */
    override fun onDestroy() {
        mMapVehicleDataRefreshHandler.removeCallbacks(mMapVehicleDataRefreshRunnable)
        mRemainingReservationTimer?.cancel()
        mRemainingReservationTimer = null
        try {
            mMapView?.onDestroy()
        } catch (exception: NullPointerException) {
            Log.e(javaClass.simpleName, "Error while attempting MapView.onDestroy(), ignoring exception", exception)
        }
        super.onDestroy()
    }

    /**
     * A null behaviour counts as not visible.
     */
    private fun isVehicleBottomSheetVisible(): Boolean {
        return mSelectedVehicleBottomSheetBehavior
                ?.let { it.state != BottomSheetBehavior.STATE_HIDDEN } == true
    }

    /**
     * Unregistering here pairs with the registration in initializeConnectionHelper, which onResume
     * repeats.
     */
    override fun onStop() {
        super.onStop()
        mMapView?.onStop()
        mVehicleConnectionHelper?.unregister(this, this)
    }

    override fun onStart() {
        super.onStart()
        mMapView?.onStart()
    }

    /**
     * For a free-floating team without a static link, the map state resets and the map
     * reconfigures. Otherwise the link goes to RoutingActivity and this dashboard closes.
     */
    override fun onTeamSelectedForStaticLink(team: Team, staticLinkData: Uri?) {
        if (TeamHelper.featureFreeFloating() && staticLinkData == null) {
            // Reset current map team data
            mLastZoomLevel = 0f
            mCurrentMapTeam = null
            showGlobalProgress()
            clearMap()
            configureMap()
            loadUserStatus()
            handleFriendsReferralVisibility()
        } else {
            // Any static link is forwarded unchanged.
            val intent = Intent(this@FreeFloatingDashboardActivity, RoutingActivity::class.java)
            staticLinkData?.let { intent.putExtra("ARGUMENT_STATIC_LINK", it) }
            startActivity(intent)
            finish()
        }
    }

    /**
     * Only a non-null team resets the map, always without a static link.
     */
    override fun onTeamSelected(team: Team?) {
        super.onTeamSelected(team)
        team?.let {
            onTeamSelectedForStaticLink(it, null)
        }
    }

    /**
     * Both progress methods skip work while finishing, and only act when the HUD's showing state
     * needs to change, so repeated calls are harmless.
     */
    internal fun dismissGlobalProgress() {
        if (!isFinishing && mProgressHUD?.isShowing == true) {
            mProgressHUD?.dismiss()
        }
    }

    private fun showGlobalProgress() {
        if (!isFinishing && mProgressHUD?.isShowing != true) {
            mProgressHUD?.show()
        }
    }

    /**
     * The cast makes a missing toolbar view throw rather than return null.
     */
    override fun getToolbar(): Toolbar? = findViewById<View>(R.id.toolbar) as Toolbar

    override fun overridePendingTransitionExit() {
        // No transition currently
    }

    override fun onAppLinksHandlingStarted() {
        showGlobalProgress()
    }

    override fun onAppLinksHandlingFinished() {
        dismissGlobalProgress()
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "free_floating_dashboard")
    }

    override fun setRefreshing(isRefreshing: Boolean) {}

    /**
     * An empty result hides the whole notification strip.
     */
    override fun onReceivedEmptyAppUserNotifications() {
        mNotificationsLayout?.visibility = View.GONE
    }

    /**
     * Builds a new adapter for every delivery, with each card 90% of the display width. A 1080 px
     * screen gives 972 px, so the next card peeks in.
     */
    override fun onReceivedAppUserNotifications(appUserNotifications: MutableList<AppUserNotification>) {
        mNotificationsLayout?.visibility = View.VISIBLE
        mNotificationsRecyclerView?.visibility = View.VISIBLE
        val screenWidth = 90 * PrintHelper.getDisplayWidth(this, false) / 100 // 90% of display size
        val adapter = AppUserNotificationsAdapter(appUserNotifications, screenWidth)
        mNotificationsRecyclerView?.adapter = adapter
        mNotificationsRecyclerView?.layoutManager = LinearLayoutManager(
                this, LinearLayoutManager.HORIZONTAL, false)
        adapter.setOnItemClickListener {
            handleAppUserNotificationClicked(it)
        }
    }

    override fun onNotAuthenticatedErrorShown() {
        mNotificationsLayout?.visibility = View.GONE
    }

    /**
     * A null behaviour counts as not visible.
     */
    private fun isParkingBottomSheetVisible(): Boolean {
        return mSelectedParkingBottomSheetBehavior
                ?.let { it.state != BottomSheetBehavior.STATE_HIDDEN } == true
    }

    /**
     * After a grant, configureMap runs again and onConfigureMapReady now enables the location
     * layer.
     */
    override fun onLocationPermissionGranted() {
        super.onLocationPermissionGranted()
        configureMap()
    }

    /**
     * Tags each log line with the class name and this instance's hash code.
     */
    private fun log(message: String) {
        HyperLog.i("${javaClass.simpleName}#${this.hashCode()}", message)
    }

    /**
     * Activity results
     */
    private fun onLocationSearchResult(result: ActivityResult) {
        // A cancelled search or missing data leaves the camera where it is.
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let { data ->
                val place = Autocomplete.getPlaceFromIntent(data)
                // A place without coordinates does nothing, because moveMapToLatLng ignores null.
                moveMapToLatLng(place.latLng)
            }
        }
    }

    private fun onConfirmPurchaseResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let { data ->
                val booking = data.getParcelableExtra<Booking>("ARGUMENT_BOOKING")
                // Connects to the new booking right away. The sheet switches to the rental view on
                // the next user status or vehicle load.
                booking?.let { initializeConnectionHelper(it) }
            }
        }
    }

    private fun onEndBookingResult(result: ActivityResult) {
        // Both outcomes close the vehicle sheet by force and rebuild the map from scratch.
        if (result.resultCode == RESULT_END_BOOKING_SUCCESS ||
                result.resultCode == RESULT_END_BOOKING_FAILURE) {
            closeSelectedVehicleBottomSheet(true)
            clearMap()
            configureMap()
            // Only success clears the booking and reservation and opens the finished booking.
            if (result.resultCode == RESULT_END_BOOKING_SUCCESS) {
                mCurrentVehicleBooking = null
                mCurrentVehicleReservation = null
                // A success without an ARGUMENT_BOOKING extra just leaves the refreshed map.
                val booking = result.data?.getParcelableExtra<Booking>("ARGUMENT_BOOKING")
                booking?.let { openBooking(it) }
            }
        }
    }

}
