package de.torralix.fleetbutler.activities

import android.os.Handler
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.CustomGraphicsProvider
import de.torralix.fleetbutler.helper.MapHelper
import de.torralix.fleetbutler.helper.VehicleConnectionHelper
import de.torralix.fleetbutler.models.GraphitiGenericArrayResponse
import de.torralix.fleetbutler.models.GraphitiParking
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler.models.ParamsForGraphitiCallBuilder
import de.torralix.fleetbutler.models.TeamArea
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.BackEndAPI
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.Request
import de.torralix.fleetbutler_sdk.Response
import de.torralix.fleetbutler_sdk.Url

class FreeFloatingDashboardActivity : DriverDashboardActivity(), VehicleConnectionHelper.VehicleConnectionListener {
    private val mMarkerChangeThreshold: Float
    private var mRemoveMapDataThreshold: Float = 0f
    
    /** Holds all vehicles or private cars placed on the map. The key is the id of the vehicle. */
    internal val mVehicleMarkersMap = HashMap<String, Marker?>()
    internal var mIsPrivate: Boolean = false
    private val mMapVehicleDataRefreshHandler: Handler
    private val mMapVehicleDataRefreshRunnable: Runnable
    private var mGoogleMap: GoogleMap? = null
    private var mMapSmallIcon: BitmapDescriptor? = null
    private var mLastSelectedVehicle: GraphitiVehicle? = null
    private var mLastSelectedMarker: Marker? = null
    private var mSelectedParkingBottomSheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * Holds the last zoom level of the map.
     */
    private var mLastZoomLevel: Float = 0f



    // region Geolocation methods
    internal fun setVehicleLocationMarker(mapVehicle: GraphitiVehicle?): Marker? {
        val latitude = mapVehicle?.location?.lat
        val longitude = mapVehicle?.location?.lng
        val markerId = mapVehicle?.id
        if (latitude != null && longitude != null && markerId != null) {
            val position = LatLng(latitude.toDouble(), longitude.toDouble())
            // Markers are reused by vehicle id, so a refresh moves the existing marker instead of
            // adding a duplicate.
            var vehicleMarker = mVehicleMarkersMap[markerId]
            if (vehicleMarker == null) {
                vehicleMarker = mGoogleMap?.addMarker(
                    MarkerOptions().position(position).anchor(0.5f, 0.5f)
                )
            } else {
                vehicleMarker.position = position
            }

            // The tag must be set before the icon is chosen, because the icon helpers read the
            // vehicle from the tag.
            vehicleMarker?.tag = mapVehicle

            // A refresh must not replace the selected vehicle's highlighted icon.
            if (mLastSelectedVehicle?.id == markerId) {
                changeMarkerIconToSelected(vehicleMarker)
            } else {
                val markerIcon = getVehicleMarkerIconBasedOnZoomLevel(mGoogleMap?.cameraPosition?.zoom, vehicleMarker)
                if (vehicleMarker?.tag != null) {
                    vehicleMarker.setIcon(markerIcon)
                }
            }

            // addMarker yields null when the map is not ready, so the map may hold null values.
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
        if (currentZoomLevel != null) {
            // The map is cleared before either overview is drawn, so vehicle markers and team
            // areas never show together.
            clearMap()
            if (currentZoomLevel > mRemoveMapDataThreshold) {
                loadMapData()
                changeQrCodeButtonVisibility(true)
            } else {
                showTeamAreasImage()
                changeQrCodeButtonVisibility(false)
                // Stops periodic vehicle reloads while only team areas are shown; loadMapData is
                // the path that brings vehicle data back.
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
        for (marker in mVehicleMarkersMap.entries) {
            val markerValue = marker.value

            // The selected marker keeps its selected icon; removeLastSelectedMarker restores its
            // zoom-based icon later.
            if (mLastSelectedMarker == markerValue) {
                continue
            }

            val markerIcon = getVehicleMarkerIconBasedOnZoomLevel(currentZoomLevel, markerValue)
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
        if (currentZoomLevel != null && marker != null && marker.tag != null) {
            val graphitiVehicle = marker.tag as? GraphitiVehicle

            // Strictly above the threshold; at exactly the threshold the small icon is used.
            if (currentZoomLevel > mMarkerChangeThreshold) {
                val vehicleMarkerDrawable = CustomGraphicsProvider.vehicleSimpleIcon(this, graphitiVehicle?.vehicleType)
                return BitmapDescriptorFactory.fromBitmap(MapHelper.getMapIconBitmap(this, vehicleMarkerDrawable, graphitiVehicle?.fuelLevel?.toFloat()))
            }

            return mMapSmallIcon
        }

        // Missing zoom, marker or tag also falls back to the small icon.
        return mMapSmallIcon
    }

    /**
     * Handles the switch between the different map overviews and switches
     * the vehicle icons on map. This is also the main entry point when the camera idles.
     *
     */
    private fun onCameraIdleListener() {
        val currentZoomLevel = mGoogleMap?.cameraPosition?.zoom

        if (currentZoomLevel != null) {
            // Order matters: isMarkerChangeNeeded always overwrites mLastZoomLevel, so running it
            // first would hide an overview crossing.
            if (isOverviewChangeNeeded(currentZoomLevel)) {
                switchMapOverview(currentZoomLevel)
            }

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
        // Both checks read and write mLastZoomLevel, and onCameraIdleListener runs this one first,
        // so it compares against the zoom from the previous idle. With threshold 10, last 12 and
        // current 9 gives true; last 9 and current 10 gives true.
        if (mLastZoomLevel > mRemoveMapDataThreshold) {
            if (currentZoomLevel <= mRemoveMapDataThreshold) {
                mLastZoomLevel = currentZoomLevel
                return true
            }
        } else {
            // mLastZoomLevel is still 0f on the first idle, which forces an initial overview even
            // below the threshold.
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

        // The current zoom is recorded even when nothing changes, so the next idle compares
        // against this one.
        mLastZoomLevel = currentZoomLevel
        return false
    }

    /**
     * Entry point when tapping a marker in Google Map.
     *
     * @param [marker] The selected marker.
     */
    private fun onMarkerClickListener(marker: Marker): Boolean {
        // Returning false leaves the tap to the map's default handling; true consumes it.
        if (mLastSelectedMarker == marker) {
            return false
        }

        if (marker.tag == null) {
            return false
        }

        when (marker.tag) {
            is TeamArea -> {
                // Zooming one level past the data threshold makes the next camera idle switch to
                // the detailed overview.
                mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, mRemoveMapDataThreshold + 1), 400, null)
                return true
            }

            is GraphitiParking -> {
                selectParkingMarkerOnMap(marker)
                return true
            }

            is GraphitiVehicle -> {
                // Vehicles are selectable only from the marker threshold upward; below it the tap
                // falls through to false.
                if ((mGoogleMap?.cameraPosition?.zoom ?: 0f) >= mMarkerChangeThreshold) {
                    selectVehicleMarkerOnMap(marker)
                    return true
                }
            }

            else -> return false
        }

        return false
    }

    /**
     * Entry point when tapping the map handles the closing of bottom sheets/popups and resets the map markers.
     *
     */
    private fun onMapClickListener() {
        // The || short-circuits, so the parking sheet is closed only when closing the vehicle
        // sheet returns false.
        if (closeSelectedVehicleBottomSheet() || closeSelectedParkingBottomSheet()) {
            removeLastSelectedMarker()
        }
    }

    private fun selectParkingMarkerOnMap(marker: Marker?, selectedParkingId: Int? = null) {
        marker?.let {
            mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLng(marker.position), 400, null)

            changeMarkerIconToSelected(marker)
        }

        // An explicit id wins over the marker tag, so this also works with a null marker.
        val id = selectedParkingId ?: (marker?.tag as? GraphitiParking)?.id
        if (id != null) {
            onShowSelectedParkingBottomSheet(id)
        }
    }

    internal fun selectVehicleMarkerOnMap(marker: Marker?, selectedVehicleId: String? = null, isPrivate: Boolean = mIsPrivate, isAutoSelect: Boolean? = false) {
        // An automatic selection never replaces an open parking sheet or a sheet showing a
        // different vehicle.
        if (isAutoSelect == true) {
            if (this.isParkingBottomSheetVisible()) {
                return
            }

            if (this.isVehicleBottomSheetVisible() && mLastSelectedVehicle != null &&
                mLastSelectedVehicle?.id != selectedVehicleId) {
                return
            }
        }

        marker?.let {
            mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLng(marker.position), 400, null)

            changeMarkerIconToSelected(marker)
        }

        val id = selectedVehicleId ?: (marker?.tag as? GraphitiVehicle)?.id
        if (id != null) {
            // A null marker is passed on as true in the third argument.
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
        // The previous selection is restored before the new icon is built, but only when this
        // marker has a tag.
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
                    // Selecting a parking closes any open vehicle sheet.
                    closeSelectedVehicleBottomSheet()
                    BitmapDescriptorFactory.fromBitmap(MapHelper.getMapIconBitmap(
                        this, ContextCompat.getDrawable(this, R.drawable.ic_parking_sign_white_24dp), null, isSelected = true))
                }
                else -> null
            }
        }

        if (marker != null && marker.tag != null) {
            marker.setIcon(selectedMarkerIcon)
            // Selected icons are anchored at the bottom centre and drawn above other markers;
            // removeLastSelectedMarker undoes both.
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
        val selectedMarkerIcon = mLastSelectedMarker?.tag?.let { tag ->
            when (tag) {
                is GraphitiVehicle -> {
                    getVehicleMarkerIconBasedOnZoomLevel(mGoogleMap?.cameraPosition?.zoom, mLastSelectedMarker)
                }

                is GraphitiParking -> {
                    BitmapDescriptorFactory.fromBitmap(MapHelper.getMapIconBitmap(
                        this, ContextCompat.getDrawable(this, R.drawable.ic_parking_sign_white_24dp), null, isSelected = false,
                        size = 32))
                }
                else -> null
            }
        }

        if (mLastSelectedMarker != null && mLastSelectedMarker!!.tag != null) {
            mLastSelectedMarker!!.setIcon(selectedMarkerIcon)
            mLastSelectedMarker!!.setAnchor(0.5f, 0.5f)
            mLastSelectedMarker!!.zIndex = 0f
        }

        // The reference is cleared even when the marker had no tag and its icon was left
        // untouched.
        mLastSelectedMarker = null
    }

    /**
     * Shows the selected parking bottom sheet.
     *
     * @param [parkingId] The id of the parking.
     */
    private fun onShowSelectedParkingBottomSheet(parkingId: Int) {
        // Only one bottom sheet is open at a time.
        closeSelectedVehicleBottomSheet(true)

        setSelectedParkingBottomSheetData()
        // The sheet opens collapsed before the request returns; the callback fills it with data or
        // shows the error.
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
            setFilter("id", null, parkingId)
            // Only cars currently available at the parking are included.
            setFilter("cars.available", null, true)
            setExtraFields("parkings", listOf("distance"))

            val locationEvent = de.torralix.fleetbutler_sdk.models.LatLng()
            // Without a known location the LatLng is sent with its default fields.
            if (mLastKnownLocation != null) {
                locationEvent.lat = mLastKnownLocation!!.latitude.toFloat()
                locationEvent.lng = mLastKnownLocation!!.longitude.toFloat()
            }
            val location = locationEvent.toJSON()

            setFilter("center_position", null, location)
        }

        Api.GraphitiApi().getGraphitiCallResults(
            this, GraphitiGenericArrayResponse(GraphitiParking::class.java).getClassType(),
            listOf("parkings"), mParamsForGraphitiCallBuilder.export(), object : Callback() {
                override fun onResponse(response: Response?, resource: Url?) {
                    val parking: GraphitiParking?
                    try {
                        val mParkingListObj = Gson().fromJson(
                            BackEndAPI.getResponse(response),
                            GraphitiGenericArrayResponse(GraphitiParking::class.java).getTypedClass()
                        )

                        // An empty list throws here and is handled by the catch; null data gives a
                        // null parking and the same error path.
                        parking = mParkingListObj.data?.get(0)
                    } catch (e: Exception) {
                        onSelectedParkingBottomSheetError()
                        return
                    }

                    if (parking != null) {
                        setSelectedParkingBottomSheetData(parking)
                    } else {
                        onSelectedParkingBottomSheetError()
                    }
                }

                override fun onFailure(request: Request, resource: Url) {
                    onSelectedParkingBottomSheetError("Request failed: ${request.message}")
                }
            }
        )
    }
    // endregion
}
