/*
 * Runs the vehicle return screen for a booking, from the user's slide (or the action button for
 * bookings without hardware) to the point where the server reports the booking finished. An
 * attempt first tries to close the vehicle over VehicleConnectionHelper's local connection,
 * guarded by a WatchDog. When that watchdog fires for a booking that supports remote control, or
 * when the booking has no client lock at all, the close goes through Api.closeCar instead. Return
 * requirements that block the close, found locally or sent back by the server, are listed in a
 * failure layout, and a forced return can be unlocked through two chained result activities. After
 * a close the booking is marked as finishing, a rating form and then a "sending" animation are
 * shown while a Handler polls the booking until it is finished and the activity returns
 * RESULT_FINISHED. The flags mIsClosed, mListenForCloseEvent and mShouldCloseOnConnect link the
 * callback-driven steps of one attempt.
 */
package de.torralix.fleetbutler.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.hypertrack.hyperlog.HyperLog;
import com.ncorti.slidetoact.SlideToActView;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.adapter.ReturnStepsAdapter;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler.api.WatchDog;
import de.torralix.fleetbutler.fragments.ConnectionProgressFragment;
import de.torralix.fleetbutler.helper.AcknowledgementHelper;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.BookingHelper;
import de.torralix.fleetbutler.helper.CarHelper;
import de.torralix.fleetbutler.helper.CustomGraphicsProvider;
import de.torralix.fleetbutler.helper.CustomTextProvider;
import de.torralix.fleetbutler.helper.DamageHelper;
import de.torralix.fleetbutler.helper.ErrorHelper;
import de.torralix.fleetbutler.helper.FAQHelper;
import de.torralix.fleetbutler.helper.KeyboardHelper;
import de.torralix.fleetbutler.helper.LocationManagerHelper;
import de.torralix.fleetbutler.helper.PrintHelper;
import de.torralix.fleetbutler.helper.ReturnRequirementsHelper;
import de.torralix.fleetbutler.helper.TeamHelper;
import de.torralix.fleetbutler.helper.VehicleConnectionHelper;
import de.torralix.fleetbutler.models.FAQItem;
import de.torralix.fleetbutler.models.VehicleFAQ;
import de.torralix.fleetbutler.ui.NoDragRatingBar;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.Attachment;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.Car;
import de.torralix.fleetbutler_sdk.models.CarState;
import de.torralix.fleetbutler_sdk.models.DamageProtocol;
import de.torralix.fleetbutler_sdk.models.EnumFuelType;
import de.torralix.fleetbutler_sdk.models.EnumLockState;
import de.torralix.fleetbutler_sdk.models.EnumVehicleType;
import de.torralix.fleetbutler_sdk.models.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connection listener, so the helper delivers car state, connection, lock and error
 * events here while registered, that is, from registerCarConnectionHelper until onStop or onClosed
 * unregisters it.
 */
public class EndBookingActivity extends ModalActivity implements
        VehicleConnectionHelper.VehicleConnectionListener {

    /**
     * Extra key for the Booking parcelable passed in; showFinishedBookingScreenSummary reuses it
     * as the key for the finished booking handed back with RESULT_FINISHED.
     */
    public static final String ARGUMENT_BOOKING = "ARGUMENT_BOOKING";
    /**
     * When true and the booking is not already marked as finishing, onCreate calls onClosed at
     * once and skips the start layout.
     */
    public static final String ARGUMENT_IS_CLOSED = "ARGUMENT_IS_CLOSED";
    /**
     * Read only together with ARGUMENT_IS_CLOSED and passed on as onClosed's closedViaBle, which
     * decides whether an end replay state is sent.
     */
    public static final String ARGUMENT_IS_CLOSED_VIA_BLE = "ARGUMENT_IS_CLOSED_VIA_BLE";
    /**
     * Free-floating bookings skip the local connection path when the slider completes, need a
     * ready location, and get a generic bike hint text.
     */
    public static final String ARGUMENT_IS_FREE_FLOATING = "ARGUMENT_IS_FREE_FLOATING";
    /**
     * Result code set by the close button and back press when the vehicle is closed but the
     * booking is not yet known to be finished.
     */
    public static final int RESULT_CLOSED = 11;
    public static final int RESULT_FINISHED = 22;
    /**
     * Set after RESULT_CLOSED when a local close is still awaited, so when both flags hold, this
     * later setResult call wins.
     */
    public static final int RESULT_ONGOING = 33;
    /**
     * Delay in milliseconds before the next poll after a response that is not finished or after a
     * failed request.
     */
    private static final int mBookingStateCheckerInterval = 5000;
    private Booking mBooking;
    private VehicleConnectionHelper mVehicleConnectionHelper;
    /**
     * True once onClosed has run; it keeps onClosed from running twice. Each endBooking attempt
     * resets it to false, and it is set directly when the screen opens on a booking that is
     * already finishing.
     */
    private boolean mIsClosed;
    /**
     * Set just before closeCar is sent locally; lock events in onUpdateCarState and
     * onUpdateBikeLockState count as a successful close only while it is true.
     */
    private boolean mListenForCloseEvent;
    /**
     * Set by endBooking so that a later CONNECTED event calls endBooking again. Failures, missing
     * location and onClosed clear it.
     */
    private boolean mShouldCloseOnConnect;
    /**
     * Timer for the current attempt. endBooking cancels and replaces it, onBleActionError sets it
     * to null, and any path that ends the attempt cancels it.
     */
    private WatchDog mWatchDog;
    /**
     * Counts poll runs at request time, not per response. More than 3 runs make the finishing
     * layout show the no-internet hint. onResume resets it.
     */
    private int mNumberOfFinishedBookingsChecks = 0;
    private Handler mBookingStateCheckerHandler;
    /**
     * True from onCreate and onResume until onPause; polls and the finishing animations are only
     * started while it is true.
     */
    private boolean mIsRunning = false;
    /**
     * Makes the first poll show the no-internet hint at once. It is set when the screen is entered
     * or resumed on a booking that is already finishing.
     */
    private boolean mForceShowNoInternetHint;
    /**
     * Shared by the client-only watchdog and the remote no-connection path. The first two failures
     * show the no-connection error with false and increment it; every later failure shows it with
     * true.
     */
    private int mNumberOfRetries = 0;
    /**
     * Set only by the force-end details result. It makes the local requirement check close anyway,
     * makes remoteClose ask the server to ignore requirements, and makes onClosed schedule the
     * force-return reason.
     */
    private boolean mForceReturnAllowed = false;
    /**
     * Read by setFailedState before it sets the flag itself. The force-return button therefore
     * only appears on a failure that follows an earlier one: the first failure hides it, the
     * second can show it, unless setRetryState(false) ran in between.
     */
    private boolean mSliderIsOnRetryState = false;
    /**
     * Latest known device location. onCreate seeds it and location callbacks update it. It is the
     * fallback when a fresh read fails on the local path, and it is sent with replay states.
     */
    private Location mDeviceLocation;
    /**
     * Location the user picked in the force-end details screen. While it is set, the local path
     * uses it instead of reading GPS, and remoteClose asks the server to ignore requirements.
     */
    private Location mSelectedManualReturnLocation;
    /**
     * Requirement steps reported by onBleActionError during the current attempt. endBooking clears
     * it; a failed remote close shows it when the server gives nothing more specific.
     */
    private ArrayList<ReturnRequirementsHelper.ReturnStep> mBleReturnSteps = new ArrayList<>();
    private View mCloseButton;
    private FrameLayout mConnectionProgressFrame;
    private ConnectionProgressFragment mConnectionProgressFragment;
    private RecyclerView mRecyclerView;
    private View mBookingActionLayout;
    private View mAdditionalActionLayout;
    private View mSliderLayout;
    private ProgressBar mEndBookingProgress;
    private SlideToActView mEndBookingSlider;
    private View mStartLayout;
    private View mFailureLayout;
    private View mForceReturnLayout;
    private View mIsFinishingLayout;
    private ImageView mIsFinishingStateImage;
    private TextView mIsFinishingInfoText;
    private View mRideRatingLayout;
    private NoDragRatingBar mVehicleRatingBar;
    private NoDragRatingBar mServiceRatingBar;
    private EditText mRatingFreeText;
    private MaterialButton mSendRating;
    private Button mSkipRating;
    private String mForceReturnDescription;
    private File mForceReturnImageFile;
    /**
     * -1 means no force-return reason was picked; the details result leaves force return off in
     * that case.
     */
    private int mForceReturnReasonIndex = -1;
    private ReturnStepsAdapter mReturnStepsAdapter;
    private ObjectAnimator mSendingBarsAnimator;
    private TextView mForceReturnOptionTitle;
    private MaterialButton mForceEndBookingButton;
    private boolean mIsRideRatingDone = false;
    private boolean mIsFreeFloating = false;
    /**
     * Comma-joined step types last sent to analytics, so the same failure list shown again is not
     * tracked twice.
     */
    private String mLastTrackedEntries;
    /**
     * Counts taps on the dummy view over the slider; from the second tap on, a hint is shown.
     */
    private int mNumberOfTimesSliderTapped = 0;
    private View mEnterParkingNumberLayout;
    public TextView mEnterParkingNumber;
    private View mEnterParkingNumberFrame;
    /**
     * Steps of the last failure list shown; onClosed sends them along with a forced return's
     * reason.
     */
    private ArrayList<ReturnRequirementsHelper.ReturnStep> mMissingRequirementsSteps;
    EditText mCurrentMileageInput;
    private Button mAdditionalAction;

    /**
     * Drives an attempt from the slider. Completing the slide starts it, and the reset animation
     * that setEndBookingFailedState triggers through resetSlider hides the progress and
     * reconnects.
     */
    private final SlideToActView.OnSlideToActAnimationEventListener mOnSlideToEndBookingListener = new SlideToActView.OnSlideToActAnimationEventListener() {
        @Override
        public void onSlideCompleteAnimationStarted(SlideToActView slideToActView, float v) {

        }

        @Override
        public void onSlideCompleteAnimationEnded(SlideToActView slideToActView) {
            log("\u261d\ufe0f [User-Interaction] completed_sliding");
            AnalyticsHelper.screenEvent(EndBookingActivity.this, "end_booking_slider_interaction", "completed_sliding", null);
            // Opens the connection log overlay before any close work starts, so its progress and
            // failure calls have a visible target.
            setEndBookingStartState();
            mEndBookingProgress.setVisibility(View.VISIBLE);
            // Free-floating bookings go straight to the remote close. Without a ready location the
            // attempt fails at once, which closes the overlay and resets the slider.
            if (mIsFreeFloating) {
                if (LocationManagerHelper.isLocationReady(EndBookingActivity.this)) {
                    logConnectionProgress(20, 3000);
                    endBookingRemote();
                } else {
                    setEndBookingFailedState();
                }
            } else {
                endBooking();
            }
        }

        @Override
        public void onSlideResetAnimationStarted(SlideToActView slideToActView) {
            Handler handler = new Handler();
            // Hides the progress indicator 500 ms after the slider starts snapping back, roughly
            // when the reset animation is done.
            handler.postDelayed(() -> mEndBookingProgress.setVisibility(View.GONE), 500);
        }

        @Override
        public void onSlideResetAnimationEnded(SlideToActView slideToActView) {
            // After a failed attempt the slider is back at the start. If the connection is
            // missing, registering again lets the next slide use the local path.
            if (mVehicleConnectionHelper == null || !mVehicleConnectionHelper.isConnected()) {
                reRegisterCarConnectionHelper();
            }
        }
    };

    /**
     * Performs one poll of the booking. It schedules itself again through
     * checkBookingStateWithDelay when the booking is not finished or the request fails, and stops
     * once the booking is finished; the request is sent before the counter and hint update run.
     */
    private final Runnable mBookingStateChecker = new Runnable() {
        @Override
        public void run() {
            // A booking without an id is never polled and the chain stops here.
            if (mBooking.id == null) return;
            Api api = Api.getInstance();
            api.getBooking(EndBookingActivity.this, mBooking.id, new Callback<Booking>() {
                @Override
                public void success(Booking booking) {
                    // When finished: store the booking offline, clear the finishing flag that
                    // onCreate and onResume read, and leave only if the rating is already done.
                    // Otherwise dismissing the rating later finds the finished state in
                    // dismissView and leaves from there.
                    if (BookingHelper.isFinished(booking.state)) {
                        mBookingStateCheckerHandler.removeCallbacks(mBookingStateChecker);
                        mBooking = booking;
                        BookingHelper.updateOfflineBooking(EndBookingActivity.this, mBooking);
                        BookingHelper.removeIsFinishingBookingState(EndBookingActivity.this, mBooking.id);
                        if (mIsRideRatingDone) {
                            showFinishedBookingScreenSummary();
                        }
                        log("Booking finished.");
                    } else {
                        checkBookingStateWithDelay(mBookingStateCheckerInterval);
                    }
                }

                @Override
                public void failure(Callback.Error error, JSONObject responseBody) {
                    super.failure(error, responseBody);
                    checkBookingStateWithDelay(mBookingStateCheckerInterval);
                }
            });
            mNumberOfFinishedBookingsChecks++;
            // Example: on the fourth run the counter becomes 4, which is more than 3, so the hint
            // replaces the info text. A forced hint shows it on the first run.
            if (mNumberOfFinishedBookingsChecks > 3 || mForceShowNoInternetHint) {
                mIsFinishingInfoText.setText(getString(R.string.end_booking_no_internet_hint_text));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_booking);

        // Set this early because setSuccessState, called further down for a finishing booking,
        // starts animations and polls that check this flag.
        mIsRunning = true;
        mBooking = getIntent().getParcelableExtra(ARGUMENT_BOOKING);
        // Without a booking or its car nothing below runs: no helper is registered, no views are
        // bound and no listeners are attached.
        if (mBooking == null || mBooking.car == null) {
            return;
        }

        mIsFreeFloating = getIntent().getBooleanExtra(ARGUMENT_IS_FREE_FLOATING, false);

        mVehicleConnectionHelper = VehicleConnectionHelper.getInstance(this, mBooking);
        // Registers right away; onResume registers again, and unregister in onStop balances the
        // pair.
        registerCarConnectionHelper();

        mCloseButton = findViewById(R.id.close);
        mCloseButton.setOnClickListener(getCloseOnClickListener());

        mConnectionProgressFrame = findViewById(R.id.connection_overlay_frame);
        // The overlay fragment gets the progress listener and whether the booking has no hardware;
        // logConnectionChange and logConnectionProgress feed it later.
        mConnectionProgressFragment = ConnectionProgressFragment.newInstance(getConnectionProgressListener(), BookingHelper.isNoHardwareBooking(mBooking));
        getSupportFragmentManager().beginTransaction().replace(R.id.connection_overlay_frame, mConnectionProgressFragment).commit();

        // Put key back screen handling
        View putKeyBackLayout = findViewById(R.id.put_key_back_layout);
        // The helper decides whether the key reminder is due, and recording it as shown keeps it
        // from being shown again when it is not due. While it is up, the close button only
        // dismisses the overlay, and dismissView puts the normal close listener back.
        if (BookingHelper.shouldShowPutBackKeyScreen(this, mBooking)) {
            AnalyticsHelper.trackCustomScreen(this, "end_booking_put_key_back");
            BookingHelper.setPutBackKeyScreenShown(this);
            putKeyBackLayout.setVisibility(View.VISIBLE);
            mCloseButton.setOnClickListener(getDismissViewOnClickListener(putKeyBackLayout));

            View putKeyBackTitle = findViewById(R.id.put_key_back_title);
            View putKeyBackDescription = findViewById(R.id.put_key_back_description);
            View putKeyBackHint = findViewById(R.id.put_key_back_hint);
            View putKeyBackDismissButton = findViewById(R.id.ok);
            putKeyBackDismissButton.setOnClickListener(getDismissViewOnClickListener(putKeyBackLayout));
            // Stays disabled until the Lottie animation ends and the fade-in chain below finishes,
            // so the reminder cannot be skipped before it has been shown.
            putKeyBackDismissButton.setEnabled(false);

            LottieAnimationView putKeyBackAnimation = findViewById(R.id.put_key_back_animation_view);
            putKeyBackAnimation.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Fades the texts and the button in one after another: 300 + 300 + 250 + 200 =
                    // 1050 ms after the animation ends, then onStop enables the button.
                    ViewAnimator.animate(putKeyBackTitle)
                            .fadeIn()
                            .duration(300)
                            .thenAnimate(putKeyBackDescription)
                            .fadeIn()
                            .duration(300)
                            .thenAnimate(putKeyBackHint)
                            .fadeIn()
                            .duration(250)
                            .thenAnimate(putKeyBackDismissButton)
                            .fadeIn()
                            .duration(200)
                            .start()
                            .onStop(() -> putKeyBackDismissButton.setEnabled(true));
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        // Only if flag Must Be Charging is set
        if (mBooking.returnRequirements != null && mBooking.returnRequirements.mustBeCharging != null && mBooking.returnRequirements.mustBeCharging) {
            // Overlay reminding the user to attach the charger, shown only when the booking's
            // requirements say the vehicle must be charging; its button dismisses it with the
            // shared dismiss animation.
            View attachChargerLayout = findViewById(R.id.attach_charger_layout_frame);
            attachChargerLayout.setVisibility(View.VISIBLE);
            View dismissButton = findViewById(R.id.attach_charger_dismiss_button);
            dismissButton.setOnClickListener(getDismissViewOnClickListener(attachChargerLayout));
        }

        // Parking number logic
        mEnterParkingNumberLayout = findViewById(R.id.enter_parking_number);
        // Not shown when the booking is already finishing, so reopening the screen during
        // finishing does not ask for the number again.
        if (ReturnRequirementsHelper.isEnteringParkingNumberRequired(mBooking.returnRequirements) && !BookingHelper.isFinishing(this, mBooking.id)) {
            mEnterParkingNumberLayout.setVisibility(View.VISIBLE);
            AnalyticsHelper.trackCustomScreen(this, "end_booking_enter_parking_number");
            View continueButton = findViewById(R.id.continue_button);

            TextView parkingNumberDescription = findViewById(R.id.parking_number_description);
            String hint = ReturnRequirementsHelper.getEnterParkingNumberHintExample(mBooking.returnRequirements);
            // An empty example hint keeps the description text from the layout.
            if (!TextUtils.isEmpty(hint)) {
                parkingNumberDescription.setText(hint);
            }

            mEnterParkingNumber = findViewById(R.id.parking_number);

            // Show dialog box on click
            mEnterParkingNumberFrame = findViewById(R.id.parking_number_frame);
            // The number is edited in a dialog and written into the TextView, which
            // scheduleSendingParkingHint later reads in onClosed.
            mEnterParkingNumberFrame.setOnClickListener(v -> showEnterParkingNumberDialog());

            // Continue only closes the layout when a number was entered; otherwise it shows an
            // error and stays.
            continueButton.setOnClickListener(getDismissParkingNumberViewOnClickListener(mEnterParkingNumberLayout));
        }

        // Any location returned at once is converted and used right away; the callback overwrites
        // mDeviceLocation when a fresh fix arrives, and a failed read leaves the current value
        // unchanged.
        android.location.Location lastKnownLocation = LocationManagerHelper.requestSingleUpdate(this, new LocationManagerHelper.LocationCallback() {
            @Override
            public void onNewLocationAvailable(Location location) {
                mDeviceLocation = location;
            }

            @Override
            public void onReadLocationFailed() {

            }
        });
        if (lastKnownLocation != null) {
            mDeviceLocation = LocationManagerHelper.getSdkLocationFromAndroidLocation(lastKnownLocation);
        }

        // Created on the main thread, so polls posted to it run there and can update views
        // directly.
        mBookingStateCheckerHandler = new Handler();

        // Starts empty; setFailedState fills it with the missing requirement steps.
        mReturnStepsAdapter = new ReturnStepsAdapter(new ArrayList<>());

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mReturnStepsAdapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mBookingActionLayout = findViewById(R.id.action_layout);
        mAdditionalActionLayout = findViewById(R.id.additional_action_layout);
        mSliderLayout = findViewById(R.id.slider_layout);
        mEndBookingProgress = findViewById(R.id.end_booking_progress);
        mEndBookingSlider = findViewById(R.id.end_booking_slider);
        mEndBookingSlider.setOnSlideToActAnimationEventListener(mOnSlideToEndBookingListener);
        mEndBookingSlider.setTypeFace(Typeface.BOLD);
        // Slider text depends on the vehicle type, with CAR as the default; setRetryState switches
        // it to the retry label and back.
        mEndBookingSlider.setText(
                CustomTextProvider.endBookingSliderText(this, mBooking.car != null ? mBooking.car.vehicleType : EnumVehicleType.CAR));

        View dummyTapView = findViewById(R.id.dummy_tap_view);

        // Make slider not clickable when it pops up
        mEndBookingSlider.setEnabled(false);
        // The runnable re-enables the slider 500 ms later whatever state the screen is in by then.
        new Handler().postDelayed(() -> mEndBookingSlider.setEnabled(true), 500);

        mStartLayout = findViewById(R.id.start_layout);
        mFailureLayout = findViewById(R.id.failure_layout);
        mForceReturnLayout = findViewById(R.id.force_end_layout);
        TextView forceEndHintText = findViewById(R.id.force_end_hint_text);
        forceEndHintText.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(this, R.drawable.ic_warning_white_24dp), null, null, null);
        mIsFinishingLayout = findViewById(R.id.is_finishing_layout);
        mIsFinishingStateImage = findViewById(R.id.is_finishing_state_image);
        mIsFinishingInfoText = findViewById(R.id.is_finishing_info_text);

        // For bikes these fields are pointed at the bike variants of the layouts, so every later
        // state change animates the bike views. mFailureLayout is not swapped and stays shared.
        if (CarHelper.isBike(mBooking.car != null ? mBooking.car.vehicleType : null)) {
            mStartLayout = findViewById(R.id.bike_start_layout);
            // Bikes without electric support get a static image and the plain-bike hint instead of
            // the animation.
            if (!CarHelper.isElectricBike(mBooking.car)) {
                findViewById(R.id.bike_start_image).setVisibility(View.VISIBLE);
                findViewById(R.id.bike_start_animation).setVisibility(View.GONE);
                TextView startInfoText = findViewById(R.id.bike_start_info_text);
                startInfoText.setText(R.string.end_booking_normal_bike_hint_text);
            }
            mForceReturnLayout = findViewById(R.id.bike_force_end_layout);
            mIsFinishingLayout = findViewById(R.id.bike_is_finishing_layout);
            mIsFinishingStateImage = findViewById(R.id.bike_is_finishing_state_image);
            mIsFinishingInfoText = findViewById(R.id.bike_is_finishing_info_text);

            // Free-floating bikes replace the hint with a generic one; when the lock must be
            // closed by hand, the animation, title and hint text are replaced again.
            if (mIsFreeFloating) {
                findViewById(R.id.bike_start_image).setVisibility(View.VISIBLE);
                findViewById(R.id.bike_start_animation).setVisibility(View.GONE);
                TextView startInfoText = findViewById(R.id.bike_start_info_text);
                startInfoText.setText(R.string.end_booking_bike_generic_hint_text);

                // Manual lock process handling
                if (mVehicleConnectionHelper.isManualProcessToLockRequired()) {
                    findViewById(R.id.bike_start_image).setVisibility(View.GONE);
                    LottieAnimationView lockByHandAnimation = findViewById(R.id.bike_start_animation);
                    lockByHandAnimation.setAnimation("lock_by_hand_return.json");
                    lockByHandAnimation.setVisibility(View.VISIBLE);
                    TextView bikeStartInfoText = findViewById(R.id.bike_start_info_text);
                    bikeStartInfoText.setText(R.string.end_booking_bike_manual_lock_process_hint_text);
                    TextView bikeStartTitle = findViewById(R.id.bike_start_title);
                    bikeStartTitle.setText(R.string.end_booking_lock_manual_lock_title);
                    findViewById(R.id.bike_start_hint_text).setVisibility(View.VISIBLE);
                }
            }
        }

        ImageView forceEndImage = findViewById(R.id.force_end_image);
        // Images for the car layouts are set for every vehicle type; mBooking.car is known to be
        // non-null here because of the early return above.
        forceEndImage.setImageResource(CustomGraphicsProvider.endBookingForceEndImage(mBooking.car.vehicleType));
        ImageView startImage = findViewById(R.id.start_image);
        startImage.setImageResource(CustomGraphicsProvider.endBookingStartLayoutImage(mBooking.car.vehicleType));
        ImageView finishingImage = findViewById(R.id.is_finishing_image);
        finishingImage.setImageResource(CustomGraphicsProvider.endBookingIsFinishingImage(mBooking.car.vehicleType));

        TextView startTitle = findViewById(R.id.start_title);
        startTitle.setText(CustomTextProvider.endBookingStartLayoutTitle(this, mBooking.car != null ? mBooking.car.vehicleType : EnumVehicleType.CAR));
        TextView startInfoText = findViewById(R.id.start_info_text);
        startInfoText.setText(CustomTextProvider.endBookingStartInfoText(this, mBooking.car != null ? mBooking.car.vehicleType : EnumVehicleType.CAR));

        TextView finishingTitle = findViewById(R.id.is_finishing_title);
        finishingTitle.setText(
                CustomTextProvider.endBookingIsFinishingTitle(this, mBooking.car != null ? mBooking.car.vehicleType : EnumVehicleType.CAR));
        // The force-end hint text is built from the whole booking, not just the vehicle type.
        forceEndHintText.setText(CustomTextProvider.endBookingForceEndHintText(this, mBooking));

        mRideRatingLayout = findViewById(R.id.ride_rating_layout);

        mVehicleRatingBar = findViewById(R.id.vehicle_rating);
        // Both bars share one listener factory; the flag only selects the analytics event names.
        mVehicleRatingBar.setOnNoDragRatingBarChangeListener(getOnRatingBarChangedListener(true));
        mServiceRatingBar = findViewById(R.id.service_rating);
        mServiceRatingBar.setOnNoDragRatingBarChangeListener(getOnRatingBarChangedListener(false));
        mRatingFreeText = findViewById(R.id.ride_rating_text);
        mRatingFreeText.addTextChangedListener(getRideRatingTextWatcher());
        mSkipRating = findViewById(R.id.skip_rating);
        mSendRating = findViewById(R.id.send_rating);

        // Skipping sends no rating and goes to the same dismissal path as sending.
        mSkipRating.setOnClickListener(view -> {
            AnalyticsHelper.screenEvent(this, "click_skip_ride_rating", null, null);
            dismissRideRatingLayout();
        });

        mSendRating.setOnClickListener(view -> {
            AnalyticsHelper.screenEvent(this, "click_submit_ride_rating", null, null);
            // The float ratings are cast to int, which drops any fraction, so 4.5 stars would be
            // sent as 4.
            int vehicleRating = (int) mVehicleRatingBar.getRating();
            int serviceRating = (int) mServiceRatingBar.getRating();
            String comment = mRatingFreeText.getText().toString();
            // The rating is scheduled through the helper rather than sent here, so leaving the
            // screen right after does not depend on a response.
            BookingHelper.scheduleRateBooking(EndBookingActivity.this, mBooking.id, vehicleRating, serviceRating, comment);

            AnalyticsHelper.screenEvent(this, "final_vehicle_rating", "vehicle_star_rating", vehicleRating);
            AnalyticsHelper.screenEvent(this, "final_service_rating", "service_star_rating", serviceRating);
            // Only whether a comment was written is tracked: 1 for non-empty text, 0 otherwise.
            AnalyticsHelper.screenEvent(this, "final_personal_rating", "personal_rating", !TextUtils.isEmpty(mRatingFreeText.getText()) ? 1 : 0);
            dismissRideRatingLayout();

            // Show review popup on high ratings of vehicle and service
            handleShowingInAppReview(vehicleRating, serviceRating);
        });

        // FAQ handling (Specific FAQ and FAQ overview)
        VehicleFAQ vehicleFAQ = FAQHelper.getVehicleFAQ(this, mBooking.car);
        // The specific charging-station item is shown only if this vehicle's FAQ has it; the
        // "other questions" entry is shown whenever a vehicle FAQ exists.
        if (vehicleFAQ != null) {
            FAQItem specificFAQItem = FAQHelper.getFAQItem(vehicleFAQ, "connect_charging_station");
            if (specificFAQItem != null) {
                View firstFAQ = findViewById(R.id.first_faq);
                firstFAQ.setVisibility(View.VISIBLE);
                TextView firstFAQTitle = firstFAQ.findViewById(R.id.faq_title);
                firstFAQTitle.setText(specificFAQItem.title);
                firstFAQ.setOnClickListener(view -> {
                    AnalyticsHelper.screenEvent(this, "click_faq_item", specificFAQItem.label, null);
                    // The cast requires faqItems to be an ArrayList at runtime, or a
                    // ClassCastException is thrown.
                    ArrayList<FAQItem> items = (ArrayList<FAQItem>) vehicleFAQ.faqItems;
                    Intent intent = new Intent(this, FAQOverviewActivity.class);
                    intent.putParcelableArrayListExtra("ARGUMENT_FAQ_ITEMS_LIST", items);
                    // Passing the item directly makes the FAQ screen open that item's details
                    // instead of the list.
                    intent.putExtra("ARGUMENT_DIRECT_FAQ_ITEM_DETAILS", specificFAQItem);
                    intent.putExtra("ARGUMENT_FILTER", FAQOverviewActivity.EnumFAQListFilterState.ALL.getFilterName());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
                });
            }

            View otherFAQ = findViewById(R.id.other_faq);
            otherFAQ.setVisibility(View.VISIBLE);
            TextView otherFAQTitle = otherFAQ.findViewById(R.id.faq_title);
            otherFAQTitle.setText(getString(R.string.faq_others_button_title));
            otherFAQ.setOnClickListener(view -> {
                AnalyticsHelper.screenEvent(this, "click_faq_category", FAQOverviewActivity.EnumFAQListFilterState.RETURN_VEHICLE.getFilterName(), null);
                ArrayList<FAQItem> items = (ArrayList<FAQItem>) vehicleFAQ.faqItems;
                Intent intent = new Intent(this, FAQOverviewActivity.class);
                intent.putParcelableArrayListExtra("ARGUMENT_FAQ_ITEMS_LIST", items);
                intent.putExtra("ARGUMENT_FILTER", FAQOverviewActivity.EnumFAQListFilterState.RETURN_VEHICLE.getFilterName());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
            });
        }

        // Go directly to the finishing layout when the booking is finishing already
        if (BookingHelper.isFinishing(this, mBooking.id)) {
            mIsClosed = true;
            mForceShowNoInternetHint = true;
            hideActionLayout();
            setSuccessState(false);
        } else if (getIntent().getBooleanExtra(ARGUMENT_IS_CLOSED, false)) {
            // The caller has already closed the vehicle, so the success path runs right away.
            onClosed(getIntent().getBooleanExtra(ARGUMENT_IS_CLOSED_VIA_BLE, false));
        } else {
            setStartLayout();
        }

        // Taps counted here are the ones that land on the dummy view rather than the slider.
        // Example: the first tap only logs 1; the second logs 2 and shows the slide hint for 3000
        // ms.
        dummyTapView.setOnClickListener(view -> {
            AnalyticsHelper.screenEvent(this, "end_booking_slider_interaction", "tapped_slider", ++mNumberOfTimesSliderTapped);
            if (mNumberOfTimesSliderTapped >= 2) {
                AcknowledgementHelper.showAcknowledgement(this,
                        getString(R.string.end_booking_slider_tap_hint_text),
                        3000, AcknowledgementHelper.EnumAlertContext.NO_CONTEXT);
            }
        });
        // Returning false lets the slider still handle the touch; only the start of a drag is
        // logged.
        mEndBookingSlider.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) AnalyticsHelper.screenEvent(this, "end_booking_slider_interaction", "started_sliding", null);
            return false;
        });

        mForceReturnOptionTitle = findViewById(R.id.force_return_option_title);
        mForceEndBookingButton = findViewById(R.id.force_end_button);
        // Opens the force-end info screen; its OK result opens the details screen through
        // mForceEndInfoActivityResultLauncher, whose result in turn enables force return.
        mForceEndBookingButton.setOnClickListener(view -> {
            Intent intent = new Intent(this, ForceEndInfoActivity.class);
            intent.putExtra("ARGUMENT_CAR", mBooking.car);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mForceEndInfoActivityResultLauncher.launch(intent);
            overridePendingTransition(android.R.anim.fade_in, R.anim.hold);
            AnalyticsHelper.screenEvent(this, "force_return_button_clicked", null, null);
        });

        // Runs after all views are bound because it swaps the slider for the action button and
        // overrides the start info texts.
        handleBottomActionLayout();

        // Offers the damage report only for an open booking; it opens nothing when no cached
        // protocol exists.
        if (TeamHelper.featureAdvertiseDamageAssessment() && !mIsClosed) {
            openReportDamages();
        }
    }

    /**
     * Opens the damage protocol screen only when a cached remote protocol exists for this car;
     * otherwise the call does nothing.
     */
    private void openReportDamages() {
        if (mBooking.car != null) {
            DamageProtocol offlineRemoteDamageProtocol = DamageHelper.getOfflineRemoteDamageProtocol(this, mBooking.car.id);
            if (offlineRemoteDamageProtocol != null) {
                Intent intent = new Intent(this, DamageProtocolActivity.class);
                intent.putExtra("ARGUMENT_DAMAGE_PROTOCOL", offlineRemoteDamageProtocol);
                intent.putExtra("ARGUMENT_BOOKING", mBooking);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
            }
        }
    }

    /**
     * Bookings without hardware replace the slider with an action button that calls endBooking.
     * When mileage is required, the button stays disabled until the mileage field holds text.
     */
    private void handleBottomActionLayout() {
        if (BookingHelper.isNoHardwareBooking(mBooking)) {
            // Show additional action layout
            if (mAdditionalActionLayout != null) {
                mAdditionalActionLayout.setVisibility(View.VISIBLE);
            }
            if (mSliderLayout != null) {
                mSliderLayout.setVisibility(View.GONE);
            }

            // Input mileage for booking
            mCurrentMileageInput = findViewById(R.id.current_mileage_input);
            mAdditionalAction = findViewById(R.id.additional_booking_action);

            TextView startInfoText = findViewById(R.id.start_info_text);
            TextView bikeStartInfoText = findViewById(R.id.bike_start_info_text);

            if (BookingHelper.isAskingMileageRequired(mBooking)) {
                enableAdditionalAction(false);

                if (mCurrentMileageInput != null) {
                    mCurrentMileageInput.setVisibility(View.VISIBLE);
                    mCurrentMileageInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Enabled as soon as any character is typed; the content is not
                            // checked here, and remoteClose later reads it with Float.parseFloat.
                            enableAdditionalAction(s.length() > 0);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                }

                startInfoText.setText(R.string.end_booking_enter_current_mileage_hint_text);
                bikeStartInfoText.setText(R.string.end_booking_enter_current_mileage_hint_text);
            } else {
                enableAdditionalAction(true);
                if (mCurrentMileageInput != null) {
                    mCurrentMileageInput.setVisibility(View.GONE);
                }

                startInfoText.setText(R.string.end_booking_return_no_hardware_hint_text);
                bikeStartInfoText.setText(R.string.end_booking_return_no_hardware_hint_text);
            }

            if (mAdditionalAction != null) {
                // Same path as a completed slide: the overlay opens and endBooking decides between
                // local and remote close.
                mAdditionalAction.setOnClickListener(view -> {
                    KeyboardHelper.hideKeyboard(EndBookingActivity.this, mCurrentMileageInput);
                    setEndBookingStartState();
                    endBooking();
                });
            }
        } else {
            if (mAdditionalActionLayout != null) {
                mAdditionalActionLayout.setVisibility(View.GONE);
            }
            if (mSliderLayout != null) {
                mSliderLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Colors mirror the enabled state because the style alone does not change them.
     */
    private void enableAdditionalAction(boolean enable) {
        if (mAdditionalAction == null) return;

        mAdditionalAction.setEnabled(enable);
        mAdditionalAction.setBackgroundColor(
                ContextCompat.getColor(this, enable ? R.color.colorPrimary : R.color.seventyFiveAlphaWhite));
        mAdditionalAction.setTextColor(
                ContextCompat.getColor(this, enable ? R.color.colorTextDark : R.color.colorLightGray));
    }

    /**
     * Called when the overlay's progress animation completes. A closed vehicle leads to the
     * success path through the overlay's fade-out, and anything else is treated as a failed
     * attempt.
     */
    private ConnectionProgressFragment.ConnectionProgressListener getConnectionProgressListener() {
        return new ConnectionProgressFragment.ConnectionProgressListener() {
            @Override
            public void onProgressCompleted() {
                if (mIsClosed) {
                    setConnectionLogSuccessState();
                } else {
                    setEndBookingFailedState();
                }
            }

            @Override
            public void onDoneButtonClicked() {

            }

            @Override
            public void onViewReady() {

            }
        };
    }

    /**
     * The finished booking goes back as the result extra under ARGUMENT_BOOKING.
     */
    private void showFinishedBookingScreenSummary() {
        Intent intent = new Intent();
        intent.putExtra(ARGUMENT_BOOKING, mBooking);
        setResult(RESULT_FINISHED, intent);
        finish();
        overridePendingTransitionExit();
    }

    /**
     * With neither flag set, the activity keeps its default result, RESULT_CANCELED. When both are
     * set, RESULT_ONGOING wins because it is set last.
     */
    private View.OnClickListener getCloseOnClickListener() {
        return view -> {
            Intent intent = new Intent();
            if (mIsClosed) {
                setResult(RESULT_CLOSED, intent);
            }
            if (mListenForCloseEvent) {
                setResult(RESULT_ONGOING, intent);
            }
            finish();
            overridePendingTransitionExit();
        };
    }

    private View.OnClickListener getDismissViewOnClickListener(View viewToDismiss) {
        return view -> dismissView(viewToDismiss);
    }

    /**
     * On continue, a summary row with the entered number is shown; tapping it brings the layout
     * back and reopens the dialog.
     */
    private View.OnClickListener getDismissParkingNumberViewOnClickListener(View viewToDismiss) {
        return view -> {
            String parkingNumber = mEnterParkingNumber.getText().toString();
            if (!TextUtils.isEmpty(parkingNumber)) {
                View parkingNumberHintLayout = findViewById(R.id.entered_parking_number_hint_layout);
                parkingNumberHintLayout.setVisibility(View.VISIBLE);
                TextView hint = findViewById(R.id.entered_parking_number_hint);
                parkingNumberHintLayout.setOnClickListener(v -> showEnterParkingNumberLayout(mEnterParkingNumberLayout));
                hint.setText(getString(R.string.end_booking_entered_parking_number_text, mEnterParkingNumber.getText().toString()));
                dismissView(viewToDismiss);
            } else {
                ErrorHelper.showError(EndBookingActivity.this, getString(R.string.end_booking_enter_parking_place_error_text));
            }
        };
    }

    /**
     * When the booking is already finished, any dismissal leaves the screen with RESULT_FINISHED.
     * Otherwise the view shrinks to 0.2 over 300 ms while a 200 ms fade starts after 100 ms.
     */
    private void dismissView(View viewToDismiss) {
        if (BookingHelper.isFinished(mBooking.state)) {
            showFinishedBookingScreenSummary();
        } else {
            ViewAnimator
                    .animate(viewToDismiss)
                    .scale(0.2f)
                    .duration(300)
                    .andAnimate(viewToDismiss)
                    .fadeOut()
                    .duration(200)
                    .startDelay(100)
                    .onStop(() -> {
                        // Overlays and the rating layout replace the close listener; restoring it
                        // here makes close leave the screen again.
                        viewToDismiss.setVisibility(View.GONE);
                        // Replace listener
                        mCloseButton.setOnClickListener(getCloseOnClickListener());
                    })
                    .start();
        }
    }

    /**
     * Reverses the dismiss animation and, when it stops, clicks the frame so the edit dialog opens
     * at once.
     */
    private void showEnterParkingNumberLayout(View viewToShow) {
        ViewAnimator
                .animate(viewToShow)
                .scale(1f)
                .duration(300)
                .andAnimate(viewToShow)
                .fadeIn()
                .duration(200)
                .startDelay(100)
                .onStart(() -> viewToShow.setVisibility(View.VISIBLE))
                .onStop(() -> mEnterParkingNumberFrame.performClick())
                .start();
    }

    /**
     * Returns null when the activity is finishing; otherwise it returns the dialog already shown.
     */
    public AlertDialog showEnterParkingNumberDialog() {
        if (isFinishing()) return null;

        View dialogView = getLayoutInflater().inflate(R.layout.layout_dialog_single_input, null);
        EditText dialogInput = dialogView.findViewById(R.id.input_field);
        // Pre-filled with the current number, so editing keeps what was entered; cancel leaves the
        // TextView unchanged.
        dialogInput.setText(mEnterParkingNumber.getText().toString());
        dialogInput.requestFocus();

        MaterialAlertDialogBuilder mBuilder = new MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog);
        mBuilder.setTitle(R.string.end_booking_enter_parking_place_title);
        mBuilder.setView(dialogView);
        mBuilder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            mEnterParkingNumber.setText(dialogInput.getText().toString());
            dialogInterface.dismiss();
        });
        mBuilder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());

        AlertDialog dialog = mBuilder.create();
        if (dialog.getWindow() != null) {
            // Asks for the keyboard to be shown together with the focused input.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();

        return dialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not visible; onResume starts it again when the booking
        // is finishing.
        mIsRunning = false;
        if (mBookingStateCheckerHandler != null) {
            mBookingStateCheckerHandler.removeCallbacks(mBookingStateChecker);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsRunning = true;

        // Registers again on each resume, since onStop unregisters.
        registerCarConnectionHelper();

        if (mIsFinishingLayout != null && BookingHelper.isFinishing(this, mBooking.id)) {
            // A visible finishing layout means the rating is over, so a finished poll can leave
            // the screen at once.
            if (mIsFinishingLayout.getVisibility() == View.VISIBLE) {
                mIsRideRatingDone = true;
            }

            if (mBookingStateCheckerHandler != null) {
                mBookingStateCheckerHandler.removeCallbacks(mBookingStateChecker);
            }

            mForceShowNoInternetHint = true;
            mNumberOfFinishedBookingsChecks = 0;
            // Restarts polling 500 ms from now with the run counter reset and the no-internet hint
            // forced.
            checkBookingStateWithDelay(500);
        }
    }

    @Override
    void setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "end_booking");
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterCarConnectionHelper();
    }

    public void registerCarConnectionHelper() {
        // The helper is null when onCreate returned early.
        if (mVehicleConnectionHelper == null) return;

        mVehicleConnectionHelper.register(this, this, false);
    }

    public void unregisterCarConnectionHelper() {
        if (mVehicleConnectionHelper == null) return;

        mVehicleConnectionHelper.unregister(this, this);
    }

    /**
     * Unregistering first makes the helper set up the connection again instead of keeping a stale
     * registration.
     */
    private void reRegisterCarConnectionHelper() {
        unregisterCarConnectionHelper();
        registerCarConnectionHelper();
    }

    /**
     * Asks the user to confirm a token renewal; cancelling leaves the attempt failed.
     */
    private void requestToRenewAccessToken() {
        if (isFinishing()) return;

        MaterialAlertDialogBuilder mBuilder = new MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog);
        mBuilder.setTitle(getString(R.string.renew_token_dialog_title));
        mBuilder.setMessage(getString(R.string.renew_token_dialog_message));
        mBuilder.setPositiveButton(getString(R.string.renew_token_dialog_button), (dialogInterface, i) -> {
            renewAccessToken();
            dialogInterface.dismiss();
        });
        mBuilder.setNegativeButton(getString(R.string.common_cancel), (dialogInterface, i) -> dialogInterface.dismiss());
        AlertDialog alert = mBuilder.create();
        alert.show();
        AnalyticsHelper.error(this, "local_error", "error_renew_token");
    }

    /**
     * On success the new booking replaces the old one, the connection is registered again and the
     * booking is stored offline.
     */
    private void renewAccessToken() {
        if (mBooking.id != null && mVehicleConnectionHelper != null) {
            mVehicleConnectionHelper.renewAccessToken(mBooking.id, new VehicleConnectionHelper.RenewAccessTokenListener() {
                @Override
                public void onSuccess(Booking booking) {
                    mBooking = booking;
                    reRegisterCarConnectionHelper();
                    BookingHelper.updateOfflineBooking(EndBookingActivity.this, mBooking);
                    AcknowledgementHelper.showAcknowledgement(EndBookingActivity.this, getString(R.string.renew_token_success_text),
                            3000, AcknowledgementHelper.EnumAlertContext.SUCCESS);
                    log("Access token got renewed.");
                }

                @Override
                public void onFailure(Callback.Error error) {
                    if (mVehicleConnectionHelper == null) return;

                    // Failures only matter while the token is still expired or client
                    // authentication is required. No connection asks again; an authentication
                    // error while disconnected shows the support error; other errors are only
                    // logged.
                    if (mVehicleConnectionHelper.isAccessTokenExpired() || mVehicleConnectionHelper.isClientAuthenticationRequired()) {
                        if (error == Callback.Error.NO_CONNECTION) {
                            requestToRenewAccessToken();
                        } else if (error == Callback.Error.NOT_AUTHENTICATED) {
                            if (!mVehicleConnectionHelper.isConnected()) {
                                ErrorHelper.showCallCustomerSupportError(EndBookingActivity.this);
                            }
                        }
                        log("Renewing access token failed. " + error.toString());
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the connection overlay is visible, so an attempt cannot be left
        // halfway.
        if (!isBackAllowed()) return;

        // Same result rules as the close button.
        Intent intent = new Intent();
        if (mIsClosed) {
            setResult(RESULT_CLOSED, intent);
        }
        if (mListenForCloseEvent) {
            setResult(RESULT_ONGOING, intent);
        }
        super.onBackPressed();
    }

    /**
     * The overlay is only GONE after its fade-out has finished, so back stays blocked during the
     * fade.
     */
    private boolean isBackAllowed() {
        return mConnectionProgressFrame.getVisibility() == View.GONE;
    }

    /**
     * Starts one local close attempt. It fails early on missing location permission or services,
     * or on an expired token. For client-lockable bookings it arms a watchdog and either checks
     * requirements now (connected) or reconnects and waits for onCarConnectionChanged to call it
     * again. Other bookings go straight to the remote close.
     */
    private void endBooking() {
        if (mVehicleConnectionHelper != null && mVehicleConnectionHelper.isAbleToConnect(this) &&
                (mVehicleConnectionHelper.isLocationPermissionNeeded(this, true) || mVehicleConnectionHelper.isLocationServicesNeeded(this, true))) {
            setEndBookingFailedState();
            return;
        }

        // An expired token cannot close the car locally, so the attempt fails and the user is
        // asked to renew it.
        if (mVehicleConnectionHelper != null && mVehicleConnectionHelper.isAccessTokenExpired()) {
            setEndBookingFailedState();
            requestToRenewAccessToken();
            return;
        }

        AnalyticsHelper.screenEvent(this, "booking_ended", null, null);
        logConnectionChange(getString(R.string.booking_connection_log_overlay_via_bluetooth_title), ContextCompat.getDrawable(this, R.drawable.ic_bluetooth_searching));

        // A new attempt starts with no local errors and no close recorded; mShouldCloseOnConnect
        // lets a later connect event resume it.
        mBleReturnSteps = new ArrayList<>();
        mIsClosed = false;
        mShouldCloseOnConnect = true;

        // Cancels the previous attempt's timer so it cannot fire into this one.
        if (mWatchDog != null) {
            mWatchDog.cancel();
        }

        logConnectionProgress(20, 3000);

        // The watchdog type decides what a timeout does: with remote support it closes remotely,
        // otherwise it reports no connection.
        if (BookingHelper.supportsClientLock(mBooking)) {
            if (BookingHelper.supportsRemote(mBooking)) {
                mWatchDog = getRemoteSupportingWatchDog();
            } else {
                mWatchDog = getClientOnlyWatchDog();
            }

            mWatchDog.start();

            if (mBooking != null && mBooking.car != null) {
                // While the helper is neither connected nor disconnected, nothing more happens
                // here; the watchdog or a CONNECTED event moves the attempt on.
                if (mVehicleConnectionHelper.isConnected()) {
                    if (mVehicleConnectionHelper.isClientOnlyLocationReadingRequired()) {
                        handleClientLocationReading();
                    } else {
                        mVehicleConnectionHelper.getCarState(carState -> checkReturnRequirementsAndClose(carState, mBooking.car));
                    }
                } else if (mVehicleConnectionHelper.isDisconnected()) {
                    reRegisterCarConnectionHelper();
                }
            }
            return;
        }
        endBookingRemote();
    }

    /**
     * A manually chosen return location comes first. Otherwise a fresh fix is read, and if that
     * fails the last known mDeviceLocation is used.
     */
    private void handleClientLocationReading() {
        if (mSelectedManualReturnLocation != null) {
            setClientLocationAndCheckReturnRequirements(mSelectedManualReturnLocation);
        } else {
            log("Trying to read user's location...");
            // Read new Location
            LocationManagerHelper.requestSingleUpdate(this, new LocationManagerHelper.LocationCallback() {
                @Override
                public void onNewLocationAvailable(Location location) {
                    log("Reading user's location -> success");
                    setClientLocationAndCheckReturnRequirements(location);
                }

                @Override
                public void onReadLocationFailed() {
                    log("Reading user's location -> failure");
                    setClientLocationAndCheckReturnRequirements(mDeviceLocation);
                }
            });
        }
    }

    /**
     * Without any location the attempt ends: auto-close is off, the watchdog is cancelled and the
     * slider resets. With one, the device location is put into the car state so the requirement
     * check judges the position by the phone.
     */
    private void setClientLocationAndCheckReturnRequirements(Location deviceLocation) {
        if (deviceLocation == null) {
            mShouldCloseOnConnect = false;
            if (mWatchDog != null) {
                mWatchDog.cancel();
            }
            setEndBookingFailedState();
        } else {
            mDeviceLocation = deviceLocation;
            CarState carState = mVehicleConnectionHelper.getCarState();
            carState.location = mDeviceLocation;
            checkReturnRequirementsAndClose(carState, mBooking.car);
        }
    }

    /**
     * For vehicles that can only be locked by hand, the central lock state is taken from the bike
     * lock state before the check. An empty step list, or an allowed force return, sends closeCar
     * locally; success then arrives through the lock callbacks.
     */
    private void checkReturnRequirementsAndClose(CarState carState, Car car) {
        if (car == null) return;

        if (mVehicleConnectionHelper.isOnlyManualLockable()) {
            carState.centralLock =
                    ReturnRequirementsHelper.getLockStateFromBikeLockState(mVehicleConnectionHelper.getBikeLockState());
            // Enable lockable mode
            if (mVehicleConnectionHelper.isSupportingLockableState()) {
                mVehicleConnectionHelper.enableLockableMode(this);
            }
        }

        ArrayList<ReturnRequirementsHelper.ReturnStep> steps =
                ReturnRequirementsHelper.getRequiredReturnSteps(this, mVehicleConnectionHelper, mBooking.returnRequirements,
                        car.rfidSlot1, car.rfidSlot2, car.fuelType, carState);
        // Example: two missing steps without force return lead to a failure list of those two and
        // a reset slider; no close command is sent.
        if (steps.size() != 0 && !mForceReturnAllowed) {
            mShouldCloseOnConnect = false;
            if (mWatchDog != null) {
                mWatchDog.cancel();
            }
            setFailedState(steps, isForceReturnPossible(steps));
            setEndBookingFailedState();
        } else {
            mListenForCloseEvent = true;
            mVehicleConnectionHelper.closeCar(this, true);
        }
    }

    /**
     * The timeout comes from the helper; when it fires, the attempt continues with a remote close.
     */
    private WatchDog getRemoteSupportingWatchDog() {
        return new WatchDog(mVehicleConnectionHelper.getWatchDogTimeout()) {
            @Override
            public void onReset() {
                log("\ud83d\udc36 Watchdog fired");
                AnalyticsHelper.vehicleCommunication(EndBookingActivity.this, mVehicleConnectionHelper.getClass(), "close_remote", "watchdog");
                endBookingRemote();
            }
        };
    }

    /**
     * Fires after 30000 ms. Example: the first two firings show the error with false and increment
     * the count to 1 and then 2; the third and later show it with true. The attempt is failed each
     * time.
     */
    private WatchDog getClientOnlyWatchDog() {
        return new WatchDog(30000) {
            @Override
            public void onReset() {
                log("\ud83d\udc36 Watchdog fired");
                if (mNumberOfRetries >= 2) {
                    ErrorHelper.showNoConnectionPossibleError(EndBookingActivity.this, true);
                } else {
                    ErrorHelper.showNoConnectionPossibleError(EndBookingActivity.this, false);
                    mNumberOfRetries++;
                }
                setEndBookingFailedState();
            }
        };
    }

    /**
     * When client location readings are required, a fresh fix is needed and a failed read ends the
     * attempt; there is no fallback to the last known location as on the local path.
     */
    private void endBookingRemote() {
        logConnectionChange(getString(R.string.booking_connection_log_overlay_via_cellular_title),
                ContextCompat.getDrawable(this, R.drawable.ic_wifi_bars_24dp));

        if (mVehicleConnectionHelper.isClientOnlyLocationReadingRequired()) {
            log("Trying to read user's location...");
            // Read new Location
            LocationManagerHelper.requestSingleUpdate(this, new LocationManagerHelper.LocationCallback() {
                @Override
                public void onNewLocationAvailable(Location location) {
                    log("Reading user's location -> success");
                    remoteClose(location);
                }

                @Override
                public void onReadLocationFailed() {
                    log("Reading user's location -> failure");
                    setEndBookingFailedState();
                }
            });
        } else {
            remoteClose(null);
        }
    }

    /**
     * Builds the close parameters (requirement override, client position, mileage) and calls the
     * server. The response either closes the booking, or shows server requirements, or a
     * no-connection error, or the generic error plus any locally collected steps.
     */
    private void remoteClose(Location deviceLocation) {
        if (mBooking.id == null) {
            setEndBookingFailedState();
            return;
        }

        log("\ud83d\udce1 Starting remote closeCar");

        Api.ParamsForCloseCarBuilder builder = new Api.ParamsForCloseCarBuilder();
        // Requirements are ignored for a forced return and whenever a manual return location was
        // chosen.
        builder.setIgnoreReturnRequirements(mForceReturnAllowed || mSelectedManualReturnLocation != null);
        if (deviceLocation != null) {
            builder.setClientLat(deviceLocation.lat);
            builder.setClientLng(deviceLocation.lng);
        }
        // Mileage is only sent for bookings without hardware and only when the field holds text.
        if (BookingHelper.isNoHardwareBooking(mBooking) && mCurrentMileageInput != null
                && !TextUtils.isEmpty(mCurrentMileageInput.getText())) {
            builder.setClientMileage(Float.parseFloat(mCurrentMileageInput.getText().toString()));
        }

        Api.getInstance().closeCar(this, mBooking.id, builder, new BasicCallback<Booking>(this) {
            @Override
            public void success(Booking booking) {
                super.success(booking);
                mBooking = booking;
                onClosed(false);
            }

            @Override
            public void failure(Callback.Error error, JSONObject responseBody) {
                try {
                    // A failure whose body reports the state finished means the booking ended
                    // anyway, so it is handled as a remote close.
                    if (responseBody != null && "finished".equals(responseBody.getString("state"))) {
                        onClosed(false);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                setEndBookingFailedState();

                // When this method displayed the failure itself, BasicCallback's generic handling
                // is skipped; otherwise the generic handling runs and local steps are listed as
                // force-returnable.
                if (!handleFailedRemoteEndBooking(error, responseBody)) {
                    super.failure(error, responseBody);

                    // Ble steps handling
                    if (mBleReturnSteps.size() > 0) {
                        setFailedState(mBleReturnSteps, true);
                    }
                }
            }
        });
    }

    /**
     * Returns true when it has shown the failure itself. A client error whose body parses to
     * missing requirements shows them as steps; no connection shows the retry-counted error unless
     * local steps exist, which are left for the caller. Example: a client error whose requirements
     * map to zero steps returns false.
     */
    private boolean handleFailedRemoteEndBooking(Callback.Error error, JSONObject responseBody) {
        if (error.equals(Callback.Error.CLIENT_ERROR) && responseBody != null) {
            Booking parsedBooking = Booking.fromJSON(responseBody.toString());
            if (parsedBooking != null && parsedBooking.missingReturnRequirements != null && !parsedBooking.missingReturnRequirements.isEmpty()) {
                EnumFuelType fuelType = mBooking != null && mBooking.car != null ? mBooking.car.fuelType : null;
                ArrayList<ReturnRequirementsHelper.ReturnStep> steps = ReturnRequirementsHelper.getRequiredStepsFromMissingReturnRequirements(this, parsedBooking.missingReturnRequirements, fuelType);
                if (steps.size() == 0) return false;

                setFailedState(steps, isForceReturnPossible(steps));
                return true;
            }
        } else if (error.equals(Callback.Error.NO_CONNECTION)) {
            if (mBleReturnSteps.size() > 0) return false;

            if (mNumberOfRetries >= 2) {
                ErrorHelper.showNoConnectionPossibleError(this, true);
            } else {
                ErrorHelper.showNoConnectionPossibleError(this, false);
                mNumberOfRetries++;
            }
            return true;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop Animator
        if (mSendingBarsAnimator != null) {
            // Ends the repeating sending animation so it stops firing repeat callbacks after the
            // activity is destroyed.
            mSendingBarsAnimator.end();
        }
        if (mBookingStateCheckerHandler != null) {
            mBookingStateCheckerHandler.removeCallbacks(mBookingStateChecker);
        }

        if (mEndBookingSlider != null) {
            // mEndBookingSlider is only bound after the early return in onCreate, so this skips
            // the layout change when nothing was bound.
            hideActionLayout();
        }

        if (mWatchDog != null) {
            mWatchDog.cancel();
        }
    }

    @Override
    public void onUpdateCarState(CarState oldCarState, CarState newCarState) {
        // Car state updates without a timestamp do not replace the booking's stored state.
        if (newCarState.updatedAt != null) {
            mBooking.carState = newCarState;
        }
        // A local close counts only when both the central lock and the immobilizer report LOCKED
        // while a close is awaited.
        if (mListenForCloseEvent && newCarState.centralLock == EnumLockState.LOCKED && newCarState.immobilizer == EnumLockState.LOCKED) {
            onClosed(true);
        }
    }

    @Override
    public void onCarConnectionChanged(VehicleConnectionHelper.ConnectionStatus status) {
        if (mConnectionProgressFragment != null) {
            // Keeps the overlay's connection indicator in step with each status change.
            mConnectionProgressFragment.switchBluetoothConnectionState(status);
        }

        // When client location readings are required, every new connection sends a generic replay
        // state with a fresh position.
        if (status == VehicleConnectionHelper.ConnectionStatus.CONNECTED && mVehicleConnectionHelper != null &&
                mVehicleConnectionHelper.isClientOnlyLocationReadingRequired()) {
            sendGenericReplayState();
        }

        // Resumes an attempt that was waiting for the connection; endBooking runs its checks again
        // from the start.
        if (mShouldCloseOnConnect && status == VehicleConnectionHelper.ConnectionStatus.CONNECTED) {
            endBooking();
        }
    }

    @Override
    public void onUpdateBikeLockState(VehicleConnectionHelper.BikeLockState lockState) {
        // For lockable bikes, a LOCKED event while a close is awaited completes it, and the car
        // state is stamped with the current time.
        if (mListenForCloseEvent && lockState.equals(VehicleConnectionHelper.BikeLockState.LOCKED)) {
            onClosed(true);
            if (mBooking.carState != null) {
                mBooking.carState.updatedAt = Calendar.getInstance();
            }
        }

        // Handle canceled lock attempts
        ArrayList<ReturnRequirementsHelper.ReturnStep> steps = new ArrayList<>();
        // A cancelled lock becomes a single LOCK_FAILURE step whose title is the matching error
        // text; both cancellation reasons fail the attempt.
        if (lockState.equals(VehicleConnectionHelper.BikeLockState.CANCELED_CLOSE_DUE_TO_BLOCKED_BOLT)) {
            setEndBookingFailedState();
            ReturnRequirementsHelper.ReturnStep step = new ReturnRequirementsHelper.ReturnStep(this,
                    ReturnRequirementsHelper.EnumMissingReturnRequirementType.LOCK_FAILURE);
            step.title = getString(R.string.movelo_communicator_close_blocked_bolt_error_message);
            steps.add(step);
            AnalyticsHelper.error(this, "local_error", getString(R.string.movelo_communicator_close_blocked_bolt_error_message));
        }
        if (lockState.equals(VehicleConnectionHelper.BikeLockState.CANCELED_CLOSE_DUE_TO_MOVEMENT)) {
            setEndBookingFailedState();
            ReturnRequirementsHelper.ReturnStep step = new ReturnRequirementsHelper.ReturnStep(this,
                    ReturnRequirementsHelper.EnumMissingReturnRequirementType.LOCK_FAILURE);
            step.title = getString(R.string.movelo_communicator_close_movement_error_message);
            steps.add(step);
            AnalyticsHelper.error(this, "local_error", getString(R.string.movelo_communicator_close_movement_error_message));
        }
        if (steps.size() > 0) {
            // Lock failures are listed with force return not offered.
            setFailedState(steps, false);
        }
    }

    @Override
    public void onUpdateBikeLockBatteryState(int batteryLevel) {
        // Sends the lock battery level with the car id, or an empty label when the car or its id
        // is missing.
        AnalyticsHelper.screenEvent(this, "lock_battery_level",
                mBooking.car != null && mBooking.car.id != null ? mBooking.car.id.toString() : "", batteryLevel);
    }

    @Override
    public void onClientAuthenticationError() {
        // Prompts for a token renewal and ends the attempt.
        requestToRenewAccessToken();
        setEndBookingFailedState();
    }

    /**
     * Adds a requirement step for each reported local error to mBleReturnSteps, so repeated errors
     * in one attempt build up the list. An internal error triggers the watchdog's timeout action
     * at once; every other error ends the attempt and shows the collected steps.
     */
    @Override
    public void onBleActionError(VehicleConnectionHelper.EnumBleActionError type) {
        switch (type) {
            case CHARGE_CABLE_IS_OUT:
                mBleReturnSteps.add(new ReturnRequirementsHelper.ReturnStep(this, ReturnRequirementsHelper.EnumMissingReturnRequirementType.MUST_BE_CHARGING, false));
                break;
            case CARD_1_IS_OUT:
                ReturnRequirementsHelper.ReturnStep cardOneStep = new ReturnRequirementsHelper.ReturnStep(this,
                        ReturnRequirementsHelper.EnumMissingReturnRequirementType.CARD1, false);
                if (mBooking.car != null && mBooking.car.rfidSlot1 != null) {
                    // The card's name is used in the title when the car has that slot; otherwise
                    // the generic fuel card label is used.
                    cardOneStep.title = getString(R.string.return_requirement_card_label, PrintHelper.cardName(this, mBooking.car.rfidSlot1));
                } else {
                    cardOneStep.title = getString(R.string.rfid_slot_kind_fuel_card);
                }
                mBleReturnSteps.add(cardOneStep);
                break;
            case CARD_2_IS_OUT:
                ReturnRequirementsHelper.ReturnStep cardTwoStep = new ReturnRequirementsHelper.ReturnStep(this,
                        ReturnRequirementsHelper.EnumMissingReturnRequirementType.CARD2, false);
                if (mBooking.car != null && mBooking.car.rfidSlot2 != null) {
                    cardTwoStep.title = getString(R.string.return_requirement_card_label, PrintHelper.cardName(this, mBooking.car.rfidSlot2));
                } else {
                    cardTwoStep.title = getString(R.string.rfid_slot_kind_fuel_card);
                }
                mBleReturnSteps.add(cardTwoStep);
                break;
            case KEYFOB_IS_OUT:
                mBleReturnSteps.add(new ReturnRequirementsHelper.ReturnStep(this,
                        ReturnRequirementsHelper.EnumMissingReturnRequirementType.KEYFOB, false));
                break;
            case IGNITION_IS_ON:
                mBleReturnSteps.add(new ReturnRequirementsHelper.ReturnStep(this,
                        ReturnRequirementsHelper.EnumMissingReturnRequirementType.IGNITION, false));
                break;
            default:
                break;
        }

        // Logs the whole collected list each time, so earlier steps are logged again. Example: two
        // errors in one attempt log the first step twice.
        for (ReturnRequirementsHelper.ReturnStep step : mBleReturnSteps) {
            AnalyticsHelper.error(this, "local_error", step.title);
        }

        if (type == VehicleConnectionHelper.EnumBleActionError.INTERNAL_ERROR) {
            // Internal BLE error - fire the watchdog right away
            if (mWatchDog != null) {
                mWatchDog.cancel();
                // Calling onReset directly makes an internal error act like a timeout: a remote
                // close for remote-capable bookings, the no-connection error otherwise.
                mWatchDog.onReset();
            }
        } else {
            // Watchdog is not needed anymore
            if (mWatchDog != null) {
                mWatchDog.cancel();
            }

            setEndBookingFailedState();
            // Errors that map to no step, such as the default branch, only fail the attempt
            // without a list.
            if (mBleReturnSteps.size() > 0) {
                setFailedState(mBleReturnSteps, isForceReturnPossible(mBleReturnSteps));
            }
        }

        // Cleared after every error, so later events in this attempt find no watchdog to cancel or
        // fire.
        mWatchDog = null;
    }

    /**
     * Completes a close, whether local, remote or reported by the caller. The flags for the
     * attempt are always cleared; the rest runs only the first time. It schedules force-return and
     * parking uploads, marks the booking as finishing, shows success, sends an end replay for
     * local closes, schedules a status worker and drops the connection.
     */
    private void onClosed(boolean closedViaBle) {
        mListenForCloseEvent = false;
        mShouldCloseOnConnect = false;

        // A second call, for example a remote success after a local lock event, only clears the
        // flags.
        if (mIsClosed) {
            return;
        }
        mIsClosed = true;
        if (mForceReturnAllowed) {
            // The reason index, optional photo path, description and the last failure steps are
            // sent together.
            String forceReturnImagePath = mForceReturnImageFile != null ? mForceReturnImageFile.getAbsolutePath() : null;
            BookingHelper.scheduleSendForceReturnReason(this, mBooking.id, mForceReturnReasonIndex,
                    forceReturnImagePath, mForceReturnDescription, mMissingRequirementsSteps);
            AnalyticsHelper.screenEvent(this, "return_requirements_bypassed", null, null);
        }
        scheduleSendingParkingHint();
        // The finishing flag is what makes the screen open straight into the finishing state and
        // what onResume checks.
        BookingHelper.setIsFinishingBookingState(this, mBooking.id);

        setEndBookingSuccessState();
        // Moves the overlay's progress to 100 with speed 500, which leads to onProgressCompleted
        // and then the success fade-out.
        logConnectionProgress(100, 500);

        if (mWatchDog != null) {
            mWatchDog.cancel();
        }

        // Only local closes send the end replay state; the secret is optional and the last known
        // device location goes with it.
        if (closedViaBle && mBooking.car != null) {
            String replaySecret = null;
            if (mBooking.deviceData != null) {
                replaySecret = mBooking.deviceData.replaySecret;
            }

            // Send a replay state to backend
            log("\ud83d\udd01 Trying to schedule end booking replay state...");
            mVehicleConnectionHelper.endReplayState(mBooking.id, mBooking.car, replaySecret, mDeviceLocation);
        }

        if (mBooking.id != null) {
            // Schedules a background status check so the finished state is still picked up if the
            // screen is left.
            BookingHelper.scheduleBookingStatusCheckWorker(this, mBooking.id);
        }

        // Post-Processing hardware handling
        unregisterCarConnectionHelper();

        AnalyticsHelper.vehicleCommunication(this, mVehicleConnectionHelper.getClass(), "close_car_success");
    }

    /**
     * Sends the parking number only when one was entered.
     */
    private void scheduleSendingParkingHint() {
        if (mEnterParkingNumber != null && !TextUtils.isEmpty(mEnterParkingNumber.getText())) {
            String parkingNumber = mEnterParkingNumber.getText().toString();
            BookingHelper.scheduleSendingParkingHint(this, mBooking.id, parkingNumber);
        }
    }

    /**
     * Tracks only changes. Example: showing "CARD1,KEYFOB" twice in a row sends one event.
     */
    private void trackReturnEntries() {
        String newEntries = TextUtils.join(",", mReturnStepsAdapter.getReturnStepTypes());
        if (newEntries.equals(mLastTrackedEntries)) {
            return;
        }

        mLastTrackedEntries = newEntries;
        AnalyticsHelper.vehicleCommunication(this, mVehicleConnectionHelper.getClass(), "return_requirements",
                newEntries);
    }

    /**
     * Shows a failure list and stops the attempt. The first time, the other layouts fade out and
     * the list fades in; while the list is already visible it only shakes. The force-return button
     * needs helper support, force-returnable steps and an earlier failure.
     */
    private void setFailedState(ArrayList<ReturnRequirementsHelper.ReturnStep> steps, boolean isForceReturnPossible) {
        if (mWatchDog != null) {
            mWatchDog.cancel();
        }

        // Keeps a later connect event from restarting the close automatically.
        mShouldCloseOnConnect = false;
        mReturnStepsAdapter.setEntries(steps);
        mMissingRequirementsSteps = steps;
        trackReturnEntries();

        if (mFailureLayout.getVisibility() != View.VISIBLE) {
            AnalyticsHelper.trackCustomScreen(this, "missing_return_requirements");

            ViewAnimator
                    .animate(mStartLayout, mForceReturnLayout, mIsFinishingLayout, mRideRatingLayout)
                    .fadeOut()
                    .duration(300)
                    .thenAnimate(mFailureLayout)
                    .fadeIn()
                    .duration(300)
                    .onStart(() -> mFailureLayout.setVisibility(View.VISIBLE))
                    .onStop(() -> {
                        mStartLayout.setVisibility(View.GONE);
                        mForceReturnLayout.setVisibility(View.GONE);
                        mIsFinishingLayout.setVisibility(View.GONE);
                        mRideRatingLayout.setVisibility(View.GONE);
                    })
                    .start();
        } else {
            // shake recyclerView
            mRecyclerView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_error));
        }

        if (mVehicleConnectionHelper.isForceReturnSupported() && isForceReturnPossible && mSliderIsOnRetryState) {
            mForceEndBookingButton.setVisibility(View.VISIBLE);
            mForceReturnOptionTitle.setVisibility(View.VISIBLE);
            AnalyticsHelper.screenEvent(this, "force_return_button_shown", null, null);
        } else {
            mForceEndBookingButton.setVisibility(View.GONE);
            mForceReturnOptionTitle.setVisibility(View.GONE);
        }

        // Must run after the force-button check, which reads the previous retry state.
        setRetryState(true);
    }

    private void setRetryState(boolean retry) {
        // The retry label replaces the vehicle-specific slider text while a failure is shown.
        mEndBookingSlider.setText(retry ? getString(R.string.common_retry) :
                CustomTextProvider.endBookingSliderText(this, mBooking.car != null ? mBooking.car.vehicleType : EnumVehicleType.CAR));
        mSliderIsOnRetryState = retry;
    }

    /**
     * Animated means a live close: the rating form appears, close dismisses the rating, and the
     * locked animation leads to the sending bars. Otherwise, when resuming into a finishing
     * booking, the finishing layout and sending bars start directly. Each branch is skipped when
     * its layout is already visible.
     */
    private void setSuccessState(boolean animated) {
        if (animated) {
            if (mRideRatingLayout.getVisibility() != View.VISIBLE) {
                ViewAnimator
                        .animate(mRideRatingLayout)
                        .fadeIn()
                        .duration(300)
                        .onStart(() -> {
                            AnalyticsHelper.trackCustomScreen(this, "ride_rating");
                            mCloseButton.setOnClickListener(view -> dismissRideRatingLayout());
                            mStartLayout.setVisibility(View.GONE);
                            mFailureLayout.setVisibility(View.GONE);
                            mForceReturnLayout.setVisibility(View.GONE);
                            mRideRatingLayout.setVisibility(View.VISIBLE);
                            animateLockedState();
                        })
                        .start();
            }
        } else {
            if (mIsFinishingLayout.getVisibility() != View.VISIBLE) {
                ViewAnimator
                        .animate(mIsFinishingLayout)
                        .fadeIn()
                        .duration(300)
                        .onStart(() -> {
                            mStartLayout.setVisibility(View.GONE);
                            mFailureLayout.setVisibility(View.GONE);
                            mForceReturnLayout.setVisibility(View.GONE);
                            mRideRatingLayout.setVisibility(View.GONE);
                            mIsFinishingLayout.setVisibility(View.VISIBLE);
                            animateSendingBars();
                        })
                        .start();
            }
        }
    }

    /**
     * Waits 2000 ms, fades out over 500 ms, switches to the first sending image and stores its id
     * as the tag, fades back in, then starts the sending bars.
     */
    private void animateLockedState() {
        if (!mIsRunning) return;

        ViewAnimator
                .animate(mIsFinishingStateImage)
                .fadeOut()
                .duration(500)
                .startDelay(2000)
                .onStop(() -> {
                    mIsFinishingStateImage.setImageResource(R.drawable.ic_sending_state1_24dp);
                    // The tag records the shown image for changeIsFinishingImage, which cannot
                    // read the drawable id back from the view.
                    mIsFinishingStateImage.setTag(R.drawable.ic_sending_state1_24dp);
                    ViewAnimator
                            .animate(mIsFinishingStateImage)
                            .fadeIn()
                            .duration(500)
                            .onStop(this::animateSendingBars)
                            .start();
                })
                .start();
    }

    /**
     * Animating alpha from 1 to 1 changes nothing visible; the animator only serves as an endless
     * 500 ms tick. Its start resets the image and queues the first poll in 2000 ms, and each
     * repeat moves to the next image.
     */
    private void animateSendingBars() {
        if (!mIsRunning) return;

        mSendingBarsAnimator = ObjectAnimator.ofFloat(mIsFinishingStateImage, "alpha", 1f, 1f);
        mSendingBarsAnimator.setDuration(500);
        mSendingBarsAnimator.setRepeatMode(ValueAnimator.RESTART);
        mSendingBarsAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mSendingBarsAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mIsFinishingStateImage.setImageResource(R.drawable.ic_sending_state1_24dp);
                mIsFinishingStateImage.setTag(R.drawable.ic_sending_state1_24dp);
                if (!isFinishing()) {
                    // The first poll comes from here; later polls reschedule themselves.
                    checkBookingStateWithDelay(2000);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                changeIsFinishingImage();
            }
        });
        mSendingBarsAnimator.start();
    }

    private void checkBookingStateWithDelay(int delay) {
        // Polls are only posted while the screen is running; onResume restarts them.
        if (mIsRunning) {
            mBookingStateCheckerHandler.postDelayed(mBookingStateChecker, delay);
        }
    }

    private void changeIsFinishingImage() {
        // The tag must already hold a drawable id, which both paths that start the animation set
        // first.
        int resourceId = (int) mIsFinishingStateImage.getTag();
        // Cycles state1 → state2 → state3 → state1 every tick; an unknown tag leaves the image
        // unchanged.
        if (resourceId == R.drawable.ic_sending_state1_24dp) {
            mIsFinishingStateImage.setImageResource(R.drawable.ic_sending_state2_24dp);
            mIsFinishingStateImage.setTag(R.drawable.ic_sending_state2_24dp);
        } else if (resourceId == R.drawable.ic_sending_state2_24dp) {
            mIsFinishingStateImage.setImageResource(R.drawable.ic_sending_state3_24dp);
            mIsFinishingStateImage.setTag(R.drawable.ic_sending_state3_24dp);
        } else if (resourceId == R.drawable.ic_sending_state3_24dp) {
            mIsFinishingStateImage.setImageResource(R.drawable.ic_sending_state1_24dp);
            mIsFinishingStateImage.setTag(R.drawable.ic_sending_state1_24dp);
        }
    }

    /**
     * Shows only the start layout and puts the slider text back to normal, which also clears the
     * retry state.
     */
    private void setStartLayout() {
        mFailureLayout.setVisibility(View.GONE);
        mIsFinishingLayout.setVisibility(View.GONE);
        mRideRatingLayout.setVisibility(View.GONE);
        mForceReturnLayout.setVisibility(View.GONE);
        mStartLayout.setVisibility(View.VISIBLE);
        setRetryState(false);
    }

    private void setEndBookingStartState() {
        setConnectionLogStartState();
        // changeConnectionLogOverlayVisibility(true) sets the start state again, so the log is
        // reset twice before fading in.
        changeConnectionLogOverlayVisibility(true);
    }

    private void setEndBookingFailedState() {
        setConnectionLogFailedState();

        // Reset slider state
        mEndBookingSlider.resetSlider();
    }

    private void setEndBookingSuccessState() {
        // Skipped while paused; on resume the finishing state is restored from the stored flag
        // instead.
        if (mIsRunning) {
            ViewAnimator
                    .animate(mEndBookingProgress, mBookingActionLayout, mFailureLayout, mStartLayout)
                    .fadeOut()
                    .duration(300)
                    .onStop(() -> {
                        hideActionLayout();
                        // The rating form appears only after the action area has faded out and
                        // been removed.
                        setSuccessState(true);
                    })
                    .start();
        }
    }

    private void hideActionLayout() {
        if (mSliderLayout != null) {
            mSliderLayout.setVisibility(View.GONE);
        }
        if (mBookingActionLayout != null) {
            mBookingActionLayout.setVisibility(View.GONE);
        }
    }

    private NoDragRatingBar.OnNoDragRatingBarChangeListener getOnRatingBarChangedListener(boolean vehicleRating) {
        return (ratingBar, rating, fromUser) -> {
            // Any rating change switches the buttons to Send.
            changeRatingButtonsVisibility(false);
            AnalyticsHelper.screenEvent(this, vehicleRating ? "click_vehicle_star_rating" : "click_service_star_rating",
                    vehicleRating ? "rate_vehicle" : "rate_service", (int) rating);
        };
    }

    private void changeRatingButtonsVisibility(boolean showSkip) {
        mSkipRating.setVisibility(showSkip ? View.VISIBLE : View.GONE);
        mSendRating.setVisibility(showSkip ? View.GONE : View.VISIBLE);
    }

    private TextWatcher getRideRatingTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Skip shows only when the text is empty and both ratings are below 1. Example: no
                // stars and text "a" show Send; clearing the text with no stars shows Skip again.
                changeRatingButtonsVisibility(TextUtils.isEmpty(editable.toString()) && (int) mVehicleRatingBar.getRating() < 1 && (int) mServiceRatingBar.getRating() < 1);
            }
        };
    }

    private void dismissRideRatingLayout() {
        // Hides the keyboard the comment field may have opened.
        KeyboardHelper.hideKeyboard(this, mIsFinishingLayout);

        // The finishing layout is made fully visible under the rating so it shows once the rating
        // fades out; onResume later reads this visibility as "rating done".
        mIsFinishingLayout.setVisibility(View.VISIBLE);
        mIsFinishingLayout.setAlpha(1f);

        mIsRideRatingDone = true;
        dismissView(mRideRatingLayout);
    }

    private void handleShowingInAppReview(int vehicleRating, int serviceRating) {
        // Both ratings must be at least 4. Example: 4 and 5 can prompt; 5 and 3 never do. The
        // helper also decides whether a prompt is due.
        if (vehicleRating >= 4 && serviceRating >= 4) {
            if (!BookingHelper.shouldShowInAppReview(this)) {
                return;
            }

            showInAppReviewPrompt();
        }
    }

    /**
     * Uses the Play In-App Review API; the last shown date is stored when the flow task completes,
     * whatever its outcome.
     */
    private void showInAppReviewPrompt() {
        ReviewManager reviewManager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task1 -> BookingHelper.setInAppReviewLastShownDate(this));
            }
        });
    }

    /**
     * Forwards to the overlay fragment; nothing is logged when the fragment is missing.
     */
    private void logConnectionChange(String message, Drawable icon) {
        if (mConnectionProgressFragment != null) {
            mConnectionProgressFragment.logConnectionChange(message, icon);
        }
    }

    private void logConnectionProgress(int progress, double speed) {
        if (mConnectionProgressFragment != null) {
            mConnectionProgressFragment.logConnectionProgress(progress, speed);
        }
    }

    /**
     * Showing resets the log and fades the overlay in. Hiding fades it out, and once it is GONE a
     * closed vehicle moves on to the success animation.
     */
    private void changeConnectionLogOverlayVisibility(boolean visible) {
        if (visible) {
            setConnectionLogStartState();
            ViewAnimator
                    .animate(mConnectionProgressFrame)
                    .fadeIn()
                    .duration(300)
                    .onStart(() -> mConnectionProgressFrame.setVisibility(View.VISIBLE))
                    .start();
        } else {
            ViewAnimator
                    .animate(mConnectionProgressFrame)
                    .fadeOut()
                    .duration(300)
                    .onStop(() -> {
                        mConnectionProgressFrame.setVisibility(View.GONE);
                        if (mIsClosed) {
                            setEndBookingSuccessState();
                        }
                    })
                    .start();
        }
    }

    private void setConnectionLogStartState() {
        if (mConnectionProgressFragment != null) {
            mConnectionProgressFragment.setConnectionLogStartState(true);
        }
    }

    /**
     * A failed attempt only closes the overlay; the slider reset is done by the caller.
     */
    private void setConnectionLogFailedState() {
        changeConnectionLogOverlayVisibility(false);
    }

    private void setConnectionLogSuccessState() {
        changeConnectionLogOverlayVisibility(false);
    }

    /**
     * Reads a fresh location and sends a generic replay state with the optional secret; a failed
     * read sends nothing.
     */
    private void sendGenericReplayState() {
        LocationManagerHelper.requestSingleUpdate(EndBookingActivity.this, new LocationManagerHelper.LocationCallback() {
            @Override
            public void onNewLocationAvailable(Location location) {
                mDeviceLocation = location;
                if (mVehicleConnectionHelper != null && mBooking.car != null) {
                    String replaySecret = null;
                    if (mBooking.deviceData != null && mBooking.deviceData.replaySecret != null) {
                        replaySecret = mBooking.deviceData.replaySecret;
                    }

                    log("\ud83d\udd01 Trying to schedule a generic replay state...");
                    mVehicleConnectionHelper.genericReplayState(mBooking.id, mBooking.car, replaySecret, mDeviceLocation);
                }
            }

            @Override
            public void onReadLocationFailed() {

            }
        });
    }

    /**
     * Linear search for a step of the given type; a null or empty list gives false.
     */
    private boolean isMissingReturnRequirementsContainsRequiredStep(
            ArrayList<ReturnRequirementsHelper.ReturnStep> steps, ReturnRequirementsHelper.EnumMissingReturnRequirementType type) {
        if (steps != null && steps.size() > 0) {
            for (ReturnRequirementsHelper.ReturnStep step : steps) {
                if (step.type == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Possible only when every step is force-returnable, and not when the vehicle can only be
     * locked by hand and the central lock step is missing. Example: an empty list gives true
     * unless that second case applies.
     */
    private boolean isForceReturnPossible(ArrayList<ReturnRequirementsHelper.ReturnStep> steps) {
        if (steps != null && steps.size() > 0) {
            for (ReturnRequirementsHelper.ReturnStep step : steps) {
                if (!step.isForceReturnable) {
                    return false;
                }
            }
        }

        return !(mVehicleConnectionHelper.isOnlyManualLockable() &&
                isMissingReturnRequirementsContainsRequiredStep(steps, ReturnRequirementsHelper.EnumMissingReturnRequirementType.CENTRAL_LOCK));
    }

    private void log(String message) {
        // The hash code in the tag separates log lines from different instances of this screen.
        HyperLog.i(this.getClass().getSimpleName() + "#" + this.hashCode(), message);
    }

    /**
     * Registered as a field initializer, which runs before the activity starts, as
     * registerForActivityResult requires. An OK result turns force return off first and turns it
     * on again only when a reason index other than -1 comes back, then shows the force-return
     * layout with the slider back to normal text.
     */
    private final ActivityResultLauncher<Intent> mForceEndDetailsActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    mForceReturnAllowed = false;
                    Intent data = result.getData();
                    if (data != null && data.hasExtra("ARGUMENT_FORCE_RETURN_REASON_INDEX")) {
                        mForceReturnReasonIndex = data.getIntExtra("ARGUMENT_FORCE_RETURN_REASON_INDEX", -1);
                        if (mForceReturnReasonIndex == -1) {
                            return;
                        }

                        if (data.hasExtra("ARGUMENT_FORCE_RETURN_SELECTED_MANUAL_LOCATION")) {
                            mSelectedManualReturnLocation = data.getParcelableExtra("ARGUMENT_FORCE_RETURN_SELECTED_MANUAL_LOCATION");
                        }

                        mForceReturnAllowed = true;
                        // An image file and a description are optional; onClosed passes either as
                        // null when missing.
                        mForceReturnImageFile = (File) data.getSerializableExtra("ARGUMENT_FORCE_RETURN_IMAGE_FILE");
                        mForceReturnDescription = data.getStringExtra("ARGUMENT_FORCE_RETURN_DESCRIPTION");
                        mFailureLayout.setVisibility(View.GONE);
                        mStartLayout.setVisibility(View.GONE);
                        mForceReturnLayout.setAlpha(1f);
                        mForceReturnLayout.setVisibility(View.VISIBLE);
                        TextView mForceEndHint = findViewById(R.id.bike_force_end_hint_text);
                        // The bike force-end hint is shown only when a manual return location was
                        // chosen.
                        mForceEndHint.setVisibility(mSelectedManualReturnLocation != null ? View.VISIBLE : View.GONE);
                        setRetryState(false);
                    }
                    log("Force Return has been set to: " + mForceReturnAllowed);
                }
            });

    /**
     * An OK from the info screen opens the details screen, passing a penalties attachment if the
     * car has one. When client location readings are required, it also passes whether a manual
     * location is needed and whether a reason must be picked.
     */
    private final ActivityResultLauncher<Intent> mForceEndInfoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = new Intent(this, ForceEndDetailsActivity.class);
                    Attachment penaltiesAttachment = CarHelper.getPenaltiesAttachment(this, mBooking.car);
                    if (penaltiesAttachment != null) {
                        intent.putExtra("ARGUMENT_PENALTIES_ATTACHMENT", penaltiesAttachment);
                    }

                    if (mVehicleConnectionHelper.isClientOnlyLocationReadingRequired()) {
                        ArrayList<ReturnRequirementsHelper.ReturnStep> steps = mReturnStepsAdapter.getEntries();
                        intent.putExtra("ARGUMENT_NEEDS_MANUAL_LOCATION_SELECTION",
                                isMissingReturnRequirementsContainsRequiredStep(steps, ReturnRequirementsHelper.EnumMissingReturnRequirementType.POSITION));
                        // A reason is asked for only when POSITION is missing together with other
                        // steps. Example: [POSITION, CARD1] sets both flags to true; [POSITION]
                        // alone needs a location but no reason.
                        intent.putExtra("ARGUMENT_NEEDS_FORCE_END_REASON_SELECTION",
                                isMissingReturnRequirementsContainsRequiredStep(steps, ReturnRequirementsHelper.EnumMissingReturnRequirementType.POSITION) && steps.size() > 1);
                    }

                    intent.putExtra("ARGUMENT_RETURN_REQUIREMENTS", mBooking.returnRequirements);
                    mForceEndDetailsActivityResultLauncher.launch(intent);
                    overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
                }
            });
}
