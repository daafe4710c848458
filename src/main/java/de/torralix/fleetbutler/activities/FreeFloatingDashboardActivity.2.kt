package de.torralix.fleetbutler.activities

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.MapHelper
import de.torralix.fleetbutler.helper.NotificationHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.ServerMessagesHelper
import de.torralix.fleetbutler.helper.TeamHelper
import de.torralix.fleetbutler.helper.VehicleConnectionHelper
import de.torralix.fleetbutler.models.EnumTeamAreaKind
import de.torralix.fleetbutler.models.GraphitiGenericArrayResponse
import de.torralix.fleetbutler.models.GraphitiGenericResponse
import de.torralix.fleetbutler.models.GraphitiParking
import de.torralix.fleetbutler.models.GraphitiTeam
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler.models.ParamsForGraphitiCallBuilder
import de.torralix.fleetbutler.models.TeamArea
import de.torralix.fleetbutler.models.UserStatus
import de.torralix.fleetbutler_sdk.Api
import retrofit2.Call
import retrofit2.Response

class FreeFloatingDashboardActivity : DriverDashboardActivity(), VehicleConnectionHelper.VehicleConnectionListener {
    override fun onVehicleConnectionInstalled(connection_installed: Boolean) {
        if (connection_installed) {
            // The restart message differs depending on whether the Bluetooth setup has been
            // completed.
            if (BluetoothSettingsActivity.isSetupCompleted()) {
                Toast.makeText(this, this.getString(R.string.system_restarts), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, this.getString(R.string.system_restarts_auto_connection_is_deactivated), Toast.LENGTH_LONG).show()
            }
        } else {
            // No connection module installed is reported in a dialog instead of a toast.
            NotificationHelper.showDialogOK(this, "", getString(R.string.connection_module_is_absent), null, false)
        }
    }

    override fun onVehicleConnectionFailure() {}
    override fun onVehicleConnectionTimeout() {}
    /**
     * 60000 * 2 = 120000 ms, so vehicles refresh every two minutes.
     */
    private val mMapVehicleDataRefreshInterval = 60000 * 2L
    /**
     * Refreshes are silent so the global progress indicator does not pop up every two minutes.
     */
    private val mMapVehicleDataRefreshRunnable = Runnable { loadVehicles(true) }
    private val mMapVehicleDataRefreshHandler = Handler(Looper.getMainLooper())
    internal var mIsPrivate = false
    private var mGoogleMap: GoogleMap? = null
    private val mMapAreaPolygons = ArrayList<Polygon?>()
    private val mTeamAreasMarkers = ArrayList<Marker?>()
    private var mParkingMarkersArray = SparseArray<Marker?>()
    private var mDefaultMapPaddingHorizontal = 0
    private var mDefaultMapPaddingTop = 0
    private var mCurrentMapTeam: GraphitiTeam? = null

    private class VehiclesCallback internal constructor(caller: FreeFloatingDashboardActivity) : UnexpectedHttpCallback<GraphitiGenericArrayResponse<GraphitiVehicle>, FreeFloatingDashboardActivity>(caller) {
        override fun onResponse(call: Call<GraphitiGenericArrayResponse<GraphitiVehicle>?>, response: Response<GraphitiGenericArrayResponse<GraphitiVehicle>?>, caller: FreeFloatingDashboardActivity) {
            caller.hideGlobalProgress()
            if (response.isSuccessful) {
                if (response.body()?.data != null) {
                    caller.showMapVehicles(response.body()!!.data)
                } else {
                    // An empty body and an HTTP error show different messages; a network failure
                    // shows the same message as an HTTP error.
                    caller.showMessageDialog(0, 0, 15,
                            false, false, null, true, null)
                }
            } else {
                caller.showMessageDialog(0, 0, 13,
                        false, false, null, true, null)
            }
        }

        override fun onFailure(call: Call<GraphitiGenericArrayResponse<GraphitiVehicle>?>, t: Throwable, caller: FreeFloatingDashboardActivity) {
            caller.hideGlobalProgress()
            caller.showMessageDialog(0, 0, 13,
                    false, false, null, true, null)
        }
    }

    private class UserStatusCallback internal constructor(caller: FreeFloatingDashboardActivity) : UnexpectedHttpCallback<GraphitiGenericResponse<UserStatus>, FreeFloatingDashboardActivity>(caller) {
        override fun onResponse(call: Call<GraphitiGenericResponse<UserStatus>?>, response: Response<GraphitiGenericResponse<UserStatus>?>, caller: FreeFloatingDashboardActivity) {
            if (response.isSuccessful) {
                if (response.body()?.data != null) {
                    val userStatus = response.body()!!.data

                    caller.mSelectedAndOrConnectedVehicleModel = userStatus?.mSelectVehicleModel
                    caller.mSelectedAndOrConnectedVehicleType = userStatus?.mSelectedVehicleType
                    caller.mBookingLits = userStatus?.mBookings
                    caller.mReservationsList = userStatus?.mReservationsList
                    caller.mNotificationList = userStatus?.mNotifications
                    caller.showCurrentBookingAndReservationList()

                    // Passes true only when no default dashboard item exists yet.
                    caller.userStatusProcessing(caller.mDefaultDashboardItem == null)
                } else {
                    // A body without data clears the selected vehicle and the booking cards,
                    // unlike an unsuccessful response, which leaves them untouched.
                    caller.mSelectedAndOrConnectedVehicleModel = null
                    caller.mSelectedAndOrConnectedVehicleType = null

                    //  Clean current booking and any notification cards if exists
                    caller.cleanCurrentBookingAndReservationList(false, true)
                    caller.userStatusProcessing(caller.mDefaultDashboardItem == null)
                }
            } else {
                // On an HTTP error or failure the stored status stays as it was; only the progress
                // and map layout are updated.
                caller.hideGlobalProgress()
                caller.updateMapWithBottomSheet()
            }
        }

        override fun onFailure(call: Call<GraphitiGenericResponse<UserStatus>?>, t: Throwable, caller: FreeFloatingDashboardActivity) {
            caller.hideGlobalProgress()
            caller.updateMapWithBottomSheet()
        }
    }

    private class TeamAreasCallback internal constructor(caller: FreeFloatingDashboardActivity, private val mIsSilent: Boolean) : UnexpectedHttpCallback<GraphitiGenericArrayResponse<GraphitiTeam>, FreeFloatingDashboardActivity?>(caller) {
        override fun onResponse(call: Call<GraphitiGenericArrayResponse<GraphitiTeam>?>, response: Response<GraphitiGenericArrayResponse<GraphitiTeam>?>, mActivity: FreeFloatingDashboardActivity?) {
            if (response.isSuccessful) {
                // Only the first team of the result is kept; a null or empty list sets the team to
                // null, and an unsuccessful response keeps the previous team.
                mActivity?.mCurrentMapTeam = if (response.body()?.data == null || response.body()!!.data == null || response.body()!!.data?.size == 0) null else response.body()!!.data?.get(0)
            }
            mActivity?.showTeamAreasImage()
        }

        override fun onFailure(call: Call<GraphitiGenericArrayResponse<GraphitiTeam>?>, t: Throwable, mActivity: FreeFloatingDashboardActivity?) {
            mActivity?.showTeamAreasImage()
        }
    }

    private class ParkingsCallback internal constructor(caller: FreeFloatingDashboardActivity) : UnexpectedHttpCallback<GraphitiGenericArrayResponse<GraphitiParking>, FreeFloatingDashboardActivity>(caller) {
        override fun onResponse(call: Call<GraphitiGenericArrayResponse<GraphitiParking>?>, response: Response<GraphitiGenericArrayResponse<GraphitiParking>?>, mActivity: FreeFloatingDashboardActivity) {
            mActivity.hideGlobalProgress()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                val parkingsList: List<GraphitiParking>? = body.data
                if (parkingsList != null) {
                    for (parking in parkingsList) {
                        mActivity.setParkingLocationMarker(parking)
                    }
                }
            } else {
                // With a red light status the failure is reported as no parkings for the filtered
                // product type, otherwise as an unexpected server error.
                mActivity.showMessageDialog(0, 0, if (MapHelper.getLightStatus() == MapHelper.Companion.LightStatus.RED) ServerMessagesHelper.NO_PARKINGS_AVAILABLE_TO_FILTERED_PRODUCT_TYPE else ServerMessagesHelper.UNEXPECTED_SERVER_ERROR, false, false, null, true, null)
            }
        }

        override fun onFailure(call: Call<GraphitiGenericArrayResponse<GraphitiParking>?>, t: Throwable, mActivity: FreeFloatingDashboardActivity) {
            mActivity.hideGlobalProgress()
            mActivity.showMessageDialog(0, 0,
                    if (MapHelper.getLightStatus() == MapHelper.Companion.LightStatus.RED) ServerMessagesHelper.NO_PARKINGS_AVAILABLE_TO_FILTERED_PRODUCT_TYPE else ServerMessagesHelper.UNEXPECTED_SERVER_ERROR, false, false, null, true, null)
        }
    }

    private fun configureMap(googleMap: GoogleMap) {
        this.mGoogleMap = googleMap

        //Set map paddings
        mGoogleMap?.setPadding(mDefaultMapPaddingHorizontal, mDefaultMapPaddingTop, mDefaultMapPaddingHorizontal, 0)

        //Set map style
        MapHelper.setStyleOnMap(this, mGoogleMap, R.raw.map_style_json_colored)

        //Set map UI
        mGoogleMap?.uiSettings?.isMapToolbarEnabled = false
        mGoogleMap?.uiSettings?.isMyLocationButtonEnabled = false
        mGoogleMap?.uiSettings?.isRotateGesturesEnabled = false
        mGoogleMap?.uiSettings?.isTiltGesturesEnabled = false
        mGoogleMap?.uiSettings?.isCompassEnabled = false

        //Set map listeners
        mGoogleMap?.setOnCameraIdleListener { this.onCameraIdleListener() }
        mGoogleMap?.setOnMarkerClickListener { marker ->
            this.onMarkerClickListener(marker)
        }
        mGoogleMap?.setOnMapClickListener { _: LatLng? -> this.onMapClickListener() }

        //Move camera to the default map bounds
        val mapBound = MapHelper.getDefaultMapBound(this)
        if (mapBound != null) {
            // The overload with explicit width and height is used so the bounds can be applied
            // before the map view has been measured.
            mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBound, PrintHelper.getDisplayWidth(this, false), PrintHelper.getDisplayHeight(this, false), 0))
        }

        //  The location layer needs the permission, so check it here as well
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            readOneTimeCurrentLocation(getOnLocationListener())

            //  Show the blue location dot
            mGoogleMap?.isMyLocationEnabled = true
            // The location read above may not have delivered yet, so a null last known location
            // falls back to the default bounds.
            updateMapPosition(mLastKnownLocation)
        } else {
            //  Show the default bounds and ask for the permission a bit later
            updateMapPosition(null)
            val handler = Handler(Looper.getMainLooper())
            // The permission request is postponed by 1000 ms, after the map has shown the default
            // bounds.
            handler.postDelayed({ checkForLocationPermission() }, 1000)
        }
    }

    private fun updateMapPosition(location: Location?) {
        if (location != null) {
            mGoogleMap?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            LatLng(location.latitude, location.longitude), 17F))
            // Map data is only loaded here when a location is known; the default-bounds branch
            // moves the camera and loads nothing.
            loadMapData()
        } else {
            val mapBound = MapHelper.getDefaultMapBound(this)
            if (mapBound != null) {
                mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBound, PrintHelper.getDisplayWidth(this, false), PrintHelper.getDisplayHeight(this, false), 0))
            }
        }
    }

    internal fun loadMapData() {
        // The private mode is read before the requests are built, because loadVehicles sends it as
        // the is_private filter.
        mIsPrivate = TeamHelper.isDefaultModePrivate()
        loadTeamAreas()
        loadVehicles()
        loadParkingsData()
    }

    private fun scheduleRefreshingMapVehicleData() {
        // Removing the pending runnable first keeps at most one refresh queued, so calling
        // loadVehicles repeatedly never stacks several two-minute timers.
        mMapVehicleDataRefreshHandler.removeCallbacks(mMapVehicleDataRefreshRunnable)
        mMapVehicleDataRefreshHandler.postDelayed(mMapVehicleDataRefreshRunnable, mMapVehicleDataRefreshInterval)
    }

    private fun loadTeamAreas(isSilent: Boolean = false) {
        val params = ParamsForGraphitiCallBuilder()
        params.setFields("teams", listOf("id", "image"))
        params.setFields("areas", listOf("id", "kind", "polygon", "center"))
        params.setInclude(listOf("areas"))
        val selectedTeam = Api.getInstance().getSelectedTeam()
        // Without a selected team the request is unfiltered and may return several teams, of which
        // only the first is used.
        if (selectedTeam != null && selectedTeam.id != null) {
            params.setFilter("id", null, selectedTeam.id!!)
        }
        Api.GraphitiApi().getGraphitiCallResults(this, GraphitiGenericArrayResponse(GraphitiTeam::class.java).getClassType(), listOf("teams"), params.export(), TeamAreasCallback(this, isSilent))
    }

    internal fun showMapAreas(teamAreas: List<TeamArea>) {
        // The operational layer is one shaded polygon over the whole map with every operational
        // area cut out as a hole, so everything outside those areas appears darkened.
        val operationalAreaPolygonOptions = PolygonOptions().addAll(MapHelper.getEntireMapPolygonPointsList())
        operationalAreaPolygonOptions.strokeWidth(4f).strokeColor(ContextCompat.getColor(this, R.color.fortyAlphaBlack)).fillColor(ContextCompat.getColor(this, R.color.twentyAlphaBlack))
        var polygonArea: Polygon? = null
        for (teamArea in teamAreas) {
            val mapPointsList = MapHelper.getMapLatLngListFromLatLngList(teamArea.polygon)
            // Areas whose point list cannot be built are skipped entirely, for both kinds.
            if (mapPointsList != null) {
                if (teamArea.areaKind === EnumTeamAreaKind.OPERATIONAL_AREA) {
                    operationalAreaPolygonOptions.addHole(mapPointsList)
                } else if (teamArea.areaKind === EnumTeamAreaKind.RESTRICTED_AREA) {
                    // Restricted areas are separate red polygons drawn on top of the map, not
                    // holes, and they are added before the operational polygon.
                    val restrictedAreaPolygonOptions = PolygonOptions().addAll(mapPointsList)
                    restrictedAreaPolygonOptions.strokeWidth(4f).strokeColor(ContextCompat.getColor(this, R.color.colorPerfectRed)).fillColor(ContextCompat.getColor(this, R.color.twentyAlphaRed))
                    polygonArea = mGoogleMap?.addPolygon(restrictedAreaPolygonOptions)
                    mMapAreaPolygons.add(polygonArea)
                }
            }
        }
        polygonArea = mGoogleMap?.addPolygon(operationalAreaPolygonOptions)
        mMapAreaPolygons.add(polygonArea)
    }

    internal fun showTeamAreasImage() {
        // With no team loaded, this asks for the teams again instead of drawing anything, and it
        // runs again from the callback, including after a network failure.
        if (mCurrentMapTeam == null) {
            loadTeamAreas(true)
        } else {
            if (mCurrentMapTeam!!.areas != null) {
                for (teamArea in mCurrentMapTeam!!.areas!!) {
                    val areaLatitude: Float? = teamArea.center?.lat
                    val areaLongitude: Float? = teamArea.center?.lng
                    if (teamArea.areaKind === EnumTeamAreaKind.OPERATIONAL_AREA && areaLatitude != null && areaLongitude != null) {
                        val latLng = LatLng(areaLatitude.toDouble(), areaLongitude.toDouble())
                        // Anchor 0.5, 0.5 centers the team pin on the area center instead of
                        // placing its bottom edge there.
                        val marker = mGoogleMap?.addMarker(MarkerOptions().position(latLng).anchor(0.5f, 0.5f))
                        // The area is stored as the tag so a marker click can tell which area was
                        // tapped.
                        marker?.tag = teamArea
                        mTeamAreasMarkers.add(marker)

                        // Every operational area pin shows the same team image thumbnail.
                        val mapVehicleIconUrl = getMCurrentMapTeam()?.image?.thumbUrl
                        MapHelper.loadTeamImageIntoMapPin(this, mapVehicleIconUrl, marker, null)
                    }
                }
            }
        }
    }

    private fun loadVehicles(isSilent: Boolean = false) {
        // The next refresh is armed before the request goes out, so the two-minute cycle keeps
        // running even when this request fails or returns an error.
        scheduleRefreshingMapVehicleData()
        if (!isSilent) {
            showGlobalProgress()
        }
        val params = ParamsForGraphitiCallBuilder()
        params.setFields("cars", listOf("id", "fuel_level", "car_type"))
        params.setExtraFields("cars", listOf("location"))
        params.setFilter("available", null, true)
        params.setFilter("is_private", null, mIsPrivate)
        params.setFilter("latest_parking_id", null, "null")

        //  Page size of up to 1000 results
        params.setPage("size", "1000")
        Api.GraphitiApi().getGraphitiCallResults(this, GraphitiGenericArrayResponse(GraphitiVehicle::class.java).getClassType(), listOf("cars"), params.export(), VehiclesCallback(this))
    }

    internal fun showMapVehicles(mapVehiclesList: List<GraphitiVehicle>?) {
        if (mapVehiclesList != null) {
            // Old vehicle markers are cleared only when a list arrives; a null list leaves the
            // previous markers on the map.
            clearMapVehicles()
            for (vehicle in mapVehiclesList) {
                if (vehicle.id != null && vehicle.location != null) {
                    setVehicleLocationMarker(vehicle)
                }
            }
        }
        // User status is only loaded after a vehicle response with a non-null list, so an empty
        // body or a failed vehicle call leaves bookings and reservations unrefreshed.
        loadUserStatus()
    }

    private fun loadParkingsData() {
        val params = ParamsForGraphitiCallBuilder()
        params.setFields("parkings", listOf("id", "name", "radius", "polygon", "navigational_position", "center", "area_kind", "capacity_max", "capacity_currently_free"))

        //  Page size of up to 1000 results
        params.setPage("size", "1000")
        Api.GraphitiApi().getGraphitiCallResults(this, GraphitiGenericArrayResponse(GraphitiParking::class.java).getClassType(), listOf("parkings"), params.export(), ParkingsCallback(this))
    }

    internal fun setParkingLocationMarker(parking: GraphitiParking) {
        if (parking.id == null) {
            return
        }
        // Both coordinates use the same condition, so latitude and longitude always come from the
        // same source: the navigational position when it has both values, otherwise the center.
        val latitude = if (parking.navigationalPosition?.lat != null && parking.navigationalPosition?.lng != null) parking.navigationalPosition?.lat else parking.center?.lat
        val longitude = if (parking.navigationalPosition?.lat != null && parking.navigationalPosition?.lng != null) parking.navigationalPosition?.lng else parking.center?.lng
        val parkingServerID = parking.id
        if (latitude != null && longitude != null && parkingServerID != null) {
            val latLng = LatLng(latitude.toDouble(), longitude.toDouble())

            //Retrieve marker from cache
            val marker = mParkingMarkersArray[parkingServerID]
            if (marker != null) {
                marker.position = latLng
            } else {
                val newMarker = mGoogleMap?.addMarker(MarkerOptions().position(latLng))
                // The parking is kept as the tag so a marker click can resolve the parking it
                // belongs to.
                newMarker?.tag = parking
                mParkingMarkersArray.put(parkingServerID, newMarker)
                val pointIcon = BitmapDescriptorFactory.fromBitmap(MapHelper.getMapIconBitmap(this, ContextCompat.getDrawable(this, R.drawable.ic_parking_sign_white_24dp), null, false, 32))
                if (newMarker?.tag != null) { // Only set the icon on an existing, tagged marker
                    newMarker.setIcon(pointIcon)
                }
            }
        }
    }

    private fun loadUserStatus() {
        val params = ParamsForGraphitiCallBuilder()
        params.setFields("accounts", listOf("id"))
        params.setInclude(listOf("reservations", "bookings", "app_user_notifications", "bookings.car", "reservations.car"))
        params.setFields("reservations", listOf("id", "car_id", "is_private"))
        val selectedTeam = Api.getInstance().getSelectedTeam()
        if (selectedTeam != null && selectedTeam.id != null) {
            params.setFilter("reservations.team_id", null, selectedTeam.id!!)
            params.setFilter("bookings.team_id", null, selectedTeam.id!!)
        }
        // Only running bookings are included.
        params.setFilter("bookings.running", null, "true")
        params.setExtraFields("cars", listOf("location"))
        // The account resource returns a single object, hence the non-array response type.
        Api.GraphitiApi().getGraphitiCallResults(this, GraphitiGenericResponse(UserStatus::class.java).getClassType(), listOf("account"), params.export(), UserStatusCallback(this))
    }

    companion object
}
