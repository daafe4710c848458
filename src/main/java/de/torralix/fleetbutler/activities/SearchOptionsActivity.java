/*
 * Collects the criteria for a car search and hands them on: a from/until date range, private or
 * commercial booking type, an optional planned distance and an optional place filter. onCreate
 * reads intent extras into fields, binds views and registers result launchers for the date picker,
 * the place picker, the search screen and the permission settings screen; onNewIntent reapplies
 * the same defaults. Each picker result writes back into mFrom, mUntil or mFilteredPlace and
 * refreshes its field, and every date refresh recomputes mDateErrors. onSearchCars packs the
 * fields into an intent that either returns to the caller as a result or starts SearchActivity,
 * then closes this screen.
 */
package de.torralix.fleetbutler.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.extensions.CalendarExtensionKt;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.CalendarHelper;
import de.torralix.fleetbutler.helper.ErrorHelper;
import de.torralix.fleetbutler.helper.LocationManagerHelper;
import de.torralix.fleetbutler.helper.PlannedDistanceHelper;
import de.torralix.fleetbutler.helper.PrintHelper;
import de.torralix.fleetbutler.models.GraphitiParking;

import java.util.Calendar;

/**
 * "Config" activity to allow user to set date range, type (private/ commercial),
 * planned distance and location filter for the search.
 */
public class SearchOptionsActivity extends ModalActivity {

    /**
     * Date extras are read only in onCreate; onSearchCars sends the dates on under the different
     * keys ARGUMENT_FROM and ARGUMENT_UNTIL.
     */
    public static final String ARGUMENT_FROM_DATE = "ARGUMENT_FROM_DATE";
    public static final String ARGUMENT_UNTIL_DATE = "ARGUMENT_UNTIL_DATE";
    public static final String ARGUMENT_IS_INCLUDING_UNAVAILABLE_CARS = "ARGUMENT_IS_INCLUDING_UNAVAILABLE_CARS";
    public static final String ARGUMENT_PARKING = "ARGUMENT_PARKING";
    public static final String ARGUMENT_OPENED_FROM_MAP = "ARGUMENT_OPENED_FROM_MAP";

    /**
     * Read in setDefaultValues and written again by onSearchCars, so the next screen receives the
     * same selection under the same key.
     */
    public static final String ARGUMENT_IS_PRIVATE = "ARGUMENT_IS_PRIVATE";
    public static final String ARGUMENT_CUSTOM_LOCATION = "ARGUMENT_CUSTOM_LOCATION";
    /**
     * Only written, in onSearchCars, to carry whatever readLocation obtained to the next screen.
     */
    public static final String ARGUMENT_CURRENT_LAST_KNOWN_LOCATION = "ARGUMENT_CURRENT_LAST_KNOWN_LOCATION";
    /**
     * The private/commercial switch is shown only when both this flag and
     * ARGUMENT_COMMERCIAL_ALLOWED are true; if either is missing it defaults to false and the
     * switch is hidden.
     */
    public static final String ARGUMENT_PRIVATE_ALLOWED = "ARGUMENT_PRIVATE_ALLOWED";
    public static final String ARGUMENT_COMMERCIAL_ALLOWED = "ARGUMENT_COMMERCIAL_ALLOWED";
    public static final String ARGUMENT_PLANNED_DISTANCE = "ARGUMENT_PLANNED_DISTANCE";
    /**
     * Matched in onRequestPermissionsResult to tell this screen's location request apart.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 2;
    private ImageButton mClearPlannedDistance;
    /**
     * -1 means no entry is chosen; the same value is passed as the dialog's initial checked item,
     * where -1 leaves every row unchecked.
     */
    private int mSelectedPlannedDistancePosition = -1;
    private Calendar mFrom;
    private Calendar mUntil;
    /**
     * Set while a date field shows an error; onSearchCars returns early while it is true, and
     * updateDates recomputes it.
     */
    private boolean mDateErrors = false;
    private TextInputEditText mEditFrom;
    private TextInputEditText mEditUntil;
    private TextInputEditText mEditLocation;
    private TextInputEditText mEditPlannedDistance;
    private ImageButton mClearLocation;
    private TextView mCommercialType;
    private TextView mPrivateType;
    /**
     * Tells which side the highlight frame sits on; both select methods check it first, so a tap
     * on the already selected side does nothing.
     */
    public boolean mIsHighlightOnPrivate = false;
    private View mHighlightFrame;
    private ConstraintLayout mBookingTypeLayout;
    private int mDeselectedTextColor;
    private int mSelectedTextColor;
    private int mHighlightFrameMargin;
    /**
     * Set once the highlight has been placed on the private side by constraints; the translation
     * values are then measured from that side, so the select methods swap their offsets.
     */
    private boolean mDefaultOnPrivateType;
    private ActivityResultLauncher<Intent> mLocationSearchActivityResultLauncher;
    private ActivityResultLauncher<Intent> mChooseFromDateTimeActivityResultLauncher;
    private ActivityResultLauncher<Intent> mChooseUntilDateTimeActivityResultLauncher;
    private ActivityResultLauncher<Intent> mSearchActivityResultLauncher;
    private ActivityResultLauncher<Intent> mPermissionSettingsResultLauncher;
    private Place mFilteredPlace;
    private GraphitiParking mParking;
    private boolean mIsIncludingUnavailableCars;
    private boolean mIsOpenedFromMap;
    private Location mLastKnownLocation;
    /**
     * True when the request followed the rationale dialog; a denial after that does not open the
     * settings dialog.
     */
    private boolean mIsSecondLocationPermissionTry;
    private boolean mIsPrivate;
    /**
     * 0 means no planned distance is set.
     */
    private int mPlannedDistance = 0;
    /**
     * Keeps readLocation, on API 23 and later, from prompting more than once per activity
     * instance, including after returning from settings.
     */
    private boolean mAskedForLocationPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_options);

        // Location
        readLocation();

        // Fills both dates with defaults first, so a date that is not passed in still has a value.
        initializeDates();

        Calendar from = (Calendar) getIntent().getSerializableExtra(ARGUMENT_FROM_DATE);
        Calendar until = (Calendar) getIntent().getSerializableExtra(ARGUMENT_UNTIL_DATE);
        // Override dates from arguments
        if (from != null) {
            // Seconds are dropped to match the defaults from initializeDates.
            mFrom = CalendarExtensionKt.removeSeconds(from);
        }
        if (until != null) {
            mUntil = CalendarExtensionKt.removeSeconds(until);
        }
        // When the extra is absent this defaults to true, unlike the other flags.
        mIsIncludingUnavailableCars = getIntent().getBooleanExtra(ARGUMENT_IS_INCLUDING_UNAVAILABLE_CARS, true);
        mIsOpenedFromMap = getIntent().getBooleanExtra(ARGUMENT_OPENED_FROM_MAP, false);

        // Find Views
        mEditFrom = findViewById(R.id.from);
        mEditUntil = findViewById(R.id.until);
        mEditLocation = findViewById(R.id.location);
        mEditPlannedDistance = findViewById(R.id.planned_distance);
        mClearPlannedDistance = findViewById(R.id.reset_planned_distance);
        mClearLocation = findViewById(R.id.reset_location);
        mCommercialType = findViewById(R.id.commercial_type);
        mPrivateType = findViewById(R.id.private_type);
        mHighlightFrame = findViewById(R.id.highlight);
        mBookingTypeLayout = findViewById(R.id.booking_type_layout);

        // Must follow the view lookups, since it writes the date texts into the fields and sets or
        // clears their errors.
        updateDates();

        if (getIntent().getBooleanExtra(ARGUMENT_COMMERCIAL_ALLOWED, false)
                && getIntent().getBooleanExtra(ARGUMENT_PRIVATE_ALLOWED, false)) {
            refreshBookingTypeVisibility(View.VISIBLE);
        } else {
            refreshBookingTypeVisibility(View.GONE);
        }

        // This margin and both colours must be read before setDefaultValues runs just below,
        // because the select methods use them for translation distances and text colours.
        mHighlightFrameMargin = ((ViewGroup.MarginLayoutParams) mHighlightFrame.getLayoutParams()).leftMargin;
        mDeselectedTextColor = ContextCompat.getColor(this, R.color.colorDarkGray);
        mSelectedTextColor = ContextCompat.getColor(this, R.color.colorWhiteLabelSecondaryButton);

        // Set default values from arguments
        setDefaultValues(getIntent());

        // Set on click listeners
        findViewById(R.id.close).setOnClickListener(view -> {
            // Closing returns RESULT_CANCELED, so the caller gets none of the edited values.
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransitionExit();
        });

        mEditFrom.setOnClickListener(view -> {
            onSelectDateTime(mFrom, true);
        });

        mEditUntil.setOnClickListener(view -> {
            onSelectDateTime(mUntil, false);
        });

        mEditLocation.setOnClickListener(view -> {
            onSelectLocation();
        });

        mEditPlannedDistance.setOnClickListener(view -> {
            onSelectPlannedDistance();
        });

        mClearPlannedDistance.setOnClickListener(view -> {
            // Both the list index and the value are reset, so the dialog reopens with nothing
            // checked and 0 is sent as the distance.
            mSelectedPlannedDistancePosition = -1;
            mPlannedDistance = 0;
            mEditPlannedDistance.setText("");
            mClearPlannedDistance.setVisibility(View.GONE);
            AnalyticsHelper.screenEvent(this, "changed_planned_distance", "clear", null);
        });

        mClearLocation.setOnClickListener(view -> {
            // Clearing the place leaves a null filter, which onSearchCars passes on as is.
            mFilteredPlace = null;
            mEditLocation.setText("");
            mClearLocation.setVisibility(View.GONE);
        });

        mPrivateType.setOnClickListener(view -> {
            selectPrivateType(true);
        });

        mCommercialType.setOnClickListener(view -> {
            selectCommercialType();
        });

        findViewById(R.id.search).setOnClickListener(view -> {
            // The current field values are passed, so a search always uses the latest picker
            // results.
            onSearchCars(mFrom, mUntil, mIsPrivate, mPlannedDistance);
        });

        // Each launcher is registered during creation, as the result API requires; the click
        // handlers still check them for null before launching.
        mLocationSearchActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK){
                Intent data = result.getData();
                if (data != null) {
                    // Reads the chosen place from the returned data; updateLocation then shows it
                    // and reveals the clear button.
                    mFilteredPlace = Autocomplete.getPlaceFromIntent(result.getData());
                    updateLocation();
                }
            }
        });

        mChooseFromDateTimeActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK){
                Intent data = result.getData();
                if (data != null){
                    // The date picker returns its choice under ARGUMENT_SELECTED_DATE; updateDates
                    // shows it and runs the past-date check again.
                    mFrom = (Calendar) data.getSerializableExtra("ARGUMENT_SELECTED_DATE");
                    updateDates();
                }
            }
        });

        mChooseUntilDateTimeActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK){
                Intent data = result.getData();
                if (data != null){
                    // Only the until date is replaced here; whether it lies after from is checked
                    // only in onSearchCars.
                    mUntil = (Calendar) data.getSerializableExtra("ARGUMENT_SELECTED_DATE");
                    updateDates();
                }
            }
        });

        mSearchActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // RESULT_FIRST_USER from the search screen closes this screen as well.
            if (result.getResultCode() == RESULT_FIRST_USER){
                finish();
            }
        });

        mPermissionSettingsResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Runs on any return from the settings screen; since mAskedForLocationPermission is
            // already set, this only reads a location if the permission is now granted and never
            // prompts again.
            readLocation();
        });
    }

    @Override
    void setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "search");
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        setDefaultValues(intent);
    }

    /**
     * Shared by onCreate and onNewIntent, so a reused instance applies the new intent's booking
     * type, distance, place and parking to the fields and the UI.
     */
    private void setDefaultValues(@NonNull Intent intent) {
        mIsPrivate = intent.getBooleanExtra(ARGUMENT_IS_PRIVATE, false);
        mPlannedDistance = intent.getIntExtra(ARGUMENT_PLANNED_DISTANCE, 0);
        // Null when the extra is absent, which makes updateLocation empty the field and hide its
        // clear button.
        mFilteredPlace = intent.getParcelableExtra(ARGUMENT_CUSTOM_LOCATION);
        mParking = intent.getParcelableExtra(ARGUMENT_PARKING);

        if (mIsPrivate) {
            // Set before selectPrivateType so that later animations measure from the private side,
            // where the constraints place the highlight.
            mDefaultOnPrivateType = true;
            selectPrivateType(false);
        } else {
            // Changes nothing while the highlight is on commercial, which is its starting state;
            // it animates only when a new intent switches back from private.
            selectCommercialType();
        }

        if (mPlannedDistance != 0) {
            // A value missing from the helper's list gives -1; the field and clear button then
            // keep their current state, while mPlannedDistance still holds the value and is sent
            // on search.
            mSelectedPlannedDistancePosition = PlannedDistanceHelper.getIndexOfPlannedDistanceValue(mPlannedDistance);
            if (mSelectedPlannedDistancePosition != -1) {
                mClearPlannedDistance.setVisibility(View.VISIBLE);
                mEditPlannedDistance.setText(PlannedDistanceHelper.getPlannedDistanceStringValues()[mSelectedPlannedDistancePosition]);
            }
        } else {
            mSelectedPlannedDistancePosition = -1;
            mEditPlannedDistance.setText("");
            mClearPlannedDistance.setVisibility(View.GONE);
        }

        updateLocation();
    }

    /**
     * Gets a last known location for the search, or starts the permission flow when access is not
     * granted yet.
     */
    private void readLocation() {
        // Check for location permission at runtime. Necessary for Android M
        if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(SearchOptionsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only ask once
            if (mAskedForLocationPermission){
                return;
            }
            mAskedForLocationPermission = true;

            // show information about why permission is necessary and ask again.
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog);
                builder.setTitle(getString(R.string.location_permission_search_title));
                builder.setMessage(getString(R.string.location_permission_search_info_text));
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Marks this request as coming after the explanation, so a denial does not
                    // open the settings dialog too.
                    mIsSecondLocationPermissionTry = true;
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
                    dialog.dismiss();
                });
                builder.show();
            } else {
                // A direct request, so a denial may lead to the settings dialog in
                // onRequestPermissionsResult.
                mIsSecondLocationPermissionTry = false;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            }
        } else {
            // Below API 23 the permission is normally granted at install, so this branch usually
            // goes on to read the location.
            if (ContextCompat.checkSelfPermission(SearchOptionsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //First ask for permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            } else {
                // Get latest location, needed for default values
                Location location = LocationManagerHelper.requestSingleUpdate(this, new LocationManagerHelper.LocationCallback() {
                    @Override
                    public void onNewLocationAvailable(de.torralix.fleetbutler_sdk.models.Location location) {
                        mLastKnownLocation = LocationManagerHelper.getAndroidLocationFromSdkLocation(location);
                    }

                    @Override
                    public void onReadLocationFailed() {

                    }
                });
                // A null return keeps any earlier value, so mLastKnownLocation may stay null and
                // is sent on as null.
                if (location != null) {
                    this.mLastKnownLocation = location;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was interrupted, and nothing is done then.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted, read location
                readLocation();
            } else {
                // On a denial that the system gives no rationale hint for, when the request did
                // not follow the explanation dialog, a dialog offers the app's settings page
                // instead of another prompt.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT > 22 && !shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION) && !mIsSecondLocationPermissionTry) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog);
                    builder.setTitle(getString(R.string.location_permission_search_title));
                    builder.setMessage(getString(R.string.location_permission_search_info_text));
                    builder.setPositiveButton(getString(R.string.intro_screen_change_settings_button), (dialog, which) -> {
                        Intent intent = LocationManagerHelper.getLocationPermissionSettingsIntent(this);
                        // If no settings intent is available, the button does nothing and the
                        // dialog stays open.
                        if (intent != null && mPermissionSettingsResultLauncher != null) {
                            mPermissionSettingsResultLauncher.launch(intent);
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    private void initializeDates() {
        // Defaults start now, without seconds, and end at a time the helper derives from that
        // start.
        mFrom = Calendar.getInstance();
        mFrom = CalendarExtensionKt.removeSeconds(mFrom);
        mUntil = CalendarHelper.getSuitableRecommendedCarAvailableUntil(mFrom);
        mUntil = CalendarExtensionKt.removeSeconds(mUntil);
    }

    private void updateDates() {
        mEditFrom.setText(PrintHelper.getLongDateTimeString(mFrom));
        mEditUntil.setText(PrintHelper.getLongDateTimeString(mUntil));

        // The until check runs before the OR, so its field's error is always set or cleared even
        // when the from date already failed; the flag ends up true if either date fails.
        mDateErrors = validateDateInput(mFrom, mEditFrom);
        mDateErrors = validateDateInput(mUntil, mEditUntil) || mDateErrors;
    }

    private void updateLocation() {
        // The text comes from the helper; an empty result hides the clear button below.
        mEditLocation.setText(PrintHelper.locationStringFromPlace(mFilteredPlace));

        // getText can return null, which is treated like an empty field.
        if (mEditLocation.getText() == null || TextUtils.isEmpty(mEditLocation.getText().toString())){
            mClearLocation.setVisibility(View.GONE);
        } else {
            mClearLocation.setVisibility(View.VISIBLE);
        }
    }

    private void refreshBookingTypeVisibility(int visibility){
        mBookingTypeLayout.setVisibility(visibility);
    }

    /**
     * Allows a 15-minute grace period: at 10:00 the cutoff is 9:45, so 9:50 passes and clears the
     * error, while 9:40 shows it and returns true.
     */
    private boolean validateDateInput(Calendar date, View view){
        boolean invalidInput = false;
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, -15);
        if (date.before(now)){
            ErrorHelper.applyError(view, getString(R.string.search_search_in_past_error));
            invalidInput = true;
        } else {
            ErrorHelper.clearError(view);
        }
        return invalidInput;
    }

    /**
     * Both dates use the same picker screen; only the title and the launcher that receives the
     * result differ.
     */
    private void onSelectDateTime(Calendar selectedDate, boolean isFromDate){
        Intent showIntent = new Intent(this, ChooseDateTimeActivity.class);
        showIntent.putExtra("ARGUMENT_DATE", selectedDate);
        showIntent.putExtra("ARGUMENT_TITLE", isFromDate ? getString(R.string.search_from_date_label) : getString(R.string.search_until_date_label));
        // Reorder-to-front reuses a picker instance already in the task instead of stacking a new
        // one.
        showIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if (isFromDate){
            if (mChooseFromDateTimeActivityResultLauncher != null){
                mChooseFromDateTimeActivityResultLauncher.launch(showIntent);
            }
        } else {
            if (mChooseUntilDateTimeActivityResultLauncher != null){
                mChooseUntilDateTimeActivityResultLauncher.launch(showIntent);
            }
        }
        // The fade-in is applied right after the launch so it animates that transition.
        overridePendingTransition(android.R.anim.fade_in, R.anim.hold);
    }

    private void onSelectLocation(){
        if (mLocationSearchActivityResultLauncher != null){
            LocationManagerHelper.showLocationPicker(this, mLocationSearchActivityResultLauncher);
        }
    }

    private void onSelectPlannedDistance() {
        // The dialog rows and the saved index both refer to this list, so
        // mSelectedPlannedDistancePosition indexes it directly.
        final CharSequence[] values = PlannedDistanceHelper.getPlannedDistanceStringValues();

        float factor = 1.5f;
        // The dialog is limited to the screen height divided by 1.5; on a 1920-pixel screen that
        // is 1280 pixels, passed to setDialogHeight after show.
        int screenHeight = (int) (getResources().getDisplayMetrics().heightPixels / factor);

        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog)
                .setTitle(getString(R.string.booking_cruising_range_label))
                .setPositiveButton(getString(R.string.common_select), (dialog1, which) -> {
                    dialog1.dismiss();
                    AlertDialog alert = (AlertDialog) dialog1;
                    // The position comes from the dialog's list when the select button is tapped;
                    // with nothing checked it is -1 and the earlier value stays unchanged.
                    mSelectedPlannedDistancePosition = alert.getListView().getCheckedItemPosition();
                    if (mSelectedPlannedDistancePosition != -1) {
                        mClearPlannedDistance.setVisibility(View.VISIBLE);
                        mEditPlannedDistance.setText(values[mSelectedPlannedDistancePosition]);
                        if (mEditPlannedDistance.getText() != null) {
                            // The distance is parsed back from the label; a label like "150 km"
                            // becomes "150" and then 150, so labels must have this form.
                            mPlannedDistance = Integer.parseInt(mEditPlannedDistance.getText().toString().replace(" km", ""));
                        }
                        AnalyticsHelper.screenEvent(this, "changed_planned_distance", Integer.toString(mPlannedDistance), null);
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .setSingleChoiceItems(values, mSelectedPlannedDistancePosition, null)
                .show();

        setDialogHeight(dialog, screenHeight);
    }

    /**
     * Moves the highlight to the private side and sets mIsPrivate; without animation it
     * repositions by constraints, which setDefaultValues uses before the layout is measured.
     */
    private void selectPrivateType(boolean animate) {
        if (!mIsHighlightOnPrivate) {

            mIsHighlightOnPrivate = true;

            mCommercialType.setTextColor(mDeselectedTextColor);
            mPrivateType.setTextColor(mSelectedTextColor);

            if (animate) {

                int frameWidth = mHighlightFrame.getWidth();

                float translateStartX = 0;
                // The frame moves one width plus both margins; with a width of 300 and a margin of
                // 4 it goes from 0 to 308, or from -308 back to 0 when it was laid out on the
                // private side.
                float translateEndX = frameWidth + mHighlightFrameMargin * 2;
                if (mDefaultOnPrivateType) {
                    translateEndX = 0;
                    translateStartX = -frameWidth - mHighlightFrameMargin * 2;
                }

                // animate self drawn buttons
                ViewAnimator
                        .animate(mHighlightFrame)
                        .translationX(translateStartX, translateEndX)
                        .duration(300)
                        .andAnimate(mCommercialType)
                        .alpha(1f, 0.7f)
                        .duration(300)
                        .andAnimate(mPrivateType)
                        .alpha(0.7f, 1f)
                        .duration(300)
                        .accelerate()
                        .start();
            } else {
                // Margins are given in dp and converted to pixels: at density 3, 2 dp become 6
                // pixels.
                float scale = getResources().getDisplayMetrics().density;

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(mBookingTypeLayout);
                // Pins the highlight between the centre guideline and the right edge of the type
                // frame, which is the private half.
                constraintSet.connect(R.id.highlight, ConstraintSet.LEFT, R.id.guideline_center, ConstraintSet.RIGHT, (int) (2 * scale));
                constraintSet.connect(R.id.highlight, ConstraintSet.RIGHT, R.id.type_frame, ConstraintSet.RIGHT, (int) (2 * scale));
                constraintSet.connect(R.id.highlight, ConstraintSet.TOP, R.id.type_frame, ConstraintSet.TOP, (int) (2 * scale));
                constraintSet.connect(R.id.highlight, ConstraintSet.BOTTOM, R.id.type_frame, ConstraintSet.BOTTOM, (int) (2 * scale));
                constraintSet.applyTo(mBookingTypeLayout);

                mCommercialType.setAlpha(0.7f);
                mPrivateType.setAlpha(1f);
            }


            // Analytics records only real switches, since the early check skips taps on the side
            // already selected.
            mIsPrivate = true;
            // Record private in analytics
            AnalyticsHelper.screenEvent(this, "changed_context", "private", null);
        }
    }

    /**
     * Animates the highlight back to the commercial side; it always animates, because the only
     * unanimated placement needed is the private one from setDefaultValues.
     */
    private void selectCommercialType() {
        if (mIsHighlightOnPrivate) {
            mIsHighlightOnPrivate = false;

            mPrivateType.setTextColor(mDeselectedTextColor);
            mCommercialType.setTextColor(mSelectedTextColor);

            // animate self drawn buttons
            int frameWidth = mHighlightFrame.getWidth();

            // Mirror of the private case: from 308 to 0 with the example width, or from 0 to -308
            // when the layout starts on the private side.
            float translateStartX = frameWidth + mHighlightFrameMargin * 2;
            float translateEndX = 0;
            if (mDefaultOnPrivateType) {
                translateStartX = 0;
                translateEndX = -frameWidth - mHighlightFrameMargin * 2;
            }

            ViewAnimator
                    .animate(mHighlightFrame)
                    .translationX(translateStartX, translateEndX)
                    .duration(300)
                    .andAnimate(mPrivateType)
                    .alpha(1f, 0.7f)
                    .duration(300)
                    .andAnimate(mCommercialType)
                    .alpha(0.7f, 1f)
                    .duration(300)
                    .accelerate()
                    .start();

            mIsPrivate = false;
            // Record commercial in analytics
            AnalyticsHelper.screenEvent(this, "changed_context", "commercial", null);
        }
    }

    /**
     * Runs the date checks, then hands all the criteria on and closes this screen.
     */
    private void onSearchCars(Calendar from, Calendar until, boolean isPrivate, int plannedDistance) {
        // Any error from updateDates stops the search; the fields already show their error texts.
        if (mDateErrors) {
            return;
        }

        // Validate dates (from before until)
        if (!mFrom.before(mUntil)) {
            // Equal times also fail, since before is strict; the flag set here blocks later taps
            // until a new date is chosen and updateDates recomputes it.
            mDateErrors = true;
            ErrorHelper.applyError(mEditUntil, getString(R.string.search_until_before_from_error));
            return;
        } else {
            ErrorHelper.clearError(mEditUntil);
        }

        // The parameters supply dates, booking type and distance, and the fields supply the rest;
        // onCreate passes the same fields as parameters.
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("ARGUMENT_FROM", from);
        intent.putExtra("ARGUMENT_UNTIL", until);
        intent.putExtra(ARGUMENT_IS_PRIVATE, isPrivate);
        intent.putExtra(ARGUMENT_PLANNED_DISTANCE, plannedDistance);
        intent.putExtra(ARGUMENT_CURRENT_LAST_KNOWN_LOCATION, mLastKnownLocation);
        intent.putExtra(ARGUMENT_CUSTOM_LOCATION, mFilteredPlace);
        intent.putExtra(ARGUMENT_PARKING, mParking);
        intent.putExtra(ARGUMENT_IS_INCLUDING_UNAVAILABLE_CARS, mIsIncludingUnavailableCars);
        intent.putExtra(ARGUMENT_OPENED_FROM_MAP, mIsOpenedFromMap);

        // When opened from the map, the criteria go back to the caller as the result instead of
        // opening a new search screen.
        if (mIsOpenedFromMap) {
            setResult(RESULT_OK, intent);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (mSearchActivityResultLauncher != null){
                mSearchActivityResultLauncher.launch(intent);
            }
        }
        // This screen closes in both cases, just after the result is set or the search screen is
        // launched.
        finish();
        overridePendingTransitionExit();
    }
}
