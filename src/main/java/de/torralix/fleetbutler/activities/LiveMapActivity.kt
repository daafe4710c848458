/*
 * Shows a map of the vehicles available to the user's teams and lets a vehicle be picked to start
 * a booking. Once the map is ready, the camera is framed on the user's location, on a few
 * vehicles, or on the default bounds, and each automatic framing loads vehicles for the visible
 * area. Loading fetches the teams and then requests cars team by team, one at a time, for the
 * visible bounding box. Each request first switches the SDK's selected team, so the team that was
 * selected before is restored when loading ends or the screen is left. A generation counter,
 * bumped on every clear, makes callbacks from an older load return without effect. Tapping a
 * marker switches to that car's first team, fetches the car and opens the booking modal, whose
 * result is passed back to the caller.
 */
package de.torralix.fleetbutler.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.kaopiz.kprogresshud.KProgressHUD

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.extensions.setupToolbarWithHome
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.CalendarHelper
import de.torralix.fleetbutler.helper.CustomGraphicsProvider
import de.torralix.fleetbutler.helper.LocationManagerHelper
import de.torralix.fleetbutler.helper.MapHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.TeamHelper
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.api.GraphitiBasicCallback
import de.torralix.fleetbutler.models.BoundingBox
import de.torralix.fleetbutler.models.GraphitiGenericArrayResponse
import de.torralix.fleetbutler.models.GraphitiTeam
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler.models.ParamsForGraphitiCallBuilder
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.Car
import de.torralix.fleetbutler_sdk.models.EnumSharingSchema
import de.torralix.fleetbutler_sdk.models.Team

import java.util.Calendar

import org.json.JSONObject

/**
 * Besides the map logic, it forwards every lifecycle call to its MapView, which the Maps SDK
 * requires when a MapView is used instead of a map fragment.
 */
class LiveMapActivity : IndividualActivity() {
    /**
     * Stays null until the getMapAsync callback in configureMap runs. Every use goes through ?. so
     * calls made before that do nothing.
     */
    private var mGoogleMap: GoogleMap? = null
    /**
     * Besides caching the last fix, a null value here decides whether a newly delivered fix in
     * onLocationListener may move the camera.
     */
    private var mLastKnownLocation: Location? = null
    private var mProgressHUD: KProgressHUD? = null
    /**
     * Scope sent as the is_private filter on car requests and as the booking's private flag. It
     * starts from TeamHelper, is recomputed once from the teams' features, and can then be changed
     * through the scope dialog.
     */
    private var mIsPrivate = false
    private var mMapView: MapView? = null
    /**
     * Keyed by id.toInt() of the car. A car returned for several teams keeps one marker, which is
     * moved instead of duplicated.
     */
    private val mVehicleMarkersArray = SparseArray<Marker>()
    /**
     * Same keys as the marker array. Holds the teams whose request returned that car, in load
     * order. onSelectVehicle books through the first entry.
     */
    private val mVehicleTeamsArray: SparseArray<ArrayList<GraphitiTeam?>> = SparseArray<ArrayList<GraphitiTeam?>>()
    /**
     * Teams from the latest load, minus free-floating ones. Its index order is the order in which
     * loadAllTeamsVehicles requests cars.
     */
    var mTeamsList = ArrayList<GraphitiTeam?>()
    /**
     * SDK team selected when the screen opened, or restored from saved state. It is written back
     * because loadVehicles replaces the SDK selection for every team it queries.
     */
    private var mOriginalSelectedTeam: Team? = null
    private var mSearchAgainButton: View? = null
    private var mChangeBookingMode: View? = null
    private var mChangeBookingModeTitle: TextView? = null
    /**
     * Set after the first teams load, so the scope is derived from team features only once per
     * activity instance, even when the teams list was empty.
     */
    private var mIsChangeBookingModeStateFound = false
    private var mLocationProgress: View? = null
    private var mLocationIcon: ImageView? = null
    /**
     * True while a camera animation started by code is running. It stops the following camera-idle
     * event from showing the "search again" button.
     */
    private var mIsAutoMovement = false
    private var mLocationIconState: EnumLocationIconState = EnumLocationIconState.CUSTOM_POSITION
    // Bumped by clearMap(); callbacks from an earlier vehicle load see a different value and stop.
    private var mLoadGeneration = 0

    /**
     * Called by loadVehicles from the request's finished() hook. This lets the chain in
     * loadAllTeamsVehicles advance whether or not the car request succeeded.
     */
    interface OnTeamLoadVehiclesListener {
        fun onVehiclesLoadingFinished(success: Boolean, team: GraphitiTeam?)
    }

    enum class EnumLocationIconState {
        CUSTOM_POSITION, USER_POSITION
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "live_map")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_map)
        setupToolbarWithHome()
        // A value from saved state takes priority over the current SDK selection, because by the
        // time of recreation loadVehicles may already have replaced that selection.
        mOriginalSelectedTeam = savedInstanceState?.getParcelable(STATE_ORIGINAL_SELECTED_TEAM) ?: Api.getInstance().selectedTeam
        // This is only a starting value. updateChangeBookingModeView overwrites it after the first
        // teams load, before any car request goes out.
        mIsPrivate = TeamHelper.isDefaultModePrivate()


        // The HUD is only built here. showSpinner and hideSpinner check isShowing, so repeated
        // calls neither stack dialogs nor dismiss one that is not shown.
        mProgressHUD = KProgressHUD
            .create(this)
            .setCustomView(ProgressBar(this))
            .setDimAmount(0.5f)

        showSpinner()

        mSearchAgainButton = findViewById(R.id.search_again)
        // Pressing the button hides it and reloads teams and vehicles for whatever area is visible
        // now.
        if (mSearchAgainButton != null){
            mSearchAgainButton!!.setOnClickListener {
                setSearchAgainVisibilityState(false)
                this.loadCurrentMapBoundsVehicleData()
            }
        }

        mLocationIcon = findViewById(R.id.current_location_icon)
        mLocationProgress = findViewById(R.id.read_location_progress)

        findViewById<View>(R.id.current_location).setOnClickListener { this.moveMapToCurrentLocation() }

        mChangeBookingMode = findViewById(R.id.change_mode)
        if (mChangeBookingMode != null){
            mChangeBookingMode!!.setOnClickListener { this.onSelectBookingMode() }
        }

        mChangeBookingModeTitle = findViewById(R.id.change_mode_button_title)
        if (mChangeBookingModeTitle != null) {
            mChangeBookingModeTitle!!.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_black_24dp), null)
        }

        mMapView = findViewById(R.id.map)
        // MapView needs the saved state in onCreate to restore its own camera and view state.
        mMapView?.onCreate(savedInstanceState)

        reloadMap()
    }

    private fun reloadMap() {
        // Clearing first means markers and teams from any earlier load are gone before the map is
        // set up again.
        clearMap()
        configureMap()
    }

    /**
     * Removes every vehicle marker and empties all per-load state. Because the generation counter
     * is bumped, callbacks from requests still in flight return early instead of adding markers to
     * the cleared map.
     */
    private fun clearMap() {
        if (mVehicleMarkersArray.size() > 0) {
            var i = 0
            val len = mVehicleMarkersArray.size()
            while (i < len){
                // The tag is nulled before removal, so the marker no longer holds the vehicle
                // object.
                mVehicleMarkersArray.valueAt(i).tag = null
                mVehicleMarkersArray.valueAt(i).remove()
                i++
            }
        }
        mLoadGeneration++
        mVehicleMarkersArray.clear()
        mVehicleTeamsArray.clear()
        mTeamsList.clear()
        // Removes any map overlays that are left over after the markers tracked above have been
        // removed.
        mGoogleMap?.clear()
    }

    private fun configureMap() {
        // The callback runs later, once the map is ready. onLocationPermissionGranted calls this
        // again, which sets up the listeners and the default camera a second time.
        mMapView?.getMapAsync { googleMap: GoogleMap ->
            this@LiveMapActivity.mGoogleMap = googleMap
            mGoogleMap?.setPadding(0, PrintHelper.dpToPx(16), 0, 0)
            mGoogleMap?.uiSettings?.isMapToolbarEnabled = false
            mGoogleMap?.uiSettings?.isMyLocationButtonEnabled = false
            mGoogleMap?.uiSettings?.isRotateGesturesEnabled = false
            mGoogleMap?.uiSettings?.isTiltGesturesEnabled = false
            mGoogleMap?.uiSettings?.isCompassEnabled = false
            // Jumps instantly, with no animation and zero padding, to the default bounds sized to
            // the display. If MapHelper returns null, the camera keeps whatever position it had.
            val defaultBounds = MapHelper.getDefaultMapBound(this)
            if (defaultBounds != null) {
                mGoogleMap?.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        defaultBounds,
                        PrintHelper.getDisplayWidth(this, false),
                        PrintHelper.getDisplayHeight(this, false),
                        0
                    )
                )
            }

            mGoogleMap?.setOnCameraMoveStartedListener {
                this.onCameraMoveStartedListener()
            }
            mGoogleMap?.setOnCameraIdleListener {
                this.onCameraIdleListener()
            }
            // The marker is passed on with !!, and onMarkerClicked always returns true, which
            // consumes the click.
            mGoogleMap?.setOnMarkerClickListener { marker: Marker? ->
                this.onMarkerClicked(marker!!)
            }
            // Without permission the camera stays on the default bounds and no vehicles are loaded
            // here. The request is posted one second later, and loading starts from the permission
            // result: a grant calls configureMap again, a denial calls setInitialRegion.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Handler(Looper.getMainLooper()).postDelayed(
                        {
                            checkForLocationPermission()
                        }, 1000
                    )
            } else {
                // If the helper returns a location right away, it is stored in mLastKnownLocation.
                // In that case the listener's later fixes only update the stored value, because it
                // is no longer null.
                readOneTimeCurrentLocation(onLocationListener(true))
                // The my-location layer is only turned on in this branch, where
                // ACCESS_FINE_LOCATION was found to be granted.
                mGoogleMap?.isMyLocationEnabled = true
                if (mLastKnownLocation != null) {
                    this.moveMapToBounds(
                        LocationManagerHelper.getLocationBoundAroundLocation(
                            LatLng(
                                mLastKnownLocation!!.latitude,
                                mLastKnownLocation!!.longitude
                            ), DEFAULT_REGION_SPAN_METERS
                        )
                    )
                } else {
                    // With no location yet, vehicles are loaded for the default bounds. A fix that
                    // arrives later reaches setInitialRegion through the listener created above,
                    // which clears the map and frames the new area.
                    this.loadCurrentMapBoundsVehicleData()
                }
            }
        }
    }

    /**
     * Animates over 200 ms to the bounds sized to the display with 64 dp padding. A null bounds
     * value hides the spinner and returns, with no vehicle load.
     */
    private fun moveMapToBounds(bounds: LatLngBounds?, isUserLocationRequest: Boolean = false) {
        if (bounds == null) {
            hideSpinner()
            return
        }

        // Camera moves not requested by the user must not show the "search again" button
        mIsAutoMovement = !isUserLocationRequest

        mGoogleMap?.animateCamera(
            CameraUpdateFactory.newLatLngBounds(
                bounds,
                PrintHelper.getDisplayWidth(this, false),
                PrintHelper.getDisplayHeight(this, false),
                PrintHelper.dpToPx(64)
            ),
            200,
            object : GoogleMap.CancelableCallback {
                // A user location request only marks the icon as following the user. Any other
                // move loads vehicles for the newly visible area once the animation has finished.
                override fun onFinish() {
                    if (isUserLocationRequest) {
                        mLocationIconState = EnumLocationIconState.USER_POSITION
                        updateLocationIcon()
                        hideReadLocationProgress()
                    } else {
                        loadCurrentMapBoundsVehicleData()
                    }
                }

                // A gesture or another camera move can cancel the animation. For automatic moves
                // the spinner is then hidden without loading, and the user can load through
                // "search again".
                override fun onCancel() {
                    hideReadLocationProgress()
                    if (!isUserLocationRequest) {
                        hideSpinner()
                    }
                }
            }
        )
    }

    /**
     * Public entry point used by the "search again" button and the scope dialog. It always fetches
     * the teams again, not only the vehicles.
     */
    fun loadCurrentMapBoundsVehicleData() {
        showSpinner()
        clearMap()
        loadTeams()
    }

    private fun loadTeams() {
        // Captured before the request, so a response that arrives after a newer clearMap is
        // dropped.
        val generation = mLoadGeneration
        val pBuilder = ParamsForGraphitiCallBuilder()
        pBuilder.setFields("teams", listOf("id", "sharing_schema"))
        pBuilder.setExtraFields("teams", listOf("features", "etag"))
        // A single page of up to 1000 teams is requested. No further pages are fetched.
        pBuilder.setPage("size", "1000")
        Api.GraphitiApi().getGraphitiCallResults(
            this,
            GraphitiGenericArrayResponse(GraphitiTeam::class.java).classType,
            listOf("teams"),
            pBuilder.export(),
            object : GraphitiBasicCallback<GraphitiGenericArrayResponse<GraphitiTeam?>>(this@LiveMapActivity) {
                override fun success(teamsResponse: GraphitiGenericArrayResponse<GraphitiTeam?>) {
                    super.success(teamsResponse)
                    if (generation != mLoadGeneration) return
                    // If data is null, nothing is added and the chain starts with an empty list,
                    // which just hides the spinner.
                    teamsResponse.data?.filter { team: GraphitiTeam? ->
                        team!!.sharingSchema !== EnumSharingSchema.FREE_FLOATING
                    }?.let { mTeamsList.addAll(it) }
                    startLoadingAllTeamsVehicles()
                }

                override fun failure(error: Callback.Error, json: JSONObject?) {
                    super.failure(error, json)
                    if (generation != mLoadGeneration) return
                    // After a failure the chain still runs, on the list emptied by clearMap, so
                    // the spinner is hidden through the empty-list branch.
                    this@LiveMapActivity.startLoadingAllTeamsVehicles()
                }
            }
        )
    }

    fun startLoadingAllTeamsVehicles() {
            // Runs before any car request, so the scope derived from the teams already applies to
            // the first vehicle query.
            if (!mIsChangeBookingModeStateFound) {
                this.updateChangeBookingModeView()
            }
            loadAllTeamsVehicles()
    }

    /**
     * Walks mTeamsList one request at a time: the next index is started only from the previous
     * team's finish callback. For example, with 3 teams, indices 0, 1 and 2 run in turn, and after
     * index 2 the check 3 != 3 fails, so the spinner is hidden.
     */
    fun loadAllTeamsVehicles(index: Int = 0) {
        val generation = mLoadGeneration
        if (mTeamsList.size > 0) {
            loadVehicles(
                mTeamsList[index],
                object : OnTeamLoadVehiclesListener {
                    override fun onVehiclesLoadingFinished(success: Boolean, team: GraphitiTeam?) {
                        // A clear that happened while this request was in flight stops the chain
                        // here, and the spinner is left to the newer load.
                        if (generation != mLoadGeneration) return
                        if ((index + 1) != mTeamsList.size) {
                            loadAllTeamsVehicles(index + 1)
                        } else {
                            hideSpinner()
                        }
                    }
                },
            )
        } else {
            hideSpinner()
        }
    }

    private fun loadVehicles(team: GraphitiTeam?, listener: OnTeamLoadVehiclesListener) {
        // A team without an id hides the spinner and returns without calling the listener, so no
        // later team of this chain is requested.
        if (team == null || team.id == null) {
            this.hideSpinner()
            return
        }
        val generation = mLoadGeneration
        val tempSdkTeam = Team()
        tempSdkTeam.id = team.id
        tempSdkTeam.etag = team.etag
        // Switches the SDK's global selected team to a minimal copy holding only the id and etag.
        // hideSpinner restores the original selection when the chain ends.
        Api.getInstance().setSelectedTeam(this, tempSdkTeam)

        // If the map is not ready, all four corners are null and the bounding_box filter is left
        // out, so the request is not limited to an area.
        val bounds = mGoogleMap?.projection?.visibleRegion?.latLngBounds
        val boundingBox = BoundingBox()
        boundingBox.neLat = bounds?.northeast?.latitude?.toFloat()
        boundingBox.neLng = bounds?.northeast?.longitude?.toFloat()
        boundingBox.swLat = bounds?.southwest?.latitude?.toFloat()
        boundingBox.swLng = bounds?.southwest?.longitude?.toFloat()

        val pBuilder = ParamsForGraphitiCallBuilder()
        pBuilder.setFields("cars", listOf("id", "car_type"))
        pBuilder.setExtraFields("cars", listOf("location"))
        // Only available cars are requested, in the current booking scope, with up to 1000 per
        // team.
        pBuilder.setFilter("available", null, true)
        if (boundingBox.neLat != null && boundingBox.neLng != null && boundingBox.swLat != null && boundingBox.swLng != null) {
            val jBoundingBox = boundingBox.toJSON()
            pBuilder.setFilter("bounding_box", null, jBoundingBox)
        }
        pBuilder.setFilter("is_private", null, mIsPrivate)
        pBuilder.setPage("size", "1000")

        Api.GraphitiApi().getGraphitiCallResults(
            this,
            GraphitiGenericArrayResponse(GraphitiVehicle::class.java).classType,
            listOf("cars"),
            pBuilder.export(),
            object : GraphitiBasicCallback<GraphitiGenericArrayResponse<GraphitiVehicle?>>(this@LiveMapActivity) {
                override fun success(vehicles: GraphitiGenericArrayResponse<GraphitiVehicle?>) {
                    super.success(vehicles)
                    if (generation != mLoadGeneration) return
                    if (vehicles.data != null) {
                        var index = 0
                        val len = vehicles.data!!.size
                        while (index < len) {
                            val vehicle = vehicles.data!![index]
                            // Each vehicle either gets a new marker or moves its existing one, and
                            // this team is recorded for the car.
                            this@LiveMapActivity.setVehicleLocationMarker(vehicle!!, team)
                            index++
                        }
                    }
                }

                override fun finished() {
                    super.finished()
                    // The listener always receives true, even after a failed request. Its only job
                    // is to advance the chain.
                    listener.onVehiclesLoadingFinished(true, team)
                }
            }
        )
    }

    /**
     * Vehicles without an id, without a location or without both coordinates get no marker and no
     * team entry.
     */
    fun setVehicleLocationMarker(vehicle: GraphitiVehicle, team: GraphitiTeam?) {
        if (vehicle.id == null) {
            return
        }
        val qLat = vehicle.location?.lat
        val qLng = vehicle.location?.lng
        val qCarID = vehicle.id?.toInt() ?: null
        if (qLat != null && qLng != null && qCarID != null) {
            val vLatLng = LatLng(qLat.toDouble(), qLng.toDouble())

            // Appends to the car's existing team list. A car returned first for team A and then
            // for team B ends up with [A, B], and A is used for booking.
            val tLocations: ArrayList<GraphitiTeam?> = if (mVehicleTeamsArray.get(qCarID) != null) mVehicleTeamsArray.get(qCarID)!! else ArrayList()
            if (team != null) {
                tLocations.add(team)
            }
            mVehicleTeamsArray.put(qCarID, tLocations)

            var vLocationMarker = mVehicleMarkersArray.get(qCarID)
            if (vLocationMarker == null) {
                // The vehicle is stored as the marker tag, and onMarkerClicked reads it back from
                // there.
                vLocationMarker = mGoogleMap?.addMarker(MarkerOptions().position(vLatLng))
                vLocationMarker?.tag = vehicle
                mVehicleMarkersArray.put(qCarID, vLocationMarker)
                vLocationMarker?.setIcon(CustomGraphicsProvider.legacyVehicleMapMarker(this, vehicle.vehicleType))
            } else {
                // An existing marker is only moved. Its tag and icon still come from the first
                // vehicle object seen for that id.
                vLocationMarker.position = vLatLng
            }
        }
    }

    /**
     * The progress indicator replaces the icon. If the helper returns no location right away,
     * readOneTimeCurrentLocation hides the progress again, and the camera falls back to the last
     * stored fix, if there is one.
     */
    private fun moveMapToCurrentLocation() {
        this.showReadLocationProgress()

        readOneTimeCurrentLocation(onLocationListener())
        if (mLastKnownLocation != null) {
            this.moveMapToBounds(
                LocationManagerHelper.getLocationBoundAroundLocation(
                    LatLng(
                        mLastKnownLocation!!.latitude,
                        mLastKnownLocation!!.longitude
                    ), DEFAULT_REGION_SPAN_METERS
                ), isUserLocationRequest = true
            )
        }
    }

    /**
     * Returning true consumes the click, so the map's default marker handling does not run.
     */
    private fun onMarkerClicked(marker: Marker): Boolean {
        if (marker.tag is GraphitiVehicle) {
            onSelectVehicle(marker.tag as GraphitiVehicle)
        }
        return true
    }

    /**
     * Every camera move, whether from the user or from code, resets the icon to the outline form.
     * moveMapToBounds sets the filled form again after a user location move.
     */
    private fun onCameraMoveStartedListener() {
        mLocationIconState = EnumLocationIconState.CUSTOM_POSITION
        this.updateLocationIcon()
    }

    private fun onCameraIdleListener() {
        // Shows "search again" only when the move that just ended was not started by code, then
        // clears the flag for the next move.
        setSearchAgainVisibilityState(!mIsAutoMovement)
        mIsAutoMovement = false
    }

    private fun checkForLocationPermission() {
        // Runtime requests only exist above API 22. On older versions the permission is granted at
        // install time, so configureMap never reaches this path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    LOCATION_PERMISSION_REQUEST
                )
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked. An empty result array, which happens when the request
        // is interrupted, leaves the map on its default bounds with no vehicles.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.onLocationPermissionGranted()
            } else {
                this.onLocationPermissionDenied()
            }
        }
    }

    private fun onLocationPermissionGranted() {
        // Runs the whole map setup again, and this time it takes the granted branch with location
        // reading.
        configureMap()
    }

    private fun onLocationPermissionDenied() {
        // With no location, the camera is framed on a few available cars instead.
        setInitialRegion()
    }

    private fun readOneTimeCurrentLocation(listener: LocationManagerHelper.LocationCallback) {
        // A non-null return value is stored at once. Otherwise the location progress is hidden,
        // and mLastKnownLocation keeps its previous value.
        val lastLocation = LocationManagerHelper.requestSingleUpdate(this, listener)
        if (lastLocation != null) {
            mLastKnownLocation = lastLocation
        } else {
            hideReadLocationProgress()
        }
    }

    /**
     * Builds a listener that moves the camera only for the first fix received while no location is
     * known. With isInitialPositioningNeeded it hands that fix to setInitialRegion, which also
     * copes with a null fix; otherwise it performs a user-style move.
     */
    private fun onLocationListener(isInitialPositioningNeeded: Boolean = false) = object : LocationManagerHelper.LocationCallback {
        override fun onNewLocationAvailable(receivedLocation: de.torralix.fleetbutler_sdk.models.Location?) {
            val location = LocationManagerHelper.getAndroidLocationFromSdkLocation(receivedLocation)
            if (!this@LiveMapActivity.isFinishing) {
                if (mLastKnownLocation == null) {
                    if (isInitialPositioningNeeded) {
                        this@LiveMapActivity.setInitialRegion(location)
                    } else if (location != null) {
                        this@LiveMapActivity.moveMapToBounds(
                            LocationManagerHelper.getLocationBoundAroundLocation(
                                LatLng(
                                    location.latitude, location.longitude
                                ), DEFAULT_REGION_SPAN_METERS
                            ), isUserLocationRequest = true
                        )
                    }
                }
            }

            // Stored even when the activity is finishing or the fix is null. A null here lets the
            // next delivered fix move the camera again.
            mLastKnownLocation = location
        }

        override fun onReadLocationFailed() {
        }
    }

    /**
     * Clears the map and stores the given location. With a location it frames a
     * DEFAULT_REGION_SPAN_METERS area around it. Without one it asks for up to 5 available cars in
     * the current scope and frames them, falling back to the default bounds when none has
     * coordinates or the request fails. The non-user move then loads vehicles once it finishes.
     */
    private fun setInitialRegion(userLocation: Location? = null) {
        clearMap()
        mLastKnownLocation = userLocation
        if (userLocation != null) {
            this.moveMapToBounds(
                LocationManagerHelper.getLocationBoundAroundLocation(
                    LatLng(
                        userLocation.latitude, userLocation.longitude
                    ), DEFAULT_REGION_SPAN_METERS
                )
            )
            return
        }
        val pBuilder = ParamsForGraphitiCallBuilder()
        pBuilder.setFields("cars", listOf("id"))
        pBuilder.setFilter("available", null, true)
        pBuilder.setFilter("is_private", null, mIsPrivate)
        // Five cars are enough to pick an initial area. This request only frames the camera and
        // adds no markers.
        pBuilder.setPage("size", "5")

        Api.GraphitiApi().getGraphitiCallResults(
            this,
            GraphitiGenericArrayResponse(GraphitiVehicle::class.java).classType,
            listOf("cars"),
            pBuilder.export(),
            object : GraphitiBasicCallback<GraphitiGenericArrayResponse<GraphitiVehicle?>>(this@LiveMapActivity) {
                override fun success(mapVehiclesResponse: GraphitiGenericArrayResponse<GraphitiVehicle?>) {
                    super.success(mapVehiclesResponse)

                    val boundsBuilder = LatLngBounds.Builder()
                    var hasBoundsElements = false
                    if (mapVehiclesResponse.data != null) {
                        for (vehicle in mapVehiclesResponse.data!!) {
                            if (vehicle != null) {
                                if (vehicle.id == null) {
                                    continue
                                }
                                if (vehicle.location != null) {
                                    val qLat = vehicle.location!!.lat
                                    val qLng = vehicle.location!!.lng

                                    // Cars lacking either coordinate are skipped, so they cannot
                                    // widen the bounds.
                                    if (qLat == null || qLng == null) {
                                        continue
                                    }

                                    hasBoundsElements = true
                                    boundsBuilder.include(LatLng(qLat.toDouble(), qLng.toDouble()))
                                }
                            }
                        }
                    }

                    this@LiveMapActivity.moveMapToBounds(
                        if (hasBoundsElements) boundsBuilder.build() else MapHelper.getDefaultMapBound(
                            this@LiveMapActivity
                        )
                    )
                }

                override fun failure(error: Callback.Error, json: JSONObject?) {
                    this@LiveMapActivity.moveMapToBounds(
                        MapHelper.getDefaultMapBound(
                            this@LiveMapActivity
                        )
                    )
                }
            }
        )
    }

    private fun setSearchAgainVisibilityState(isVisible: Boolean) {
        mSearchAgainButton?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun updateLocationIcon() {
        // The filled arrow shows that the camera was moved to the user's location. The outline
        // shows any other position.
        val iconId = if (mLocationIconState == EnumLocationIconState.USER_POSITION) R.drawable.ic_location_arrow else R.drawable.ic_location_arrow_outline
        mLocationIcon?.let { PrintHelper.localPicture(this, iconId, it) }
    }

    /**
     * Derives the scope from the teams' features. Private-only teams set mIsPrivate to true and
     * hide the switch. Teams offering both show the switch with commercial preselected.
     * Commercial-only teams, or none, set it to false and hide the switch.
     */
    private fun updateChangeBookingModeView() {
        var hasPrivateBookingsPossible = false
        var hasCommercialBookingsPossible = false
        for (team in mTeamsList) {
            if (team?.features?.privateBookings == true) {
                hasPrivateBookingsPossible = true
            }
            if (team?.features?.commercialBookings == true) {
                hasCommercialBookingsPossible = true
            }
        }

        mIsPrivate = hasPrivateBookingsPossible && !hasCommercialBookingsPossible
        mIsChangeBookingModeStateFound = true

        if (hasPrivateBookingsPossible && hasCommercialBookingsPossible) {
            mChangeBookingMode?.visibility = View.VISIBLE
            mChangeBookingModeTitle?.setText(if (mIsPrivate) R.string.booking_scope_private else R.string.booking_scope_commercial)
        } else {
            mChangeBookingMode?.visibility = View.GONE
        }
    }

    /**
     * Also hides "search again", so that button is not offered while a load is running.
     */
    private fun showSpinner() {
        if (!isFinishing) {
            if (mProgressHUD != null && !mProgressHUD!!.isShowing) {
                mProgressHUD!!.show()
                setSearchAgainVisibilityState(false)
            }
        }
    }

    /**
     * By default this also writes the original team back into the SDK. The booking flow passes
     * false so that the team chosen by TeamHelper stays selected for the booking.
     */
    fun hideSpinner(shouldResetOriginalTeam: Boolean = true) {
        if (!isFinishing) {
            if (mProgressHUD != null && mProgressHUD?.isShowing!!) {
                mProgressHUD?.dismiss()
                setSearchAgainVisibilityState(false)
            }
        }

        if (shouldResetOriginalTeam) {
            resetOriginalTeam()
        }
    }

    private fun showReadLocationProgress() {
        mLocationIcon?.visibility = View.GONE
        mLocationProgress?.visibility = View.VISIBLE
    }

    fun hideReadLocationProgress() {
        mLocationProgress?.visibility = View.GONE
        mLocationIcon?.visibility = View.VISIBLE
    }

    private fun onSelectBookingMode() {
        val builder = MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog)
        builder.setTitle(R.string.pre_booking_usage_type_label)
        // Index 1 is taken to mean private and 0 commercial, matching how mIsPrivate is mapped
        // both into the preselection and out of `which`.
        builder.setSingleChoiceItems(R.array.booking_scope_entries_array, if (mIsPrivate) 1 else 0) { dialog, which ->
            val isPrivate = which == 1
            // Picking the scope that is already active just closes the dialog. A change reloads
            // teams and vehicles with the new is_private filter.
            if (mIsPrivate != isPrivate) {
                mIsPrivate = isPrivate
                mChangeBookingModeTitle?.setText(if (isPrivate) R.string.booking_scope_private else R.string.booking_scope_commercial)

                loadCurrentMapBoundsVehicleData()
            }
            dialog.dismiss()
        }
        builder.show()
    }

    private fun onSelectVehicle(vehicle: GraphitiVehicle?) {
        val carId = vehicle?.id?.toInt() ?: null
        if (vehicle != null && carId != null) {
            // Uses the teams recorded for this car during the last load, and books through the
            // first one that returned it.
            val vehicleTeams = mVehicleTeamsArray.get(carId)
            if (vehicleTeams.size == 0) {
                return
            }
            showSpinner()
            val defaultTeamForBooking = vehicleTeams[0]

            TeamHelper.changeSelectedTeam(
                this,
                defaultTeamForBooking!!.id,
                object : TeamHelper.TeamChangeListener {
                    override fun teamChanged(selectedTeam: Team) {
                        this@LiveMapActivity.showCreateBooking(vehicle, selectedTeam)
                    }

                    override fun teamChangeFailed() {
                        // If the team switch fails, the spinner is hidden but the original team is
                        // not restored.
                        this@LiveMapActivity.hideSpinner(false)
                    }
                }
            )
        }
    }

    private fun showCreateBooking(vehicle: GraphitiVehicle?, team: Team) {
        // A vehicle or id that is null silently ends the flow, and the spinner shown by
        // onSelectVehicle stays visible.
        val carId = vehicle?.id?.toInt() ?: return

        val now = Calendar.getInstance()
        val untilDate: Calendar = CalendarHelper.getSuitableRecommendedCarAvailableUntil(now)

        val pBuilder = Api.ParamsForGetCarBuilder()
        pBuilder.setIsPrivate(mIsPrivate)
        // Unavailable cars and the next free slot are included, so a car that is taken right now
        // still yields an availableFrom for the modal.
        pBuilder.setIncludeUnavailableCars(true)
        pBuilder.setIncludeNextAvailableSlot(true)
        pBuilder.setFrom(now)
        pBuilder.setUntil(untilDate)

        Api.getInstance().getCar(this, carId, pBuilder, object : BasicCallback<Car>(this@LiveMapActivity) {
            override fun success(car: Car) {
                super.success(car)

                val intent = Intent(this@LiveMapActivity, ModalCreateBookingActivity::class.java).apply {
                    putExtra("ARGUMENT_CAR", car as Parcelable)
                    putExtra("ARGUMENT_IS_PRIVATE", mIsPrivate)
                    putExtra(
                        "ARGUMENT_WITH_COST_CENTER",
                        TeamHelper.onlyPrivateBookingsPossible().not() && TeamHelper.featureCostCenters()
                    )
                    putExtra(
                        "ARGUMENT_WITH_CUSTOMER_REFERENCE",
                        TeamHelper.onlyPrivateBookingsPossible().not() && TeamHelper.featureCustomerReference()
                    )
                    putExtra("ARGUMENT_FROM", car.availableFrom)
                    // The end time is derived from the car's availableFrom, not from the `now`
                    // used for the request.
                    putExtra(
                        "ARGUMENT_UNTIL",
                        CalendarHelper.getSuitableRecommendedCarAvailableUntil(car.availableFrom)
                    )
                    putExtra("ARGUMENT_TEAM", team as Parcelable)
                }

                modalCreateBookingActivityResultLauncher.launch(intent)
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
            }

            override fun finished() {
                super.finished()
                // Runs after both success and failure, so the spinner always closes while the team
                // switched for booking is kept.
                this@LiveMapActivity.hideSpinner(false)
            }
        })
    }

    /**
     * Registered as a property initializer, because registerForActivityResult must be called
     * before the activity is started.
     */
    val modalCreateBookingActivityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val intent = result.data

                if (intent != null) {
                    // A confirmed booking is handed to this activity's caller under the same key
                    // with RESULT_CREATE_BOOKING, and the map closes. A cancelled modal leaves the
                    // map open.
                    val resultBooking = intent.getParcelableExtra<Booking>("RESULT_BOOKING")
                    val returnIntent = Intent().apply {
                        putExtra("RESULT_BOOKING", resultBooking)
                    }
                    setResult(RESULT_CREATE_BOOKING, returnIntent)
                    this@LiveMapActivity.overridePendingTransitionAndFinish()
                }
            }
        }

    override fun onBackPressed() {
        // Back navigation puts the SDK selection back to the team it had when the screen opened.
        resetOriginalTeam()
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        mMapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mMapView?.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_ORIGINAL_SELECTED_TEAM, mOriginalSelectedTeam)
        mMapView?.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        try {
            // A NullPointerException thrown by the MapView while it is destroyed is logged and
            // ignored, so destruction of the activity can continue.
            mMapView?.onDestroy()
        } catch (e: NullPointerException) {
            Log.e(this.javaClass.simpleName, "Error while attempting MapView.onDestroy(), ignoring exception", e)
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

    override fun onSupportNavigateUp(): Boolean {
        resetOriginalTeam()

        this.overridePendingTransitionAndFinish()
        // Returns false after finishing the activity, so no further up-navigation handling is
        // triggered.
        return false
    }

    private fun resetOriginalTeam() {
        if (mOriginalSelectedTeam != null) {
            Api.getInstance().setSelectedTeam(this, mOriginalSelectedTeam!!)
        }
    }

    companion object {
        /**
         * Span in meters passed to LocationManagerHelper for the area around a location. The
         * request code pairs checkForLocationPermission with onRequestPermissionsResult, and
         * RESULT_CREATE_BOOKING is the result code the caller checks.
         */
        private const val DEFAULT_REGION_SPAN_METERS = 4000.0
        private const val LOCATION_PERMISSION_REQUEST = 1
        private const val STATE_ORIGINAL_SELECTED_TEAM = "state_original_selected_team"
        const val RESULT_CREATE_BOOKING = 55
    }
}
