/*
 * Converts the SDK's coordinate models to Google Maps LatLng values and reads a default map region
 * from string resources. It also computes zoom levels, fits the camera to shapes, applies map
 * styles, opens the Google Maps app for viewing or navigation, and renders marker icons. Every
 * function sits in the companion object with @JvmStatic, so Java callers use them as static
 * methods. The only shared state is the log tag. Marker icons are made by inflating a layout,
 * filling it in and rasterising it with PrintHelper.getMarkerBitmapFromView, which the team-image
 * variant does asynchronously once Glide delivers the image.
 */
package de.torralix.fleetbutler.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.Polyline
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import de.hdodenhof.circleimageview.CircleImageView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler_sdk.models.Location
import kotlin.math.cos
import kotlin.math.ln

class MapHelper {

    companion object {

        private val TAG = MapHelper::class.java.name

        @JvmStatic
        fun getDefaultMapBound(context: Context?): LatLngBounds? {
            context ?: return null
            return LatLngBounds.Builder()
                    .include(
                            LatLng(
                                    context.resources.getString(R.string.map_default_sw_lat).toDouble(),
                                    context.resources.getString(R.string.map_default_sw_lng).toDouble()))
                    .include(
                            LatLng(
                                    context.resources.getString(R.string.map_default_ne_lat).toDouble(),
                                    context.resources.getString(R.string.map_default_ne_lng).toDouble()))
                    .build()
        }

        @JvmStatic
        fun getDefaultLatitude(context: Context?): Double? {
            context ?: return null
            return context.resources.getString(R.string.map_default_sw_lat).toDouble()
        }

        @JvmStatic
        fun getDefaultLongitude(context: Context?): Double? {
            context ?: return null
            return context.resources.getString(R.string.map_default_sw_lng).toDouble()
        }

        @JvmStatic
        fun openGoogleMapsIntent(activity: Activity?, position: LatLng?, label: String?) {
            if (activity != null) {
                // The analytics event fires before the position check, so it is recorded even when
                // a null position stops the intent.
                AnalyticsHelper.screenEvent(activity, "click_map", null, null)
                position ?: return
                // Centres on the point and drops a labelled pin at it. For example, (52.5, 13.4)
                // with label "Depot" gives geo:52.5,13.4?q=52.5,13.4(Depot), and a null label
                // gives empty parentheses.
                val gmmIntentUri = Uri.parse("geo:${position.latitude},${position.longitude}?q=${position.latitude},${position.longitude}(${label ?: ""})")
                Intent(Intent.ACTION_VIEW, gmmIntentUri).apply {
                    // Binding the intent to the Google Maps package means a device without that
                    // app throws ActivityNotFoundException, which is reported to the user through
                    // ErrorHelper rather than crashing.
                    setPackage("com.google.android.apps.maps")
                }.also { mapIntent ->
                    try {
                        activity.startActivity(mapIntent)
                    } catch (anfe: ActivityNotFoundException) {
                        ErrorHelper.onApiError(activity, activity.getString(R.string.error_no_map_app_found_error), true)
                    }
                }
            }
        }

        @JvmStatic
        fun navigateWithGoogleMaps(activity: Activity?, position: LatLng?, isWalkingRouteNeeded: Boolean) {
            activity ?: return
            position ?: return
            // The navigation URI's mode parameter selects a walking route with w and a driving
            // route with d.
            val mode = if (isWalkingRouteNeeded) "w" else "d"
            val navigationIntentUri = Uri.parse("google.navigation:q=${position.latitude},${position.longitude}&mode=$mode")
            val intent = Intent(Intent.ACTION_VIEW, navigationIntentUri)
            intent.setPackage("com.google.android.apps.maps")
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                ErrorHelper.onApiError(activity, activity.getString(R.string.error_no_map_app_found_error), true)
            }
        }

        @JvmStatic
        fun getZoomLevelFromCircle(circle: Circle?, shouldCorrectZoomLevel: Boolean): Int {
            // Without a circle the zoom falls back to 11, which the correction flag still lowers
            // to 9.
            val zoomLevel = if (circle == null) {
                11
            } else {
                // The radius is widened by half before scaling, so a 1000 m circle becomes 1500
                // and scale 3. Then 16 minus log2(3) is about 14.4, which toInt truncates to 14,
                // or 12 when corrected.
                val radius = circle.radius + (circle.radius / 2)
                val scale = radius / 500
                (16 - ln(scale) / ln(2.0)).toInt()
            }
            return if (shouldCorrectZoomLevel) zoomLevel - 2 else zoomLevel
        }

        @JvmStatic
        fun calculateZoomLevel(desiredMeters: Double, mapWidth: Double, latitude: Double?): Double {
            // A null latitude gives a fixed zoom of 10.0.
            latitude ?: return 10.0

            val lat = latitude.toDouble()
            // The result is the base-2 log of this ratio, so doubling mapWidth raises the zoom by
            // 1 and doubling desiredMeters lowers it by 1. At latitude 60 the cosine is 0.5, which
            // gives one level less than at the equator for the same inputs.
            val metersPerPx = (40075004 * mapWidth * cos(lat * Math.PI / 180) / (desiredMeters * 256))
            return ln(metersPerPx) / ln(2.0)

        }

        @JvmStatic
        fun moveMapToPolygon(context: Context?, polygon: Polygon, googleMap: GoogleMap?, animated: Boolean,
                             widthInPixel: Int, heightInPixel: Int, paddingInPixel: Int) {
            context ?: return
            val builder = LatLngBounds.Builder()
            // loop through all the LatLng objects
            var hasPoints = false
            // The flag is needed because LatLngBounds.Builder.build throws IllegalStateException
            // when no point was included, so an empty polygon leaves the camera untouched.
            for (latLng in polygon.points) {
                builder.include(latLng)
                hasPoints = true
            }
            if (!hasPoints) {
                return
            }

            // The animated path ignores the width, height and padding arguments and uses the full
            // display size with 64 dp padding over 400 ms. Only the instant move uses the caller's
            // values, and a null map skips both.
            if (animated) {
                googleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
                        PrintHelper.getDisplayWidth(context, false),
                        PrintHelper.getDisplayHeight(context, false),
                        PrintHelper.dpToPx(64)), 400, null)
            } else {
                googleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),  widthInPixel, heightInPixel, paddingInPixel))
            }
        }

        @JvmStatic
        fun moveMapToPolyline(context: Context?, polyline: Polyline, googleMap: GoogleMap?, animated: Boolean,
                              widthInPixel: Int, heightInPixel: Int, paddingInPixel: Int) {
            context ?: return
            val builder = LatLngBounds.Builder()
            // loop through all the LatLng objects
            var hasPoints = false
            // Same flow as moveMapToPolygon; the empty check again keeps build from throwing on a
            // polyline without points.
            for (latLng in polyline.points) {
                builder.include(latLng)
                hasPoints = true
            }
            if (!hasPoints) {
                return
            }

            if (animated) {
                googleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
                        PrintHelper.getDisplayWidth(context, false),
                        PrintHelper.getDisplayHeight(context, false),
                        PrintHelper.dpToPx(64)), 400, null)
            } else {
                googleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),  widthInPixel, heightInPixel, paddingInPixel))
            }
        }

        @JvmStatic
        fun setStyleOnMap(context: Context?, googleMap: GoogleMap?, resourceId: Int) {
            context ?: return
            googleMap ?: return

            // loadRawResourceStyle throws Resources.NotFoundException for an unknown resource id;
            // it is caught and logged, so the map keeps its current style.
            try {
                // Customise the styling of the base map using a JSON object defined in a raw resource file.
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, resourceId))

            } catch (e: Resources.NotFoundException) {
                Log.e(TAG, "Can't find map style. Error: ", e)
            }
        }

        @JvmStatic
        fun getEntireMapPolygonPointsList(): List<LatLng> {
            // Keep the inner points slightly away from the poles and the antimeridian.
            val delta = 0.1f

            // The nine vertices run from the north-west corner down the western edge, across the
            // south, up the eastern edge and back along the north. The Float delta widens to
            // Double when it is added.
            return listOf(LatLng(90.0, -180.0), LatLng(-90.0 + delta, -180.0 + delta),
                    LatLng(-90.0 + delta, 0.0), LatLng(-90.0 + delta, 180.0 - delta),
                    LatLng(0.0, 180.0 - delta), LatLng(90.0 - delta, 180.0 - delta),
                    LatLng(90.0 - delta, 0.0), LatLng(90.0 - delta, -180.0 + delta),
                    LatLng(0.0, -180.0 + delta))
        }

        @JvmStatic
        fun getMapLatLngListFromLatLngList(latLngList: List<de.torralix.fleetbutler_sdk.models.LatLng>?): List<LatLng>? {
            latLngList ?: return null
            // Entries missing either coordinate become null and are dropped by mapNotNull, so the
            // result keeps the input order but can be shorter. An empty input gives an empty list;
            // only a null input gives null.
            return latLngList.map {
                val latInput = it.lat
                val lngInput = it.lng
                val latLng = if (latInput != null && lngInput != null) {
                    val lat = latInput.toDouble()
                    val lng = lngInput.toDouble()
                    LatLng(lat, lng)
                } else {
                    null
                }
                latLng
            }.mapNotNull {
                it
            }
        }

        @JvmStatic
        fun getMapLatLngFromSDKLocation(location: Location?): LatLng? {
            // A null location or either null coordinate gives null, since the safe calls turn a
            // missing location into null coordinates.
            val latInput = location?.lat
            val lngInput = location?.lng
            return if (latInput != null && lngInput != null) {
                val lat = latInput.toDouble()
                val lng = lngInput.toDouble()
                LatLng(lat, lng)
            } else {
                null
            }
        }

        @JvmStatic
        fun loadTeamImageIntoMapPin(context: Activity?, imageUrl: String?, marker: Marker?, backgroundColor: Int?) {
            // shouldIgnoreImageLoad runs before the null check, so it receives the activity even
            // when that is null.
            if (PrintHelper.shouldIgnoreImageLoad(context)) return
            context ?: return
            imageUrl ?: return
            marker ?: return


            // define the transformation options
            val requestOptions = RequestOptions().fitCenter()
            // inflate the custom view
            val mInflater = context.layoutInflater
            // The view is inflated without a parent and never shown; it exists only to be rendered
            // into the marker bitmap.
            val view = mInflater.inflate(R.layout.layout_team_image_marker, null)
            val teamImage = view.findViewById<View>(R.id.team_image) as CircleImageView
            // load the image
            Glide.with(context)
                    .load(imageUrl)
                    .apply(requestOptions)
                    .into(object : CustomTarget<Drawable>() {
                        // The marker icon changes only when the image loads successfully; on
                        // failure the marker keeps its current icon.
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            teamImage.setImageDrawable(resource)
                            // The circle background is set only when a colour is passed; otherwise
                            // the layout's own background remains.
                            backgroundColor?.let { teamImage.circleBackgroundColor = it }
                            // Render the inflated pin layout into the marker icon
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(PrintHelper.getMarkerBitmapFromView(view)))
                        }

                        // Nothing is released here because the marker holds a bitmap rendered from
                        // the view, not the Glide drawable.
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    })
        }

        @JvmStatic
        fun getMapIconBitmap(activity: Activity, markerIcon: Drawable?, outerCircleProgress: Float?, isSelected: Boolean = false, customIconSize: Int? = null): Bitmap {
            // Inflate spot marker layout
            val layoutInflater = activity.layoutInflater
            // A selected marker uses the larger selected layout and a taller output size further
            // down.
            val view = layoutInflater.inflate(if (isSelected) R.layout.layout_selected_map_marker_big else R.layout.layout_circle_map_marker_big, null)
            val icon = view.findViewById<View>(R.id.marker_icon) as ImageView
            val progressCircle = view.findViewById<View>(R.id.marker_outer_circle) as CircularProgressBar
            markerIcon?.let {
                icon.setImageDrawable(markerIcon)
                // The custom size is applied only when a drawable is given, and it is converted
                // from dp to pixels for both width and height.
                customIconSize?.let {
                    icon.layoutParams.width = PrintHelper.dpToPx(customIconSize)
                    icon.layoutParams.height = PrintHelper.dpToPx(customIconSize)
                }
            }
            outerCircleProgress?.let{
                progressCircle.visibility = View.VISIBLE
                progressCircle.progress = outerCircleProgress
            } ?: kotlin.run {
                // INVISIBLE rather than GONE keeps the ring's space in the layout, so markers with
                // and without progress render at the same size.
                progressCircle.visibility = View.INVISIBLE
            }
            // The rendered view is scaled to 56×71 dp when selected and 42×42 dp otherwise, with
            // filtering off.
            return Bitmap.createScaledBitmap(
                    PrintHelper.getMarkerBitmapFromView(view),
                    PrintHelper.dpToPx(if(isSelected) 56 else 42), PrintHelper.dpToPx(if(isSelected) 71 else 42),
                    false)
        }

    }
}
