package de.torralix.fleetbutler.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.extensions.setupGlobalProgressView
import de.torralix.fleetbutler.extensions.setupToolbarWithoutHome
import de.torralix.fleetbutler.helper.LocationManagerHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.TeamHelper
import de.torralix.fleetbutler.helper.VehicleConnectionHelper
import de.torralix.fleetbutler.models.GraphitiBooking
import de.torralix.fleetbutler.models.GraphitiParking
import de.torralix.fleetbutler.models.GraphitiTeam
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler.models.VehicleReservation
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.Team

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
    }

    private var mCurrentVehicleReservation: VehicleReservation? = null
    private var mRemainingReservationTimer: CountDownTimer? = null
    private var mVehicleConnectionHelper: VehicleConnectionHelper? = null
    private var mCurrentVehicleBooking: GraphitiBooking? = null
    private var mMapSmallIcon: BitmapDescriptor? = null

    private var mLastSelectedVehicle: GraphitiVehicle? = null
    private var mLastSelectedParkingId: Int? = null
    private var mLastZoomLevel: Float = 0f
    private val mMarkerChangeThreshold: Float = 14f
    private var mRemoveMapDataThreshold: Float = 9f
    private val mMapVehicleDataRefreshInterval: Long = 10 * 1000 // ten seconds
    private val mVehicleMarkersMap: HashMap<String, Marker> = HashMap()
    private val mMapAreaPolygons: ArrayList<Polygon> = ArrayList()
    private val mTeamAreasMarkers: ArrayList<Marker> = ArrayList()
    internal var mParkingMarkersArray: SparseArray<Marker> = SparseArray()
    private var mParkingsArray: ArrayList<GraphitiParking> = ArrayList()
    private var mDefaultMapPaddingHorizontal: Int = 12
    private var mDefaultMapPaddingTop: Int = 80
    private var mIsPrivate: Boolean = true
    private var mIsCurrentVehicleSelectedPrivateMode: Boolean = true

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

    /**
     * The runnable reposts itself after each run, so once posted it calls loadVehicles(true) every
     * ten seconds (10 * 1000 ms) on the main thread until its callbacks are removed from this
     * handler.
     */
    private val mMapVehicleDataRefreshHandler = Handler(Looper.getMainLooper())
    private val mMapVehicleDataRefreshRunnable: Runnable = object : Runnable {
        override fun run() {
            loadVehicles(true)
            mMapVehicleDataRefreshHandler.postDelayed(this, mMapVehicleDataRefreshInterval)
        }
    }

    /**
     * Launchers are created in property initializers because AndroidX only allows
     * registerForActivityResult before the activity reaches STARTED.
     */
    private val endBookingActivityResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onEndBookingActivityResult(this, it) }

    private val confirmPurchaseActivityResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onConfirmPurchaseActivityResult(this, it) }

    private val locationSearchActivityResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onLocationSearchActivityResult(this, it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_free_floating_dashboard)
        setupToolbarWithoutHome()
        mProgressHUD = setupGlobalProgressView()

        mIsPrivate = TeamHelper.isDefaultModePrivate()
        // The padding fields start out in dp and are turned into px here, so this conversion must
        // run only once per instance.
        mDefaultMapPaddingHorizontal = PrintHelper.dpToPx(mDefaultMapPaddingHorizontal)
        mDefaultMapPaddingTop = PrintHelper.dpToPx(mDefaultMapPaddingTop)

        mMapView = findViewById(R.id.map)
        // MapView needs its lifecycle calls forwarded, starting with onCreate and the saved state.
        mMapView?.onCreate(savedInstanceState)

        mMapSmallIcon = getSmallMapIcon()

        mSelectedVehicleBottomSheetLayout = findViewById(R.id.selected_vehicle_bottom_sheet)
        mSelectedVehicleBottomSheetLayout?.let {
            mSelectedVehicleBottomSheetBehavior = BottomSheetBehavior.from(it)
        }
        mSelectedVehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        mSelectedVehicleBottomSheetBehavior?.addBottomSheetCallback(getSelectedVehicleBottomSheetCallback())

        mSelectedVehicleActionsBottomSheetLayout = findViewById(R.id.selected_vehicle_actions_bottom_sheet)
        mSelectedVehicleActionsBottomSheetLayout?.let {
            mSelectedVehicleActionsBottomSheetBehavior = BottomSheetBehavior.from(it)
        }
        mSelectedVehicleActionsBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

        // For example, a display height of 2000 px gives an expanded height of 1600 px and a
        // collapsed height of 1200 px.
        val displayHeight = PrintHelper.getDisplayHeight(this, false)
        // expanded height of the parking bottom sheet (therefore set it 80% of the display)
        mParkingDetailsExpandedHeightPx = (displayHeight * 0.8).toInt()
        // collapsed height of the parking bottom sheet (therefore set it 60% of the display)
        mParkingDetailsCollapsedHeightPx = (displayHeight * 0.6).toInt()
        mSelectedParkingBottomSheetLayout = findViewById(R.id.parking_details_bottom_sheet)
        mSelectedParkingBottomSheetLayout?.let {
            val sheetParams = it.layoutParams
            // The layout height is set before the behavior is attached, so the sheet is sized to
            // the expanded height from the start.
            sheetParams.height = mParkingDetailsExpandedHeightPx
            it.layoutParams = sheetParams
            mSelectedParkingBottomSheetBehavior = BottomSheetBehavior.from(it)
        }
        mSelectedParkingBottomSheetBehavior?.addBottomSheetCallback(getSelectedParkingBottomSheetCallback())
        mSelectedParkingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        // The peek height equals the collapsed height, so a collapsed parking sheet shows 60% of
        // the display.
        mSelectedParkingBottomSheetBehavior?.peekHeight = mParkingDetailsCollapsedHeightPx

        setupQrCodeLayout()

        // QuickActions
        findViewById<View>(R.id.location_icon)?.setOnClickListener { moveMapToCurrentLocation() }
        findViewById<View>(R.id.filter_icon)?.setOnClickListener { showLocationSearch() }

        // Setup Drawer/Side Menu
        setupMenu()

        // Friends referral
        setupFriendsReferral()

        // Notifications
        mNotificationsLayout = findViewById(R.id.notifications_layout)
        mNotificationsRecyclerView = findViewById(R.id.list_notifications)
        // Nested scrolling is turned off, and the snap helper stops the notifications list on one
        // item at a time.
        mNotificationsRecyclerView?.isNestedScrollingEnabled = false
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(mNotificationsRecyclerView)

        // Check for app links
        intent.getParcelableExtra<Uri>("ARGUMENT_STATIC_LINK")?.let {
            handleAppLinks(it)
        }
        handleBackgroundNotification()
        checkCustomUrlFromServer()

        // Start loading map
        clearMap()
        configureMap()

        // Change the selected team, if one was passed
        val teamId = intent.getStringExtra("ARGUMENT_TEAM")
        teamId?.let { id ->
            if (id.isNotBlank()) {
                // A non-blank value that is not a number makes toInt() throw
                // NumberFormatException, and a failed team change is ignored.
                TeamHelper.changeSelectedTeam(this, id.toInt(), object : TeamHelper.TeamChangeListener {
                    override fun teamChanged(team: Team) {
                        onTeamSelected(team)
                    }

                    override fun teamChangeFailed() {}
                })
            }
        }

    }

    override fun openCreateBooking(carId: Int?, team: Team?) {

        val bookingTeamId = team?.id
        val selectedTeamId = Api.getInstance().getSelectedTeam()?.id

        // Links for another team, or with no team on either side, are not opened and link handling
        // ends here.
        if (bookingTeamId == null || selectedTeamId == null || selectedTeamId != bookingTeamId) {
            // Either the app link has no team, no team is currently selected or the team has changed
            onAppLinksHandlingFinished()
            return
        }

        // Try to find the marker
        val marker = mVehicleMarkersMap[carId?.toString()]
        if (marker != null) {
            selectVehicleMarkerOnMap(marker, null, mIsPrivate, true)
        } else if (carId != null) {
            // When the vehicle has no marker yet, it is selected by its id instead.
            selectVehicleMarkerOnMap(null, carId.toString(), mIsPrivate, true)
        }

    }

    private fun showLocationSearch() {
        LocationManagerHelper.showLocationPicker(this, locationSearchActivityResultLauncher)
    }

    private fun moveMapToLatLng(latLng: LatLng?) {
        if (latLng != null) {
            // A null position is ignored, and the camera animates over 200 ms.
            mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLng(latLng), 200, null)
        }
    }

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

    private fun clearMap() {
        clearMapVehicles()
        clearMapParkings()

        // Polygons and markers are removed one by one and their lists emptied before the map is
        // cleared, so no stale references remain.
        mMapAreaPolygons.forEach {
            it?.remove()
        }
        mMapAreaPolygons.clear()

        mTeamAreasMarkers.forEach {
            it?.tag = null
            it?.remove()
        }
        mTeamAreasMarkers.clear()

        // The selection is reset so that later taps do not refer to removed markers.
        mLastSelectedMarker = null
        mLastSelectedVehicle = null
        mLastSelectedParkingId = null

        closeSelectedVehicleBottomSheet(true)
        closeSelectedParkingBottomSheet(true)

        // The bottom padding is 0 because both bottom sheets were just closed.
        mGoogleMap?.setPadding(mDefaultMapPaddingHorizontal, mDefaultMapPaddingTop,
                mDefaultMapPaddingHorizontal, 0)
        mGoogleMap?.clear()

    }

    private fun clearMapVehicles() {
        // The last selection is dropped only when it is a vehicle, so a selected parking marker
        // reference stays.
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

    private fun clearMapParkings() {
        val parkingsSize = mParkingMarkersArray.size()
        if (parkingsSize > 0) {
            // SparseArray is walked by index with valueAt, because its keys are parking ids and
            // not positions.
            for (index in 0 until parkingsSize) {
                mParkingMarkersArray.valueAt(index)?.tag = null
                mParkingMarkersArray.valueAt(index)?.remove()
            }
        }
        mParkingMarkersArray.clear()
    }

    private fun configureMap() {

        // The callback runs once the GoogleMap instance is ready.
        mMapView?.getMapAsync {
            onConfigureMapReady(this, it)
        }

    }

}
