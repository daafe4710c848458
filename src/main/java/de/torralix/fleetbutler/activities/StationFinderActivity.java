/*
 * Hosts a charging-station finder that swaps between a map fragment and a list fragment inside one
 * frame, using two tabs with a sliding highlight. Both fragments are looked up by tag, so each is
 * added once and afterwards only shown or hidden. A place picked from the location picker is kept
 * in mFilteredPlace and pushed to whichever fragments exist, while a chip shows the filter and
 * clears it when closed. The activity also requests fine location on start and reconfigures the
 * map after the permission answer or after a return from system settings.
 */
package de.torralix.fleetbutler.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.material.chip.Chip;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.fragments.StationsListFragment;
import de.torralix.fleetbutler.fragments.StationsMapFragment;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.LocationManagerHelper;
import de.torralix.fleetbutler_sdk.models.ChargingStation;

public class StationFinderActivity extends IndividualActivity {

    private static final String STATIONS_MAP_FRAGMENT_TAG = "STATIONS_MAP_FRAGMENT_TAG";
    private static final String STATIONS_LIST_FRAGMENT_TAG = "STATIONS_LIST_FRAGMENT_TAG";
    private static final int LOCATION_PERMISSION_REQUEST = 2;
    /**
     * Car passed through from the launching intent; 0 when the extra is missing, and handed
     * unchanged to both fragments.
     */
    private Integer mCarId;
    /**
     * True while the list tab is selected; the tab handlers check it so a tap on the already
     * selected tab does nothing.
     */
    private boolean mIsHighlightOnList = false;
    private View mHighlightFrame, mFiltersLayout;
    private int mDeselectedTextColor, mSelectedTextColor;
    /**
     * Left margin of the highlight frame, read once in onCreate and used as spacing when working
     * out how far the highlight slides.
     */
    private int mHighlightFrameMargin;
    private TextView mListViewType, mMapViewType;
    /**
     * Current location filter, or null when there is none; the close icon on the chip resets it to
     * null.
     */
    private Place mFilteredPlace;
    private Chip mLocationFilterChip;
    /**
     * Set after the first runtime request so the dialog is not raised a second time by this
     * activity instance.
     */
    private boolean mAskedForLocationPermission;
    private ActivityResultLauncher<Intent> mLocationSearchActivityResultLauncher;
    private ActivityResultLauncher<Intent> mPermissionSettingsResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_finder);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // With no extra, the id falls back to 0 instead of null.
        mCarId = getIntent().getIntExtra("ARGUMENT_CAR_ID", 0);
        mMapViewType = findViewById(R.id.map_type);
        mListViewType = findViewById(R.id.list_type);
        mHighlightFrame = findViewById(R.id.highlight);
        mFiltersLayout = findViewById(R.id.filters_layout);
        mLocationFilterChip = findViewById(R.id.location_filter);

        // To calculate the target position of ViewAnimator.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mHighlightFrame.getLayoutParams();
        mHighlightFrameMargin = layoutParams.leftMargin;

        // Determine text colors
        mDeselectedTextColor = ContextCompat.getColor(this, R.color.colorDarkGray);
        mSelectedTextColor = ContextCompat.getColor(this, R.color.colorAccent);

        // Set the click listeners
        mListViewType.setOnClickListener(view -> selectListType());
        mMapViewType.setOnClickListener(view -> selectMapType());
        findViewById(R.id.search_button).setOnClickListener(v -> {
            // The launcher is assigned further down in onCreate, so the null check covers a click
            // handled before that assignment.
            if (mLocationSearchActivityResultLauncher != null) {
                LocationManagerHelper.showLocationPicker(this, mLocationSearchActivityResultLauncher);
            }
        });
        mLocationFilterChip.setOnCloseIconClickListener(v -> {
            mFilteredPlace = null;
            showSearchResults();
        });

        // Starts on the map, which matches mIsHighlightOnList being false; a fragment already
        // restored under the map tag is shown again instead of a second one being added.
        changeViewType(false);

        // First check if location permission is given
        checkForLocationPermission();

        // Register launchers for activity result handling
        mLocationSearchActivityResultLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker or missing data leaves the current filter as it was.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            mFilteredPlace = Autocomplete.getPlaceFromIntent(intent);
                            showSearchResults();
                        }
                    }
                });

        // Whatever result comes back from the settings screen, the map is reconfigured because the
        // permission may have changed there.
        mPermissionSettingsResultLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> refreshMap());
    }

    @Override
    void setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "station_finder");
    }

    private void selectListType() {
        if (!mIsHighlightOnList) {
            mIsHighlightOnList = true;

            mMapViewType.setTextColor(mDeselectedTextColor);
            mListViewType.setTextColor(mSelectedTextColor);

            // Distance from the map tab to the list tab: margin, frame width and margin again. For
            // a margin of 8 px and a width of 150 px the highlight moves from 0 to 166 px.
            float endX = mHighlightFrameMargin + mHighlightFrame.getWidth() + mHighlightFrameMargin;

            // All three animations run together for 300 ms; the highlight slides while the map
            // label fades to 0.7 and the list label rises to full opacity.
            ViewAnimator.animate(mHighlightFrame)
                .translationX(0f, endX)
                .duration(300)
                .andAnimate(mMapViewType)
                .alpha(1f, 0.7f)
                .duration(300)
                .andAnimate(mListViewType)
                .alpha(0.7f, 1f)
                .duration(300)
                .accelerate()
                .start();
            changeViewType(true);
        }
    }

    private void selectMapType() {
        if (mIsHighlightOnList) {
            mIsHighlightOnList = false;

            mListViewType.setTextColor(mDeselectedTextColor);
            mMapViewType.setTextColor(mSelectedTextColor);

            // Uses the same distance as selectListType, but the animation runs in reverse, from
            // endX back to 0.
            float endX = mHighlightFrameMargin + mHighlightFrame.getWidth() + mHighlightFrameMargin;

            ViewAnimator.animate(mHighlightFrame)
                .translationX(endX, 0f)
                .duration(300)
                .andAnimate(mListViewType)
                .alpha(1f, 0.7f)
                .duration(300)
                .andAnimate(mMapViewType)
                .alpha(0.7f, 1f)
                .duration(300)
                .accelerate()
                .start();
            changeViewType(false);
        }
    }

    /**
     * Hides the other fragment rather than removing it, so both stay in the frame and keep their
     * state across tab switches. Each call also reports the visible screen to analytics.
     */
    private void changeViewType(boolean isList) {
        if (isList) {
            StationsListFragment fragment = (StationsListFragment) getSupportFragmentManager().findFragmentByTag(STATIONS_LIST_FRAGMENT_TAG);
            if (fragment == null) {
                StationsListFragment stationsListFragment = StationsListFragment.newInstance(mCarId);
                // The list fragment tells the activity about station taps through this listener,
                // which routes them to showStationOnMap.
                stationsListFragment.setStationClickListener(this::showStationOnMap);
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frame, stationsListFragment, STATIONS_LIST_FRAGMENT_TAG)
                        .commit();
            } else {
                // The listener is set again because a fragment found by tag, such as one the
                // fragment manager restored, may not carry it.
                fragment.setStationClickListener(this::showStationOnMap);
                getSupportFragmentManager().beginTransaction().show(fragment).commit();
            }
            StationsMapFragment mapFragment = (StationsMapFragment) getSupportFragmentManager().findFragmentByTag(STATIONS_MAP_FRAGMENT_TAG);
            if (mapFragment != null) {
                getSupportFragmentManager().beginTransaction().hide(mapFragment).commit();
            }
            AnalyticsHelper.trackCustomScreen(this, "station_finder_list");
        } else {
            StationsMapFragment fragment = (StationsMapFragment) getSupportFragmentManager().findFragmentByTag(STATIONS_MAP_FRAGMENT_TAG);
            if (fragment == null) {
                StationsMapFragment stationsMapFragment = StationsMapFragment.newInstance(mCarId);
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frame, stationsMapFragment, STATIONS_MAP_FRAGMENT_TAG)
                        .commit();
            } else {
                getSupportFragmentManager().beginTransaction().show(fragment).commit();
            }
            StationsListFragment listFragment = (StationsListFragment) getSupportFragmentManager().findFragmentByTag(STATIONS_LIST_FRAGMENT_TAG);
            if (listFragment != null) {
                getSupportFragmentManager().beginTransaction().hide(listFragment).commit();
            }
            AnalyticsHelper.trackCustomScreen(this, "station_finder_map");
        }
    }

    /**
     * Switches to the map tab and then asks the map fragment, if it exists, to load and show the
     * tapped station.
     */
    private void showStationOnMap(ChargingStation chargingStation) {
        selectMapType();
        StationsMapFragment fragment = (StationsMapFragment) getSupportFragmentManager().findFragmentByTag(STATIONS_MAP_FRAGMENT_TAG);
        if (fragment != null) {
            fragment.loadAndShowStation(chargingStation);
        }
    }

    private void showSearchResults() {
        if (mFilteredPlace != null) {
            // The chip text and the VISIBLE state are set in onStart so the bar is already visible
            // while it fades in.
            ViewAnimator
                    .animate(mFiltersLayout)
                    .fadeIn()
                    .duration(250)
                    .onStart(() -> {
                        mLocationFilterChip.setText(mFilteredPlace.getName());
                        mFiltersLayout.setVisibility(View.VISIBLE);
                    })
                    .start();
        } else {
            // GONE is only set once the fade-out has stopped, which lets the animation finish
            // before the bar stops taking up space.
            ViewAnimator
                    .animate(mFiltersLayout)
                    .fadeOut()
                    .duration(250)
                    .onStop(() -> mFiltersLayout.setVisibility(View.GONE))
                    .start();
        }
        // Each fragment that exists receives the place, or null to drop the filter; a missing
        // fragment is skipped.
        StationsListFragment listFragment = (StationsListFragment) getSupportFragmentManager().findFragmentByTag(STATIONS_LIST_FRAGMENT_TAG);
        if (listFragment != null) {
            listFragment.refreshStationList(mFilteredPlace);
        }
        StationsMapFragment mapFragment = (StationsMapFragment) getSupportFragmentManager().findFragmentByTag(STATIONS_MAP_FRAGMENT_TAG);
        if (mapFragment != null) {
            mapFragment.refreshMapPosition(mFilteredPlace);
        }
    }

    /**
     * Returns the active filter place, or null when no filter is set.
     */
    public Place getFilteredPlace() {
        return mFilteredPlace;
    }

    //region Location permission handling

    private void checkForLocationPermission() {
        // A runtime request is only needed above API 22. On those versions it is made once per
        // activity instance, guarded by mAskedForLocationPermission.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (mAskedForLocationPermission) {
                return;
            }
            mAskedForLocationPermission = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        } else {
            // On API 22 and below the permission is checked again and requested if missing,
            // without the once-only guard.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array skips every branch, so the map is left untouched.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                refreshMap();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                // After a denial, a false rationale flag is taken to mean the system will not ask
                // again. The dialog then offers the settings screen, and
                // mPermissionSettingsResultLauncher refreshes the map after the user comes back.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Permission is denied (and never ask again is checked)
                    // After double check from user, redirect to settings
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog);
                    builder.setTitle(getString(R.string.location_permission_search_title));
                    builder.setMessage(getString(R.string.location_permission_station_finder_info_text));
                    builder.setPositiveButton(getString(R.string.intro_screen_change_settings_button), (dialog, which) -> {
                        // Direct to settings screen
                        Intent permissionSettingsIntent = LocationManagerHelper.getLocationPermissionSettingsIntent(StationFinderActivity.this);
                        // When no settings intent is returned, or the launcher is not registered,
                        // the dialog stays open.
                        if (permissionSettingsIntent != null && mPermissionSettingsResultLauncher != null) {
                            mPermissionSettingsResultLauncher.launch(permissionSettingsIntent);
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }  else {
                    // The permission was denied, but it can still be requested later, so the map
                    // is configured without it.
                    refreshMap();
                }
            }
        }
    }

    /**
     * Reconfigures the map fragment if it has been added; a missing map fragment is skipped.
     */
    private void refreshMap() {
        StationsMapFragment mapFragment = (StationsMapFragment) getSupportFragmentManager().findFragmentByTag(STATIONS_MAP_FRAGMENT_TAG);
        if (mapFragment != null) {
            mapFragment.configureMap();
        }
    }

    //endregion

    //region Activity overrides

    @Override
    public boolean onSupportNavigateUp() {
        overridePendingTransitionAndFinish();
        return false;
    }

    //endregion

}
