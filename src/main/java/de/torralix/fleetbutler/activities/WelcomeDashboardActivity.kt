/*
 * Shows public teams' parkings as pins on an embedded Google map for a user who may not be logged
 * in, and offers login, registration and a list view. Map setup runs in getMapAsync; it positions
 * the camera either from a one-time location read or, without the location permission, from the
 * visible region after the user answers the permission prompt. Search responses come in through
 * searchTeams callbacks and feed showMapItems, which adds markers and keeps loading further pages.
 * Markers, parking ids and teams are linked through two SparseArrays that clearMap resets before
 * every fresh load. Tapping a pin fills and opens a bottom sheet with one of that parking's teams.
 */
package de.torralix.fleetbutler.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView

import de.hdodenhof.circleimageview.CircleImageView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.PublicCarsAdapter
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.extensions.adjustToolbarMarginForNotch
import de.torralix.fleetbutler.extensions.setupToolbarWithoutHome
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.LocationManagerHelper
import de.torralix.fleetbutler.helper.MapHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.StaticRedirectsHelper
import de.torralix.fleetbutler.helper.WebRoutesHelper
import de.torralix.fleetbutler.ui.MarginItemDecoration
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Currency
import de.torralix.fleetbutler_sdk.models.PublicTeam
import de.torralix.fleetbutler_sdk.models.SearchTeamsResponse

import java.util.ArrayList
import java.util.Locale

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * Several screens hand over a selected place or a login flag through string intent extras, and the
 * map state is rebuilt by reloadMap after a permission grant rather than by restoring saved state.
 */
class WelcomeDashboardActivity : BaseActivity() {

	private var mToolbar: Toolbar? = null
	private var mDrawerLayout: DrawerLayout? = null
	private var mActionBarDrawerToggle: ActionBarDrawerToggle? = null
	private var mHeaderImage: ImageView? = null

	private var mGoogleMap: GoogleMap? = null
	private var mMapView: MapView? = null
	/**
	 * Set to true once the map has had its first region chosen, both when the location permission
	 * was already granted and when the user denies it.
	 */
	internal var mIsMapConfigured = false
	/**
	 * Filled from the location helper either right away (when requestSingleUpdate returns a value)
	 * or later in onNewLocationAvailable; while it stays null the location callback still
	 * repositions the map.
	 */
	private var mLastKnownLocation: Location? = null

	/**
	 * Collects every searchTeams response since the last clearMap, one entry per page; clearMap
	 * empties it.
	 */
	private val mSearchTeamsResponse: ArrayList<SearchTeamsResponse> = arrayListOf()

	private var mProgressBar: ProgressBar? = null
	private var mSearchAgainButton: View? = null
	private var mSearchAgainTitle: TextView? = null

	private var mPublicTeamBottomSheetLayout: View? = null
	private var mPublicTeamBottomSheetBehavior: BottomSheetBehavior<View>? = null
	private var mPublicTeamCarsRecyclerView: RecyclerView? = null

	/**
	 * Read from the ARGUMENT_IS_LOGGED_IN_MODE extra; it changes the register button title and
	 * whether tapping it logs an analytics event.
	 */
	private var mIsLoggedInMode = false
	/**
	 * The place picked in the location search; showListView passes it to SearchTeamsActivity, and
	 * both the search-again button and the current-location button reset it to null.
	 */
	private var mSelectedPlace: Place? = null

	// Holds the created markers for the mapview
	private val mParkingsMarkersArray = SparseArray<Marker>()
	// Holds all paringspace ids with the connected teams
	private val mParkingsTeamsArray = SparseArray<ArrayList<PublicTeam>>()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_welcome_dashboard)
		PrintHelper.setTransparentStatusBar(window)
		setupToolbarWithoutHome()
		// A missing extra means the screen runs in logged-out mode.
		mIsLoggedInMode = intent.getBooleanExtra("ARGUMENT_IS_LOGGED_IN_MODE", false)
		setupDrawerMenu()
		// Setup bottom sheet
		findViewById<View?>(R.id.welcome_bottom_sheet)?.let { rootView ->
			rootView.findViewById<View?>(R.id.login_button)?.setOnClickListener {
				onLoginClicked()
			}
			val newUserButton = rootView.findViewById<Button?>(R.id.new_user_button)
			// The same boolean resource decides in onNewUserClicked whether the tap opens team
			// registration directly or the hints screen, so the label and the action stay in step.
			newUserButton?.text = getString(if (
				resources.getBoolean(R.bool.open_team_directly_on_register))
				R.string.login_register_button
				else R.string.welcome_dashboard_new_user_button)
			newUserButton?.setOnClickListener {
				onNewUserClicked()
			}
		}
		// Setup public team bottom sheet
		mPublicTeamBottomSheetLayout = findViewById(R.id.public_team_bottom_sheet)
		mPublicTeamBottomSheetLayout?.let {
			mPublicTeamBottomSheetBehavior = BottomSheetBehavior.from(it)
		}
		// The public team sheet starts hidden and only opens in onSelectPublicParking.
		mPublicTeamBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

		// Setup map action buttons
		findViewById<View>(R.id.search_icon).setOnClickListener {
			onSearchLocationClicked()
		}
		findViewById<View>(R.id.list_view_icon).setOnClickListener {
			showListView()
		}
		findViewById<View>(R.id.location_icon).setOnClickListener {
			moveMapToCurrentLocation()
		}
		mSearchAgainButton = findViewById(R.id.search_again)
		// Right after the load starts the progress bar is visible, so the hide call below leaves
		// the button showing as a spinner until dismissGlobalProgress hides it.
		mSearchAgainButton?.setOnClickListener {
			// Reset the searched location in case of a manual move
			mSelectedPlace = null
			loadCurrentMapRegionPublicTeamsData()
			setSearchAgainVisibilityState(false)
		}
		mSearchAgainTitle = findViewById(R.id.search_again_title)
		mProgressBar = findViewById(R.id.search_again_progress)
		// The search-again button doubles as the loading indicator, so it is shown with its
		// spinner before the first map load.
		showGlobalProgress()
		// Setup map
		mMapView = findViewById(R.id.map)
		// MapView needs onCreate before getMapAsync, which reloadMap calls through configureMap.
		mMapView?.onCreate(savedInstanceState)
		reloadMap()
	}

	/**
	 * Wires the navigation drawer to the toolbar and fills its header with either the alternative
	 * logo or the launcher icon, chosen by a boolean resource.
	 */
	private fun setupDrawerMenu() {
		mToolbar = findViewById(R.id.toolbar)
		mDrawerLayout = findViewById(R.id.drawer_layout)

		val navigationView = findViewById<NavigationView?>(R.id.navigation)
		// Drawer items go through onOptionsItemSelected; since that returns false for the login
		// and how-to-register items, the drawer closes there rather than here and the item is not
		// shown as checked.
		navigationView?.setNavigationItemSelectedListener { item ->
			if (item != null && onOptionsItemSelected(item)) {
				mDrawerLayout?.closeDrawer(GravityCompat.START)
				return@setNavigationItemSelectedListener true
			}
			false
		}
		// Load header view with image and title
		val headerView = navigationView?.getHeaderView(0)
		headerView?.let {
			mHeaderImage = it.findViewById(R.id.image)
			val useDifferentLogo = resources.getBoolean(R.bool.show_different_welcome_dashboard_logo)
			mHeaderImage?.setImageResource(if (useDifferentLogo) R.drawable.image_welcome_dashboard_logo else R.mipmap.ic_launcher)
			it.findViewById<TextView>(R.id.title).text = getString(R.string.welcome_menu_header_text)
		}

		// The toggle gets zero string resources for its open and close descriptions; syncState
		// draws the hamburger icon in its current drawer state.
		mActionBarDrawerToggle = ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, 0, 0)
		mActionBarDrawerToggle?.syncState()
		mDrawerLayout?.addDrawerListener(mActionBarDrawerToggle!!)
	}

	/**
	 * Always clears the markers and cached data first, then asks for the map again so configureMap
	 * runs with the current permission state.
	 */
	private fun reloadMap() {
		clearMap()
		configureMap()
	}

	/**
	 * Resets all search state: responses, markers, the parking-to-team map and the bottom sheet.
	 */
	private fun clearMap() {
		mSearchTeamsResponse.clear()
		if (mParkingsMarkersArray.size() > 0) {
			for (i in 0 until mParkingsMarkersArray.size()) {
				// Tags hold parking ids, so clearing them keeps a removed marker from being
				// matched to a parking in onMarkerClicked.
				mParkingsMarkersArray.valueAt(i).tag = null
				mParkingsMarkersArray.valueAt(i).remove()
			}
		}
		mParkingsMarkersArray.clear()
		mParkingsTeamsArray.clear()
		mPublicTeamBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
		// GoogleMap.clear also removes any other overlays; it is skipped while the map is not
		// ready yet.
		mGoogleMap?.clear()
	}

	/**
	 * Runs once the map is ready; every GoogleMap setup step lives in this callback because
	 * mGoogleMap stays null until then.
	 */
	private fun configureMap() {
		mMapView?.getMapAsync {
			mGoogleMap = it

			// The large bottom padding keeps the map's content and camera bounds clear of the
			// welcome bottom sheet.
			mGoogleMap?.setPadding(
					PrintHelper.dpToPx(12), // Left
					PrintHelper.dpToPx(12), // Top
					PrintHelper.dpToPx(12), // Right
					PrintHelper.dpToPx(156) // Bottom
			)

			mGoogleMap?.uiSettings?.isMapToolbarEnabled = false
			mGoogleMap?.uiSettings?.isMyLocationButtonEnabled = false
			mGoogleMap?.uiSettings?.isRotateGesturesEnabled = false
			mGoogleMap?.uiSettings?.isTiltGesturesEnabled = false
			mGoogleMap?.uiSettings?.isCompassEnabled = false
			MapHelper.setStyleOnMap(this, mGoogleMap, R.raw.map_style_json_colored)

			// The default bounds give a starting view before any location or search result is
			// known; a null result leaves the camera where the SDK put it.
			val defaultLatLngBound = MapHelper.getDefaultMapBound(this)
			if (defaultLatLngBound != null) {
				mGoogleMap?.moveCamera(
						CameraUpdateFactory.newLatLngBounds(
								defaultLatLngBound,
								PrintHelper.getDisplayWidth(this, false),
								PrintHelper.getDisplayHeight(this, false),
								0))
			}

			// Marker taps open the team sheet, map taps close it, and each time the camera stops
			// moving the search-again button is offered.
			mGoogleMap?.setOnMarkerClickListener {
				onMarkerClicked(it)
			}
			mGoogleMap?.setOnCameraIdleListener {
				onCameraIdleListener()
			}
			mGoogleMap?.setOnMapClickListener {
				onMapClickedListener()
			}

			// With the permission, the first location fix centres the map through
			// onLocationListener(true); a location already known right after the request starts
			// the search at once. Without it, the permission prompt is posted one second later on
			// the main looper, and the answer arrives in onRequestPermissionsResult.
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
					PackageManager.PERMISSION_GRANTED) {
				mIsMapConfigured = true
				mGoogleMap?.isMyLocationEnabled = true
				readOneTimeCurrentLocation(onLocationListener(true))
				if (mLastKnownLocation != null) {
					setInitialRegion(mLastKnownLocation)
				}
			} else {
				// Ask for the location permission after a short delay
				Handler(Looper.getMainLooper()).postDelayed(
						Runnable { checkForLocationPermission() }, 1000)
			}
		}
	}

	/**
	 * With a location, searches the teams closest to it; with none, searches the region the camera
	 * currently shows. Both paths start by clearing the map.
	 */
	private fun setInitialRegion(userLocation: Location? = null) {
		clearMap()
		if (userLocation != null) {
			loadClosestPublicTeams(userLocation)
		} else {
			loadCurrentMapRegionPublicTeamsData()
		}
	}

	/**
	 * Moves the camera to a 5000 m span around the location first, then asks the API for teams
	 * near that point; the response drives the final camera move in showClosestParkingsOnMap.
	 */
	private fun loadClosestPublicTeams(centerLocation: Location) {
		showGlobalProgress()
		val centerLocationLatLng = LatLng(centerLocation.latitude, centerLocation.longitude)
		// Initial map positioning to default radius around the center location
		val displayWidth = PrintHelper.getDisplayWidth(this, false)
		// The zoom is derived from the span in metres, the display width in pixels and the
		// helper's default latitude.
		val zoomLevel = MapHelper.calculateZoomLevel(DEFAULT_REGION_SPAN_METERS, displayWidth.toDouble(), MapHelper.getDefaultLatitude(this)).toFloat()
		mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLocationLatLng, zoomLevel))
		// Build the API params and set callback
		val closestTeamsParams = Api.ParamsForSearchTeamsBuilder()
		closestTeamsParams.setLat(centerLocation.latitude.toFloat())
		closestTeamsParams.setLng(centerLocation.longitude.toFloat())
		// The base callback's handlers are called first, then the progress spinner is stopped on
		// failure.
		Api.getInstance().searchTeams(this, closestTeamsParams,
				object : BasicCallback<SearchTeamsResponse>(this) {

					override fun success(response: SearchTeamsResponse) {
						super.success(response)
						showClosestParkingsOnMap(response, centerLocationLatLng)
					}

					override fun failure(error: Callback.Error, json: JSONObject?) {
						super.failure(error, json)
						dismissGlobalProgress()
					}
				})
	}

	/**
	 * Shows at most three of the returned teams and fits the camera around their first parkings
	 * and the search centre; if the response has no team list it falls back to searching the
	 * visible region.
	 */
	internal fun showClosestParkingsOnMap(
			searchTeamsResponse: SearchTeamsResponse,
			centerLocationLatLng: LatLng) {
		searchTeamsResponse.teams?.let { teamsArray ->
			if (teamsArray.size > 3) {
				// Reduce the response to first 3 entries to get the closest parkings
				searchTeamsResponse.teams = teamsArray.subList(0, 3)
			}
		}
		// The trim above writes back into the response object, so the stored response and the
		// markers only hold those three teams.
		val publicTeamArray = searchTeamsResponse.teams
		if (publicTeamArray == null) {
			// No teams found, load the teams of the current map region
			setInitialRegion()
		} else {
			// Add the parkings markers and get the bounds to move the map to
			var hasAddedLatLng = false
			val boundsBuilder = LatLngBounds.Builder()
			// Only each team's first parking goes into the bounds, although showMapItems later
			// adds a marker for every parking of these teams.
			publicTeamArray.forEach { publicTeam ->
				val parkings = publicTeam.parkings ?: return@forEach
				val firstParking = parkings.firstOrNull() ?: return@forEach
				val lat = firstParking.lat?.toDouble()
				val lng = firstParking.lng?.toDouble()
				if (lat != null && lng != null) {
					val latLng = LatLng(lat, lng)
					boundsBuilder.include(latLng)
					hasAddedLatLng = true
				}
			}
			// If no team had a first parking with both coordinates, the map moves to a 5000 m box
			// around the centre instead, and that move loads the visible region's teams when it
			// finishes.
			if (hasAddedLatLng) {
				// Include the selected location in the bounds
				boundsBuilder.include(centerLocationLatLng)
				mGoogleMap?.animateCamera(
					CameraUpdateFactory.newLatLngBounds(
						boundsBuilder.build(),
						PrintHelper.getDisplayWidth(
							this,
							false
						),
						PrintHelper.getDisplayHeight(
							this,
							false
						),
						PrintHelper.dpToPx(64)
					), 200, null
				)
				// Passing page 0 of 0 makes showMapItems add the markers and then stop the spinner
				// without loading another page.
				mSearchTeamsResponse.add(searchTeamsResponse)
				showMapItems(boundsBuilder.build(), 0, 0, searchTeamsResponse)
			} else {
				// Position map to the default bounds around center location
				moveMapToBounds(LocationManagerHelper.getLocationBoundAroundLocation(centerLocationLatLng,
						DEFAULT_REGION_SPAN_METERS))
			}
		}
	}

	/**
	 * Animates to the bounds and, when the animation finishes, either just stops the spinner for a
	 * user-location move or loads the teams of the new visible region. Null bounds only stop the
	 * spinner.
	 */
	private fun moveMapToBounds(newBounds: LatLngBounds?, isUserLocationRequest: Boolean = false) {
		if (newBounds == null) {
			dismissGlobalProgress()
			return
		}
		mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(newBounds, PrintHelper.dpToPx(64)), 200, object: GoogleMap.CancelableCallback {
			override fun onFinish() {
				if (isUserLocationRequest) {
					dismissGlobalProgress()
				} else {
					loadCurrentMapRegionPublicTeamsData()
				}
			}

			// A cancelled animation, for example by a user gesture, starts no search and leaves
			// the spinner as it is.
			override fun onCancel() {}
		})
	}

	/**
	 * Starts a fresh paged search for the area the camera shows now; if the map or its projection
	 * is not ready, the null bounds make loadPublicTeamsForRegion stop the spinner.
	 */
	internal fun loadCurrentMapRegionPublicTeamsData() {
		showGlobalProgress()
		clearMap()
		// Load the teams for the currently visible map region
		val mapBounds = mGoogleMap?.projection?.visibleRegion?.latLngBounds
		loadPublicTeamsForRegion(mapBounds, 1)
	}

	/**
	 * Requests one page of teams inside the north-east/south-west box; each successful page is
	 * stored and passed to showMapItems, which asks for the next page with the same bounds.
	 */
	private fun loadPublicTeamsForRegion(latLngBounds: LatLngBounds?, page: Int) {
		if (latLngBounds == null) {
			dismissGlobalProgress()
			return
		}
		val builder = Api.ParamsForSearchTeamsBuilder().setPage(page)
		builder.setNeLat(latLngBounds.northeast.latitude.toFloat())
		builder.setNeLng(latLngBounds.northeast.longitude.toFloat())
		builder.setSwLat(latLngBounds.southwest.latitude.toFloat())
		builder.setSwLng(latLngBounds.southwest.longitude.toFloat())
		Api.getInstance().searchTeams(this, builder,
				object : BasicCallback<SearchTeamsResponse>(this) {

					override fun success(response: SearchTeamsResponse) {
						super.success(response)
						mSearchTeamsResponse.add(response)
						// Try to load the next page if there is one
						val currentPage = response.pagination?.currentPage ?: 0
						val totalPages = response.pagination?.totalPages ?: 0
						showMapItems(latLngBounds, currentPage, totalPages, response)
					}

					override fun failure(error: Callback.Error, json: JSONObject?) {
						super.failure(error, json)
						dismissGlobalProgress()
					}
				})
	}

	/**
	 * Adds markers for every team in the response, then either ends the load or fetches the next
	 * page.
	 */
	internal fun showMapItems(
			latLngBounds: LatLngBounds?,
			currentPage: Int,
			totalPage: Int,
			searchTeamsResponse: SearchTeamsResponse) {
		// Without a map no marker can be drawn; the progress state is left unchanged.
		if (mGoogleMap == null) {
			return
		}
		searchTeamsResponse.teams?.let {
			for (team in it) {
				setPublicTeamParkingLocationMarkers(team)
			}
		}
		// For example page 1 of 3 loads page 2, while page 3 of 3, or a response with zero for
		// either value, stops the spinner.
		if (currentPage == 0 || totalPage == 0 || currentPage >= totalPage) {
			dismissGlobalProgress()
		} else {
			loadPublicTeamsForRegion(latLngBounds, currentPage + 1)
		}
	}

	/**
	 * Places one marker per parking id and records which teams use that parking, so a parking
	 * shared by several teams gets one pin but a list of teams.
	 */
	private fun setPublicTeamParkingLocationMarkers(publicTeam: PublicTeam) {
		val parkings = publicTeam.parkings
		if (parkings == null || parkings.isEmpty()) {
			return
		}
		for (parking in parkings) {
			val lat = parking.lat
			val lng = parking.lng
			val id = parking.id
			// Parkings missing a coordinate or an id are skipped because the id keys both
			// SparseArrays and the marker tag.
			if (lat == null || lng == null || id == null) {
				continue
			}
			val parkingLatLng = LatLng(lat.toDouble(), lng.toDouble())
			// Add a team array to parking - there can be more than one team belonging to
			// the same parking
			val publicTeamsForParking = mParkingsTeamsArray.get(id) ?: arrayListOf()
			publicTeamsForParking.add(publicTeam)
			mParkingsTeamsArray.put(id, publicTeamsForParking)

			// Check if marker exists and attach the parking id to it
			var parkingMarker = mParkingsMarkersArray.get(id)
			// An existing marker for this id is reused and only moved; a new one is created when
			// none exists yet.
			if (parkingMarker == null) {
				parkingMarker = mGoogleMap?.addMarker(
						MarkerOptions().position(parkingLatLng))
				mParkingsMarkersArray.put(id, parkingMarker)
			} else {
				parkingMarker.position = parkingLatLng
			}
			// The tag carries the parking id that onMarkerClicked reads back. Teams without a
			// color use the accent color; otherwise the color string is handed to
			// Color.parseColor, which expects a form such as #RRGGBB.
			parkingMarker?.tag = id

			// Load the team image into map pin
			val color = if (publicTeam.color.isNullOrEmpty())
				ContextCompat.getColor(this, R.color.colorAccent) else
				Color.parseColor(publicTeam.color)
			val teamImageUrl = publicTeam.image?.thumbUrl
			MapHelper.loadTeamImageIntoMapPin(this, teamImageUrl, parkingMarker, color)
		}
	}

	/**
	 * Clears the searched place and asks for a fresh location; a location already known moves the
	 * camera at once in user-location mode, which only stops the spinner and leaves the search to
	 * the search-again button.
	 */
	private fun moveMapToCurrentLocation() {
		mSelectedPlace = null
		readOneTimeCurrentLocation(onLocationListener())
		mLastKnownLocation?.let {
			moveMapToBounds(LocationManagerHelper.getLocationBoundAroundLocation(
					LatLng(it.latitude, it.longitude), DEFAULT_REGION_SPAN_METERS), true)
		}
	}

	/**
	 * Returning true consumes the tap, so the map does not run its default marker behaviour;
	 * markers without an Int tag are ignored.
	 */
	private fun onMarkerClicked(marker: Marker): Boolean {
		(marker.tag as? Int)?.also { parkingId -> onSelectPublicParking(parkingId) }
		return true
	}

	private fun onMapClickedListener() {
		closePublicTeamBottomSheet()
	}

	/**
	 * Fires after every camera stop, including the app's own animations, so the search-again
	 * button reappears after each move.
	 */
	private fun onCameraIdleListener() {
		setSearchAgainVisibilityState(true)
	}

	/**
	 * Shows or hides the search-again button with a horizontal scale animation, and does nothing
	 * when the button already has the requested visibility.
	 */
	private fun setSearchAgainVisibilityState(isVisible: Boolean) {
		val visibility = if (isVisible) View.VISIBLE else View.GONE
		if (mSearchAgainButton?.visibility == visibility) {
			return
		}
		// While loading, the title stays hidden so only the spinner shows inside the button.
		if (isVisible) {
			mSearchAgainButton?.visibility = View.VISIBLE
			mSearchAgainTitle?.visibility = if (mProgressBar != null
					&& mProgressBar?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
			ViewAnimator.animate(mSearchAgainButton)
					.scaleX(1f)
					.accelerate()
					.duration(150)
					.start()
		} else {
			// The button is never hidden while the spinner is visible; hiding scales it to zero in
			// 1 ms and only then sets GONE and restores the title for the next time it is shown.
			if (mProgressBar?.visibility != View.VISIBLE) {
				ViewAnimator.animate(mSearchAgainButton)
						.scaleX(0f)
						.duration(1)
						.start()
						.onStop {
							mSearchAgainButton?.visibility = View.GONE
							mSearchAgainTitle?.visibility = View.VISIBLE
						}
			}
		}
	}

	/**
	 * Looks up the teams recorded for the tapped parking, fills the sheet with the first one and
	 * opens it collapsed; an unknown or empty parking is ignored.
	 */
	private fun onSelectPublicParking(selectedParkingId: Int) {
		val teamsForParking = mParkingsTeamsArray.get(selectedParkingId)
		if (teamsForParking == null || teamsForParking.isEmpty()) {
			return
		}
		// Show the first team of this parking by default
		setPublicTeamBottomSheetViewData(teamsForParking, selectedParkingId = selectedParkingId)
		// Open the bottom sheet
		mPublicTeamBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
	}

	/**
	 * Opens a single-choice dialog of the team names with the current team checked; picking one
	 * refills the sheet for that index and closes the dialog.
	 */
	private fun onSelectTeamSwitch(
			currentSelectedTeamIndex: Int = 0,
			publicTeamsArray: ArrayList<PublicTeam>,
			selectedParkingId: Int? = null) {
		val builder = MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog)
		val teamsNames = PrintHelper.getAllPublicTeamNames(this, publicTeamsArray)
		builder.setSingleChoiceItems(teamsNames.toTypedArray(), currentSelectedTeamIndex) { dialog, which ->
			setPublicTeamBottomSheetViewData(publicTeamsArray, which, selectedParkingId)
			dialog.dismiss()
		}
		builder.show()
	}

	/**
	 * Fills the sheet for one team: image, name or team switcher, the selected parking's address
	 * and distance, a short car list, the lowest price, fees, minimum age and the register button.
	 */
	private fun setPublicTeamBottomSheetViewData(
			publicTeamsArray: ArrayList<PublicTeam>,
			selectedTeamIndex: Int = 0,
			selectedParkingId: Int? = null) {
		val rootView = mPublicTeamBottomSheetLayout ?: return
		if (publicTeamsArray.isEmpty()) return
		// The index must be valid for the list; callers pass 0 or an index chosen from the same
		// list in the switch dialog.
		val teamData = publicTeamsArray[selectedTeamIndex]
		val teamImage = rootView.findViewById<CircleImageView>(R.id.public_team_image)
		val teamNameTextView = rootView.findViewById<TextView>(R.id.public_team_name)
		val teamDistanceTextView = rootView.findViewById<TextView>(R.id.distance)
		val parkingsNumberTextView = rootView.findViewById<TextView>(R.id.parkings_number)
		val minimumPricingTextView = rootView.findViewById<TextView>(R.id.minimum_pricing)
		val signupFeeTextView = rootView.findViewById<TextView>(R.id.fee)
		val minimumAgeInsuranceRequirementTextView = rootView.findViewById<TextView>(R.id.minimum_age)
		val switchTeamFrame = rootView.findViewById<View>(R.id.switch_team_frame)

		setPublicTeamImage(this, teamImage, teamData)
		// With several teams the plain name gives way to a tappable switcher showing the selected
		// team's name and a down arrow.
		if (publicTeamsArray.size > 1) {
			teamNameTextView.visibility = View.GONE
			switchTeamFrame.visibility = View.VISIBLE
			switchTeamFrame.setOnClickListener { onSelectTeamSwitch(selectedTeamIndex, publicTeamsArray, selectedParkingId) }
			rootView.findViewById<TextView>(R.id.selected_public_team).also {
				it.text = teamData.name
				it.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_black_24dp), null)
			}
		} else {
			switchTeamFrame.visibility = View.GONE
			teamNameTextView.visibility = View.VISIBLE
			teamNameTextView.text = teamData.name
		}
		// Distance and address start hidden and are only shown when a parking id is given and, for
		// the distance, when that parking has one.
		teamDistanceTextView.visibility = View.GONE
		parkingsNumberTextView.visibility = View.GONE
		// Show the address and the distance of the selected parking
		if (selectedParkingId != null) {
			val parking = teamData.parkings?.firstOrNull { it.id == selectedParkingId }
			// A parking name wins; otherwise two address lines are joined by a newline, built from
			// whatever street, number, zip code and town are present, even when no parking matched
			// the id.
			val addressData = parking?.name ?: String.format("%s\n%s",
					PrintHelper.getAddressLine1(parking?.street, parking?.streetNumber),
					PrintHelper.getAddressLine2(parking?.zipcode, parking?.town))
			parkingsNumberTextView.text = addressData
			parkingsNumberTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(
					this, R.drawable.ic_parking_sign_black_24dp), null, null, null)
			parkingsNumberTextView.visibility = View.VISIBLE
			// Set distance
			parking?.distance?.also { distance ->
				teamDistanceTextView.text = String.format("%s km", distance)
				teamDistanceTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(
						this, R.drawable.ic_location_search_black_24dp), null, null, null)
				teamDistanceTextView.visibility = View.VISIBLE
			}
		}
		val emptyView = rootView.findViewById<View>(R.id.empty)
		// The recycler view and its adapter are set up only once; the decoration, empty state,
		// animator and horizontal layout are not added again on later refills.
		if (mPublicTeamCarsRecyclerView == null) {
			mPublicTeamCarsRecyclerView = rootView.findViewById(R.id.team_cars)
		}
		var adapter = mPublicTeamCarsRecyclerView?.adapter as? PublicCarsAdapter
		if (adapter == null) {
			adapter = PublicCarsAdapter()
			mPublicTeamCarsRecyclerView?.let { recyclerView ->
				// Add the item decorator - the margin between the cars on horizontal list
				recyclerView.addItemDecoration(MarginItemDecoration(
					resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin),
					1, 0))
				recyclerView.isNestedScrollingEnabled = false
				recyclerView.adapter = adapter
				adapter.applyEmptyState(recyclerView, emptyView)
				recyclerView.itemAnimator = DefaultItemAnimator()
				adapter.applyScrollListener(recyclerView, LinearLayoutManager(this, RecyclerView.HORIZONTAL, false))
			}
		}
		// The count of further vehicles is reset each time so a previous team's value does not
		// carry over.
		adapter.numberOfMoreVehicles = 0
		teamData.cars.let {
			if (it == null) {
				adapter.entries = null
				mPublicTeamCarsRecyclerView?.visibility = View.GONE
			} else {
				// Five cars or fewer are all shown; exactly six are all shown through the subList;
				// with nine cars additionalItems is 4, so the first six are shown and
				// numberOfMoreVehicles is 4.
				val additionalItems = (it.size - 5)
				if (additionalItems > 1) {
					adapter.numberOfMoreVehicles = additionalItems
					adapter.entries = it.subList(0, 6)
				} else if (additionalItems == 1) {
					adapter.entries = it.subList(0, 6)
				} else {
					adapter.entries = teamData.cars
				}
				mPublicTeamCarsRecyclerView?.visibility = View.VISIBLE
			}
		}
		// The empty view is hidden right after the reload, and a team without cars hides the list
		// instead.
		adapter.reload(this, false)
		emptyView.visibility = View.GONE
		// Set minimum pricing and minimum age insurance requirement
		minimumPricingTextView.visibility = View.GONE
		// A price of zero cents is not shown, and a null result keeps the label hidden.
		getMinimumCarPricingForPublicTeam(teamData)?.also {
			if (it.cents != 0) {
				minimumPricingTextView.visibility = View.VISIBLE
				minimumPricingTextView.text = String.format(Locale.getDefault(),
						"%s %s",
						getString(R.string.common_from),
						it.formatted)
			}
		}
		signupFeeTextView.text = PrintHelper.getSignupFeesString(this, teamData.signupFee, teamData.subscriptionCosts)
		// Set user required minimum age
		if (teamData.minimumAgeInsuranceRequirement == null || teamData.minimumAgeInsuranceRequirement == 0) {
			// INVISIBLE keeps the label's space in the layout, unlike GONE.
			minimumAgeInsuranceRequirementTextView.visibility = View.INVISIBLE
		} else {
			minimumAgeInsuranceRequirementTextView.visibility = View.VISIBLE
			minimumAgeInsuranceRequirementTextView.text = getString(R.string.search_teams_minimum_age_label, teamData.minimumAgeInsuranceRequirement)
		}
		// The register button is looked up in the activity's whole layout, not only in the sheet
		// root. Its click does nothing unless the team has both a signup URL and an id.
		findViewById<Button>(R.id.register_button).also {
			it.text = if (mIsLoggedInMode) getString(R.string.public_teams_add_team_button_title)
			else getString(R.string.login_register_button)
			it.setOnClickListener {
				teamData.signupUrl?.also { signupUrl ->
					if (teamData.id != null) {
						if (mIsLoggedInMode) {
							AnalyticsHelper.screenEvent(this, "click_add_team", null, null)
						}
						WebRoutesHelper.openUrlInChromeTab(this, signupUrl, true, mIsLoggedInMode)
					}
				}
			}
		}
	}

	/**
	 * Hides the sheet if it is expanded or collapsed and reports whether it did; a missing
	 * behavior counts as not closed.
	 */
	private fun closePublicTeamBottomSheet(): Boolean {
		return mPublicTeamBottomSheetBehavior?.let {
			if (it.state == BottomSheetBehavior.STATE_EXPANDED ||
					it.state == BottomSheetBehavior.STATE_COLLAPSED) {
				it.state = BottomSheetBehavior.STATE_HIDDEN
				true
			} else {
				false
			}
		} ?: false
	}

	/**
	 * Forwards every extra this activity was started with, then adds two flags for the login
	 * screen; the new activity slides in from the bottom.
	 */
	private fun onLoginClicked() {
		val intent = Intent(this, LoginActivity::class.java)
		// The extras are copied before the two flags are set, so those flags win over any incoming
		// extras with the same keys.
		this.intent.extras?.also { intent.putExtras(it) }
		intent.putExtra("ARGUMENT_SHOULD_SHOW_CLOSE", true)
		intent.putExtra("ARGUMENT_SIMPLE_UI_MODE", true)
		startActivity(intent)
		overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
	}

	/**
	 * The same boolean resource also chose the new user button's label in onCreate.
	 */
	private fun onNewUserClicked() {
		if (resources.getBoolean(R.bool.open_team_directly_on_register)) {
			showSuggestedTeamRegistrationDirectly()
		} else {
			showRegistrationHints()
		}
	}

	private fun onSearchLocationClicked() {
		LocationManagerHelper.showLocationPicker(this, locationSearchActivityResultLauncher)
	}

	/**
	 * The hints result passes true, which leaves the selected place out; a null argument also
	 * leaves it out because only false passes the place.
	 */
	private fun showListView(isNearByRequest: Boolean? = false) {
		val intent = Intent(this, SearchTeamsActivity::class.java)
		intent.putExtra("ARGUMENT_IS_LOGGED_IN_MODE", false)
		if (isNearByRequest == false) {
			intent.putExtra("ARGUMENT_SELECTED_PLACE", mSelectedPlace)
		}
		startActivity(intent)
		overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
	}

	private fun showSuggestedTeamRegistrationDirectly() {
		StaticRedirectsHelper.openSuggestedTeamRegistration(this)
	}

	/**
	 * Opens the generic hints screen with the sharing offers texts; its result is handled in
	 * genericActionHintsActivityResultLauncher.
	 */
	private fun showRegistrationHints() {
		val intent = Intent(this, GenericActionHintsActivity::class.java)
		intent.putExtra("ARGUMENT_TITLE", getString(R.string.sharing_offers_hints_title))
		intent.putExtra("ARGUMENT_DESCRIPTION", getString(R.string.sharing_offers_hints_descriptions_text))
		intent.putExtra("ARGUMENT_ICON_DRAWABLE_ID", R.drawable.img_first_intro_screen_image)
		intent.putExtra("ARGUMENT_PRIMARY_BUTTON_TITLE", getString(R.string.sharing_offers_hints_primary_button_title))
		genericActionHintsActivityResultLauncher.launch(intent)
		overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
	}

	/**
	 * The drawer toggle handles the home button first; the other items run their action and close
	 * the drawer, and false is returned even when an item was handled.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (mActionBarDrawerToggle?.onOptionsItemSelected(item) == true) {
			return true
		}
		when (item.itemId) {
			R.id.action_login -> onLoginClicked()
			R.id.action_how_to_register -> onNewUserClicked()
		}
		mDrawerLayout?.closeDrawer(GravityCompat.START)
		return false
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		mActionBarDrawerToggle?.onConfigurationChanged(newConfig)
	}

	/**
	 * The toolbar and the drawer header image are moved below a display cutout once the window is
	 * attached, when cutout information is available.
	 */
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		adjustToolbarMarginForNotch(window, findViewById(R.id.toolbar_layout))
		mHeaderImage?.also { adjustToolbarMarginForNotch(window, it) }
	}

	/**
	 * Back first closes an open drawer and only otherwise leaves the screen.
	 */
	override fun onBackPressed() {
		if (mDrawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
			mDrawerLayout?.closeDrawer(GravityCompat.START)
		} else {
			super.onBackPressed()
		}
	}

	/**
	 * MapView needs each lifecycle call forwarded from its host activity; the following overrides
	 * do that for resume, pause, low memory, state saving, destroy, stop and start.
	 */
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
		mMapView?.onSaveInstanceState(outState)
	}

	/**
	 * The exception is logged and swallowed so super.onDestroy still runs.
	 */
	override fun onDestroy() {
		// MapView.onDestroy() may throw a NullPointerException, which is ignored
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

	/**
	 * reloadMap runs configureMap again, which now takes the permission-granted path.
	 */
	private fun onLocationPermissionGranted() {
		reloadMap()
	}

	/**
	 * Without location access the map is marked configured and the teams of the currently visible
	 * region are loaded.
	 */
	private fun onLocationPermissionDenied() {
		mIsMapConfigured = true
		setInitialRegion()
	}

	/**
	 * A non-null location returned right away replaces the last known one; a null result keeps the
	 * previous value and the listener may deliver one later.
	 */
	private fun readOneTimeCurrentLocation(listener: LocationManagerHelper.LocationCallback) {
		val location = LocationManagerHelper.requestSingleUpdate(this, listener)
		if (location != null) {
			mLastKnownLocation = location
		}
	}

	/**
	 * Builds the callback for one location request; with initial positioning it starts the team
	 * search around the location, otherwise it only moves the camera in user-location mode.
	 */
	private fun onLocationListener(isInitialPositioningNeeded: Boolean = false)
			: LocationManagerHelper.LocationCallback {
		return object : LocationManagerHelper.LocationCallback {
			override fun onNewLocationAvailable(receivedLocation: de.torralix.fleetbutler_sdk.models.Location) {
				val location = LocationManagerHelper.getAndroidLocationFromSdkLocation(receivedLocation)
				// Only acts while no location has been stored yet and the activity is not
				// finishing; a null converted location with initial positioning searches the
				// visible region instead.
				if (!isFinishing && mLastKnownLocation == null) {
					if (isInitialPositioningNeeded) {
						setInitialRegion(location)
					} else if (location != null) {
						moveMapToBounds(LocationManagerHelper.getLocationBoundAroundLocation(
								LatLng(location.latitude, location.longitude), DEFAULT_REGION_SPAN_METERS), true)
					}
				}
				// Every delivered location is stored, even a null one from the conversion, so
				// later callbacks on this path do nothing while a location is known.
				mLastKnownLocation = location
			}

			override fun onReadLocationFailed() {}
		}
	}

	override fun setScreenName() {
		AnalyticsHelper.trackCustomScreen(this, "welcome_dashboard")
	}

	// No custom exit transition for this screen
	override fun overridePendingTransitionExit() {}

	/**
	 * Only the location request is handled; an empty result array, which Android can deliver when
	 * the request is interrupted, changes nothing.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		when (requestCode) {
			LOCATION_PERMISSION_REQUEST -> {
				if (grantResults.isNotEmpty()) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						onLocationPermissionGranted()
					} else {
						onLocationPermissionDenied()
					}
				}
			}
			else -> {
			}
		}
	}

	/**
	 * Runtime permissions exist from API 23, which is why the check compares against LOLLIPOP_MR1;
	 * the prompt is only shown when the permission is still missing.
	 */
	private fun checkForLocationPermission() {
		// Request the location permission on api 23+ if it was not granted yet
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			if (ContextCompat.checkSelfPermission(
							this,
							android.Manifest.permission.ACCESS_FINE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
						this,
						arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
						LOCATION_PERMISSION_REQUEST)
			}
		}
	}

	/**
	 * Turns the search-again button into a non-clickable spinner; skipped once the activity is
	 * finishing.
	 */
	private fun showGlobalProgress() {
		if (!isFinishing) {
			mSearchAgainTitle?.visibility = View.GONE
			mSearchAgainButton?.isClickable = false
			mProgressBar?.visibility = View.VISIBLE
			setSearchAgainVisibilityState(true)
		}
	}

	/**
	 * Makes the button clickable again and hides it; with the spinner gone,
	 * setSearchAgainVisibilityState can now play the hide animation.
	 */
	internal fun dismissGlobalProgress() {
		if (!isFinishing) {
			mProgressBar?.visibility = View.GONE
			mSearchAgainButton?.isClickable = true
			setSearchAgainVisibilityState(false)
		}
	}

	/**
	 * A place chosen in the location picker is kept for the list view and the camera animates to a
	 * 5000 m box around it, after which that region's teams are loaded.
	 */
	private val locationSearchActivityResultLauncher: ActivityResultLauncher<Intent> =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
			if (result.resultCode == Activity.RESULT_OK) {
				val intent = result.data
				if (intent != null) {
					mSelectedPlace = Autocomplete.getPlaceFromIntent(intent)
					mSelectedPlace?.run {
						latLng?.also { moveMapToBounds(LocationManagerHelper.getLocationBoundAroundLocation(it, DEFAULT_REGION_SPAN_METERS)) }
					}
				}
			}
		}

	/**
	 * Only result code 11 from the hints screen opens the list view, without a selected place.
	 */
	private val genericActionHintsActivityResultLauncher: ActivityResultLauncher<Intent> =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
			if (result.resultCode == 11) {
				showListView(true)
			}
		}

	/**
	 * The two helpers are also exposed as JVM static methods.
	 */
	companion object {

		/**
		 * Request code matched in onRequestPermissionsResult.
		 */
		private const val LOCATION_PERMISSION_REQUEST = 2
		/**
		 * Span in metres used for every box around a location or place and for the initial zoom.
		 */
		private const val DEFAULT_REGION_SPAN_METERS = 5000.0

		/**
		 * Loads a team's medium image into a circular view; without a context nothing happens, and
		 * the view is cleared first so a previous team's picture does not stay while the new one
		 * loads or when the team has no image.
		 */
		@JvmStatic
		fun setPublicTeamImage(
				context: Context?,
				image: CircleImageView?,
				publicTeam: PublicTeam) {
			context ?: return
			// Remove the previously set drawable
			image?.setImageDrawable(null)
			val publicTeamImage = publicTeam.image?.mediumUrl
			if (image != null && publicTeamImage != null) {
				val requestOptions = RequestOptions().fitCenter()
				Glide.with(context)
						.load(publicTeamImage)
						.apply(requestOptions)
						.into(PublicTeamImageTarget(image, context, publicTeam))
			}
		}

		/**
		 * Picks the car with the lowest total to pay and returns that amount; cars without a price
		 * count as Int.MAX_VALUE. For cars at 1200, null and 900 cents the result is 900; a team
		 * without cars, or whose cars all lack a price, gives null.
		 */
		@JvmStatic
		fun getMinimumCarPricingForPublicTeam(publicTeam: PublicTeam): Currency? {
			return publicTeam.cars
					?.minByOrNull { it?.minimumPricing?.totalToPay?.cents ?: Int.MAX_VALUE }
					?.minimumPricing?.totalToPay
		}
	}
}
