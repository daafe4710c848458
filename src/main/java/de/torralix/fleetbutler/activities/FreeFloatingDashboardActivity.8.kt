package de.torralix.fleetbutler.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.hypertrack.hyperlog.HyperLog
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.AppUserNotificationsAdapter
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.GraphitiModelsHelper
import de.torralix.fleetbutler.helper.LocationManagerHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.TeamHelper
import de.torralix.fleetbutler.helper.VehicleConnectionHelper
import de.torralix.fleetbutler.helper.VehicleConnectionHelper.BikeLockState
import de.torralix.fleetbutler.helper.VehicleConnectionHelper.ConnectionStatus
import de.torralix.fleetbutler.helper.VehicleConnectionHelper.EnumBleActionError
import de.torralix.fleetbutler.helper.VehicleConnectionHelper.VehicleConnectionListener
import de.torralix.fleetbutler.models.GraphitiBooking
import de.torralix.fleetbutler.models.GraphitiTeam
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler.models.VehicleReservation
import de.torralix.fleetbutler_sdk.models.AppUserNotification
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.Car
import de.torralix.fleetbutler_sdk.models.CarState
import de.torralix.fleetbutler_sdk.models.Location
import de.torralix.fleetbutler_sdk.models.Team

class FreeFloatingDashboardActivity : DriverDashboardActivity(), VehicleConnectionListener {

    // ----- region BIKE CONNECTION -----

    private var mVehicleConnectionHelper: VehicleConnectionHelper? = null

    /**
     * The helper is looked up with a minimal SDK booking (id, device data, car, car state), then
     * reloaded from the full conversion. The car is null when the booking has no vehicle.
     */
    private fun initializeConnectionHelper(vehicleBooking: GraphitiBooking) {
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
        mVehicleConnectionHelper = VehicleConnectionHelper.getInstance(this, booking)
        mVehicleConnectionHelper?.reloadFromBooking(
            GraphitiModelsHelper.getSdkBookingFromGraphitiBooking(vehicleBooking)
        )
        mVehicleConnectionHelper?.register(this, this, false)
    }

    private fun initializeConnectionHelper(booking: Booking) {
        mVehicleConnectionHelper = VehicleConnectionHelper.getInstance(this, booking)
        mVehicleConnectionHelper?.reloadFromBooking(booking)
        mVehicleConnectionHelper?.register(this, this, false)
    }

    /**
     * A generic replay state is only sent on CONNECTED, and only when the helper requires
     * client-only location reading.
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

    private fun sendGenericReplayState() {
        LocationManagerHelper.requestSingleUpdate(this, object : LocationManagerHelper.LocationCallback {
            override fun onNewLocationAvailable(location: Location?) {
                val sdkCar: Car? = mCurrentVehicleBooking?.vehicle?.let {
                    GraphitiModelsHelper.getSdkCarFromGraphitiVehicle(it)
                }
                // Without an SDK car nothing is sent, and the last known location is left
                // unchanged.
                if (sdkCar != null) {
                    log("🔁 Trying to schedule a generic replay state...")
                    mVehicleConnectionHelper?.genericReplayState(
                        mCurrentVehicleBooking?.id,
                        sdkCar,
                        mCurrentVehicleBooking?.deviceData?.replaySecret,
                        location
                    )
                    mLastKnownLocation = LocationManagerHelper.getAndroidLocationFromSdkLocation(location)
                }
            }

            // A failed read triggers only a location readiness check. No replay state is sent.
            override fun onReadLocationFailed() {
                LocationManagerHelper.isLocationReady(this@FreeFloatingDashboardActivity)
            }
        })
    }

    override fun onClientAuthenticationError() {}

    override fun onUpdateCarState(carState: CarState, lastCarState: CarState) {}

    override fun onUpdateBikeLockState(bikeLockState: BikeLockState) {}

    override fun onUpdateBikeLockBatteryState(bikeLockBatteryState: Int) {}

    override fun onBleActionError(error: EnumBleActionError) {}

    private fun getSmallMapIcon(): BitmapDescriptor? =
            PrintHelper.getBitmapDescriptorFromVector(this, R.drawable.ic_circle_small)

    /**
     * The connection helper is fetched and registered on every resume and unregistered in onStop,
     * so listener callbacks only reach a started activity.
     */
    override fun onResume() {
        super.onResume()
        animateFriendsReferralButton()
        mCurrentVehicleBooking?.let {
            initializeConnectionHelper(it)
        }

        mMapView?.onResume()
        scheduleRefreshingMapVehicleData()

        loadUserStatus()
    }

    override fun onPause() {
        super.onPause()
        mMapVehicleDataRefreshHandler.removeCallbacks(mMapVehicleDataRefreshRunnable)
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

    /**
     * Pending map refreshes are dropped before the map is torn down, and super.onDestroy() runs
     * last. A NullPointerException from MapView.onDestroy() is logged and swallowed so the
     * activity can still finish destroying.
     */
    override fun onDestroy() {
        mMapVehicleDataRefreshHandler.removeCallbacks(mMapVehicleDataRefreshRunnable)
        try {
            mMapView?.onDestroy()
        } catch (exception: NullPointerException) {
            Log.e(javaClass.simpleName, "Error while attempting MapView.onDestroy(), ignoring exception", exception)
        }
        super.onDestroy()
    }

    private var mSelectedVehicleBottomSheetBehavior: BottomSheetBehavior<View>? = null

    private fun isVehicleBottomSheetVisible(): Boolean {
        // A missing behavior counts as not visible.
        return mSelectedVehicleBottomSheetBehavior
                ?.let { it.state != BottomSheetBehavior.STATE_HIDDEN } == true
    }

    override fun onStop() {
        super.onStop()
        mMapView?.onStop()
        mVehicleConnectionHelper?.unregister(this, this)
    }

    override fun onStart() {
        super.onStart()
        mMapView?.onStart()
    }

    override fun onTeamSelectedForStaticLink(team: Team, staticLinkData: Uri?) {
        // With free floating enabled and no static link, the zoom level and map team are reset so
        // the map is rebuilt for the new team. Otherwise the activity hands over to
        // RoutingActivity and finishes.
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
            val intent = Intent(this@FreeFloatingDashboardActivity, RoutingActivity::class.java)
            // The extra is only added when link data exists.
            staticLinkData?.let { intent.putExtra("ARGUMENT_STATIC_LINK", it) }
            startActivity(intent)
            finish()
        }
    }

    override fun onTeamSelected(team: Team?) {
        super.onTeamSelected(team)
        // A null team only reaches the superclass handler.
        team?.let {
            onTeamSelectedForStaticLink(it, null)
        }
    }

    internal fun dismissGlobalProgress() {
        // Never touches the HUD once the activity is finishing, and does nothing while the HUD is
        // null.
        if (!isFinishing && mProgressHUD?.isShowing == true) {
            mProgressHUD?.dismiss()
        }
    }

    private fun showGlobalProgress() {
        // Skips show() when the HUD is already showing, so repeated calls do not stack.
        if (!isFinishing && mProgressHUD?.isShowing != true) {
            mProgressHUD?.show()
        }
    }

    private var mProgressHUD: KProgressHUD? = null

    internal var mCurrentVehicleReservation: VehicleReservation? = null
    override fun getToolbar(): Toolbar? = findViewById<View>(R.id.toolbar) as Toolbar

    /**
     * Private properties
     */
    private var mMapView: MapView? = null
    private var mLastZoomLevel = 0f
    private var mCurrentMapTeam: GraphitiTeam? = null
    private var mCurrentVehicleBooking: GraphitiBooking? = null
    private var mNotificationsLayout: View? = null
    private var mNotificationsRecyclerView: RecyclerView? = null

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

    override fun onReceivedEmptyAppUserNotifications() {
        mNotificationsLayout?.visibility = View.GONE
    }

    override fun onReceivedAppUserNotifications(appUserNotifications: MutableList<AppUserNotification>) {
        mNotificationsLayout?.visibility = View.VISIBLE
        mNotificationsRecyclerView?.visibility = View.VISIBLE
        // Multiplying before dividing keeps integer precision: a 1080 px display gives 90 * 1080 /
        // 100 = 972. Dividing first would give 1080 / 100 * 90 = 900.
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

    private fun isParkingBottomSheetVisible(): Boolean {
        return mSelectedParkingBottomSheetBehavior
                ?.let { it.state != BottomSheetBehavior.STATE_HIDDEN } == true
    }

    override fun onLocationPermissionGranted() {
        super.onLocationPermissionGranted()
        configureMap()
    }

    private fun log(message: String) {
        // The instance hash code in the tag separates log lines from different activity instances.
        HyperLog.i("${javaClass.simpleName}#${this.hashCode()}", message)
    }

    /**
     * Activity results
     */
    private fun onLocationSearchResult(result: ActivityResult) {
        // A cancelled search or a result without data leaves the map where it is.
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let { data ->
                val place = Autocomplete.getPlaceFromIntent(data)
                moveMapToLatLng(place.latLng)
            }
        }
    }

    private fun onConfirmPurchaseResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // Only an OK result that carries a booking initializes the connection helper. The
            // current vehicle booking is not replaced here.
            result.data?.let { data ->
                val booking = data.getParcelableExtra<Booking>("ARGUMENT_BOOKING")
                booking?.let { initializeConnectionHelper(it) }
            }
        }
    }

    private fun onEndBookingResult(result: ActivityResult) {
        // Both end results close the sheet and rebuild the map. Only success clears the current
        // booking and reservation and opens the booking returned in the result, if any.
        if (result.resultCode == RESULT_END_BOOKING_SUCCESS ||
                result.resultCode == RESULT_END_BOOKING_FAILURE) {
            closeSelectedVehicleBottomSheet(true)
            clearMap()
            configureMap()
            if (result.resultCode == RESULT_END_BOOKING_SUCCESS) {
                mCurrentVehicleBooking = null
                mCurrentVehicleReservation = null
                val booking = result.data?.getParcelableExtra<Booking>("ARGUMENT_BOOKING")
                booking?.let { openBooking(it) }
            }
        }
    }

    private val mMapVehicleDataRefreshHandler = Handler(Looper.getMainLooper())
    /**
     * Each run calls scheduleRefreshingMapVehicleData(). Removing this runnable from the handler
     * in onPause and onDestroy stops pending refreshes while the screen is not resumed.
     */
    private val mMapVehicleDataRefreshRunnable: Runnable = Runnable { scheduleRefreshingMapVehicleData() }
    private var mSelectedParkingBottomSheetBehavior: BottomSheetBehavior<View>? = null

    private enum class EnumPrimaryButtonState {
        START_RENTAL,
        FINISH_RENTAL
    }

    private enum class EnumSecondaryButtonState {
        RESERVE_VEHICLE,
        CANCEL_RESERVATION,
        STOPOVER
    }

    companion object {
        /**
         * These result codes are compared in onEndBookingResult. They must stay distinct from each
         * other and from the standard activity result codes.
         */
        const val RESULT_END_BOOKING_SUCCESS = 22
        const val RESULT_END_BOOKING_FAILURE = 11
    }
}
