/*
 * Owns a MapView and forwards the fragment's lifecycle calls to it, since the map view depends on
 * them. The GoogleMap arrives asynchronously: a station picked before then is kept in
 * mPendingStation and shown once the map is ready. Without one, the camera goes to the activity's
 * filtered place or the last known location. Showing a station clears the map so a single marker
 * remains.
 */
package de.torralix.fleetbutler.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.model.Place
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.StationFinderActivity
import de.torralix.fleetbutler.helper.LocationManagerHelper
import de.torralix.fleetbutler_sdk.models.ChargingStation

/**
 * The map page of the station finder: it centres on the filtered place (else on the user) and
 * shows the station picked in the list.
 */
class StationsMapFragment : Fragment() {

    private var mMapView: MapView? = null

    /**
     * Null until getMapAsync answers and again after onDestroyView, so every use of it goes
     * through a null check.
     */
    private var mGoogleMap: GoogleMap? = null

    /** A station picked before the map was ready. */
    private var mPendingStation: ChargingStation? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_stations_map, container, false)
        mMapView = view.findViewById(R.id.map)
        // Passing savedInstanceState on lets the map view restore its own state.
        mMapView?.onCreate(savedInstanceState)
        mMapView?.getMapAsync { googleMap ->
            mGoogleMap = googleMap
            configureMap()
            val station = mPendingStation
            // A pending station wins over the filtered place; the place is read only when the host
            // activity is a StationFinderActivity.
            if (station != null) loadAndShowStation(station) else refreshMapPosition((activity as? StationFinderActivity)?.filteredPlace)
        }
        return view
    }

    /**
     * Shows the user's position once the location permission is granted.
     */
    fun configureMap() {
        val context = context ?: return
        // Only fine location is checked; without that permission the own-position layer stays off
        // until configureMap runs again.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap?.isMyLocationEnabled = true
        }
    }

    fun loadAndShowStation(station: ChargingStation) {
        val map = mGoogleMap
        val lat = station.location?.lat
        val lng = station.location?.lng
        // The station is kept even without coordinates; once the map arrives, that call only
        // clears the pending field.
        if (map == null) {
            mPendingStation = station
            return
        }
        mPendingStation = null
        // A station without coordinates leaves the previous marker and camera as they were.
        if (lat == null || lng == null) return
        val position = LatLng(lat.toDouble(), lng.toDouble())
        // Clearing first removes the earlier marker, so only the picked station is marked.
        map.clear()
        map.addMarker(MarkerOptions().position(position))
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, STATION_ZOOM))
    }

    fun refreshMapPosition(place: Place?) {
        // The filtered place wins, then the last known location; with neither, or before the map
        // is ready, the camera does not move and, unlike a station, the position is not kept.
        val position = place?.latLng
            ?: LocationManagerHelper.requestLastKnownLocation(context)?.let { LatLng(it.latitude, it.longitude) }
            ?: return
        mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(position, AREA_ZOOM))
    }

    override fun onResume() {
        super.onResume()
        mMapView?.onResume()
    }

    override fun onPause() {
        // The map view is paused before the fragment's own onPause, the reverse of the order in
        // onResume.
        mMapView?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        mMapView?.onDestroy()
        // Dropping both references makes later calls such as loadAndShowStation store a pending
        // station instead of touching a destroyed map.
        mMapView = null
        mGoogleMap = null
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    companion object {
        /**
         * 15 zooms in closer for a single station; the 13 below shows the wider area around a
         * place.
         */
        private const val STATION_ZOOM = 15f
        private const val AREA_ZOOM = 13f

        /**
         * The car the list looks for stations for; the map shows only what the list picks, so it
         * needs no arguments of its own.
         */
        @JvmStatic
        fun newInstance(@Suppress("UNUSED_PARAMETER") carId: Int?) = StationsMapFragment()
    }
}
