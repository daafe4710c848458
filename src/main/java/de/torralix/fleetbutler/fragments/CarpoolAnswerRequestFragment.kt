/*
 * Shows one pending request to join a carpool and lets the user accept or reject it. The Carpool
 * and CarpoolUser travel through the fragment arguments set in newInstance and are read back in
 * onCreate. onCreateView fills the text views, wires the buttons and starts loading the map;
 * updateMapPosition runs only once the map is ready. Both buttons go through
 * updateCarpoolMembership, which drives the progress overlay and closing of a hosting
 * CarpoolAnswerRequestActivity. The MapView gets its lifecycle calls forwarded from the fragment's
 * own callbacks.
 */
package de.torralix.fleetbutler.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.maps.android.PolyUtil
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.CarpoolAnswerRequestActivity
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.CustomGraphicsProvider
import de.torralix.fleetbutler.helper.MapHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.Carpool
import de.torralix.fleetbutler_sdk.models.CarpoolStop
import de.torralix.fleetbutler_sdk.models.CarpoolUser
import de.torralix.fleetbutler_sdk.models.EnumCarpoolUserRole

class CarpoolAnswerRequestFragment: Fragment() {
    /**
     * Filled from the arguments in onCreate and never reassigned; either may stay null, and the
     * views and map then fall back to placeholders or defaults.
     */
    private var mCarpool: Carpool? = null
    private var mCarpoolUser: CarpoolUser? = null
    /**
     * Null until the getMapAsync callback fires, so every map call goes through a safe call.
     */
    private var mGoogleMap: GoogleMap? = null
    private var mMapView: MapView? = null
    /**
     * Hidden in onCreateView and made visible only by updateMapPosition, once the requester's trip
     * preview has a polyline.
     */
    private var mMapHintsView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments both models stay null, and the later null checks let the screen render
        // empty instead of crashing.
        if (arguments == null) return
        mCarpool = arguments?.getParcelable(ARGUMENT_CARPOOL)
        mCarpoolUser = arguments?.getParcelable(ARGUMENT_CARPOOL_USER)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_carpool_answer_request, container, false)

        mMapView = rootView.findViewById(R.id.map)
        // MapView needs onCreate with the saved state before getMapAsync; that state is the one
        // written in onSaveInstanceState.
        mMapView?.onCreate(savedInstanceState)
        mMapHintsView = rootView.findViewById(R.id.map_hints)
        mMapHintsView?.visibility = View.GONE
        mMapView?.let { mapView ->
            mapView.getMapAsync { googleMap ->
                mGoogleMap = googleMap
                // Adds 24dp of padding at the top of the map.
                mGoogleMap?.setPadding(0, PrintHelper.dpToPx(24), 0, 0)

                // Turning off gestures and the toolbar makes the map a static preview.
                mGoogleMap?.uiSettings?.setAllGesturesEnabled(false)
                mGoogleMap?.uiSettings?.isMapToolbarEnabled = false

                MapHelper.setStyleOnMap(mapView.context, mGoogleMap, R.raw.map_style_json_colored)

                // Avoid showing info window when clicked
                mGoogleMap?.setOnMarkerClickListener { true }
                // The only call site, so the map is drawn once per view creation and doesn't react
                // to later data changes.
                updateMapPosition()
            }
        }

        // Only single-trip requests show the trip block, with the departure time of the trip
        // preview; for every other role it stays hidden.
        if (mCarpoolUser?.userRole == EnumCarpoolUserRole.PENDING_SINGLE_TRIP) {
            val tripInfoLayout = rootView.findViewById<View>(R.id.trip_info_layout)
            tripInfoLayout.visibility = View.VISIBLE

            val tripDate = rootView.findViewById<TextView>(R.id.trip_date)
            tripDate.text = PrintHelper.getDateString(mCarpoolUser?.tripPreview?.departureTime)

            val tripMoreInfo = rootView.findViewById<TextView>(R.id.trip_more_info)
            tripMoreInfo.text = getString(R.string.carpool_user_role_member_single_trip)
        } else {
            val tripInfoLayout = rootView.findViewById<View>(R.id.trip_info_layout)
            tripInfoLayout.visibility = View.GONE
        }

        val homeLocationName = rootView.findViewById<TextView>(R.id.home_location_name)
        // A missing location name shows "-", while a missing address leaves the text empty.
        homeLocationName.text = mCarpoolUser?.location?.name ?: "-"

        val homeLocationAddress = rootView.findViewById<TextView>(R.id.home_location_address)
        homeLocationAddress.text = mCarpoolUser?.location?.address

        val homeLocationLayout = rootView.findViewById<View>(R.id.user_location_layout)
        homeLocationLayout.setOnClickListener {
            // Both coordinates must be present; otherwise the tap does nothing.
            val lat = mCarpoolUser?.location?.lat?.toDouble()
            val lng = mCarpoolUser?.location?.lng?.toDouble()
            if (lat != null && lng != null) {
                val location = LatLng(lat, lng)
                MapHelper.navigateWithGoogleMaps(activity, location, false)
            }
        }

        val viewRequestMessage = rootView.findViewById<TextView>(R.id.request_message_text)
        viewRequestMessage.text = mCarpoolUser?.message

        val viewAcceptAction = rootView.findViewById<Button>(R.id.accept_request_action)
        viewAcceptAction.setOnClickListener {
            // context is null once the fragment is detached, so a late click is ignored.
            val context = context
            if (context != null) {
                updateCarpoolMembership(context, EnumCarpoolUserRole.MEMBER)
            }
        }

        val viewRejectAction = rootView.findViewById<Button>(R.id.reject_request_action)
        viewRejectAction.setOnClickListener {
            val context = context
            if (context != null) {
                // Rejecting asks for confirmation first, while accepting goes straight to the
                // request.
                MaterialAlertDialogBuilder(context, R.style.WhiteLabelAlertDialog)
                    .setTitle(getString(R.string.carpool_answer_request_reject_agreement_title))
                    .setMessage(getString(R.string.carpool_answer_request_reject_agreement_message))
                    .setPositiveButton(getString(R.string.carpool_answer_request_reject_agreement_positive_button)) { _, _ ->
                        updateCarpoolMembership(context, EnumCarpoolUserRole.REJECTED)
                    }
                    .setNegativeButton(getString(R.string.carpool_answer_request_reject_agreement_negative_button)) { dialog, _ ->
                        dialog.cancel()
                    }
                    .show()
            }
        }

        return rootView
    }

    /**
     * Sends the new role for this member. It returns without any request or progress if either id
     * is missing. Only a CarpoolAnswerRequestActivity host gets the progress overlay and is closed
     * on success; under any other host the request still runs, but nothing visible follows.
     */
    private fun updateCarpoolMembership(context: Context, role: EnumCarpoolUserRole) {
        val carpoolId = mCarpool?.id?.toString() ?: return
        val carpoolUserId = mCarpoolUser?.id?.toString() ?: return
        // activity is a getter property, so Kotlin can't smart-cast it after the is-check and the
        // explicit cast is needed.
        val activity = if (activity is CarpoolAnswerRequestActivity)
            activity as CarpoolAnswerRequestActivity
        else null
        activity?.showGlobalProgress()
        val builder = Api.ParamsForUpdateCarpoolMembershipBuilder()
        builder.setRole(role)
        Api.getInstance().updateCarpoolMembership(context, carpoolId, carpoolUserId, builder, object : BasicCallback<CarpoolUser>(context) {
            override fun success(data: CarpoolUser) {
                // The super calls keep BasicCallback's own handling before the activity is closed.
                super.success(data)
                activity?.finishActivity()
            }
            override fun finished() {
                super.finished()
                // The overlay is hidden in finished, not in success.
                activity?.dismissGlobalProgress()
            }
        })
    }

    /**
     * Draws the requester's route in the disabled color at zIndex 0 under the carpool route in the
     * accent color at zIndex 1. Both get markers, and every marker position is collected to frame
     * the camera.
     */
    private fun updateMapPosition() {
        val context = context ?: return
        // Clearing first keeps a repeated call from stacking duplicate polylines and markers.
        mGoogleMap?.clear()

        var carpoolUserPolyline: Polyline? = null
        var carpoolPolyline: Polyline? = null

        val positions = ArrayList<LatLng>()
        mCarpoolUser?.tripPreview?.polyline?.let {
            val pointList: List<LatLng> = PolyUtil.decode(it)
            carpoolUserPolyline = mGoogleMap?.addPolyline(
                    PolylineOptions()
                            .color(ContextCompat.getColor(context, R.color.colorTextDisabled))
                            .zIndex(0f)
                            .addAll(pointList))
            // The hint shows as soon as the route exists, even if the requester's location is
            // missing below.
            mMapHintsView?.visibility = View.VISIBLE
            // Leaving the let here skips only the requester marker; the polyline already drawn
            // stays.
            val lat = mCarpoolUser?.location?.lat ?: return@let
            val lng = mCarpoolUser?.location?.lng ?: return@let
            val location = LatLng(lat.toDouble(), lng.toDouble())

            // Add marker for the requesting user's location
            positions.add(location)
            val stopMarkerOptions = MarkerOptions()
                    .position(location)
            // Anchoring at 0.5, 0.5 centers the icon on the coordinate instead of the default
            // bottom-center.
            stopMarkerOptions.anchor(0.5f, 0.5f)
            mGoogleMap?.addMarker(stopMarkerOptions)?.setIcon(BitmapDescriptorFactory.fromBitmap(
                    CustomGraphicsProvider.getSmallMapIconBitmap(
                            layoutInflater,
                            ContextCompat.getDrawable(context, R.drawable.ic_add_user),
                            R.color.colorTextDisabled,
                            null)))
        }

        mCarpool?.tripSample?.let { tripSample ->
            tripSample.polyline?.let {
                val pointList: List<LatLng> = PolyUtil.decode(it)
                carpoolPolyline = mGoogleMap?.addPolyline(
                        PolylineOptions()
                                .color(ContextCompat.getColor(context, R.color.colorAccent))
                                .zIndex(1f)
                                .addAll(pointList))
            }

            // Default to origin and destination stops when the trip sample has no stops
            val stops = tripSample.stops ?: List(2) { index ->
                val stop = CarpoolStop()
                when (index) {
                    0 -> stop.location = mCarpool?.originAddress
                    else -> stop.location = mCarpool?.destinationAddress
                }
                stop
            }

            // Add markers for carpool stops
            stops.forEachIndexed { index, stop ->
                // Add stop position markers on map
                val lat = stop.location?.lat ?: return@forEachIndexed
                val lng = stop.location?.lng ?: return@forEachIndexed
                val location = LatLng(lat.toDouble(), lng.toDouble())

                // Add marker for this 'location stop'
                positions.add(location)
                val stopMarkerOptions = MarkerOptions()
                        .position(location)
                stopMarkerOptions.anchor(0.5f, 0.5f)

                // The branches are checked in order, so a single-stop list matches index 0 and
                // gets the origin icon, not the destination one. Middle stops get a numbered icon
                // built from their index.
                val markerIcon: BitmapDescriptor = when (index) {
                    0 -> CustomGraphicsProvider.carpoolOriginMapMarker(layoutInflater, context, mCarpool?.direction, R.color.colorAccent)
                    stops.size - 1 -> CustomGraphicsProvider.carpoolDestinationMapMarker(layoutInflater, context, mCarpool?.direction, R.color.colorAccent)
                    else -> CustomGraphicsProvider.carpoolStopMapMarker(layoutInflater, index, R.color.colorAccent)
                }
                mGoogleMap?.addMarker(stopMarkerOptions)?.setIcon(markerIcon)
            }
        }

        // Move camera
        val polyline = carpoolUserPolyline ?: carpoolPolyline
        // Camera choice in order: bounds around all markers, then the chosen polyline, then the
        // default bounds. Each uses the display width, a 200dp height and 24dp padding. Passing an
        // explicit size lets newLatLngBounds work before the map view is laid out.
        if (positions.isNotEmpty()) {
            val boundsBuilder = LatLngBounds.Builder()
            for (position in positions) {
                boundsBuilder.include(position)
            }
            mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(
                    boundsBuilder.build(),
                    PrintHelper.getDisplayWidth(context, false),
                    PrintHelper.dpToPx(200),
                    PrintHelper.dpToPx(24)))
        } else if (polyline != null) {
            MapHelper.moveMapToPolyline(
                    context,
                    polyline,
                    mGoogleMap,
                    false,
                    PrintHelper.getDisplayWidth(context, false),
                    PrintHelper.dpToPx(200),
                    PrintHelper.dpToPx(24))
        } else {
            // If no default bounds exist, the camera is left where it is.
            val defaultBounds = MapHelper.getDefaultMapBound(context)
            if (defaultBounds != null) {
                mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(
                        defaultBounds,
                        PrintHelper.getDisplayWidth(context, false),
                        PrintHelper.dpToPx(200),
                        PrintHelper.dpToPx(24)))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // MapView resumes after the fragment and pauses before it, in onPause below.
        mMapView?.onResume()
    }

    override fun onPause() {
        mMapView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // A NullPointerException from MapView.onDestroy is logged and swallowed so super.onDestroy
        // still runs.
        try {
            mMapView?.onDestroy()
        } catch (e: NullPointerException) {
            Log.e(javaClass.simpleName, "Error while attempting MapView.onDestroy(), ignoring exception", e)
        }
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The map writes its state into the fragment's bundle, which is handed back to
        // mMapView.onCreate on recreation.
        mMapView?.onSaveInstanceState(outState)
    }

    companion object {
        const val ARGUMENT_CARPOOL_USER = "ARGUMENT_CARPOOL_USER"
        const val ARGUMENT_CARPOOL = "ARGUMENT_CARPOOL"

        /**
         * Null models are allowed; putParcelable stores null, and onCreate reads it back as null.
         */
        fun newInstance(carpool: Carpool?, carpoolUser: CarpoolUser?): CarpoolAnswerRequestFragment {
            val fragment = CarpoolAnswerRequestFragment()
            val arguments = Bundle()
            arguments.putParcelable(ARGUMENT_CARPOOL, carpool)
            arguments.putParcelable(ARGUMENT_CARPOOL_USER, carpoolUser)
            fragment.arguments = arguments
            return fragment
        }
    }
}
