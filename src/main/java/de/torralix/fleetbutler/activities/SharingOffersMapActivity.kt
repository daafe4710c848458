/*
 * Shows a Google map with one marker per parking location offered by public teams in the visible
 * region, and a bottom sheet that describes the team or teams at a tapped parking. onCreate wires
 * the views and calls reloadMap; once the map is ready, the activity either asks for location
 * permission after a delay, or reads one location and animates to a box around it. Finishing such
 * an animation triggers loadCurrentMapRegionPublicTeamsData, which fetches pages one after another
 * through loadPublicTeams and showMapItems until pagination ends. Markers and team lists are kept
 * in two SparseArrays keyed by parking id, and each marker's tag holds that id so a click can find
 * its teams. An idle camera shows the "search again" button, which reloads the visible region.
 */
package de.torralix.fleetbutler.activities

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.kaopiz.kprogresshud.KProgressHUD
import de.hdodenhof.circleimageview.CircleImageView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.extensions.adjustToolbarMarginForNotch
import de.torralix.fleetbutler.extensions.setupToolbarWithHome
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.LocationManagerHelper
import de.torralix.fleetbutler.helper.MapHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.WebRoutesHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.PublicTeam
import de.torralix.fleetbutler_sdk.models.SearchTeamsResponse
import org.json.JSONObject
import java.util.Locale

class SharingOffersMapActivity : IndividualActivity() {
    /**
     * Read from the intent extra in onCreate; it picks the join button's label and whether a click
     * on it is sent as an analytics event.
     */
    private var mIsLoggedInMode = false
    private var mLocationIcon: ImageView? = null
    private var mLocationProgress: View? = null
    private var mPublicTeamBottomSheetLayout: View? = null
    private var mPublicTeamBottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var mSearchAgainButton: View? = null
    private var mProgressHUD: KProgressHUD? = null

    private var mMapView: MapView? = null
    private var mGoogleMap: GoogleMap? = null
    private var mLastKnownLocation: Location? = null
    /**
     * Gets one entry per successful page response; emptied by clearMap, so it only holds the pages
     * of the current region's load.
     */
    private val mSearchTeamsResponse: ArrayList<SearchTeamsResponse> = arrayListOf()
    /**
     * Holds one marker per parking id, even when several teams share that parking; reused and
     * moved rather than duplicated when the same id appears again.
     */
    private val mParkingsMarkersArray: SparseArray<Marker> = SparseArray()
    /**
     * Lists the teams seen at each parking id, in the order the responses delivered them; the
     * bottom sheet shows index 0 first.
     */
    private val mParkingsTeamsArray: SparseArray<ArrayList<PublicTeam>> = SparseArray()

    /**
     * animateCamera also fires onCameraMoveStarted, which resets this to CUSTOM_POSITION, so
     * USER_POSITION is only set afterwards, in the animation's onFinish.
     */
    internal var mLocationIconState = EnumLocationIconState.CUSTOM_POSITION

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "sharing_offers_map")
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sharing_offers_map)
        PrintHelper.setTransparentStatusBar(window)
        setupToolbarWithHome()

        mIsLoggedInMode = intent.getBooleanExtra(ARGUMENT_IS_LOGGED_IN_MODE, false)

        val progressBar = ProgressBar(this)
        mProgressHUD = KProgressHUD.create(this)
                .setCustomView(progressBar)
                .setDimAmount(0.5f)
        // The HUD stays up until hideSpinner runs: when paging ends, a request fails, or no bounds
        // are available.
        showSpinner()

        mSearchAgainButton = findViewById(R.id.search_again)
        mSearchAgainButton?.let { searchAgainButton ->
            searchAgainButton.setOnClickListener {
                // Hidden before reloading; loading the region clears every marker and shows the
                // spinner again.
                setSearchAgainVisibilityState(false)
                loadCurrentMapRegionPublicTeamsData()
            }
        }

        mPublicTeamBottomSheetLayout = findViewById(R.id.public_team_bottom_sheet)
        mPublicTeamBottomSheetLayout?.let { publicTeamBottomSheetLayout ->
            mPublicTeamBottomSheetBehavior = BottomSheetBehavior.from(publicTeamBottomSheetLayout)
        }
        // The sheet starts hidden and only opens through onSelectPublicParking when a marker is
        // tapped.
        mPublicTeamBottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)

        mLocationIcon = findViewById(R.id.current_location_icon)
        findViewById<View>(R.id.current_location).setOnClickListener {
            moveMapToCurrentLocation()
        }
        mLocationProgress = findViewById(R.id.read_location_progress)

        mMapView = findViewById(R.id.map)
        // MapView needs the activity's lifecycle calls forwarded, starting with onCreate and the
        // saved state, before getMapAsync can deliver a map.
        mMapView?.let {
            it.onCreate(savedInstanceState)
        }

        // At this point mGoogleMap is still null, so clearMap only empties the local collections
        // and the sheet.
        reloadMap()
    }

    private fun reloadMap() {
        clearMap()
        configureMap()
    }

    /**
     * Removes each marker on its own, then empties both arrays and calls GoogleMap.clear to drop
     * anything else on the map.
     */
    private fun clearMap() {
        mSearchTeamsResponse.clear()
        for (index in 0 until mParkingsMarkersArray.size()) {
            mParkingsMarkersArray.valueAt(index).tag = null
            mParkingsMarkersArray.valueAt(index).remove()
        }
        mParkingsMarkersArray.clear()
        mParkingsTeamsArray.clear()
        mPublicTeamBottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
        mGoogleMap?.clear()
    }

    /**
     * The getMapAsync callback runs once the map is ready. This is called from reloadMap and again
     * after permission is granted, so the listeners and the initial camera are set up anew each
     * time.
     */
    private fun configureMap() {
        mMapView?.getMapAsync { googleMap ->
            mGoogleMap = googleMap
            mGoogleMap?.setPadding(0, PrintHelper.dpToPx(16), 0, 0)

            mGoogleMap?.uiSettings?.isMapToolbarEnabled = false
            mGoogleMap?.uiSettings?.isMyLocationButtonEnabled = false
            mGoogleMap?.uiSettings?.isRotateGesturesEnabled = false
            mGoogleMap?.uiSettings?.isTiltGesturesEnabled = false
            mGoogleMap?.uiSettings?.isCompassEnabled = false

            // Uses the overload with explicit width and height, which works before the map view
            // has been laid out; the padding-only overload needs a measured map.
            MapHelper.getDefaultMapBound(this)?.let { latLngBounds ->
                mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(
                        latLngBounds,
                        PrintHelper.getDisplayWidth(this, false),
                        PrintHelper.getDisplayHeight(this, false),
                        0)
                )
            }

            mGoogleMap?.setOnCameraMoveStartedListener { onCameraMoveStartedListener() }
            mGoogleMap?.setOnCameraIdleListener { onCameraIdleListener() }
            mGoogleMap?.setOnMarkerClickListener { marker ->
                onMarkerClicked(marker)
            }
            mGoogleMap?.setOnMapClickListener { onMapClickedListener() }

            //show my location only if permission granted, otherwise ask for permission
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission, the request is posted one second later, and the result
                // arrives in onRequestPermissionsResult.
                Handler(Looper.getMainLooper()).postDelayed({
                    checkForLocationPermission()
                }, 1000)
            } else {
                // The helper may return a location right away and store it in mLastKnownLocation.
                // If so, the map moves to a box around it and the teams load after the animation.
                // Otherwise the teams for the current (default) region load now, and the listener
                // positions the map when the first fix arrives.
                readOneTimeCurrentLocation(onLocationListener(true))
                mGoogleMap?.isMyLocationEnabled = true

                mLastKnownLocation?.let {
                    moveMapToBounds(
                            LocationManagerHelper.getLocationBoundAroundLocation(
                                    LatLng(it.latitude, it.longitude),
                                    DEFAULT_REGION_SPAN_METERS)
                    )
                }
                        ?: loadCurrentMapRegionPublicTeamsData()
            }
        }
    }

    /**
     * Clears the markers, then either animates to a box around userLocation, which loads the teams
     * when it finishes, or loads the region the camera shows right now.
     */
    private fun setInitialRegion(userLocation: Location? = null) {
        clearMap()
        if (userLocation != null) {
            moveMapToBounds(
                    LocationManagerHelper.getLocationBoundAroundLocation(
                            LatLng(userLocation.latitude, userLocation.longitude),
                            DEFAULT_REGION_SPAN_METERS)
            )
        } else {
            loadCurrentMapRegionPublicTeamsData()
        }
    }

    /**
     * A null bounds only hides the spinner, so no load starts. Otherwise it animates for 200 ms
     * with 64 dp padding.
     */
    private fun moveMapToBounds(bounds: LatLngBounds?, isUserLocationRequest: Boolean = false) {
        if (bounds == null) {
            hideSpinner()
        } else {
            mGoogleMap?.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                            bounds,
                            PrintHelper.dpToPx(64)
                    ),
                    200,
                    object : GoogleMap.CancelableCallback {
                        override fun onFinish() {
                            // A user-location move only updates the icon and ends the location
                            // progress. Any other move reloads the teams for the newly visible
                            // region.
                            if (isUserLocationRequest) {
                                hideReadLocationProgress()
                                mLocationIconState = EnumLocationIconState.USER_POSITION
                            } else {
                                mLocationIconState = EnumLocationIconState.CUSTOM_POSITION
                                loadCurrentMapRegionPublicTeamsData()
                            }
                            updateLocationIcon()
                        }

                        // When the animation is interrupted, neither branch of onFinish runs, so
                        // no teams load and the location progress is not hidden here.
                        override fun onCancel() {}
                    }
            )
        }
    }

    /**
     * The spinner is shown before clearMap, which also hides the bottom sheet. A map that is not
     * ready gives null bounds, and loadPublicTeams then just hides the spinner.
     */
    internal fun loadCurrentMapRegionPublicTeamsData() {
        showSpinner()
        clearMap()

        val bounds = mGoogleMap?.projection?.visibleRegion?.latLngBounds
        loadPublicTeams(bounds, 1)
    }

    /**
     * Sends the box corners as floats with a page number, starting at 1. Each later page is
     * requested only from showMapItems, after the previous response has arrived.
     */
    private fun loadPublicTeams(latLngBounds: LatLngBounds?, page: Int) {
        if (latLngBounds == null) {
            hideSpinner()
            return
        }

        val params = Api.ParamsForSearchTeamsBuilder()
                .setPage(page)
        params.setNeLat(latLngBounds.northeast.latitude.toFloat())
        params.setNeLng(latLngBounds.northeast.longitude.toFloat())
        params.setSwLat(latLngBounds.southwest.latitude.toFloat())
        params.setSwLng(latLngBounds.southwest.longitude.toFloat())

        Api.getInstance().searchTeams(this, params, object : BasicCallback<SearchTeamsResponse>(this) {
            override fun success(searchTeamsResponse: SearchTeamsResponse) {
                super.success(searchTeamsResponse)

                mSearchTeamsResponse.add(searchTeamsResponse)

                // Missing pagination becomes 0, and showMapItems treats 0 as the last page.
                val currentPage = searchTeamsResponse.pagination?.currentPage ?: 0
                val totalPage = searchTeamsResponse.pagination?.totalPages ?: 0

                showMapItems(latLngBounds, currentPage, totalPage, searchTeamsResponse)
            }

            override fun failure(error: Callback.Error, json: JSONObject?) {
                super.failure(error, json)

                hideSpinner()
            }
        })
    }

    /**
     * Adds markers for this page's teams, then decides whether to fetch the next page with the
     * same bounds.
     */
    internal fun showMapItems(latLngBounds: LatLngBounds?, currentPage: Int, totalPage: Int, searchTeamsResponse: SearchTeamsResponse) {
        if (mGoogleMap == null) return

        searchTeamsResponse.teams?.forEach {
            setPublicTeamParkingLocationMarkers(it)
        }

        //load next page if has more
        if (currentPage == 0 || totalPage == 0 || currentPage >= totalPage) {
            hideSpinner()
        } else {
            loadPublicTeams(latLngBounds, currentPage + 1)
        }
    }

    private fun setPublicTeamParkingLocationMarkers(publicTeam: PublicTeam) {
        // Teams without parkings add no marker and are not listed under any parking id.
        if (publicTeam.parkings.isNullOrEmpty()) return

        publicTeam.parkings?.forEach {
            val lat = it.lat
            val lng = it.lng
            val parkingId = it.id

            // A parking missing its lat, lng or id is skipped entirely.
            if (lat != null && lng != null && parkingId != null) {
                val position = LatLng(lat.toDouble(), lng.toDouble())

                // Appends this team to the parking's list, creating the list the first time the
                // parking id is seen.
                val parkingsTeams = mParkingsTeamsArray[parkingId] ?: arrayListOf<PublicTeam>()
                parkingsTeams.add(publicTeam)
                mParkingsTeamsArray.put(parkingId, parkingsTeams)

                var markerData = mParkingsMarkersArray[parkingId]
                // The first sighting of an id creates the marker. Later sightings move the
                // existing marker to the newest position.
                if (markerData == null) {
                    markerData = mGoogleMap?.addMarker(MarkerOptions().position(position))
                    mParkingsMarkersArray.put(parkingId, markerData)
                } else {
                    markerData.position = position
                }
                // onMarkerClicked reads this tag back to find the parking's teams.
                markerData?.tag = parkingId

                val fallbackTeamColor = ContextCompat.getColor(this, R.color.colorAccent)
                // A non-empty color must be in a format Color.parseColor accepts, such as
                // "#RRGGBB", or it throws. An empty or null color uses colorAccent.
                val teamColor = if (!TextUtils.isEmpty(publicTeam.color)) {
                    Color.parseColor(publicTeam.color)
                } else {
                    fallbackTeamColor
                }
                // Called once per team at a parking, each time with that team's thumbnail and
                // color.
                MapHelper.loadTeamImageIntoMapPin(this, publicTeam.image?.thumbUrl, markerData, teamColor)
            }
        }
    }

    private fun moveMapToCurrentLocation() {
        // The location icon is swapped for a progress view until the move finishes or the helper
        // returns no location.
        showReadLocationProgress()
        readOneTimeCurrentLocation(onLocationListener())

        // Uses the location the read above may have just stored. When none is known, the listener
        // moves the map once the first fix arrives.
        mLastKnownLocation?.let {
            moveMapToBounds(
                    LocationManagerHelper.getLocationBoundAroundLocation(
                            LatLng(it.latitude, it.longitude),
                            DEFAULT_REGION_SPAN_METERS),
                    isUserLocationRequest = true
            )
        }
    }

    private fun onMarkerClicked(marker: Marker): Boolean {
        // Returning true consumes the click, so the map skips its default marker behaviour. A tag
        // that is not an Int is consumed without opening anything.
        val parkingId = marker.tag as? Int ?: return true
        val publicTeam = mParkingsTeamsArray[parkingId]
        onSelectPublicParking(publicTeam)
        return true
    }

    /**
     * Fires for user gestures and for the activity's own animations alike, so the filled icon only
     * survives until the next move.
     */
    private fun onCameraMoveStartedListener() {
        mLocationIconState = EnumLocationIconState.CUSTOM_POSITION
        updateLocationIcon()
    }

    private fun onMapClickedListener() {
        closePublicTeamBottomSheet()
    }

    private fun onCameraIdleListener() {
        // Shows the button after every camera stop. showSpinner and hideSpinner hide it again.
        setSearchAgainVisibilityState(true)
    }

    //region Location

    private fun checkForLocationPermission() {
        // On API 22 and lower, permissions are granted at install time, so no runtime request is
        // made.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is empty when the request was interrupted. In that case neither branch runs
        // and the map stays on its default region.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //user granted permission -> show location + setup regional stuff
                onLocationPermissionGranted()
            } else {
                //user denied permission -> load teams for the current map region
                onLocationPermissionDenied()
            }
        }
    }

    private fun onLocationPermissionGranted() {
        // Runs the whole map setup again; its permission check now passes, so location is read and
        // shown.
        configureMap()
    }

    private fun onLocationPermissionDenied() {
        // Clears the map and loads the teams for whatever region the camera currently shows.
        setInitialRegion()
    }

    private fun readOneTimeCurrentLocation(listener: LocationManagerHelper.LocationCallback) {
        // The helper returns a location at once or null. It may also call the listener later with
        // a fresh fix.
        val updated = LocationManagerHelper.requestSingleUpdate(this, listener)
        if (updated != null)
            mLastKnownLocation = updated
        else
            hideReadLocationProgress()
    }

    private fun onLocationListener(isInitialPositioningNeeded: Boolean = false): LocationManagerHelper.LocationCallback {
        return object : LocationManagerHelper.LocationCallback {
            override fun onNewLocationAvailable(receivedLocation: de.torralix.fleetbutler_sdk.models.Location?) {
                val location = LocationManagerHelper.getAndroidLocationFromSdkLocation(receivedLocation)

                // Skips moving the map while the activity is finishing.
                if (!isFinishing) {
                    // Only the first fix moves the map. Once any location is stored, later
                    // callbacks only update mLastKnownLocation.
                    if (mLastKnownLocation == null) {
                        if (isInitialPositioningNeeded) {
                            // The initial setup from configureMap clears the map and loads the
                            // teams. The button path animates as a user-location request and keeps
                            // the current markers.
                            setInitialRegion(location)
                        } else {
                            location?.let {
                                moveMapToBounds(
                                        LocationManagerHelper.getLocationBoundAroundLocation(
                                                LatLng(it.latitude, it.longitude),
                                                DEFAULT_REGION_SPAN_METERS
                                        ),
                                        isUserLocationRequest = true
                                )
                            }
                        }
                    }
                }

                mLastKnownLocation = location
            }

            /**
             * A failed read is ignored here.
             */
            override fun onReadLocationFailed() {}
        }
    }

    //endregion Location

//region Spinner

    private fun setSearchAgainVisibilityState(isVisible: Boolean) {
        mSearchAgainButton?.let { searchAgainButton ->
            searchAgainButton.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    internal fun updateLocationIcon() {
        // A filled arrow shows for USER_POSITION and an outline for any other state.
        val iconResId = if (mLocationIconState == EnumLocationIconState.USER_POSITION) {
            R.drawable.ic_location_arrow
        } else {
            R.drawable.ic_location_arrow_outline
        }
        mLocationIcon?.let { locationIcon ->
            PrintHelper.localPicture(this, iconResId, locationIcon)
        }
    }

    /**
     * Returns true only when the sheet was expanded or collapsed, and hides it. onBackPressed uses
     * this to consume the back press.
     */
    private fun closePublicTeamBottomSheet(): Boolean {
        if (mPublicTeamBottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED ||
                mPublicTeamBottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED) {
            mPublicTeamBottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
            return true
        }
        return false
    }

    /**
     * selectedTeamIndex must be a valid index into publicTeamsArray. The views are looked up in
     * the sheet on every call, and each call rewrites every field.
     */
    fun setPublicTeamBottomSheetViewData(publicTeamsArray: ArrayList<PublicTeam>, selectedTeamIndex: Int = 0) {
        if (publicTeamsArray.isEmpty()) return
        val selectedPublicTeam = publicTeamsArray[selectedTeamIndex]

        val publicTeamImage = mPublicTeamBottomSheetLayout?.findViewById<CircleImageView>(R.id.public_team_image)
        val publicTeamName = mPublicTeamBottomSheetLayout?.findViewById<TextView>(R.id.public_team_name)
        val vehiclesNumber = mPublicTeamBottomSheetLayout?.findViewById<TextView>(R.id.vehicles_number)
        val vehiclesTitle = mPublicTeamBottomSheetLayout?.findViewById<TextView>(R.id.vehicles_title)
        val currency = mPublicTeamBottomSheetLayout?.findViewById<TextView>(R.id.currency)
        val minimumPriceFrame = mPublicTeamBottomSheetLayout?.findViewById<View>(R.id.minimum_price_frame)
        val minimumPriceTitle = mPublicTeamBottomSheetLayout?.findViewById<TextView>(R.id.minimum_price_title)
        val signupFees = mPublicTeamBottomSheetLayout?.findViewById<TextView>(R.id.signup_fee)
        val minimumAge = mPublicTeamBottomSheetLayout?.findViewById<TextView>(R.id.minimum_age)
        val switchTeamFrame = mPublicTeamBottomSheetLayout?.findViewById<View>(R.id.switch_team_frame)

        // Cleared first so the previous team's picture does not stay while the new one loads, or
        // if it fails.
        publicTeamImage?.setImageDrawable(null)
        val pictureUrl = selectedPublicTeam.image?.mediumUrl
        if (publicTeamImage != null && pictureUrl != null) {
            val requestOption = RequestOptions()
                    .fitCenter()

            // The border is tinted with the team color only once the image has loaded. A failed
            // load leaves the image empty and the border unchanged.
            Glide.with(this)
                    .load(pictureUrl)
                    .apply(requestOption)
                    .into(object : CustomViewTarget<ImageView, Drawable>(publicTeamImage) {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            publicTeamImage.setImageDrawable(resource)

                            val fallbackColor = ContextCompat.getColor(this@SharingOffersMapActivity, R.color.colorAccent)
                            val teamColor = if (!TextUtils.isEmpty(selectedPublicTeam.color)) {
                                Color.parseColor(selectedPublicTeam.color)
                            } else {
                                fallbackColor
                            }
                            publicTeamImage.setBorderColor(teamColor)
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            //nothing
                        }

                        override fun onResourceCleared(placeholder: Drawable?) {

                        }

                    })
        }

        //multiple public teams per parking
        if (publicTeamsArray.size > 1) {
            publicTeamName?.visibility = View.GONE
            switchTeamFrame?.visibility = View.VISIBLE
            switchTeamFrame?.setOnClickListener { onSelectTeamSwitch(selectedTeamIndex, publicTeamsArray) }

            val selectedTeamName = mPublicTeamBottomSheetLayout?.findViewById<TextView>(R.id.selected_public_team)
            selectedTeamName?.text = selectedPublicTeam.name
            selectedTeamName?.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_black_24dp), null)
        }
        
        //just one public team within this parking
        else {
            switchTeamFrame?.visibility = View.GONE

            publicTeamName?.visibility = View.VISIBLE
            publicTeamName?.text = selectedPublicTeam.name
        }
        
        // The price views are hidden by default and shown again only for a nonzero cheapest price.
        minimumPriceFrame?.visibility = View.GONE
        minimumPriceTitle?.visibility = View.GONE
        currency?.visibility = View.GONE
        vehiclesNumber?.text = selectedPublicTeam.numberOfCarsLabel

        // The singular label is used only when the label text is exactly "1".
        vehiclesTitle?.text = if (selectedPublicTeam.numberOfCarsLabel == "1") getString(R.string.common_vehicle) else getString(R.string.common_vehicles)
        
        // Cars without a price rank as Integer.MAX_VALUE. For example, prices of 1500, none and
        // 900 cents give 900. If no car has a price, the chosen car has none either, and the price
        // stays hidden.
        val minimumPricing = selectedPublicTeam.cars?.minByOrNull { it?.minimumPricing?.totalToPay?.cents ?: Integer.MAX_VALUE }
                ?.minimumPricing?.totalToPay
        if (minimumPricing != null) {
            // A zero price is also hidden.
            if (minimumPricing.cents != 0) {
                minimumPriceFrame?.visibility = View.VISIBLE
                minimumPriceTitle?.visibility = View.VISIBLE
                currency?.visibility = View.VISIBLE
                
                currency?.text = minimumPricing.currency

                val minimumPriceText = String.format(Locale.getDefault(), "%s %s", getString(R.string.common_from), minimumPricing.formatted)
                minimumPriceTitle?.text = minimumPriceText
            }
        }

        signupFees?.text = PrintHelper.getSignupFeesString(this, selectedPublicTeam.signupFee, selectedPublicTeam.subscriptionCosts)

        val minimumAgeInsuranceRequirement = selectedPublicTeam.minimumAgeInsuranceRequirement
        // A null or 0 age hides the label with INVISIBLE, which keeps its layout space.
        if (minimumAgeInsuranceRequirement != null && minimumAgeInsuranceRequirement != 0) {
            minimumAge?.visibility = View.VISIBLE
            minimumAge?.text = getString(R.string.search_teams_minimum_age_label, minimumAgeInsuranceRequirement)
        } else {
            minimumAge?.visibility = View.INVISIBLE
        }

        // Looked up on the activity rather than the sheet, and its click listener is replaced on
        // each call.
        val joinTeamButton = findViewById<Button>(R.id.join_team)
        joinTeamButton.text = getString(if (mIsLoggedInMode) R.string.public_teams_add_team_button_title else R.string.login_register_button)
        joinTeamButton.setOnClickListener {
            val id = selectedPublicTeam.id
            val signUpUrl = selectedPublicTeam.signupUrl
            // Without an id or a signup URL, the click does nothing.
            if (id == null || signUpUrl == null)
                return@setOnClickListener

            if (mIsLoggedInMode)
                AnalyticsHelper.screenEvent(this, "click_add_team", null, null)

            // Opens the team's signup URL in a Chrome tab, passing along the logged-in flag.
            WebRoutesHelper.openUrlInChromeTab(this, signUpUrl, true, mIsLoggedInMode)
        }
    }

    private fun showSpinner() {
        // Showing only when not already shown keeps paged loads from stacking dialogs. Nothing is
        // shown once finishing.
        if (!isFinishing) {
            mProgressHUD?.let {
                if (!it.isShowing) {
                    it.show()
                    setSearchAgainVisibilityState(false)
                }
            }
        }
    }

    internal fun hideSpinner() {
        // Dismisses only a visible HUD and then hides the search button as well.
        if (!isFinishing) {
            mProgressHUD?.let {
                if (it.isShowing) {
                    it.dismiss()
                    setSearchAgainVisibilityState(false)
                }
            }
        }
    }

    private fun showReadLocationProgress() {
        // The icon and the progress view swap visibility, so exactly one of them is shown.
        mLocationIcon?.visibility = View.GONE
        mLocationProgress?.visibility = View.VISIBLE
    }

    internal fun hideReadLocationProgress() {
        mLocationProgress?.visibility = View.GONE
        mLocationIcon?.visibility = View.VISIBLE
    }

    private fun onSelectPublicParking(publicTeamsArray: ArrayList<PublicTeam>?) {
        // A parking with no teams opens nothing.
        if (publicTeamsArray.isNullOrEmpty()) return

        setPublicTeamBottomSheetViewData(publicTeamsArray)
        // Opens the sheet in its collapsed state, showing the first team.
        mPublicTeamBottomSheetBehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
    }

    private fun onSelectTeamSwitch(currentSelectedTeamIndex: Int = 0, publicTeamsArray: ArrayList<PublicTeam>) {
        val dialogBuilder = MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog)
        // The dialog's checked position, the value of which, and the list index are the same, so
        // the names must come in publicTeamsArray order.
        val items = PrintHelper.getAllPublicTeamNames(this, publicTeamsArray).toTypedArray()
        dialogBuilder.setSingleChoiceItems(items, currentSelectedTeamIndex) { dialog, which ->
            setPublicTeamBottomSheetViewData(publicTeamsArray, which)
            dialog.dismiss()
        }
        dialogBuilder.show()
    }

    //endregion Spinner

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Runs once the window is attached, so the notch adjustment can read the window.
        adjustToolbarMarginForNotch(window, findViewById(R.id.toolbar_layout))
    }


    override fun onResume() {
        super.onResume()
        // The remaining lifecycle callbacks forward to mMapView, which does not observe the
        // activity on its own.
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
        mMapView?.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // A NullPointerException from MapView.onDestroy is logged and ignored so that
        // super.onDestroy still runs.
        try {
            mMapView?.onDestroy()
        } catch (e: NullPointerException) {
            Log.e(javaClass.simpleName, "Error while attempting MapView.onDestroy(), ignoring exception", e)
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
        overridePendingTransitionAndFinish()
        return false
    }

    override fun onBackPressed() {
        // Back first closes an open bottom sheet, and only leaves the activity when the sheet was
        // not open.
        if (closePublicTeamBottomSheet()) return
        super.onBackPressed()
    }

    companion object {
        /**
         * Intent extra key read in onCreate. A missing extra means not logged in.
         */
        const val ARGUMENT_IS_LOGGED_IN_MODE = "ARGUMENT_IS_LOGGED_IN_MODE"

        /**
         * Request code that onRequestPermissionsResult matches against.
         */
        private const val LOCATION_PERMISSION_REQUEST = 1
        /**
         * Span passed to getLocationBoundAroundLocation for every box around a user location.
         */
        private const val DEFAULT_REGION_SPAN_METERS = 4000.0
    }

    /**
     * Drives updateLocationIcon: USER_POSITION after a finished move to the user's location,
     * CUSTOM_POSITION after any other camera move.
     */
    internal enum class EnumLocationIconState {
        CUSTOM_POSITION,
        USER_POSITION
    }

}
