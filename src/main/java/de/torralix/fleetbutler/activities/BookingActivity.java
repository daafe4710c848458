package de.torralix.fleetbutler.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.florent37.tutoshowcase.TutoShowcase;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.hypertrack.hyperlog.HyperLog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.ncorti.slidetoact.SlideToActView;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler.api.WatchDog;
import de.torralix.fleetbutler.extensions.ActivityExtensionKt;
import de.torralix.fleetbutler.fragments.BookingFragment;
import de.torralix.fleetbutler.fragments.ConnectionProgressFragment;
import de.torralix.fleetbutler.helper.AcknowledgementHelper;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.AppBarStateChangeListener;
import de.torralix.fleetbutler.helper.AppLinksHelper;
import de.torralix.fleetbutler.helper.BiometricHelper;
import de.torralix.fleetbutler.helper.BookingActionHelper;
import de.torralix.fleetbutler.helper.BookingHelper;
import de.torralix.fleetbutler.helper.CalendarHelper;
import de.torralix.fleetbutler.helper.CarHelper;
import de.torralix.fleetbutler.helper.LanderelConnectionHelper;
import de.torralix.fleetbutler.helper.CustomTextProvider;
import de.torralix.fleetbutler.helper.DamageHelper;
import de.torralix.fleetbutler.helper.DownloadHelper;
import de.torralix.fleetbutler.helper.ErrorHelper;
import de.torralix.fleetbutler.helper.LocationManagerHelper;
import de.torralix.fleetbutler.helper.MapHelper;
import de.torralix.fleetbutler.helper.PrintHelper;
import de.torralix.fleetbutler.helper.ReturnRequirementsHelper;
import de.torralix.fleetbutler.helper.TeamHelper;
import de.torralix.fleetbutler.helper.UserPinHelper;
import de.torralix.fleetbutler.helper.VehicleConnectionHelper;
import de.torralix.fleetbutler.models.FAQItem;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.AppUserNotification;
import de.torralix.fleetbutler_sdk.models.Area;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.BookingAction;
import de.torralix.fleetbutler_sdk.models.Car;
import de.torralix.fleetbutler_sdk.models.CarState;
import de.torralix.fleetbutler_sdk.models.DamageProtocol;
import de.torralix.fleetbutler_sdk.models.EnumBookingState;
import de.torralix.fleetbutler_sdk.models.EnumLockState;
import de.torralix.fleetbutler_sdk.models.EnumNearVehicleState;
import de.torralix.fleetbutler_sdk.models.EnumVehicleType;
import de.torralix.fleetbutler_sdk.models.Location;
import de.torralix.fleetbutler_sdk.models.ValidationError;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Receives vehicle events as its own VehicleConnectionHelper listener, and handles confirmation
 * errors from BaseActivity by offering a confirmed cancellation.
 */
public class BookingActivity
        extends IndividualActivity
        implements VehicleConnectionHelper.VehicleConnectionListener,
                BaseActivity.ConfirmationErrorListener {

    /**
     * One key serves the booking extra in incoming intents and the booking in the saved instance
     * state, so onCreate reads either with the same key; outgoing intents to the drivers-logs and
     * start-booking screens use it as well.
     */
    public static final String ARGUMENT_BOOKING = "ARGUMENT_BOOKING";
    /**
     * Both boolean extras are read only on a fresh start without saved state; after a recreation
     * both flags keep their field defaults of false.
     */
    public static final String ARGUMENT_DRIVERS_LOGS = "ARGUMENT_DRIVERS_LOGS";
    public static final String ARGUMENT_ALLOW_BOOKING_AGAIN = "ARGUMENT_ALLOW_BOOKING_AGAIN";
    public static final String ARGUMENT_START_USAGE = "ARGUMENT_START_USAGE";
    /**
     * updateUI adds the BookingFragment under this tag, and every other lookup of the fragment
     * here uses it; if the lookup finds nothing, updateUI creates and adds a new fragment.
     */
    public static final String BOOKING_FRAGMENT_TAG = "BOOKING_FRAGMENT_TAG";

    // App Tutorial show cases
    private static final String SHOWCASE_SLIDER_TUTORIAL = "SHOWCASE_SLIDER_TUTORIAL";
    /**
     * The locked and the normal slider tutorials use separate showOnce keys, so each is tracked on
     * its own.
     */
    private static final String SHOWCASE_LOCKED_SLIDER_TUTORIAL = "SHOWCASE_LOCKED_SLIDER_TUTORIAL";

    /**
     * Starts as an empty Booking so that field reads such as mBooking.state and mBooking.car work
     * before any real booking has been set.
     */
    private Booking mBooking = new Booking();
    /**
     * Computed in onAttachedToWindow to push the toolbar below a display notch; it stays null
     * until then or when no adjustment was computed, and getCalculatedMarginTop exposes it.
     */
    private Integer mCalculatedMarginTop;
    /**
     * Mileage returned by the start-booking screen; remoteOpen sends it with the open request only
     * when it is not null.
     */
    private Float mEnteredCurrentMileage;

    private KProgressHUD mProgressHUD;
    private SwipeRefreshLayout mRefreshLayout;
    private MapView mMapView;
    private DamageProtocol mFetchedDamageProtocol;
    private ProgressBar mStartBookingProgress;
    private Button mBookingActionButton;
    private Button mBookingSecondaryActionButton;
    private SlideToActView mStartBookingSlider;
    private FrameLayout mConnectionProgressFrame;
    private ConnectionProgressFragment mConnectionProgressFragment;
    private MaterialButton mPinLockedSliderButton;
    private View mDummyTapView;
    /**
     * Set when a start slide completes and cleared when the slider resets, when the start succeeds
     * or when a RUNNING booking is rendered; while it is set, cancelBooking and extendBooking do
     * nothing.
     */
    private boolean mIsBookingInteractionsLocked;
    private VehicleConnectionHelper mVehicleConnectionHelper;
    /**
     * Reset at the top of each startBooking call and set by onStarted. It stops onStarted from
     * running twice when both a vehicle event and the remote open report success, and it decides
     * in the overlay callbacks whether success or failure follows.
     */
    private boolean mStarted;
    /**
     * mListenForOpenEvent is raised only when an open command goes out over an existing
     * connection, so unlock events count as a start only then. mListenForCloseEvent is raised by
     * the end-booking result handler and cleared by the first matching lock event.
     */
    private boolean mListenForOpenEvent;
    private boolean mListenForCloseEvent;
    /**
     * Last device location cached by readLocation or sendGenericReplayState; it is used for replay
     * states and as fallback in the proximity check, and it may still be null.
     */
    private Location mDeviceLocation;
    /**
     * While true, a CONNECTED event from the helper calls startBooking again, so the open is
     * retried over the new connection; failure and success both clear it.
     */
    private boolean mShouldOpenOnConnect;
    /**
     * Only one WatchDog is held: startBooking cancels the previous one before arming a new one,
     * onBleActionError drops it, and onDestroy cancels it.
     */
    private WatchDog mWatchDog;

    // String for calendar event name
    private String mCalendarEventFileName = "";
    // Download id of the calendar event file
    private Long mDownloadReference = -1L;
    /**
     * Registered in onCreate for every download-complete broadcast, so it filters by the id that
     * saveInCalendar stored; the file name stored at the same time finds the downloaded file.
     */
    private final BroadcastReceiver mCalendarEventDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // A broadcast without an id reads as -1 and is ignored, as is any unrelated download;
            // for example, with 42 stored, a broadcast for id 17 returns here.
            if (reference == -1 || reference != mDownloadReference) {
                return;
            }

            File downloadedFile = DownloadHelper.getDownloadedFile(BookingActivity.this, mCalendarEventFileName);
            // The export runs only when the helper finds the file; a null result ends quietly.
            if (downloadedFile != null) {
                CalendarHelper.exportToSystemCalendar(BookingActivity.this, downloadedFile);
            }
        }
    };

    private boolean mShouldShowDriversLogs = false;
    private boolean mShouldAllowBookingAgain = false;
    /**
     * True until a start succeeds: onStarted clears it, onFinished sets it again, and
     * isFinalPricingSet exposes it.
     */
    private boolean mIsFinalPricingSet = true;
    /**
     * True from onCreate and each onResume until onPause. It gates UI updates from remote reloads,
     * the launch of the started-steps screen and the handling of BLE errors.
     */
    private boolean mActivityIsRunning = false;
    /**
     * Kept so that requestToRenewAccessToken shows at most one renewal dialog at a time and
     * onPause can close it.
     */
    private AlertDialog mInvalidTokenDialog;
    MaterialDialog mSuccessMaterialDialog;
    /**
     * Normal remote reloads are skipped until this moment has passed. It starts at creation time,
     * so the first reload in onResume is allowed.
     */
    private Calendar mDoNotUpdateBookingBefore = Calendar.getInstance();
    /**
     * Counts no-connection failures across start attempts and is shared by the client-only
     * watchdog and remoteOpen; the first two failures show a retryable error and later ones a
     * final error.
     */
    private int mNumberOfRetries = 0;
    /**
     * Tracked so that toolbar taps are ignored while the app bar is collapsed.
     */
    private AppBarStateChangeListener.State mAppBarState = AppBarStateChangeListener.State.EXPANDED;
    /**
     * Counts taps on the dummy view above the slider, both for analytics and to decide when the
     * hint appears.
     */
    private int mNumberOfTimesSliderTapped = 0;
    //endregion

    //region Lifecycle methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_booking);
        // Marked running already at creation; onResume sets the flag again and onPause clears it.
        mActivityIsRunning = true;
        PrintHelper.setTransparentStatusBar(getWindow());

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Tapping the toolbar while the app bar is expanded asks the booking fragment, if present,
        // to show the current car location on the map.
        toolbar.setOnClickListener(v -> {
            if (mAppBarState == AppBarStateChangeListener.State.COLLAPSED)
                return;
            BookingFragment bookingFragment = (BookingFragment) getSupportFragmentManager().findFragmentByTag(BOOKING_FRAGMENT_TAG);
            if (bookingFragment != null) {
                bookingFragment.showCurrentCarLocationOnGoogleMaps();
            }
        });
        setSupportActionBar(toolbar);

        // Enable back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
        // Only the latest app bar state is stored; the toolbar click handler reads it.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                mAppBarState = state;
            }
        });

        // Progress Bar
        ProgressBar progressBar = new ProgressBar(this);
        // The HUD wraps a plain ProgressBar over a background dimmed to 0.5; showProgress and
        // hideProgress toggle it around API calls and booking actions.
        mProgressHUD = KProgressHUD.create(this)
                .setCustomView(progressBar)
                .setDimAmount(0.5f);

        mMapView = (MapView) findViewById(R.id.map);

        // Load booking either from saved instance or intent.
        Booking restoredBooking = null;
        // The intent flags are read only on a fresh start. After recreation the booking comes from
        // saved state, and the intent extra is used only when none was saved.
        if (savedInstanceState == null) {
            mShouldShowDriversLogs = getIntent().getBooleanExtra(ARGUMENT_DRIVERS_LOGS, false);
            mShouldAllowBookingAgain = getIntent().getBooleanExtra(ARGUMENT_ALLOW_BOOKING_AGAIN, false);
        } else {
            restoredBooking = savedInstanceState.getParcelable(ARGUMENT_BOOKING);
        }
        if (restoredBooking == null)
            restoredBooking = getIntent().getParcelableExtra(ARGUMENT_BOOKING);
        Booking localBooking = restoredBooking;

        // Continue ending booking if necessary
        if (localBooking != null && BookingHelper.isFinishing(this, localBooking.id)) {
            // A booking id carrying a finishing mark reopens the end-booking screen with automatic
            // finish as soon as this screen is created; the mark is set, for example, after a
            // confirmed mode switch.
            showEndBookingActivity(localBooking, true, false);
        }

        // Prepare connection log overlay
        mConnectionProgressFrame = findViewById(R.id.connection_overlay_frame);
        // The no-hardware flag comes from the restored booking, which is null when neither saved
        // state nor the intent carried one.
        mConnectionProgressFragment = ConnectionProgressFragment.newInstance(getConnectionProgressListener(),
                BookingHelper.isNoHardwareBooking(restoredBooking));
        // The overlay fragment is added without a tag; the activity keeps its own reference in
        // mConnectionProgressFragment for logging and state changes.
        getSupportFragmentManager().beginTransaction().replace(R.id.connection_overlay_frame, mConnectionProgressFragment).commit();

        // Start booking steps
        mStartBookingProgress = findViewById(R.id.start_booking_progress);

        // Slider
        mStartBookingSlider = findViewById(R.id.start_booking_slider);
        // The slide listener drives the start flow: completing a slide locks interactions and
        // calls startBooking, and a reset restores interaction, relocks for PIN or reconnects.
        mStartBookingSlider.setOnSlideToActAnimationEventListener(mOnSlideToStartBookingListener);
        mPinLockedSliderButton = findViewById(R.id.enter_pin_button);

        // Callout
        mBookingActionButton = findViewById(R.id.booking_action);
        mBookingSecondaryActionButton = findViewById(R.id.booking_secondary_action);

        // Intermediate action
        findViewById(R.id.intermediate_action).setOnClickListener(v -> {
            openIntermediateActionView();
        });

        // Dummy tap view on top of slider in order to detect taps and show hint
        mDummyTapView = findViewById(R.id.dummy_tap_view);

        // Put all UI into disabled state during activity appear animation for user convenience
        mStartBookingSlider.setLocked(true);
        // A no-argument Handler created here binds to the main looper, so the slider is unlocked
        // on the UI thread 1500 ms after creation.
        new Handler().postDelayed(() -> mStartBookingSlider.setLocked(false), 1500);

        // Prepare UI
        updateUI(localBooking);

        // Refresh Layout
        mRefreshLayout = findViewById(R.id.refresh_layout);
        // Pull-to-refresh passes false, so it respects the one-minute reload lock;
        // reloadBookingRemote clears the refreshing indicator in both the skipped and the finished
        // case.
        mRefreshLayout.setOnRefreshListener(() -> reloadBookingRemote(false));

        // App Tutorial for user-interaction on start booking slider
        mDummyTapView.setOnClickListener(v -> {
            // The counter is incremented before it is reported, so the first tap sends 1 and shows
            // no hint; from the second tap on, each tap (2, 3, 4, ...) also shows the hint for
            // 3_000.
            AnalyticsHelper.screenEvent(BookingActivity.this,
                    "start_booking_slider_interaction",
                    "tapped_slider",
                    ++mNumberOfTimesSliderTapped);
            if (mNumberOfTimesSliderTapped >= 2) {
                AcknowledgementHelper.showAcknowledgement(BookingActivity.this,
                        getString(R.string.booking_slider_tap_hint_text),
                        3_000,
                        AcknowledgementHelper.EnumAlertContext.NO_CONTEXT);
            }
        });

        // Track when slider was interacted with
        mStartBookingSlider.setOnTouchListener((v, event) -> {
            // Only the first touch of a gesture is reported; returning false leaves the event to
            // the slider so sliding still works.
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) AnalyticsHelper.screenEvent(BookingActivity.this,
                    "start_booking_slider_interaction",
                    "started_sliding",
                    null);
            return false;
        });

        // PIN locked slider
        mPinLockedSliderButton.setOnClickListener(v -> {
            // Biometrics are used only when the user allowed them and the device runs API level 23
            // or higher; otherwise the PIN screen opens.
            if (UserPinHelper.isBiometricAllowed(BookingActivity.this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                biometricAuthentication();
            } else {
                pinAuthentication();
            }
        });

        // Fetch damage protocol for start booking steps
        fetchDamageProtocol();

        // Register downloader receiver
        registerReceiver(mCalendarEventDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * The overlay reports back through this listener. Its done button hides the overlay, and once
     * the fade ends the started-steps screen opens if the start succeeded. When its progress
     * completes, it shows success or resets the slider depending on mStarted.
     */
    private ConnectionProgressFragment.ConnectionProgressListener getConnectionProgressListener() {
        return new ConnectionProgressFragment.ConnectionProgressListener() {
            @Override
            public void onViewReady() {

            }

            @Override
            public void onDoneButtonClicked() {
                changeConnectionLogOverlayVisibility(false);
            }

            @Override
            public void onProgressCompleted() {
                if (mStarted) {
                    setConnectionLogSuccessState();
                } else {
                    setStartBookingFailedUIState();
                }
            }
        };
    }

    private final SlideToActView.OnSlideToActAnimationEventListener mOnSlideToStartBookingListener = new SlideToActView.OnSlideToActAnimationEventListener() {
        @Override
        public void onSlideResetAnimationStarted(SlideToActView view) {
            // Restore UI into full interaction state
            new Handler().postDelayed(() -> {
                // Runs 500 ms after the reset animation starts and returns the screen to full
                // interaction: the progress bar goes away and back navigation is allowed again.
                mStartBookingProgress.setVisibility(View.GONE);
                mIsBookingInteractionsLocked = false;
            }, 500);
            // If PIN entry has become due in the meantime, the PIN button covers the slider again
            // right away.
            if (UserPinHelper.isPinEntryNeeded(BookingActivity.this)) {
                lockSliderWithAnimation();
            }
        }

        @Override
        public void onSlideResetAnimationEnded(SlideToActView view) {
            // After a failed start, the helper is reconnected when it is missing or not connected,
            // unless startBooking is still waiting to open on the next connection.
            if ((mVehicleConnectionHelper == null || !mVehicleConnectionHelper.isConnected()) && !mShouldOpenOnConnect) {
                reRegisterCarConnectionHelper();
            }
        }

        @Override
        public void onSlideCompleteAnimationStarted(SlideToActView view, float threshold) {
            // Lock the entire booking interaction to avoid further user interaction
            mIsBookingInteractionsLocked = true;
        }

        @Override
        public void onSlideCompleteAnimationEnded(SlideToActView view) {
            log("☝️ [User-Interaction] completed_sliding");
            AnalyticsHelper.screenEvent(BookingActivity.this,
                    "start_booking_slider_interaction",
                    "completed_sliding",
                    null);

            // The overlay is shown first; onStarted's success step then waits until the user
            // closes it before opening the started-steps screen.
            setStartBookingStartState();

            // Progress continues until car answers
            mStartBookingProgress.setVisibility(View.VISIBLE);

            // Start booking process: depending on remote support etc.
            startBooking();
        }
    };

    /**
     * The PIN screen opens in entry mode, and its result returns through
     * mUserPinActivityResultLauncher, which removes the cover from the slider.
     */
    private void pinAuthentication() {
        // Start user pin activity
        Intent intent = new Intent(this, UserPinActivity.class);
        intent.putExtra("ARGUMENT_PIN_ENTRY_MODE", true);
        mUserPinActivityResultLauncher.launch(intent);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    private void biometricAuthentication() {
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // The negative button is the cancel button configured below; pressing it ends the
                // flow without a fallback, while every other error opens the PIN screen.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    return;
                }
                pinAuthentication();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The callback runs on the executor below, and UI changes are posted to the main
                // thread.
                runOnUiThread(() -> {
                    UserPinHelper.saveLastSuccessfulPinEntryTimestamp(BookingActivity.this);
                    unlockSliderWithAnimation();
                });
            }
        };
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt prompt = new BiometricPrompt(this, executor, callback);
        BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(R.string.biometric_scan_booking_dialog_title))
                        .setSubtitle(getString(R.string.biometric_scan_booking_dialog_subtitle))
                        .setDescription("")
                        .setNegativeButtonText(getString(R.string.common_cancel))
                        .build();

        // Without a stored cipher key name the method returns before any prompt or fallback is
        // shown.
        String cipherKeyName = BiometricHelper.getLastUsedCipherKeyName(this);
        if (cipherKeyName == null) {
            return;
        }

        BiometricHelper helper = new BiometricHelper(cipherKeyName);
        BiometricPrompt.CryptoObject cryptoObject = helper.getEncryptionCryptoObject();
        if (cryptoObject != null) { // Key is unlocked
            prompt.authenticate(promptInfo, cryptoObject);
        } else {
            // A missing crypto object turns biometrics off for later taps, then informs the user;
            // however the dialog is dismissed, the PIN screen opens next.
            UserPinHelper.setIsBiometricAllowed(this, false);
            // On a finishing activity no dialog is shown, and so no PIN screen follows either.
            if (this.isFinishing()) {
                return;
            }
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog);
            builder.setTitle(getString(R.string.biometric_manipulation_error_title));
            builder.setMessage(getString(R.string.biometric_manipulation_error_message_text));
            builder.setPositiveButton(getString(R.string.common_ok), (dialog, which) -> {
                dialog.dismiss();
            });
            final AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(d -> pinAuthentication());
            dialog.show();
            AnalyticsHelper.error(this, "local_error", "error_biometric_manipulation");
        }
    }

    /**
     * Runs only while the slider is visible. It points at the PIN button when that button covers
     * the slider and at the slider otherwise, and it picks the layout from the lock mode,
     * biometric permission and vehicle type.
     */
    private void showSliderShowCaseTutorial() {
        if (mStartBookingSlider.getVisibility() != View.VISIBLE) {
            return;
        }

        TutoShowcase showcase = TutoShowcase.from(this);
        showcase.setFitsSystemWindows(true);

        boolean isLockedSliderShown = mPinLockedSliderButton.getVisibility() == View.VISIBLE;
        boolean shouldAuthenticateWithBiometrics = isLockedSliderShown && UserPinHelper.isBiometricAllowed(this);

        int tutorialLayout;
        if (isLockedSliderShown) {
            if (shouldAuthenticateWithBiometrics) {
                tutorialLayout = R.layout.layout_tutorial_biometric_locked_slider;
            } else {
                tutorialLayout = R.layout.layout_tutorial_locked_slider;
            }
        } else {
            EnumVehicleType vehicleType = mBooking.car != null ? mBooking.car.vehicleType : null;
            if (CarHelper.isBike(vehicleType)) {
                tutorialLayout = R.layout.layout_tutorial_slider_bike;
            } else if (CarHelper.isKickScooter(vehicleType)) {
                tutorialLayout = R.layout.layout_tutorial_slider_kickscooter;
            } else {
                tutorialLayout = R.layout.layout_tutorial_slider;
            }
        }

        // showOnce is keyed by lock mode, so the locked and normal tutorials are tracked
        // separately; a tap on the tutorial dismisses it.
        showcase.setContentView(tutorialLayout)
                .on(isLockedSliderShown ? mPinLockedSliderButton : mStartBookingSlider)
                .addRoundRect()
                .onClick(view -> showcase.dismiss())
                .showOnce(isLockedSliderShown ?
                        SHOWCASE_LOCKED_SLIDER_TUTORIAL : SHOWCASE_SLIDER_TUTORIAL, true);
    }

    /**
     * Only the demo item is handled here; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_demo) {
            showDemoHelp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region MapsAndLocations
    public MapView getMapView() {
        // Exposes the map view from the activity layout, and the grayed-out overlay below it, to
        // callers outside the activity.
        return mMapView;
    }

    public View getNoLocationAvailableOverlay() {
        return findViewById(R.id.grayed_out_map_overlay);
    }
    //endregion

    //region Saving
    public void saveInCalendar() {
        // The millisecond timestamp gives each export its own file name, in the form
        // CALENDAR_<millis>_EVENT.ics; the name and the returned download id are what the receiver
        // later matches.
        mCalendarEventFileName = "CALENDAR_" + Calendar.getInstance().getTimeInMillis() + "_EVENT.ics";
        mDownloadReference = DownloadHelper.downloadFile(this, mBooking.calendarUrl, mCalendarEventFileName, true);
    }
    //endregion

    //region UI
    private final ActivityResultLauncher<Intent> mStartBookingActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Cancelling the start-booking screen, or returning without data, leaves the
                // booking and the slider untouched.
                if (result.getResultCode() != RESULT_OK)
                    return;
                Intent data = result.getData();
                if (data == null) {
                    return;
                }

                // A missing mileage extra resets the field to null, so no mileage from an earlier
                // attempt goes out with the remote open.
                if (data.hasExtra("ARGUMENT_MILEAGE")) {
                    mEnteredCurrentMileage = data.getFloatExtra("ARGUMENT_MILEAGE", 0f);
                } else {
                    mEnteredCurrentMileage = null;
                }
                // Same path as a completed slide: the overlay appears first, then startBooking
                // runs.
                setStartBookingStartState();
                startBooking();
            });

    /**
     * All launchers are registered as field initialisers, which meets the Activity Result API rule
     * that registration happens before the activity is started.
     */
    private final ActivityResultLauncher<Intent> mUserPinActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Result code 1: user entered a valid PIN
                if (result.getResultCode() != 1)
                    return;
                // Removes the PIN cover once the PIN screen has reported a valid entry.
                unlockSliderWithAnimation();
            });

    /**
     * Covers the start slider with the PIN button until the user has authenticated again.
     */
    private void lockSliderWithAnimation() {
        // The button becomes visible when the fade starts, so it covers the slider for the whole
        // animation.
        ViewAnimator.animate(mPinLockedSliderButton).fadeIn().duration(300)
                .onStart(() -> mPinLockedSliderButton.setVisibility(View.VISIBLE)).start();
    }

    private void unlockSliderWithAnimation() {
        // Visibility changes to GONE only after the fade ends, so the slider is uncovered at the
        // end of the animation.
        ViewAnimator.animate(mPinLockedSliderButton).fadeOut().duration(300)
                .onStop(() -> mPinLockedSliderButton.setVisibility(View.GONE)).start();
    }

    /**
     * Reads the flag that onStarted clears and onFinished sets.
     */
    public boolean isFinalPricingSet() {
        return mIsFinalPricingSet;
    }

    public Integer getCalculatedMarginTop() {
        return mCalculatedMarginTop;
    }

    /**
     * Used for startable no-hardware bookings in place of the slider; an OK result from the start
     * screen continues in mStartBookingActivityResultLauncher.
     */
    private View.OnClickListener startBookingOnClickListener() {
        return v -> {
            Intent intent = new Intent(BookingActivity.this, StartBookingActivity.class);
            intent.putExtra(ARGUMENT_BOOKING, mBooking);
            mStartBookingActivityResultLauncher.launch(intent);
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
        };
    }

    private View.OnClickListener endBookingOnClickListener() {
        return v -> endBooking();
    }

    private View.OnClickListener bookAgainOnClickListener() {
        return v -> bookAgain();
    }

    /**
     * Any return from the drivers-logs screen reloads the booking with the reload lock ignored.
     */
    public void openDriversLogs(Booking booking) {
        Intent intent = new Intent(BookingActivity.this, DriversLogsActivity.class);
        intent.putExtra(ARGUMENT_BOOKING, booking);
        mDriversLogsActivityResultLauncher.launch(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
    }

    private final ActivityResultLauncher<Intent> mDriversLogsActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The result code is not checked, so even a cancelled drivers-logs screen triggers
                // the reload.
                reloadBookingRemote(true);
            });

    public void openReturnLocations(Booking booking) {
        // Nothing happens unless the booking has at least one return area.
        if (booking == null || booking.returnRequirements == null || booking.returnRequirements.areas == null || booking.returnRequirements.areas.size() == 0) {
            return;
        }

        // With two or more areas the user picks one from a list; with exactly one, navigation to
        // it starts directly.
        boolean shouldChooseLocation = booking.returnRequirements.areas.size() > 1;
        if (shouldChooseLocation) {
            Intent intent = new Intent(BookingActivity.this, ReturnLocationsActivity.class);
            intent.putParcelableArrayListExtra("ARGUMENT_RETURN_AREAS", (ArrayList<Area>) booking.returnRequirements.areas);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
        } else {
            Area area = booking.returnRequirements.areas.get(0);
            if (area == null || area.center == null) {
                return;
            }
            // Navigational coordinates take precedence over the area center; if neither pair is
            // complete, nothing is launched.
            if (area.center.navigationalLat != null && area.center.navigationalLng != null) {
                LatLng latLng = new LatLng(area.center.navigationalLat, area.center.navigationalLng);
                MapHelper.navigateWithGoogleMaps(this, latLng, false);
            } else if (area.center.lat != null && area.center.lng != null) {
                LatLng latLng = new LatLng(area.center.lat, area.center.lng);
                MapHelper.navigateWithGoogleMaps(this, latLng, false);
            }
        }
    }
    //endregion

    //region Activity Lifecycle and Results
    private final ActivityResultLauncher<Intent> mChooseTimeRangeActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK) {
                    return;
                }
                Intent data = result.getData();
                if (data == null) {
                    return;
                }
                // Both bounds arrive as serializable extras; updateBookingTime drops the request
                // if either is missing.
                Calendar from = (Calendar) data.getSerializableExtra("ARGUMENT_SELECTED_FROM");
                Calendar until = (Calendar) data.getSerializableExtra("ARGUMENT_SELECTED_UNTIL");
                updateBookingTime(from, until);
            });

    private final ActivityResultLauncher<Intent> mConfirmPurchaseActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK)
                    return;
                Intent data = result.getData();
                if (data == null) {
                    return;
                }
                // Without the confirmed booking extra the result is ignored, even when it is OK.
                if (!data.hasExtra("RESULT_CONFIRMED_BOOKING"))
                    return;

                // The finishing mark is written under the id of the booking being replaced, before
                // updateUI swaps mBooking for the confirmed one. onCreate uses this mark to resume
                // the end flow, and onFinished or a finished remote reload removes it.
                BookingHelper.setIsFinishingBookingState(this, mBooking.id);
                Booking confirmedBooking = data.getParcelableExtra("RESULT_CONFIRMED_BOOKING");
                updateUI(confirmedBooking);
                BookingHelper.updateOfflineBooking(this, confirmedBooking);

                AcknowledgementHelper.showAcknowledgement(this,
                        getString(R.string.booking_switch_mode_success_message),
                        3_000,
                        AcknowledgementHelper.EnumAlertContext.SUCCESS);
            });

    private final ActivityResultLauncher<Intent> mImageCaptureActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK)
                    return;
                Intent data = result.getData();
                if (data == null) {
                    return;
                }
                // Only a scanned string that parses to a QR-code app link reaches the booking
                // action handler; anything else is dropped.
                String qrCodeData = data.getStringExtra("ARGUMENT_SCANNED_QR_CODE");
                if (qrCodeData == null) {
                    return;
                }
                Uri uri = Uri.parse(qrCodeData);
                if (uri == null || AppLinksHelper.getAppLinksType(uri) != AppLinksHelper.EnumAppLinksType.QR_CODE) {
                    return;
                }
                BookingActionHelper.handleQrCodeActions(this, uri, getBookingActionListener());
            });

    private final ActivityResultLauncher<Intent> mEndBookingActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // 22: booking finished, 11: booking approved, 33: shown in background
                if (result.getResultCode() == 22) {
                    // A finished result without data leaves the screen as it is.
                    Intent data = result.getData();
                    if (data == null) {
                        return;
                    }
                    Booking finishedBooking = data.getParcelableExtra("ARGUMENT_BOOKING");
                    onFinished(finishedBooking);
                } else if (result.getResultCode() == 11) {
                    overridePendingTransitionAndFinish();
                } else if (result.getResultCode() == 33) {
                    // The next matching lock event from the helper then reopens the end screen
                    // with automatic finish.
                    mListenForCloseEvent = true;
                }
            });

    private final ActivityResultLauncher<Intent> mCreateBookingActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK)
                    return;
                // The flag is cleared on any OK result before the data check, so the main button
                // follows the normal state rules from then on.
                mShouldAllowBookingAgain = false;

                Intent data = result.getData();
                if (data == null) {
                    return;
                }
                Booking booking = data.getParcelableExtra("RESULT_BOOKING");
                updateUI(booking);
            });

    private final ActivityResultLauncher<Intent> mBookingStartedStepsActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The current booking is re-rendered whatever the result code is.
                updateUI(mBooking);
            });

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The overlay under the status bar takes the same height as the computed toolbar margin;
        // with null, the layout height stays as it is.
        mCalculatedMarginTop = ActivityExtensionKt.adjustToolbarMarginForNotch(getWindow(), findViewById(R.id.toolbar));
        View statusOverlay = findViewById(R.id.status_bar_overlay);
        ViewGroup.LayoutParams params = statusOverlay.getLayoutParams();

        if (mCalculatedMarginTop != null) {
            params.height = mCalculatedMarginTop;
            statusOverlay.setLayoutParams(params);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On each resume the helper is reconnected, the drivers logs open once if the intent asked
        // for them, and the booking reloads subject to the one-minute lock.
        mActivityIsRunning = true;
        initializeCarConnectionHelper(this);

        // Open drivers logs once if requested
        if (mShouldShowDriversLogs) {
            mShouldShowDriversLogs = false;
            openDriversLogs(mBooking);
        }

        reloadBookingRemote(false);
    }

    @Override
    void setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "booking");
    }

    /**
     * Obsolete bookings get no helper. Otherwise the helper is reloaded and registered only when
     * client authentication is required or the booking is startable or running, and a needed token
     * renewal then starts silently.
     */
    private void initializeCarConnectionHelper(Context context) {
        if (context == null) {
            return;
        }
        if (BookingHelper.isObsolete(context, mBooking)) {
            return;
        }
        mVehicleConnectionHelper = VehicleConnectionHelper.getInstance(this, mBooking);
        if (mVehicleConnectionHelper.isClientAuthenticationRequired() || BookingHelper.isStartable(mBooking) || BookingHelper.isRunning(mBooking)) {
            mVehicleConnectionHelper.reloadFromBooking(mBooking);
            mVehicleConnectionHelper.register(this, this, false);

            // Check if access token needs to be renewed
            if (mVehicleConnectionHelper != null && mVehicleConnectionHelper.isRenewAccessTokenNeeded()) {
                requestToRenewAccessToken(true);
            }
        }
    }

    /**
     * Silent mode renews directly. The non-silent mode asks first through a dialog, which is shown
     * at most once at a time and is skipped on a finishing activity.
     */
    private void requestToRenewAccessToken(boolean isSilent) {
        if (isSilent) {
            renewAccessToken(true);
        } else {
            if (isFinishing()) {
                return;
            }
            if (mInvalidTokenDialog == null || !mInvalidTokenDialog.isShowing()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog);
                builder.setTitle(getString(R.string.renew_token_dialog_title));
                builder.setMessage(getString(R.string.renew_token_dialog_message));
                builder.setPositiveButton(getString(R.string.renew_token_dialog_button), (dialog, which) -> {
                    renewAccessToken(false);
                    dialog.dismiss();
                });
                builder.setNegativeButton(getString(R.string.common_cancel), (dialog, which) -> {
                    dialog.dismiss();
                });
                mInvalidTokenDialog = builder.create();
                mInvalidTokenDialog.show();
                AnalyticsHelper.error(this, "local_error", "error_renew_token");
            }
        }
    }

    private void renewAccessToken(boolean isSilent) {
        if (mBooking.id == null || mVehicleConnectionHelper == null) {
            return;
        }
        mVehicleConnectionHelper.renewAccessToken(mBooking.id, new VehicleConnectionHelper.RenewAccessTokenListener() {
            @Override
            public void onSuccess(Booking booking) {
                // The renewed booking replaces mBooking, and the helper is re-registered so it is
                // rebuilt from that booking; the user sees a confirmation only when the renewal
                // was not silent.
                mBooking = booking;
                reRegisterCarConnectionHelper();
                BookingHelper.updateOfflineBooking(BookingActivity.this, mBooking);
                if (!isSilent) {
                    AcknowledgementHelper.showAcknowledgement(BookingActivity.this,
                            getString(R.string.renew_token_success_text),
                            3_000,
                            AcknowledgementHelper.EnumAlertContext.SUCCESS);
                }
                log("Access token got renewed.");
            }

            @Override
            public void onFailure(Callback.Error error) {
                // Failures matter only while the token is expired or client authentication is
                // required; in every other case they are ignored.
                if (mVehicleConnectionHelper == null || (!mVehicleConnectionHelper.isAccessTokenExpired() && !mVehicleConnectionHelper.isClientAuthenticationRequired())) {
                    return;
                }
                // No connection leads to the dialog so the user can retry; a rejected
                // authentication while not connected leads to the customer-support error.
                if (error == Callback.Error.NO_CONNECTION) {
                    requestToRenewAccessToken(false);
                } else if (error == Callback.Error.NOT_AUTHENTICATED && !mVehicleConnectionHelper.isConnected()) {
                    ErrorHelper.showCallCustomerSupportError(BookingActivity.this);
                }
                log("Renewing access token failed. " + error.toString());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityIsRunning = false;
        // A renewal dialog that is still showing is closed on pause; requestToRenewAccessToken can
        // build a new one later.
        if (mInvalidTokenDialog != null && mInvalidTokenDialog.isShowing()) {
            mInvalidTokenDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the registration that initializeCarConnectionHelper performs on each resume.
        if (mVehicleConnectionHelper != null) {
            mVehicleConnectionHelper.unregister(this, this);
        }
    }

    /**
     * Unregisters the fragment and the activity from the helper, rebuilds the helper for the
     * current mBooking, then registers the fragment again, so both follow the latest booking data.
     */
    private void reRegisterCarConnectionHelper() {
        BookingFragment bookingFragment = (BookingFragment) getSupportFragmentManager().findFragmentByTag(BOOKING_FRAGMENT_TAG);
        if (bookingFragment != null) {
            bookingFragment.unregisterCarConnectionHelper();
        }
        if (mVehicleConnectionHelper != null) {
            mVehicleConnectionHelper.unregister(this, this);
        }
        initializeCarConnectionHelper(this);
        if (bookingFragment != null) {
            bookingFragment.registerCarConnectionHelper();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.booking, menu);
        // Demo help is offered only for unfinished demo bookings; updateUI calls
        // invalidateOptionsMenu, so this runs again after each booking change.
        menu.findItem(R.id.action_demo).setVisible(!BookingHelper.isFinished(mBooking.state) && BookingHelper.isDemo(mBooking));
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back and up navigation are blocked while the start progress bar is visible, that is,
        // while a start attempt is under way.
        if (!isBackAllowed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (isBackAllowed()) {
            overridePendingTransitionAndFinish();
        }
        return false;
    }

    private boolean isBackAllowed() {
        return mStartBookingProgress.getVisibility() == View.GONE;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; the watchdog is cancelled so it cannot fire
        // after destruction.
        unregisterReceiver(mCalendarEventDownloadReceiver);
        if (mWatchDog != null) {
            mWatchDog.cancel();
        }
    }
    //endregion

    //region Views and Actions
    private void updateUI(@Nullable Booking booking) {
        // Once the activity is finishing, no view or fragment work is done.
        if (isFinishing()) {
            return;
        }

        // A null booking keeps the current one, so the screen is redrawn from mBooking.
        if (booking != null) {
            mBooking = booking;
        } else {
            Log.w(getClass().getName(), "No booking passed to update the UI, will refresh " +
                    "using the current booking");
        }

        if (mBooking.car != null && mBooking.car.image != null && mBooking.car.image.url != null) {
            ImageView headerImage = findViewById(R.id.header);
            PrintHelper.picture(this, mBooking.car.image.url, headerImage, 0, false);
        }

        // The fragment is added once, with commitAllowingStateLoss, because updateUI also runs
        // from API callbacks that can arrive after the state was saved, where a plain commit would
        // throw; later calls reset the fragment with the new booking.
        BookingFragment bookingFragment = (BookingFragment) getSupportFragmentManager().findFragmentByTag(BOOKING_FRAGMENT_TAG);
        if (bookingFragment == null) {
            bookingFragment = BookingFragment.newInstance(mBooking);
            getSupportFragmentManager().beginTransaction().replace(R.id.booking_frame, bookingFragment, BOOKING_FRAGMENT_TAG).commitAllowingStateLoss();
        } else {
            bookingFragment.resetFragment(mBooking);
        }


        // The defaults describe an enabled end-booking button that stays hidden; each state below
        // changes only what differs.
        int bookingActionVisibility = View.GONE;
        int sliderVisibility = View.GONE;
        int intermediateActionVisibility = View.GONE;
        boolean isButtonEnabled = true;
        String buttonTitle = getString(R.string.end_booking_button_title);
        int buttonBackground = ContextCompat.getColor(this, R.color.colorAccent);
        int buttonTextColor = ContextCompat.getColor(this, R.color.colorPrimary);
        Drawable buttonIcon = null;
        View.OnClickListener clickListener = endBookingOnClickListener();
        // A missing state is treated as CANCELLED, which keeps the main button hidden and turns it
        // into a book-again button.
        EnumBookingState state = mBooking.state == null ? EnumBookingState.CANCELLED : mBooking.state;
        switch (state) {
            case NOT_YET_STARTED:
                // Not yet startable: a disabled gray button showing the startable date and time.
                // Startable without hardware: a start button that opens the start screen.
                // Otherwise the slider appears.
                if (!BookingHelper.isStartable(mBooking)) { // Simple button
                    buttonTitle = getString(R.string.booking_start_booking_in_future_button,
                            PrintHelper.getVeryShortDateString(mBooking.startableAt),
                            PrintHelper.getTimeString(mBooking.startableAt));
                    buttonBackground = ContextCompat.getColor(this, R.color.colorPrimary);
                    buttonTextColor = ContextCompat.getColor(this, R.color.colorDarkGray);
                    isButtonEnabled = false;
                    bookingActionVisibility = View.VISIBLE;
                    buttonIcon = ContextCompat.getDrawable(this, R.drawable.ic_warning_outline_gray_24dp);
                } else if (BookingHelper.isNoHardwareBooking(mBooking)) { // Simple button
                    bookingActionVisibility = View.VISIBLE;
                    buttonTitle = getString(R.string.start_booking_button_title);
                    clickListener = startBookingOnClickListener();
                } else { // Slide to Start
                    sliderVisibility = View.VISIBLE;
                }
                break;
            case RUNNING: // End booking button
                bookingActionVisibility = View.VISIBLE;
                intermediateActionVisibility = View.VISIBLE;
                // Entering RUNNING also ends any start progress and unlocks interactions, which
                // covers a running state that arrived through a reload rather than onStarted.
                mStartBookingProgress.setVisibility(View.GONE);
                mIsBookingInteractionsLocked = false;
                break;
            case FINISHED:
            case EXPIRED:
            case CANCELLED:
                // Button stays hidden unless booking again is allowed
                buttonTitle = getString(R.string.booking_book_again_button);
                buttonBackground = ContextCompat.getColor(this, R.color.colorAccent);
                buttonTextColor = ContextCompat.getColor(this, R.color.colorPrimary);
                clickListener = bookAgainOnClickListener();
                break;
        }

        // Configure start booking slider
        if (mStartBookingSlider != null) {
            mStartBookingSlider.setOuterColor(ContextCompat.getColor(this, R.color.colorAccent));
            // Without a car, the slider text uses the car wording.
            EnumVehicleType vehicleType = mBooking.car != null ? mBooking.car.vehicleType : EnumVehicleType.CAR;
            mStartBookingSlider.setText(CustomTextProvider.startBookingSliderText(this, vehicleType));
            mStartBookingSlider.setVisibility(sliderVisibility);
            // A visible slider is covered by the PIN button when PIN entry is due; otherwise the
            // cover is removed at once, without animation.
            if (sliderVisibility == View.VISIBLE && UserPinHelper.isPinEntryNeeded(this))
                lockSliderWithAnimation();
            else
                mPinLockedSliderButton.setVisibility(View.GONE);
            if (sliderVisibility == View.VISIBLE) {
                showSliderShowCaseTutorial();
                mDummyTapView.setVisibility(mStartBookingSlider.getVisibility());
            }
        }

        mBookingActionButton.setVisibility(bookingActionVisibility);
        mBookingActionButton.setEnabled(isButtonEnabled);
        mBookingActionButton.setBackgroundColor(buttonBackground);
        mBookingActionButton.setTextColor(buttonTextColor);
        mBookingActionButton.setText(buttonTitle);
        mBookingActionButton.setCompoundDrawablesWithIntrinsicBounds(buttonIcon, null, null, null);
        mBookingActionButton.setOnClickListener(clickListener);
        // With booking again allowed, the button's visibility is decided only by whether the
        // booking supports it and free floating is off; for example, a finished booking that
        // supports it shows the book-again button.
        if (mShouldAllowBookingAgain) {
            mBookingActionButton.setVisibility(BookingHelper.supportsBookingAgain(mBooking) && !TeamHelper.featureFreeFloating() ? View.VISIBLE : View.GONE);
        }

        View intermediateLayout = findViewById(R.id.intermediate_actions_layout);
        // For bookings with intermediate lock and unlock, the running state shows the intermediate
        // layout in place of the main button, and ending moves to the secondary button inside that
        // layout.
        if (BookingHelper.supportsIntermediateLockUnlock(mBooking)) {
            intermediateLayout.setVisibility(intermediateActionVisibility);
            if (intermediateActionVisibility == View.VISIBLE) {
                mBookingActionButton.setVisibility(View.GONE);
            }
            mBookingSecondaryActionButton.setOnClickListener(endBookingOnClickListener());
        }

        // The bottom bar is hidden when none of the slider, the main button and the intermediate
        // layout is visible.
        findViewById(R.id.bottom_action_layout).setVisibility(mStartBookingSlider.getVisibility() == View.VISIBLE ||
                mBookingActionButton.getVisibility() == View.VISIBLE ||
                intermediateLayout.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // Update menu item
        invalidateOptionsMenu();
    }

    private void showProgress() {
        // Both methods check isShowing first, so repeated show or hide calls do not stack.
        if (mProgressHUD != null && !mProgressHUD.isShowing()) {
            mProgressHUD.show();
        }
    }

    private void hideProgress() {
        if (mProgressHUD != null && mProgressHUD.isShowing()) {
            mProgressHUD.dismiss();
        }
    }

    public Booking getCurrentBooking() {
        return mBooking;
    }
    //endregion

    //region API Methods
    private void updateBookingTime(Calendar from, Calendar until) {
        // Nothing is sent without a booking id and both bounds. On success the returned booking is
        // rendered and stored offline, and the helper is re-registered because it is built from
        // the booking; failures get BasicCallback's default handling.
        if (mBooking.id == null || from == null || until == null) {
            return;
        }

        Api api = Api.getInstance();
        api.updateBooking(this, mBooking.id, new Api.ParamsForUpdateBookingBuilder()
                .setFrom(from)
                .setUntil(until), new BasicCallback<Booking>(this) {
            @Override
            public void success(Booking booking) {
                super.success(booking);
                updateUI(booking);
                BookingHelper.updateOfflineBooking(BookingActivity.this, mBooking);
                AcknowledgementHelper.showAcknowledgement(BookingActivity.this,
                        getString(R.string.booking_booking_time_adjustment_success_text),
                        3_000,
                        AcknowledgementHelper.EnumAlertContext.SUCCESS);
                reRegisterCarConnectionHelper();
            }
        });
    }

    /**
     * Opens booking creation for the same car and privacy setting; cost center and customer
     * reference are offered only when the team allows more than private bookings and has the
     * feature. The OK result returns through mCreateBookingActivityResultLauncher.
     */
    public void bookAgain() {
        Intent intent = new Intent(this, CreateBookingActivity.class);
        intent.putExtra("ARGUMENT_CAR", mBooking.car);
        intent.putExtra("ARGUMENT_IS_PRIVATE", mBooking.isPrivate);
        intent.putExtra("ARGUMENT_WITH_COST_CENTER", !TeamHelper.onlyPrivateBookingsPossible() && TeamHelper.featureCostCenters());
        intent.putExtra("ARGUMENT_WITH_CUSTOMER_REFERENCE", !TeamHelper.onlyPrivateBookingsPossible() && TeamHelper.featureCustomerReference());
        intent.putExtra("ARGUMENT_SHOULD_SHOW_CHECK_AVAILABILITY", true);
        mCreateBookingActivityResultLauncher.launch(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
    }

    /**
     * The booking saved here is preferred over the intent extra when onCreate runs after a
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
        // Save the booking object in its current state as it might has some changes
        outState.putParcelable(ARGUMENT_BOOKING, mBooking);
    }

    /**
     * May run again from onCarConnectionChanged while mShouldOpenOnConnect is set, which re-arms
     * the watchdog and sends the open command again.
     */
    private void startBooking() {
        // The checks run in order, and each failure resets the slider: missing location permission
        // or services when a connection is possible, then an expired token (followed by a silent
        // renewal), then due PIN entry.
        if (mVehicleConnectionHelper != null && mVehicleConnectionHelper.isAbleToConnect(this) && (mVehicleConnectionHelper.isLocationPermissionNeeded(this, true) || mVehicleConnectionHelper.isLocationServicesNeeded(this, true))) {
            setStartBookingFailedState();
            return;
        }

        // Give renewing access token the first chance.
        if (mVehicleConnectionHelper != null && mVehicleConnectionHelper.isAccessTokenExpired()) {
            setStartBookingFailedState();
            requestToRenewAccessToken(true);
            return;
        }

        if (UserPinHelper.isPinEntryNeeded(BookingActivity.this)) {
            setStartBookingFailedState();
            return;
        }

        logConnectionChange(getString(R.string.booking_connection_log_overlay_via_bluetooth_title),
                ContextCompat.getDrawable(BookingActivity.this, R.drawable.ic_bluetooth_searching));

        // mStarted is reset before the new attempt, so onStarted accepts its success.
        mStarted = false;
        mStartBookingProgress.setVisibility(View.VISIBLE);
        mShouldOpenOnConnect = true;
        if (mWatchDog != null) {
            mWatchDog.cancel();
        }

        // The overlay's progress moves to 20 over 3000 while the connection is tried; onStarted
        // later moves it to 100.
        logConnectionProgress(20, 3000);
        // Client and remote: the watchdog falls back to a remote open when it fires. Client only:
        // a 30_000 watchdog reports failure. Remote only: open at once. Neither: an error and the
        // failure state.
        if (BookingHelper.supportsClientUnlock(mBooking)) {
            if (BookingHelper.supportsRemoteUnlock(mBooking)) {
                mWatchDog = getRemoteSupportingWatchDog();
            } else {
                mWatchDog = getClientOnlyWatchDog();
            }
            mWatchDog.start();
        } else if (BookingHelper.supportsRemoteUnlock(mBooking)) {
            startBookingRemote();
        } else {
            ErrorHelper.onApiError(this, getString(R.string.common_error_no_connection_to_car_possible_info), true);
            setStartBookingFailedState();
        }

        // Try to open the car just right now if possible.
        if (mVehicleConnectionHelper != null) {
            // When connected, the open command goes out now and unlock events are accepted as
            // success, with a location read alongside for the replay state. When disconnected, the
            // helper is rebuilt, and its CONNECTED event re-enters startBooking through
            // mShouldOpenOnConnect.
            if (mVehicleConnectionHelper.isConnected()) {
                readLocation();
                mListenForOpenEvent = true;
                mVehicleConnectionHelper.openCar(BookingActivity.this);
            } else if (mVehicleConnectionHelper.isDisconnected()) {
                reRegisterCarConnectionHelper();
            }
        }

        AnalyticsHelper.screenEvent(BookingActivity.this, "booking_started", null, null);
    }

    private WatchDog getRemoteSupportingWatchDog() {
        // The timeout comes from the helper, with 10000 when there is no helper.
        int timeout = mVehicleConnectionHelper != null ? mVehicleConnectionHelper.getWatchDogTimeout() : 10000;
        return new WatchDog(timeout) {
            @Override
            public void onReset() {
                log("🐶 Watchdog fired");
                if (mVehicleConnectionHelper != null) {
                    AnalyticsHelper.vehicleCommunication(BookingActivity.this, mVehicleConnectionHelper.getClass(), "open_remote", "watchdog");
                }
                startBookingRemote();
            }
        };
    }

    private WatchDog getClientOnlyWatchDog() {
        return new WatchDog(30_000) {
            @Override
            public void onReset() {
                log("🐶 Watchdog fired");
                // The counter is shared with remoteOpen. Starting from 0, the first firing shows a
                // retryable error and counts to 1, the second counts to 2, and from the third on
                // the final error is shown.
                if (mNumberOfRetries >= 2) {
                    ErrorHelper.showNoConnectionPossibleError(BookingActivity.this, true);
                } else {
                    ErrorHelper.showNoConnectionPossibleError(BookingActivity.this, false);
                    mNumberOfRetries++;
                }
                setStartBookingFailedState();
            }
        };
    }

    private void startBookingRemote() {
        logConnectionChange(getString(R.string.booking_connection_log_overlay_via_cellular_title),
                ContextCompat.getDrawable(BookingActivity.this, R.drawable.ic_wifi_bars_24dp));
        // With the proximity feature, a live connection stands for nearness, and the cached
        // location is sent with CONNECTED. Otherwise one fresh location is requested, falling back
        // to the cached one, which may be null.
        if (TeamHelper.featureRequiresClientProximityForRemoteUnlock()) {
            if (mVehicleConnectionHelper != null && mVehicleConnectionHelper.isConnected()) { // Connected via Bluetooth, so the vehicle is nearby
                remoteOpen(mDeviceLocation, EnumNearVehicleState.CONNECTED);
            } else { // Try to read the device location for the proximity check
                log("Trying to read user's location...");
                LocationManagerHelper.requestSingleUpdate(this, new LocationManagerHelper.LocationCallback() {
                    @Override
                    public void onNewLocationAvailable(Location location) {
                        log("Reading user's location -> success");
                        remoteOpen(location, null);
                    }

                    @Override
                    public void onReadLocationFailed() {
                        log("Reading user's location -> failure");
                        log("Trying last known location...");
                        remoteOpen(mDeviceLocation, null);
                    }
                });
            }
        } else {
            // Without the feature, no location or nearness data is sent.
            remoteOpen(null, null);
        }
    }

    private void remoteOpen(Location clientLocation, EnumNearVehicleState nearVehicleState) {
        if (mBooking.id == null) {
            setStartBookingFailedState();
            return;
        }
        log("📡 Starting remote openCar");

        // Location, nearness state and mileage are each optional; only the values that are present
        // go into the request.
        Api.ParamsForOpenCarBuilder paramsForOpenCarBuilder = new Api.ParamsForOpenCarBuilder();
        if (clientLocation != null) {
            paramsForOpenCarBuilder.setClientLat(clientLocation.lat);
            paramsForOpenCarBuilder.setClientLng(clientLocation.lng);
        }
        if (nearVehicleState != null) {
            paramsForOpenCarBuilder.setClientNearVehicle(nearVehicleState);
        }
        if (mEnteredCurrentMileage != null) {
            paramsForOpenCarBuilder.setClientMileage(mEnteredCurrentMileage);
        }

        Api.getInstance().openCar(this, mBooking.id, paramsForOpenCarBuilder, new BasicCallback<Booking>(this) {
            @Override
            public void success(Booking booking) {
                // The server's booking replaces mBooking before onStarted marks it running.
                mBooking = booking;
                onStarted(false);
            }

            @Override
            public void failure(Callback.Error error, JSONObject rawResponse) {
                setStartBookingFailedState();
                // No-connection failures count retries the same way the client-only watchdog does,
                // and they skip the default error handling.
                if (error == Callback.Error.NO_CONNECTION) {
                    if (mNumberOfRetries >= 2) {
                        ErrorHelper.showNoConnectionPossibleError(BookingActivity.this, true);
                    } else {
                        ErrorHelper.showNoConnectionPossibleError(BookingActivity.this, false);
                        mNumberOfRetries++;
                    }
                    return;
                }

                // Proximity errors get their own message from ErrorHelper; all other errors go to
                // BasicCallback's default handling.
                if (ErrorHelper.handleProximityError(BookingActivity.this, error, rawResponse)) {
                    return;
                }

                super.failure(error, rawResponse);
            }
        });
    }

    /**
     * Reached with true from a vehicle unlock event, or with false from a successful remote open.
     */
    private void onStarted(boolean withLocationReport) {
        // The open flags are cleared before the duplicate check, so even a second report leaves no
        // listener armed.
        mListenForOpenEvent = false;
        mShouldOpenOnConnect = false;

        if (mStarted) { // Prevent firing "remoteOpen" and "onStarted" twice
            return;
        }

        mStarted = true;
        // The success step opens the started-steps screen only after the overlay is closed, which
        // is why the done button is shown here.
        setStartBookingSuccessState();
        logConnectionProgress(100, 500);
        if (mConnectionProgressFragment != null) {
            mConnectionProgressFragment.setDoneButtonVisibility(true);
        }
        if (mWatchDog != null) {
            mWatchDog.cancel();
        }

        // Schedule the start replay state when the car was opened via Bluetooth
        if (withLocationReport && mVehicleConnectionHelper != null && mBooking.car != null) {
            String replaySecret = mBooking.deviceData != null ? mBooking.deviceData.replaySecret : null;
            log("🔁 Trying to schedule start booking replay state...");
            mVehicleConnectionHelper.startReplayState(mBooking.id, mBooking.car, replaySecret, mDeviceLocation);
        }

        // Pricing is no longer final once the booking runs; it becomes final again in onFinished.
        mIsFinalPricingSet = false;
        mBooking.state = EnumBookingState.RUNNING;
        lockRemoteUpdates(); // Keep the local running state from being overwritten by remote updates
        // The start mileage comes from the helper's current car state.
        if (mVehicleConnectionHelper != null) {
            mBooking.startMileage = mVehicleConnectionHelper.getCarState().mileage;
        }
        updateUI(mBooking);
        BookingHelper.updateOfflineBooking(this, mBooking);
        if (mVehicleConnectionHelper != null) {
            AnalyticsHelper.vehicleCommunication(this, mVehicleConnectionHelper.getClass(), "open_car_success");
        }
        log("🎉 Booking started.");
    }
    //endregion

    //region Connection Progress
    private void setStartBookingStartState() {
        setConnectionLogStartState();
        changeConnectionLogOverlayVisibility(true);
    }

    /**
     * Clearing mShouldOpenOnConnect stops a later CONNECTED event from restarting the failed
     * attempt.
     */
    private void setStartBookingFailedState() {
        mShouldOpenOnConnect = false;
        setStartBookingFailedUIState();
    }

    /**
     * The overlay is hidden, the slider is reset and the progress bar goes away; the slider reset
     * triggers the reset callbacks, which restore interaction and may relock or reconnect.
     */
    private void setStartBookingFailedUIState() {
        setConnectionLogFailedState();
        mStartBookingSlider.resetSlider();
        mStartBookingProgress.setVisibility(View.GONE);
    }

    /**
     * Called from onStarted and again when the overlay finishes fading out with mStarted set, so
     * the steps screen opens only after both have happened.
     */
    private void setStartBookingSuccessState() {
        // Wait until the connection log overlay is closed
        if (mConnectionProgressFrame.getVisibility() == View.VISIBLE) {
            return;
        }

        // While paused, the steps screen is not opened for this start.
        if (mActivityIsRunning) {
            Intent intent = new Intent(BookingActivity.this, BookingStartedStepsActivity.class);
            intent.putExtra("ARGUMENT_BOOKING", mBooking);
            intent.putExtra("ARGUMENT_DAMAGE_PROTOCOL", mFetchedDamageProtocol);
            mBookingStartedStepsActivityResultLauncher.launch(intent);
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
            // Fade out the slider and restore interaction afterwards
            ViewAnimator.animate(mStartBookingSlider).fadeOut().duration(300).onStop(() -> {
                mStartBookingProgress.setVisibility(View.GONE);
                mIsBookingInteractionsLocked = false;
            }).start();
        }
    }

    /**
     * Caches one fresh device location for replay states and the proximity check; on failure
     * mDeviceLocation keeps its previous value.
     */
    private void readLocation() {
        LocationManagerHelper.requestSingleUpdate(this, new LocationManagerHelper.LocationCallback() {
            @Override
            public void onNewLocationAvailable(Location location) {
                mDeviceLocation = location;
            }

            @Override
            public void onReadLocationFailed() {
                // Don't show error
            }
        });
    }

    private void logConnectionChange(String text, Drawable imageDrawable) {
        if (mConnectionProgressFragment != null) {
            mConnectionProgressFragment.logConnectionChange(text, imageDrawable);
        }
    }

    private void logConnectionProgress(int progress, double duration) {
        if (mConnectionProgressFragment != null) {
            mConnectionProgressFragment.logConnectionProgress(progress, duration);
        }
    }

    /**
     * Showing resets the log first. Hiding, once the fade ends, continues to the success step if
     * the start has already succeeded.
     */
    private void changeConnectionLogOverlayVisibility(boolean visible) {
        if (visible) {
            setConnectionLogStartState();
            ViewAnimator.animate(mConnectionProgressFrame).fadeIn().duration(300).onStart(() -> {
                mConnectionProgressFrame.setVisibility(View.VISIBLE);
            }).start();
        } else {
            ViewAnimator.animate(mConnectionProgressFrame).fadeOut().duration(300).onStop(() -> {
                mConnectionProgressFrame.setVisibility(View.GONE);
                if (mStarted) {
                    setStartBookingSuccessState();
                }
            }).start();
        }
    }

    private void setConnectionLogStartState() {
        if (mConnectionProgressFragment != null) {
            mConnectionProgressFragment.setConnectionLogStartState(false);
        }

    }

    /**
     * A failure only hides the overlay; the slider reset is done by the caller.
     */
    private void setConnectionLogFailedState() {
        changeConnectionLogOverlayVisibility(false);
    }

    private void setConnectionLogSuccessState() {
        if (mConnectionProgressFragment != null) {
            mConnectionProgressFragment.setConnectionLogSuccessState(true);
        }
    }

    /**
     * Reads one location, caches it, schedules a generic replay state for the booking's car and
     * puts the device position on the map. It runs on each connection when the helper requires
     * client-side location reading.
     */
    private void sendGenericReplayState() {
        LocationManagerHelper.requestSingleUpdate(this, new LocationManagerHelper.LocationCallback() {
            @Override
            public void onNewLocationAvailable(Location location) {
                mDeviceLocation = location;
                if (mVehicleConnectionHelper != null && mBooking.car != null) {
                    String replaySecret = mBooking.deviceData != null ? mBooking.deviceData.replaySecret : null;
                    log("🔁 Trying to schedule a generic replay state...");
                    mVehicleConnectionHelper.genericReplayState(mBooking.id, mBooking.car, replaySecret, mDeviceLocation);

                    // Show the device location on the map right away
                    BookingFragment bookingFragment = (BookingFragment) getSupportFragmentManager().findFragmentByTag(BOOKING_FRAGMENT_TAG);
                    if (bookingFragment != null && mDeviceLocation != null && mDeviceLocation.lat != null && mDeviceLocation.lng != null) {
                        LatLng latLng = new LatLng(mDeviceLocation.lat, mDeviceLocation.lng);
                        bookingFragment.updateMap(latLng, null, null, null,
                                null, bookingFragment.getRootView());
                    }
                }
            }

            @Override
            public void onReadLocationFailed() {
                // Don't show error
            }
        });
    }
    //endregion

    @Override
    public void onUpdateCarState(@NonNull CarState carState, @NonNull CarState latestCarState) {
        // Take over the reported car state together with its update timestamp
        if (latestCarState.updatedAt != null) {
            mBooking.carState = carState;
            mBooking.carState.updatedAt = latestCarState.updatedAt;
        }

        // Both central lock and immobilizer must be unlocked; one of them alone does not count as
        // a start.
        if (mListenForOpenEvent && latestCarState.centralLock == EnumLockState.UNLOCKED && latestCarState.immobilizer == EnumLockState.UNLOCKED) {
            onStarted(true);
        }
        // The close listener fires once: it is cleared before the end screen opens with automatic
        // finish and the Bluetooth flag set.
        if (mListenForCloseEvent && latestCarState.centralLock == EnumLockState.LOCKED && latestCarState.immobilizer == EnumLockState.LOCKED) {
            mListenForCloseEvent = false;
            showEndBookingActivity(mBooking, true, true);
        }
    }

    @Override
    public void onCarConnectionChanged(VehicleConnectionHelper.ConnectionStatus newConnectionStatus) {
        if (mConnectionProgressFragment != null) {
            mConnectionProgressFragment.switchBluetoothConnectionState(newConnectionStatus);
        }

        // Each new connection sends a generic replay state when the helper needs the client's
        // location.
        if (newConnectionStatus == VehicleConnectionHelper.ConnectionStatus.CONNECTED) {

            if (mVehicleConnectionHelper != null && mVehicleConnectionHelper.isClientOnlyLocationReadingRequired()) {
                sendGenericReplayState();
            }
        }

        // A pending open retries the whole start once the connection is up.
        if (mShouldOpenOnConnect && newConnectionStatus == VehicleConnectionHelper.ConnectionStatus.CONNECTED) {
            startBooking();
        }
    }

    @Override
    public void onUpdateBikeLockState(VehicleConnectionHelper.BikeLockState state) {
        // Reflect the lock state in the local car state
        if (mBooking.carState != null) {
            mBooking.carState.centralLock = ReturnRequirementsHelper.getLockStateFromBikeLockState(state);
        }

        // For bikes, an UNLOCKED state while listening is the start signal, and the car state is
        // stamped with the current time.
        if (mListenForOpenEvent && state == VehicleConnectionHelper.BikeLockState.UNLOCKED) {
            if (mBooking.carState != null) {
                mBooking.carState.updatedAt = Calendar.getInstance();
            }
            onStarted(true);
        }

        // Blocked-bolt and movement cancellations reset the start UI and show a specific error for
        // each case.
        if (state == VehicleConnectionHelper.BikeLockState.CANCELED_OPEN_DUE_TO_BLOCKED_BOLT) {
            setStartBookingFailedState();
            ErrorHelper.onApiError(this, getString(R.string.movelo_communicator_open_blocked_bolt_error_message), true);
        }
        if (mListenForCloseEvent && state == VehicleConnectionHelper.BikeLockState.LOCKED) {
            mListenForCloseEvent = false;
            showEndBookingActivity(mBooking, true, true);
        }

        if (state == VehicleConnectionHelper.BikeLockState.CANCELED_CLOSE_DUE_TO_BLOCKED_BOLT) {
            setStartBookingFailedState();
            ErrorHelper.onApiError(this, getString(R.string.movelo_communicator_close_blocked_bolt_error_message), true);
        }
        if (state == VehicleConnectionHelper.BikeLockState.CANCELED_CLOSE_DUE_TO_MOVEMENT) {
            setStartBookingFailedState();
            ErrorHelper.onApiError(this, getString(R.string.movelo_communicator_close_movement_error_message), true);
        }

    }

    @Override
    public void onUpdateBikeLockBatteryState(int batteryLevel) {
        // Track the battery level of the lock
        String vehicleId = "";
        // Without a car id, an empty id string is reported.
        if (mBooking.car != null && mBooking.car.id != null) {
            vehicleId = mBooking.car.id.toString();
        }
        AnalyticsHelper.screenEvent(this, "lock_battery_level", vehicleId, batteryLevel);
    }

    @Override
    public void onClientAuthenticationError() {
        // Asks the user to renew (non-silent) and resets the start UI.
        requestToRenewAccessToken(false);
        setStartBookingFailedState();
    }

    @Override
    public void onBleActionError(VehicleConnectionHelper.EnumBleActionError error) {
        // BLE errors that arrive while the screen is paused are ignored.
        if (!mActivityIsRunning) {
            return;
        }
        // An internal error fires the watchdog at once: the remote-capable one opens remotely, the
        // client-only one reports failure. Other errors stop the watchdog and show a message. In
        // both branches the watchdog is dropped afterwards, so the next startBooking creates a new
        // one.
        if (error == VehicleConnectionHelper.EnumBleActionError.INTERNAL_ERROR) {
            if (mWatchDog != null) {
                mWatchDog.cancel();
                mWatchDog.onReset(); // -> Fire the watchdog right away
            }
        } else {
            if (mWatchDog != null) {
                mWatchDog.cancel();
            }
            setStartBookingFailedState();
            AcknowledgementHelper.showAlertDialog(
                    this,
                    "",
                    LanderelConnectionHelper.getErrorTextFromBleActionError(this, error, mBooking));
        }

        mWatchDog = null;
    }

    private void openIntermediateActionView() {
        Intent intent = new Intent(BookingActivity.this, IntermediateActionActivity.class);
        intent.putExtra("ARGUMENT_BOOKING", mBooking);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    private void showDemoHelp() {
        // Shown only when the booking carries demo data, whose URL and PIN fill the message.
        if (mBooking.deviceData != null && mBooking.deviceData.demo != null) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog);
            builder.setTitle(R.string.booking_demo_booking_title);
            builder.setMessage((getString(R.string.booking_demo_booking_info_text,
                    mBooking.deviceData.demo.demoUrl, mBooking.deviceData.demo.pin)));
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                dialog.dismiss();
            });
            builder.show();
        }
    }

    /**
     * Called from onCreate after updateUI, so mBooking already holds the intent or saved booking.
     * A successful fetch is also stored offline per car, and any failure falls back quietly to
     * that offline copy for the started-steps screen.
     */
    private void fetchDamageProtocol() {
        if (mBooking.id == null) {
            return;
        }
        Api api = Api.getInstance();
        api.getDamageProtocol(this, mBooking.id, new BasicCallback<DamageProtocol>(this) {
            @Override
            public void success(DamageProtocol querriedProtocol) {
                super.success(querriedProtocol);
                if (mBooking.car != null) {
                    DamageHelper.updateOfflineRemoteDamageProtocol(BookingActivity.this, mBooking.car.id, querriedProtocol);
                }
                mFetchedDamageProtocol = querriedProtocol;
            }

            @Override
            public void failure(Callback.Error error, JSONObject rawResponse) {
                if (mBooking.car != null) {
                    mFetchedDamageProtocol = DamageHelper.getOfflineRemoteDamageProtocol(BookingActivity.this, mBooking.car.id);
                }
            }
        });
    }
    //endregion

    //region Booking Actions

    public void showFAQList(ArrayList<FAQItem> faqItemsList, FAQOverviewActivity.EnumFAQListFilterState filterState) {
        // The filter is passed by name, and the FAQ list travels as a parcelable list.
        Intent intent = new Intent(this, FAQOverviewActivity.class);
        intent.putParcelableArrayListExtra("ARGUMENT_FAQ_ITEMS_LIST", faqItemsList);
        intent.putExtra("ARGUMENT_FILTER", filterState.getFilterName());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    /**
     * The scan result returns through mImageCaptureActivityResultLauncher, which accepts only
     * QR-code app links.
     */
    public void showQrCodeReader(String infoText) {
        Intent intent = new Intent(this, ImageCaptureActivity.class);
        intent.putExtra("ARGUMENT_INFO_TEXT", infoText);
        intent.putExtra("ARGUMENT_CAMERA_PERMISSION_TEXT", getString(R.string.camera_permission_qr_code_scanner_info_text));
        intent.putExtra("ARGUMENT_FEATURE_QR_CODE_SCAN", true);
        mImageCaptureActivityResultLauncher.launch(intent);
    }

    /**
     * Null ids are ignored; the id is passed on as a string.
     */
    public void performBookingAction(Integer actionId) {
        if (actionId == null) {
            return;
        }

        BookingActionHelper.handleBookingAction(this, actionId.toString(), getBookingActionListener());
    }

    /**
     * Shows the HUD while an action runs; a non-empty message then appears as a success dialog or
     * as an error.
     */
    private BookingActionHelper.BookingActionListener getBookingActionListener() {
        return new BookingActionHelper.BookingActionListener() {
            @Override
            public void onBookingActionHandlingStarted() {
                showProgress();
            }

            @Override
            public void onBookingActionHandlingFinished(@Nullable String message) {
                hideProgress();
                if (message != null && !TextUtils.isEmpty(message)) {
                    // The success dialog is kept in a field so it stays reachable after it is
                    // shown.
                    mSuccessMaterialDialog = AcknowledgementHelper.showSuccessDialog(BookingActivity.this, message, null);
                }
            }

            @Override
            public void onBookingActionHandlingFailed(String errorMessage) {
                hideProgress();
                if (errorMessage != null && !TextUtils.isEmpty(errorMessage)) {
                    ErrorHelper.showError(BookingActivity.this, errorMessage);
                }
            }

            @Override
            public void onReceivedCreateBookingNotification(@NonNull AppUserNotification bookingNotification,
                                                            @NonNull Uri appLinksUrl) {

            }
        };
    }

    public void showBookingActionsList(List<BookingAction> bookingActionList) {
        Intent intent = new Intent(this, BookingActionsActivity.class);
        intent.putParcelableArrayListExtra("ARGUMENT_BOOKING_ACTIONS", (ArrayList<BookingAction>) bookingActionList);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
    }

    /**
     * Called before switching booking mode, so neither the fragment nor the activity keeps
     * receiving helper events for the booking being taken over.
     */
    private void removeCurrentConnectionListeners() {
        BookingFragment bookingFragment = (BookingFragment) getSupportFragmentManager().findFragmentByTag(BOOKING_FRAGMENT_TAG);
        if (bookingFragment != null) {
            bookingFragment.unregisterCarConnectionHelper();
        }

        if (mVehicleConnectionHelper != null) {
            mVehicleConnectionHelper.unregister(this, this);
        }
    }

    /**
     * The confirmation flag is false for the first request and true after the user accepts the
     * dialog in onConfirmationError; the HUD is hidden in finished, whatever the outcome.
     */
    private void cancelBookingRemote(boolean confirmed) {
        if (mBooking.id == null) {
            return;
        }
        showProgress();
        Api.ParamsForCancelBookingBuilder paramsForCancelBookingBuilder = new Api.ParamsForCancelBookingBuilder();
        paramsForCancelBookingBuilder.setConfirmation(confirmed);
        Api.getInstance().cancelBooking(this, mBooking.id, paramsForCancelBookingBuilder, new BasicCallback<Booking>(this) {
            @Override
            public void success(Booking cancelledBooking) {
                onCancelled(cancelledBooking);
            }

            @Override
            public void failure(Callback.Error error, JSONObject rawResponse) {
                super.failure(error, rawResponse);

                if (error == Callback.Error.NOT_ALLOWED) { // Booking can not be canceled anymore -> refresh booking data
                    reloadBookingRemote(true);
                }
            }

            @Override
            public void finished() {
                super.finished();
                hideProgress();
            }
        });
    }

    /**
     * Returns null and shows nothing while a start is in progress; otherwise it returns the dialog
     * it shows. Yes sends an unconfirmed cancellation.
     */
    public AlertDialog cancelBooking() {
        if (mIsBookingInteractionsLocked) {
            return null;
        }

        return new MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog)
                .setMessage(getString(R.string.booking_cancel_booking_text))
                .setPositiveButton(getString(R.string.common_yes), (arg0, arg1) -> {
                    cancelBookingRemote(false);
                })
                .setNegativeButton(getString(R.string.common_no), (arg0, arg1) -> {
                    arg0.cancel();
                }).show();
    }

    public void extendBooking(boolean activateUntilPartMode) {
        // Blocked while a start is in progress and for bookings that cannot be extended.
        if (mIsBookingInteractionsLocked) {
            return;
        }

        if (!BookingHelper.isExtendable(mBooking)) {
            return;
        }

        openTimeRangePicker(activateUntilPartMode);
    }

    /**
     * Needs a car. Running bookings get the part-mode flag, and the picker's result returns
     * through mChooseTimeRangeActivityResultLauncher.
     */
    private void openTimeRangePicker(boolean defaultOnUntilMode) {
        if (mBooking.car == null)
            return;
        Intent intent = new Intent(BookingActivity.this, ChooseTimeRangeActivity.class);
        intent.putExtra("ARGUMENT_FROM_DATE", mBooking.from);
        intent.putExtra("ARGUMENT_UNTIL_DATE", mBooking.until);
        intent.putExtra("ARGUMENT_BOOKING_ID", mBooking.id);
        intent.putExtra("ARGUMENT_CAR_ID", mBooking.car.id);
        intent.putExtra("ARGUMENT_OPENED_WITHOUT_CALENDAR", true);
        if (BookingHelper.isRunning(mBooking)) {
            intent.putExtra("ARGUMENT_JUST_FROM_PART_MODE", true);
        }
        if (defaultOnUntilMode) {
            intent.putExtra("ARGUMENT_DEFAULT_ON_UNTIL_MODE", true);
        }
        if (BookingHelper.isClassVehicle(mBooking)) {
            intent.putExtra("ARGUMENT_IS_VEHICLE_CLASS", true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mChooseTimeRangeActivityResultLauncher.launch(intent);
        overridePendingTransition(android.R.anim.fade_in, R.anim.hold);
    }

    public void switchBookingMode() {
        if (mBooking.car == null || mBooking.car.id == null) {
            return;
        }
        showProgress();
        Api.ParamsForGetCarBuilder paramsForGetCarBuilder = new Api.ParamsForGetCarBuilder();
        paramsForGetCarBuilder.setFrom(mBooking.from);
        paramsForGetCarBuilder.setUntil(mBooking.until);
        paramsForGetCarBuilder.setIncludeUnavailableCars(true);
        // The requested mode is the opposite of the current one: null or false gives private true,
        // and true gives false.
        boolean isPrivate = (mBooking.isPrivate == null || !mBooking.isPrivate);
        paramsForGetCarBuilder.setIsPrivate(isPrivate);
        Api.getInstance().getCar(this, mBooking.car.id, paramsForGetCarBuilder, new BasicCallback<Car>(this) {
            @Override
            public void success(Car car) {
                super.success(car);
                // Listeners are removed before handing over to the purchase screen; its OK result
                // renders the confirmed booking and marks the old one as finishing.
                removeCurrentConnectionListeners();
                Intent intent = new Intent(BookingActivity.this, ConfirmPurchaseActivity.class);
                intent.putExtra("ARGUMENT_CONFIRMATION_CONTEXT", ConfirmPurchaseActivity.EnumConfirmationContext.STATION_BASED_BOOKING);
                intent.putExtra("ARGUMENT_CAR", car);
                intent.putExtra("ARGUMENT_TAKEOVER_BOOKING_ID", mBooking.id);
                intent.putExtra("ARGUMENT_FROM", Calendar.getInstance()); // Always start from 'now'
                intent.putExtra("ARGUMENT_UNTIL", mBooking.until);
                intent.putExtra("ARGUMENT_IS_PRIVATE", isPrivate);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                mConfirmPurchaseActivityResultLauncher.launch(intent);
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
            }

            @Override
            public void finished() {
                super.finished();
                hideProgress();
            }
        });
    }

    public void openReportDamages() {
        if (mBooking.id == null) {
            return;
        }
        showProgress();
        Api api = Api.getInstance();
        api.getDamageProtocol(this, mBooking.id, new BasicCallback<DamageProtocol>(this) {
            @Override
            public void success(DamageProtocol queriedProtocol) {
                super.success(queriedProtocol);
                if (mBooking.car != null) {
                    DamageHelper.updateOfflineRemoteDamageProtocol(BookingActivity.this, mBooking.car.id, queriedProtocol);
                }
                mFetchedDamageProtocol = queriedProtocol;
            }

            @Override
            public void failure(Callback.Error error, JSONObject rawResponse) {
                // Fall back to the offline protocol silently when there is no connection
                if (!error.equals(Callback.Error.NO_CONNECTION)) {
                    super.failure(error, rawResponse);
                }
                if (mBooking.car != null) {
                    mFetchedDamageProtocol = DamageHelper.getOfflineRemoteDamageProtocol(BookingActivity.this, mBooking.car.id);
                }
            }

            @Override
            public void finished() {
                super.finished();
                hideProgress();

                // Without any protocol, online or offline, nothing opens.
                if (mFetchedDamageProtocol == null) {
                    return;
                }

                // A null category list or a non-empty one opens the damage protocol; an empty list
                // opens the damages list instead.
                if (mFetchedDamageProtocol.categories == null || mFetchedDamageProtocol.categories.size() != 0) {
                    Intent intent = new Intent(BookingActivity.this, DamageProtocolActivity.class);
                    intent.putExtra("ARGUMENT_DAMAGE_PROTOCOL", mFetchedDamageProtocol);
                    intent.putExtra("ARGUMENT_BOOKING", mBooking);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
                } else {
                    Intent intent = new Intent(BookingActivity.this, DamagesActivity.class);
                    intent.putExtra("ARGUMENT_BOOKING", mBooking);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
                }
            }
        });
    }

    private void endBooking() {
        // An expired token blocks ending and asks the user to renew instead.
        if (mVehicleConnectionHelper != null && mVehicleConnectionHelper.isAccessTokenExpired()) {
            requestToRenewAccessToken(false);
            return;
        }

        showEndBookingActivity(mBooking, false, false);
    }

    private void showEndBookingActivity(Booking booking, boolean shouldAutomaticallyFinish, boolean wasClosedViaBle) {
        Intent intent = new Intent(BookingActivity.this, EndBookingActivity.class);
        intent.putExtra("ARGUMENT_BOOKING", booking);
        intent.putExtra("ARGUMENT_IS_CLOSED", shouldAutomaticallyFinish);
        // The Bluetooth flag goes out only together with automatic finish; for example, the pair
        // (false, true) sends false for both extras.
        intent.putExtra("ARGUMENT_IS_CLOSED_VIA_BLE", shouldAutomaticallyFinish && wasClosedViaBle);
        mEndBookingActivityResultLauncher.launch(intent);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    private void showBookingStatusMessage(String headline, String description) {
        BookingFragment fragment = (BookingFragment) getSupportFragmentManager().findFragmentByTag(BOOKING_FRAGMENT_TAG);
        if (fragment != null) {
            fragment.showMessage(headline, description);
        }
    }

    /**
     * Sets pricing as final, pauses remote reloads, renders the finished booking with a status
     * message, stores it offline and clears the finishing mark under the booking's id after the
     * update.
     */
    private void onFinished(Booking booking) {
        mIsFinalPricingSet = true;
        lockRemoteUpdates(); // Prevent updateUI while Updates are still coming in from remote
        updateUI(booking);
        showBookingStatusMessage(getString(R.string.booking_state_finished),
                CustomTextProvider.vehicleIsNowAvailableStatusMessage(this, booking != null && booking.car != null ? booking.car.vehicleType : EnumVehicleType.CAR));
        BookingHelper.updateOfflineBooking(this, mBooking);
        BookingHelper.removeIsFinishingBookingState(this, mBooking.id);
    }

    /**
     * Stops helper events for the cancelled booking before rendering it, then shows the status
     * message and stores the booking offline.
     */
    private void onCancelled(Booking booking) {
        if (mVehicleConnectionHelper != null) {
            mVehicleConnectionHelper.unregister(this, this);
        }
        updateUI(booking);

        showBookingStatusMessage(getString(R.string.booking_state_cancelled),
                CustomTextProvider.vehicleIsNowAvailableStatusMessage(this, mBooking.car != null ? mBooking.car.vehicleType : EnumVehicleType.CAR));
        BookingHelper.updateOfflineBooking(this, mBooking);
        log("Booking cancelled.");
    }

    /**
     * With true, the lock is bypassed, the result is always applied, and neither a new lock nor
     * clearing the refresh indicator follows. With false, the lock applies and the result is
     * compared by car-state time.
     */
    private void reloadBookingRemote(boolean ignorePreviousUpdate) {
        if (mBooking.id == null || (!ignorePreviousUpdate && !remoteUpdateAllowed())) {
            mRefreshLayout.setRefreshing(false);
            return;
        }

        Api.getInstance().getBooking(this, mBooking.id, new Callback<Booking>() {
            @Override
            public void success(Booking queriedBooking) {
                // A finished booking from the server clears the local finishing mark even while
                // the screen is paused.
                if (BookingHelper.isFinished(queriedBooking.state)) {
                    BookingHelper.removeIsFinishingBookingState(BookingActivity.this, queriedBooking.id);
                }
                if (mActivityIsRunning) {
                    // Check whether the car state we just read from remote is the newest we have
                    if (ignorePreviousUpdate ||
                            mBooking.carState == null || mBooking.carState.updatedAt == null ||
                            ((queriedBooking.carState != null && queriedBooking.carState.updatedAt != null) &&
                                    (queriedBooking.carState.updatedAt.getTimeInMillis() >= mBooking.carState.updatedAt.getTimeInMillis()))) {
                        // For example, a local car state stamped at t+5s and a remote one at t+3s
                        // keep the local data; equal stamps apply the remote booking.
                        updateUI(queriedBooking);
                        BookingHelper.updateOfflineBooking(BookingActivity.this, queriedBooking);
                    }
                    // A normal reload that arrives while running locks further normal reloads for
                    // one minute.
                    if (!ignorePreviousUpdate) {
                        lockRemoteUpdates();
                    }
                }
            }

            @Override
            public void finished() {
                super.finished();
                if (!ignorePreviousUpdate) {
                    mRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private void lockRemoteUpdates() {
        // For example, locking at time T makes remoteUpdateAllowed return false until T plus one
        // minute, except for class-vehicle bookings.
        mDoNotUpdateBookingBefore = Calendar.getInstance();
        mDoNotUpdateBookingBefore.add(Calendar.MINUTE, 1);
    }

    /**
     * Once the lock time has passed, updates are allowed, and class-vehicle bookings bypass the
     * lock entirely.
     */
    private boolean remoteUpdateAllowed() {
        if (Calendar.getInstance().after(mDoNotUpdateBookingBefore)) {
            return true;
        }
        // Bookings of vehicle classes always allow remote updates
        boolean isClassVehicle = BookingHelper.isClassVehicle(mBooking);
        if (isClassVehicle) {
            return true;
        }
        return false;
    }
    //endregion

    @Override
    public void onConfirmationError(ValidationError error) {
        // Shows the error's message; Yes repeats the cancellation with confirmation set, and No
        // closes the dialog.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog);
        builder.setMessage(error.errorMessage);
        builder.setPositiveButton(getString(R.string.common_yes), (arg0, arg1) -> {
            cancelBookingRemote(true);
        });
        builder.setNegativeButton(getString(R.string.common_no), (arg0, arg1) -> {
            arg0.cancel();
        }).show();
    }

    private void log(String content) {
        // The tag combines class name and instance hash, so logs from different activity instances
        // can be told apart.
        HyperLog.i(this.getClass().getSimpleName() + "#" + this.hashCode(), content);
    }
}
