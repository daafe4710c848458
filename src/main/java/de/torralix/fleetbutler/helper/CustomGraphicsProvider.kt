/*
 * Maps vehicle types and carpool trip directions to map markers and drawables for the map and the
 * end-booking screens. Each mapping is a `when` whose `else` branch also catches null and unlisted
 * values, so callers always get the car or home variant rather than an error. Carpool markers all
 * go through `getSmallMapIconBitmap`. It inflates a circle layout, tints it and shows an optional
 * centre icon or text. It then renders the layout to a bitmap with PrintHelper and scales it to
 * 24dp. No state is kept between calls.
 */
package de.torralix.fleetbutler.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler_sdk.models.EnumCarpoolDirection
import de.torralix.fleetbutler_sdk.models.EnumVehicleType
import kotlin.jvm.JvmStatic

class CustomGraphicsProvider {

    companion object {
        /**
         * Bike, scooter and kick scooter get their own shadowed location marker; CAR, null and any
         * other type get the generic one.
         */
        @JvmStatic
        fun legacyVehicleMapMarker(context: Context, vehicleType: EnumVehicleType? = EnumVehicleType.CAR): BitmapDescriptor {
            return when(vehicleType) {
                EnumVehicleType.BIKE -> PrintHelper.getBitmapDescriptorFromVector(context, R.drawable.ic_actual_location_bike_shadow)
                EnumVehicleType.SCOOTER -> PrintHelper.getBitmapDescriptorFromVector(context, R.drawable.ic_actual_location_scooter_shadow)
                EnumVehicleType.KICKSCOOTER -> PrintHelper.getBitmapDescriptorFromVector(context, R.drawable.ic_actual_location_kickscooter_shadow)
                else -> PrintHelper.getBitmapDescriptorFromVector(context, R.drawable.ic_actual_location_shadow)
            }
        }

        @JvmStatic
        fun carpoolOriginMapMarker(
            layoutInflater: LayoutInflater,
            context: Context,
            direction: EnumCarpoolDirection? = EnumCarpoolDirection.TO_WORK_TRIP,
            @ColorRes backgroundColorResource: Int
        ): BitmapDescriptor {
            return when(direction) {
                EnumCarpoolDirection.TO_WORK_TRIP -> {
                    // If `ContextCompat.getDrawable` yields null here, `getSmallMapIconBitmap`
                    // hides the icon and the marker is a plain tinted circle.
                    BitmapDescriptorFactory.fromBitmap(
                        getSmallMapIconBitmap(
                            layoutInflater,
                            ContextCompat.getDrawable(context, R.drawable.ic_home),
                            backgroundColorResource
                        )
                    )
                }
                EnumCarpoolDirection.RETURN_TRIP -> {
                    BitmapDescriptorFactory.fromBitmap(
                        getSmallMapIconBitmap(
                            layoutInflater,
                            ContextCompat.getDrawable(context, R.drawable.ic_work),
                            backgroundColorResource
                        )
                    )
                }
                else -> {
                    BitmapDescriptorFactory.fromBitmap(
                        getSmallMapIconBitmap(
                            layoutInflater,
                            ContextCompat.getDrawable(context, R.drawable.ic_home),
                            backgroundColorResource
                        )
                    )
                }
            }
        }

        /**
         * The mirror image of the origin marker: TO_WORK_TRIP ends at work and RETURN_TRIP ends at
         * home. Null or another direction falls back to home, the same as the origin, so both ends
         * then show the same icon.
         */
        @JvmStatic
        fun carpoolDestinationMapMarker(
            layoutInflater: LayoutInflater,
            context: Context,
            direction: EnumCarpoolDirection? = EnumCarpoolDirection.RETURN_TRIP,
            @ColorRes backgroundColorResource: Int
        ): BitmapDescriptor {
            return when(direction) {
                EnumCarpoolDirection.TO_WORK_TRIP -> {
                    BitmapDescriptorFactory.fromBitmap(
                        getSmallMapIconBitmap(
                            layoutInflater,
                            ContextCompat.getDrawable(context, R.drawable.ic_work),
                            backgroundColorResource
                        )
                    )
                }
                EnumCarpoolDirection.RETURN_TRIP -> {
                    BitmapDescriptorFactory.fromBitmap(
                        getSmallMapIconBitmap(
                            layoutInflater,
                            ContextCompat.getDrawable(context, R.drawable.ic_home),
                            backgroundColorResource
                        )
                    )
                }
                else -> {
                    BitmapDescriptorFactory.fromBitmap(
                        getSmallMapIconBitmap(
                            layoutInflater,
                            ContextCompat.getDrawable(context, R.drawable.ic_home),
                            backgroundColorResource
                        )
                    )
                }
            }
        }

        /**
         * Stop markers have no icon and show the stop number as centre text. For example, 3 gives
         * "3", and a null stop number gives an empty tinted circle.
         */
        @JvmStatic
        fun carpoolStopMapMarker(
            layoutInflater: LayoutInflater,
            stopNumber: Int?,
            @ColorRes backgroundColorResource: Int
        ): BitmapDescriptor {
            return BitmapDescriptorFactory.fromBitmap(
                getSmallMapIconBitmap(
                    layoutInflater,
                    null,
                    backgroundColorResource,
                    stopNumber?.toString()
                )
            )
        }

        fun getSmallMapIconBitmap(
            layoutInflater: LayoutInflater,
            centerIcon: Drawable?,
            @ColorRes backgroundColorResource: Int,
            centerText: String? = null
        ): Bitmap {
            // Inflated with no parent, so the view stays detached and is only used as a template
            // to draw from.
            val iconRootView = layoutInflater.inflate(R.layout.layout_circle_map_marker, null)
            val rootView = iconRootView.findViewById<View>(R.id.root_view)
            // The colour resource is resolved against the inflated view's own context and applied
            // as a tint, so the layout's background shape is kept.
            ViewCompat.setBackgroundTintList(
                rootView,
                ContextCompat.getColorStateList(rootView.context, backgroundColorResource)
            )

            val icon = iconRootView.findViewById<ImageView>(R.id.icon)
            // Both centre views are hidden first, so only the parts the caller passed appear,
            // whatever the layout's default visibility.
            icon.visibility = View.GONE
            if(centerIcon != null) {
                icon.visibility = View.VISIBLE
                icon.setImageDrawable(centerIcon)
            }

            val text = iconRootView.findViewById<TextView>(R.id.text)
            text.visibility = View.GONE
            if(centerText != null) {
                text.visibility = View.VISIBLE
                text.text = centerText
            }

            val bitmap = PrintHelper.getMarkerBitmapFromView(iconRootView)
            // The render is forced to a `dpToPx(24)` square without filtering, so a non-square
            // layout gets stretched and scaling uses no smoothing.
            return Bitmap.createScaledBitmap(
                bitmap,
                PrintHelper.dpToPx(24),
                PrintHelper.dpToPx(24),
                false
            )
        }

        /**
         * Scooter and kick scooter have their own images; bike is not listed, so a bike gets the
         * car image here, as do null and CAR.
         */
        @JvmStatic
        fun endBookingStartLayoutImage(vehicleType: EnumVehicleType? = EnumVehicleType.CAR): Int {
            return when(vehicleType) {
                EnumVehicleType.SCOOTER -> R.drawable.img_scooter_solo
                EnumVehicleType.KICKSCOOTER -> R.drawable.img_kickscooter_solo
                else -> R.drawable.img_car_solo
            }
        }

        /**
         * Returns a resource id rather than a Drawable. Bike and null fall through to the detailed
         * white car icon.
         */
        @JvmStatic
        fun endBookingIsFinishingImage(vehicleType: EnumVehicleType? = EnumVehicleType.CAR): Int {
            return when(vehicleType) {
                EnumVehicleType.SCOOTER -> R.drawable.ic_scooter_white
                EnumVehicleType.KICKSCOOTER -> R.drawable.ic_kickscooter_white
                else -> R.drawable.ic_car_white_detailed_24dp
            }
        }

        /**
         * Uses the same mapping as `endBookingStartLayoutImage`, so changing one without the other
         * makes the two screens disagree.
         */
        @JvmStatic
        fun endBookingForceEndImage(vehicleType: EnumVehicleType? = EnumVehicleType.CAR): Int {
            return when(vehicleType) {
                EnumVehicleType.SCOOTER -> R.drawable.img_scooter_solo
                EnumVehicleType.KICKSCOOTER -> R.drawable.img_kickscooter_solo
                else -> R.drawable.img_car_solo
            }
        }

        /**
         * Unlike the end-booking images, this covers bike too. The result is nullable because it
         * comes straight from `ContextCompat.getDrawable`.
         */
        @JvmStatic
        fun vehicleSimpleIcon(context: Context, vehicleType: EnumVehicleType? = EnumVehicleType.CAR): Drawable? {
            return when(vehicleType) {
                EnumVehicleType.BIKE -> ContextCompat.getDrawable(context,
                    R.drawable.ic_bike_white_24dp
                )
                EnumVehicleType.SCOOTER -> ContextCompat.getDrawable(context,
                    R.drawable.ic_scooter_white
                )
                EnumVehicleType.KICKSCOOTER -> ContextCompat.getDrawable(context,
                    R.drawable.ic_kickscooter_white
                )
                else -> ContextCompat.getDrawable(context,
                    R.drawable.ic_vehicle
                )
            }
        }

        /**
         * Same four-way split as `vehicleSimpleIcon`, using the booking-ticket drawables, with the
         * car ticket as the fallback.
         */
        @JvmStatic
        fun vehicleRentalTicketIcon(context: Context, vehicleType: EnumVehicleType? = EnumVehicleType.CAR): Drawable? {
            return when(vehicleType) {
                EnumVehicleType.BIKE -> ContextCompat.getDrawable(context,
                    R.drawable.ic_booking_bike
                )
                EnumVehicleType.SCOOTER -> ContextCompat.getDrawable(context,
                    R.drawable.ic_booking_scooter
                )
                EnumVehicleType.KICKSCOOTER -> ContextCompat.getDrawable(context,
                    R.drawable.ic_booking_kickscooter
                )
                else -> ContextCompat.getDrawable(context,
                    R.drawable.ic_booking_car
                )
            }
        }

        /**
         * The only solo-image mapping with a bike case; null and unlisted types get the car image.
         */
        @JvmStatic
        fun vehicleSoloImage(vehicleType: EnumVehicleType? = EnumVehicleType.CAR): Int {
            return when(vehicleType) {
                EnumVehicleType.BIKE -> R.drawable.img_bike_solo
                EnumVehicleType.SCOOTER -> R.drawable.img_scooter_solo
                EnumVehicleType.KICKSCOOTER -> R.drawable.img_kickscooter_solo
                else -> R.drawable.img_car_solo
            }
        }
    }
}
