/*
 * Wraps Android's location manager. The permission and provider checks guard every read, and
 * isLocationReady chains them, asking for one missing piece per call. requestLastKnownLocation
 * picks the newest cached fix across the enabled providers. requestSingleUpdate returns that fix
 * at once and asks one provider, GPS first, for a fresh fix, which arrives on the main thread
 * through LocationCallback. There are also converters between the SDK Location (float lat/lng) and
 * android.location.Location, a bounds helper for map views, and a launcher for the Places search.
 */
package de.torralix.fleetbutler.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.Arrays;

import de.torralix.fleetbutler_sdk.models.Location;

/**
 * The device position from Android's location manager: permission and location services checks,
 * the last known position and a fresh one-time fix, and the place picker.
 */
public class LocationManagerHelper {

    /** The request code the screens check in onRequestPermissionsResult. */
    public static final int LOCATION_PERMISSION_REQUEST = 2;

    /**
     * An approximate length of one degree of latitude in metres, used to turn a span in metres
     * into degrees.
     */
    private static final double METERS_PER_DEGREE_LATITUDE = 111320d;

    /**
     * Receives a fresh position, or the news that none could be read. Called on the main thread.
     */
    public interface LocationCallback {
        /**
         * The location is already converted to the SDK type and has float coordinates.
         */
        void onNewLocationAvailable(Location location);

        /**
         * Called when there is no permission, no enabled GPS or network provider, or the fresh fix
         * came back null.
         */
        void onReadLocationFailed();
    }

    private static boolean hasPermission(Context context) {
        // Either fine or coarse permission is enough to read a position.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationPermissionNeeded(Activity activity) {
        // A null activity counts as "not needed", so the request methods never act on null.
        return activity != null && !hasPermission(activity);
    }

    /** Location services are switched off. */
    public static boolean isLocationProviderNeeded(Activity activity) {
        if (activity == null) {
            return false;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as location services being off, so
        // requestLocationProvider would open the settings.
        return locationManager == null || !LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * Opens the location settings when location services are off; true when it did.
     */
    public static boolean requestLocationProvider(Activity activity) {
        if (!isLocationProviderNeeded(activity)) {
            return false;
        }
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return true;
    }

    /**
     * Asks for the location permission when it is missing; true when it did.
     */
    public static boolean requestPermissions(Activity activity) {
        if (!isLocationPermissionNeeded(activity)) {
            return false;
        }
        // Fine and coarse are asked for together. The answer arrives in the screen's
        // onRequestPermissionsResult under LOCATION_PERMISSION_REQUEST.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        return true;
    }

    /**
     * True when the position can be read; otherwise asks for what is missing (permission first,
     * then location services) and returns false.
     */
    public static boolean isLocationReady(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Permission is checked before location services, and only the first missing piece is
        // requested. The caller checks again after the user answers.
        if (isLocationPermissionNeeded(activity)) {
            requestPermissions(activity);
            return false;
        }
        if (isLocationProviderNeeded(activity)) {
            requestLocationProvider(activity);
            return false;
        }
        return true;
    }

    public static Intent getLocationPermissionSettingsIntent(Context context) {
        // Opens this app's system settings page, where a permission the dialog can no longer ask
        // for can be granted. NEW_TASK lets a non-activity context start it.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * The newest position any provider remembers; null without permission or position.
     */
    @SuppressWarnings("MissingPermission")
    public static android.location.Location requestLastKnownLocation(Context context) {
        if (context == null || !hasPermission(context)) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        android.location.Location best = null;
        // Only enabled providers are asked. The newest fix by getTime wins: a GPS fix at t=1000
        // loses to a network fix at t=2000.
        for (String provider : locationManager.getProviders(true)) {
            android.location.Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Returns the last known position at once and delivers a fresh one later through the callback.
     */
    @SuppressWarnings("MissingPermission")
    public static android.location.Location requestSingleUpdate(Context context, LocationCallback callback) {
        if (context == null || !hasPermission(context)) {
            if (callback != null) {
                callback.onReadLocationFailed();
            }
            return null;
        }
        android.location.Location lastKnownLocation = requestLastKnownLocation(context);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is preferred over network, and other providers are not used. Without a
        // LocationManager, provider stays null.
        String provider = locationManager == null ? null
                : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            if (callback != null) {
                callback.onReadLocationFailed();
            }
            // The cached fix is still returned, so the caller can show something even though the
            // failure callback has already run.
            return lastKnownLocation;
        }
        // This is a one-shot request that cannot be cancelled, because the signal is null. The
        // main executor is what puts the callback on the main thread, and a null fix is reported
        // as a failure.
        LocationManagerCompat.getCurrentLocation(locationManager, provider, (android.os.CancellationSignal) null, ContextCompat.getMainExecutor(context), location -> {
            if (callback == null) {
                return;
            }
            if (location != null) {
                callback.onNewLocationAvailable(getSdkLocationFromAndroidLocation(location));
            } else {
                callback.onReadLocationFailed();
            }
        });
        // The fresh fix arrives later through the callback, so this may be null or out of date.
        return lastKnownLocation;
    }

    public static android.location.Location getAndroidLocationFromSdkLocation(Location sdkLocation) {
        if (sdkLocation == null || sdkLocation.lat == null || sdkLocation.lng == null) {
            return null;
        }
        // The provider name "sdk" is only a label for the new Location.
        android.location.Location location = new android.location.Location("sdk");
        location.setLatitude(sdkLocation.lat);
        location.setLongitude(sdkLocation.lng);
        return location;
    }

    public static Location getSdkLocationFromAndroidLocation(android.location.Location androidLocation) {
        if (androidLocation == null) {
            return null;
        }
        Location location = new Location();
        // The coordinates are narrowed to float. Near 52° latitude a float steps by about 4e-6
        // degrees, under half a metre.
        location.lat = (float) androidLocation.getLatitude();
        location.lng = (float) androidLocation.getLongitude();
        return location;
    }

    /**
     * A square of spanMeters edge length centred on center.
     */
    public static LatLngBounds getLocationBoundAroundLocation(LatLng center, double spanMeters) {
        // Worked example: a span of 1000 m gives latDelta = 500 / 111320 ≈ 0.00449°. At 60°
        // latitude, cos = 0.5, so lngDelta ≈ 0.00898°. The 0.01 floor keeps lngDelta finite near
        // the poles, at most 100 times latDelta.
        double latDelta = spanMeters / 2 / METERS_PER_DEGREE_LATITUDE;
        double lngDelta = latDelta / Math.max(Math.cos(Math.toRadians(center.latitude)), 0.01);
        return new LatLngBounds(new LatLng(center.latitude - latDelta, center.longitude - lngDelta),
                new LatLng(center.latitude + latDelta, center.longitude + lngDelta));
    }

    /**
     * Opens the place search; the screen reads the result with Autocomplete.getPlaceFromIntent.
     */
    public static void showLocationPicker(Activity activity, ActivityResultLauncher<Intent> launcher) {
        // Only ID, NAME, ADDRESS and LAT_LNG are requested, so the returned Place carries those
        // fields.
        launcher.launch(new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN,
                Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG)).build(activity));
    }
}
