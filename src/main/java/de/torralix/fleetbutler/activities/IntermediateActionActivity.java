/*
 * Lets the user lock or unlock a booked vehicle mid-booking, first over the Bluetooth link managed
 * by VehicleConnectionHelper and, where the booking allows it, through the server API as a
 * fallback. A button click records the intent and opens the connection-progress overlay. It then
 * either sends the command at once when connected or sets an *OnConnect flag that
 * onCarConnectionChanged turns into a retry; the helper's state callbacks end the flow in
 * onOpened, onClosed or onLockableSuccess. A WatchDog started per Bluetooth attempt either falls
 * back to the remote call or reports failure when it fires. Success runs the progress bar to 100,
 * fades the overlay out and shows a success dialog; errors hide the overlay, show an alert and
 * clear the intent flags.
 */
package de.torralix.fleetbutler.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.hypertrack.hyperlog.HyperLog;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler.api.WatchDog;
import de.torralix.fleetbutler.fragments.ConnectionProgressFragment;
import de.torralix.fleetbutler.helper.AcknowledgementHelper;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.BookingHelper;
import de.torralix.fleetbutler.helper.LanderelConnectionHelper;
import de.torralix.fleetbutler.helper.ErrorHelper;
import de.torralix.fleetbutler.helper.LocationManagerHelper;
import de.torralix.fleetbutler.helper.TeamHelper;
import de.torralix.fleetbutler.helper.VehicleConnectionHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.CarState;
import de.torralix.fleetbutler_sdk.models.EnumLockState;
import de.torralix.fleetbutler_sdk.models.EnumNearVehicleState;
import de.torralix.fleetbutler_sdk.models.Location;

import org.json.JSONObject;

/**
 * Registers itself as the listener of the booking's VehicleConnectionHelper, so the on* callback
 * methods below are driven by the helper; the booking passed under ARGUMENT_BOOKING must carry a
 * car or the activity closes right away.
 */
public class IntermediateActionActivity extends ModalActivity implements VehicleConnectionHelper.VehicleConnectionListener {
    public static final String ARGUMENT_BOOKING = "ARGUMENT_BOOKING";

    private VehicleConnectionHelper mVehicleConnectionHelper;

    private TextView mLockDescription;
    private View mLockActionButton;
    private TextView mUnlockDescription;
    private View mUnlockActionButton;
    private Booking mBooking;
    /**
     * Last known device position; sent as client coordinates with remote lock, replay state and
     * proximity fallbacks, and may stay null when no fix was ever read.
     */
    private Location mDeviceLocation;
    /**
     * Most recent Bluetooth error from onBleActionError; cleared at each new action, so a later
     * remote failure shows this error in place of the generic text only if it came from the
     * current attempt.
     */
    private VehicleConnectionHelper.EnumBleActionError mLastBleActionError;
    private FrameLayout mConnectionProgressFrame;
    private ConnectionProgressFragment mConnectionProgressFragment;
    /**
     * Timer for the current Bluetooth attempt; cancelled and replaced on each lock or unlock
     * click, and set to null once a Bluetooth error has been handled.
     */
    private WatchDog mWatchDog;

    /**
     * Deferred commands: set when the user asked for an action, consumed by onCarConnectionChanged
     * on CONNECTED, and cleared by the matching success handler or by resetFlags.
     */
    private boolean mShouldLockOnConnect;
    private boolean mShouldUnlockOnConnect;
    private boolean mShouldEnableLockableOnConnect;
    /**
     * Set only after a command was actually sent over Bluetooth, so state updates from the helper
     * count as success only while one of these is true.
     */
    private boolean mListenForOpenEvent;
    private boolean mListenForCloseEvent;
    private boolean mListenForLockableEvent;
    /**
     * Last user intent; chooses the success and generic error texts, and both are false between
     * actions.
     */
    private boolean mIsUnlockIntended;
    private boolean mIsLockIntended;
    /**
     * Outcome of the running action; onProgressCompleted and the overlay fade-out read it to
     * choose between the success path and the failure path.
     */
    private boolean mIsActionSucceeded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intermediate_action);

        // Getting the booking. It is needed-
        mBooking = getIntent().getParcelableExtra(ARGUMENT_BOOKING);
        if (mBooking == null || mBooking.car == null) {
            // We need the car to work.
            finishActivity();
            return;
        }

        // Get the initial Location of the device, if any
        android.location.Location androidLocation = LocationManagerHelper.requestSingleUpdate(IntermediateActionActivity.this, new LocationManagerHelper.LocationCallback() {
            @Override
            public void onNewLocationAvailable(Location location) {
                IntermediateActionActivity.this.mDeviceLocation = location;
            }

            @Override
            public void onReadLocationFailed() {

            }
        });
        // The synchronous return value gives a position at once when one is available; the
        // callback above may later overwrite mDeviceLocation with a fresh fix, while a failed read
        // leaves whatever was already set.
        Location sdkLocation = LocationManagerHelper.getSdkLocationFromAndroidLocation(androidLocation);
        if (sdkLocation != null)
            mDeviceLocation = sdkLocation;

        // Initialize the connectionProgressFragment.
        mConnectionProgressFrame = findViewById(R.id.connection_overlay_frame);
        mConnectionProgressFragment = ConnectionProgressFragment.newInstance(getConnectionProgressListener(), false);
        // The overlay frame hosts the progress fragment; the frame's visibility is what the rest
        // of the class tests to know whether an action is in progress.
        getSupportFragmentManager().beginTransaction().replace(R.id.connection_overlay_frame, mConnectionProgressFragment)
                .commit();

        // Initialize VehicleConnectionHelper
        mVehicleConnectionHelper = VehicleConnectionHelper.getInstance(this, mBooking);
        // The helper is assigned before setDefaultUIState runs, since that method queries its lock
        // capabilities.
        mVehicleConnectionHelper.register(this, this, false);

        // Initialize the Views of the layout.
        mLockDescription = findViewById(R.id.lock_description);
        mLockActionButton = findViewById(R.id.lock_action_button);
        mUnlockDescription = findViewById(R.id.unlock_description);
        mUnlockActionButton = findViewById(R.id.unlock_action_button);

        // Display correct information according to capabilities.
        setDefaultUIState();
        mLockActionButton.setOnClickListener(v -> intermediateLock());
        mUnlockActionButton.setOnClickListener(v -> intermediateUnlock());

        // Finishing with the close-button
        findViewById(R.id.close).setOnClickListener(v -> finishActivity());
    }

    /**
     * A channel counts when the booking supports Bluetooth plus the client command, or the remote
     * command. Lock is further hidden when the helper says the vehicle is only manually lockable
     * and has no lockable state: BLE with client lock, isOnlyManualLockable true and no lockable
     * state gives a hidden lock button and the manual lock text.
     */
    private void setDefaultUIState() {
        String lockGenericDescription = getString(R.string.intermediate_lock_generic_description_text);
        String unlockGenericDescription = getString(R.string.intermediate_unlock_generic_description_text);

        boolean showLockButton = false;
        boolean showUnlockButton = false;
        if ((BookingHelper.supportsBleConnection(mBooking) && BookingHelper.supportsClientLock(mBooking)) || BookingHelper.supportsRemoteLock(mBooking)) {
            // We can lock, if available.
            showLockButton = !mVehicleConnectionHelper.isOnlyManualLockable() || mVehicleConnectionHelper.isSupportingLockableState();
        }

        if ((BookingHelper.supportsBleConnection(mBooking) && BookingHelper.supportsClientUnlock(mBooking)) || BookingHelper.supportsRemoteUnlock(mBooking)) {
            // We can unlock
            showUnlockButton = true;
        }

        setUIData(!showLockButton ? getString(R.string.intermediate_lock_manual_description_text) : lockGenericDescription, showLockButton,
                !showUnlockButton ? getString(R.string.intermediate_unlock_manual_description_text) : unlockGenericDescription, showUnlockButton);
    }

    /**
     * Hidden buttons are GONE so they take no space; the manual lock hint is only turned visible
     * here and is not hidden again.
     */
    private void setUIData(String lockDescription, boolean showLockButton, String unlockDescription, boolean showUnlockButton) {
        mLockActionButton.setVisibility(showLockButton ? View.VISIBLE : View.GONE);
        mUnlockActionButton.setVisibility(showUnlockButton ? View.VISIBLE : View.GONE);
        mLockDescription.setText(lockDescription);
        mUnlockDescription.setText(unlockDescription);
        if (mVehicleConnectionHelper.isManualProcessToLockRequired()) {
            findViewById(R.id.manual_lock_hint_text).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Client (Bluetooth) unlock is preferred; remote-only bookings go straight to the server, and
     * bookings with neither show the generic unlock failure. The method is also re-entered from
     * onCarConnectionChanged once Bluetooth connects.
     */
    private void intermediateUnlock() {
        log("☝️ [User-Interaction] intermediateUnlock");

        // Saving what is wanted
        mLastBleActionError = null;
        mIsLockIntended = false;
        mIsUnlockIntended = true;
        // On a re-entry after connecting, mShouldUnlockOnConnect is still true and the frame
        // visible, so setConnectionLogStartState leaves the running log alone.
        setConnectionLogStartState(false);
        changeConnectionLogOverlayVisibility(true, false);
        mIsActionSucceeded = false;

        // Every attempt starts on the Bluetooth channel with a first 20 percent step over 3000;
        // the remote handlers switch the log to cellular.
        logConnectionChange(getString(R.string.booking_connection_log_overlay_via_bluetooth_title), ContextCompat.getDrawable(this, R.drawable.ic_bluetooth_searching));
        logConnectionProgress(20, 3000);

        // Each attempt gets a fresh timer; cancelling first keeps an older one from firing its
        // fallback during the new attempt.
        if (mWatchDog != null)
            mWatchDog.cancel();
        if (BookingHelper.supportsClientUnlock(mBooking)) {
            // Trying client-center-first...
            mShouldUnlockOnConnect = true;
            // With remote unlock available the timer falls back to the server call; otherwise
            // firing only reports failure.
            if (BookingHelper.supportsRemoteUnlock(mBooking)) {
                // We support a great watchdog.
                mWatchDog = getRemoteSupportingUnlockWatchDog();
            } else {
                // Only using a simple watchdog.
                mWatchDog = getClientOnlyWatchDog();
            }
            mWatchDog.start();

            if (mVehicleConnectionHelper != null) {
                // When the helper is neither connected nor disconnected, nothing is sent here; the
                // pending flag makes onCarConnectionChanged call this method again on CONNECTED.
                if (mVehicleConnectionHelper.isConnected()) {
                    // We're connected, so we can instantly run.
                    mListenForOpenEvent = true;
                    // Only now is the open event awaited, so unlock states reported before the
                    // command are not taken as success.
                    mVehicleConnectionHelper.openCar(this);
                } else if (mVehicleConnectionHelper.isDisconnected()) {
                    reRegisterConnectionHelper();
                }
            }
        } else if (BookingHelper.supportsRemoteUnlock(mBooking)) {
            handleRemoteIntermediateUnlockAction(mBooking);
        } else {
            showGenericFailureState();
        }
    }

    /**
     * Called in case that the VehicleConnectionHelper is disconnected.
     * Unregisters and registers again to reconnect.
     */
    private void reRegisterConnectionHelper() {
        if (mVehicleConnectionHelper != null) {
            mVehicleConnectionHelper.unregister(this, this);
            mVehicleConnectionHelper.register(this, this, false);
        }
    }

    /**
     * Mirrors intermediateUnlock. Vehicles with a lockable state are not locked directly: the
     * helper is asked to enter lockable mode and the outcome arrives as a LOCKABLE bike-lock
     * state. Other vehicles get a plain close that ends on a LOCKED state.
     */
    private void intermediateLock() {
        log("☝️ [User-Interaction] intermediateLock");
        // Saving what is wanted
        mLastBleActionError = null;
        mIsUnlockIntended = false;
        mIsLockIntended = true;
        setConnectionLogStartState(true);
        changeConnectionLogOverlayVisibility(true, true);
        mIsActionSucceeded = false;

        logConnectionChange(getString(R.string.booking_connection_log_overlay_via_bluetooth_title), ContextCompat.getDrawable(this, R.drawable.ic_bluetooth_searching));
        logConnectionProgress(20, 3000);

        if (mWatchDog != null)
            mWatchDog.cancel();
        if (BookingHelper.supportsClientLock(mBooking)) {
            if (BookingHelper.supportsRemoteLock(mBooking)) {
                // Falling back to a remote lock when the watchdog fires.
                mWatchDog = getRemoteSupportingLockWatchDog();
            } else {
                // Only support-client-lock.
                mWatchDog = getClientOnlyWatchDog();
            }
            mWatchDog.start();

            // Now Start either a close- or a lockable event.
            if (mVehicleConnectionHelper.isSupportingLockableState()) {
                // -> We need to use enableLockable.
                mShouldEnableLockableOnConnect = true;
                if (mVehicleConnectionHelper.isConnected()) {
                    // We're connected, so we can instantly run.
                    mListenForLockableEvent = true;
                    mVehicleConnectionHelper.enableLockableMode(this);
                } else if (mVehicleConnectionHelper.isDisconnected()) {
                    reRegisterConnectionHelper();
                }
            } else {
                // We can use a simple close.
                mShouldLockOnConnect = true;
                if (mVehicleConnectionHelper.isConnected()) {
                    // We're connected, so we can instantly run.
                    mListenForCloseEvent = true;
                    mVehicleConnectionHelper.closeCar(this, false);
                } else if (mVehicleConnectionHelper.isDisconnected()) {
                    reRegisterConnectionHelper();
                }
            }
        } else if (BookingHelper.supportsRemoteLock(mBooking)) {
            handleRemoteIntermediateLockAction(mBooking);
        } else {
            showGenericFailureState();
        }
    }

    /**
     * Timer for lock attempts that can fall back to the server, using the helper's timeout;
     * onReset is the firing action, and onBleActionError also calls it directly.
     */
    private WatchDog getRemoteSupportingLockWatchDog() {
        return new WatchDog(mVehicleConnectionHelper.getWatchDogTimeout()) {
            @Override
            public void onReset() {
                log("🐶 Watchdog fired");
                handleRemoteIntermediateLockAction(mBooking);
            }
        };
    }

    private WatchDog getRemoteSupportingUnlockWatchDog() {
        return new WatchDog(mVehicleConnectionHelper.getWatchDogTimeout()) {
            @Override
            public void onReset() {
                log("🐶 Watchdog fired");
                handleRemoteIntermediateUnlockAction(mBooking);
            }
        };
    }

    /**
     * Timer for bookings without a remote fallback; it uses a fixed 30000 instead of the helper's
     * timeout, and firing only shows the generic failure for the current intent.
     */
    private WatchDog getClientOnlyWatchDog() {
        return new WatchDog(30000) {
            @Override
            public void onReset() {
                log("🐶 Watchdog fired");
                showGenericFailureState();
            }
        };
    }

    /*
     *   Commands / Actions
     */

    private void handleRemoteIntermediateLockAction(Booking booking) {
        //region Logging
        if (booking.id == null)
            return;

        // Reached directly from intermediateLock or from the lock timer; a booking without an id
        // returns before this point and leaves the overlay and flags as they were. Showing the
        // overlay is a no-op when it is already visible.
        log("📡 Starting remote intermediate-lock");
        changeConnectionLogOverlayVisibility(true, true);
        mIsActionSucceeded = false;
        logConnectionChange(getString(R.string.booking_connection_log_overlay_via_cellular_title), ContextCompat.getDrawable(this, R.drawable.ic_wifi_bars_24dp));
        logConnectionProgress(20, 3000);
        //endregion

        Api.ParamsForIntermediateLockBuilder builder = new Api.ParamsForIntermediateLockBuilder();
        // Coordinates are optional; without a known device position the lock request goes out
        // without them.
        if (mDeviceLocation != null) {
            builder.setClientLat(mDeviceLocation.lat);
            builder.setClientLng(mDeviceLocation.lng);
        }

        Api.getInstance().intermediateLock(this, booking.id, builder, new BasicCallback<Booking>(this) {
            @Override
            public void success(Booking resultObject) {
                super.success(resultObject);
                mBooking = resultObject;
                // The server result replaces mBooking and the helper's car state, so sendReplayState
                // uses its deviceData and replays the lock the server reports, not an older reading.
                VehicleConnectionHelper.getInstance(IntermediateActionActivity.this, mBooking);
                // Lockable vehicles report success as a successful lockable step, which routes
                // through onClosed; plain vehicles go to onClosed directly.
                if (mVehicleConnectionHelper.isSupportingLockableState()) {
                    // Simulating a "connected & lockable" state.
                    onLockableSuccess(true);
                } else {
                    // Can think that the lock has been locked.
                    onClosed();
                }
            }

            @Override
            public void failure(Callback.Error error, JSONObject result) {
                // A client-side error on a lockable vehicle is read as not lockable yet: the
                // manual lockable dialog follows instead of an error, and BasicCallback's failure
                // handling is skipped.
                if (ErrorHelper.lockProcessFailedBecauseOfClientError(error, result)) {
                    if (mVehicleConnectionHelper.isSupportingLockableState()) {
                        // We have a lockable bike, the server tries to communicate with lockable-state.
                        // Simulating a "connected & not-lockable" state.
                        onLockableSuccess(false);
                        return;
                    }
                }

                // Logging the failure.
                super.failure(error, result);

                // When the remote call was a fallback after a Bluetooth error, that error text is
                // shown in place of the generic message.
                if (mLastBleActionError != null) {
                    // We had an error in connecting, showing the ble-error.
                    showBleActionError(mLastBleActionError);
                } else {
                    // Showing the generic failure message.
                    showErrorState(getString(R.string.intermediate_lock_lock_error_message));
                }
            }
        });
    }

    /**
     * When the team feature requires proximity, the request carries evidence that the user is near
     * the vehicle; otherwise it carries neither location nor state.
     */
    private void handleRemoteIntermediateUnlockAction(Booking booking) {
        //region Logging
        if (booking.id == null)
            return;

        log("📡 Starting remote intermediate-unlock");
        changeConnectionLogOverlayVisibility(true, false);
        mIsActionSucceeded = false;
        logConnectionChange(getString(R.string.booking_connection_log_overlay_via_cellular_title), ContextCompat.getDrawable(this, R.drawable.ic_wifi_bars_24dp));
        logConnectionProgress(20, 3000);
        //endregion

        // Checking if we need an precise location.
        if (TeamHelper.featureRequiresClientProximityForRemoteUnlock()) {
            // The connected case also passes mDeviceLocation, which may be null; the request then
            // carries only the CONNECTED state.
            if (mVehicleConnectionHelper != null && mVehicleConnectionHelper.isConnected()) {
                // Being connected counts as being close to the vehicle.
                remoteIntermediateUnlock(booking.id, mDeviceLocation, EnumNearVehicleState.CONNECTED);
            } else {
                // We're not connected, so reading the user's location first.
                log("Trying to read user's location...");
                LocationManagerHelper.requestSingleUpdate(IntermediateActionActivity.this, new LocationManagerHelper.LocationCallback() {
                    @Override
                    public void onNewLocationAvailable(Location location) {
                        log("Reading user's location -> success");
                        remoteIntermediateUnlock(booking.id, location, null);
                    }

                    @Override
                    public void onReadLocationFailed() {
                        log("Reading user's location -> failure");
                        log("Trying last known location...");
                        // Falls back to the position known so far; if that is also null the
                        // request goes out with no coordinates and no state.
                        remoteIntermediateUnlock(booking.id, mDeviceLocation, null);
                    }
                });
            }
        } else {
            // We can do an intermediateUnlock, no strict proximity-check required.
            remoteIntermediateUnlock(booking.id, null, null);
        }
    }

    /**
     * A null location or state simply leaves those parameters out of the request.
     */
    private void remoteIntermediateUnlock(Integer bookingId, Location location, EnumNearVehicleState state) {
        Api.ParamsForIntermediateUnlockBuilder builder = new Api.ParamsForIntermediateUnlockBuilder();
        if (location != null) {
            builder.setClientLat(location.lat);
            builder.setClientLng(location.lng);
        }
        if (state != null) {
            builder.setClientNearVehicle(state);
        }

        Api.getInstance().intermediateUnlock(this, bookingId, builder, new BasicCallback<Booking>(this) {
            @Override
            public void success(Booking resultObject) {
                super.success(resultObject);
                // Same refresh as the lock path, so the replay sent from onOpened uses the booking
                // returned by the server.
                mBooking = resultObject;
                VehicleConnectionHelper.getInstance(IntermediateActionActivity.this, mBooking);
                onOpened();
            }

            @Override
            public void failure(Callback.Error error, JSONObject result) {
                // When ErrorHelper reports the proximity error as handled, neither the base
                // failure handling nor the error dialog runs.
                if (ErrorHelper.handleProximityError(IntermediateActionActivity.this, error, result))
                    return;

                // Logging the failure.
                super.failure(error, result);

                if (mLastBleActionError != null) {
                    // We had an error in connecting, showing the ble-error.
                    showBleActionError(mLastBleActionError);
                } else {
                    // Showing the generic failure message.
                    showErrorState(getString(R.string.intermediate_lock_unlock_error_message));
                }
            }
        });
    }

    /*
     *   Callback-Methods
     */

    @Override
    public void onUpdateCarState(CarState oldState, CarState newState) {
        // Central-lock updates count only while a Bluetooth command is outstanding; an UNLOCKED or
        // LOCKED state arriving at other times is ignored.
        if (mListenForOpenEvent) {
            if (newState.centralLock == EnumLockState.UNLOCKED)
                onOpened();
        }

        if (mListenForCloseEvent) {
            if (newState.centralLock == EnumLockState.LOCKED)
                onClosed();
        }
    }

    @Override
    public void onClientAuthenticationError() {
    }

    @Override
    public void onCarConnectionChanged(VehicleConnectionHelper.ConnectionStatus status) {
        // The fragment mirrors every status change, while only CONNECTED triggers work here.
        if (mConnectionProgressFragment != null)
            mConnectionProgressFragment.switchBluetoothConnectionState(status);

        // Unlock wins if both kinds of pending flag are set. The replay state is sent on every
        // CONNECTED, whether or not an action was pending.
        if (status == VehicleConnectionHelper.ConnectionStatus.CONNECTED) {
            if (mShouldUnlockOnConnect) {
                // At first, wanting to connect was derived from a user-click to unlock.
                // Bluetooth is now connected, doing a new intermediateUnlock().
                intermediateUnlock();
            } else if (mShouldLockOnConnect || mShouldEnableLockableOnConnect) {
                // At first, wanting to connect was derived from a user-click to lock.
                // Bluetooth is now connected, doing a new intermediateLock().
                intermediateLock();
            }
            sendReplayState();
        }
    }

    @Override
    public void onUpdateBikeLockBatteryState(int batteryLevel) {

    }

    @Override
    public void onUpdateBikeLockState(VehicleConnectionHelper.BikeLockState state) {
        // Bike-lock counterpart of onUpdateCarState, adding LOCKABLE for lockable-mode locks; it
        // is passed as not a Bluetooth success, so the manual lockable dialog follows.
        if (mListenForOpenEvent) {
            if (state.equals(VehicleConnectionHelper.BikeLockState.UNLOCKED))
                onOpened();
        }

        if (mListenForCloseEvent) {
            if (state.equals(VehicleConnectionHelper.BikeLockState.LOCKED))
                onClosed();
        }

        if (mListenForLockableEvent) {
            if (state.equals(VehicleConnectionHelper.BikeLockState.LOCKABLE)) {
                onLockableSuccess(false);
            }
        }

        // Cancellation states are shown as errors regardless of the listen flags, and
        // showErrorState then clears those flags.
        if (state.equals(VehicleConnectionHelper.BikeLockState.CANCELED_OPEN_DUE_TO_BLOCKED_BOLT)) {
            showErrorState(getString(R.string.movelo_communicator_open_blocked_bolt_error_message));
        }

        if (state.equals(VehicleConnectionHelper.BikeLockState.CANCELED_CLOSE_DUE_TO_BLOCKED_BOLT)) {
            showErrorState(getString(R.string.movelo_communicator_close_blocked_bolt_error_message));
        }

        if (state.equals(VehicleConnectionHelper.BikeLockState.CANCELED_CLOSE_DUE_TO_MOVEMENT)) {
            showErrorState(getString(R.string.movelo_communicator_close_movement_error_message));
        }

        if (state.equals(VehicleConnectionHelper.BikeLockState.CANCELED_CLOSE_DUE_TO_LOCKABLE_BY_HAND_ONLY)) {
            showErrorState(getString(R.string.return_requirement_central_lock_label));
        }
    }

    /**
     * Stores the error for later remote-failure text. INTERNAL_ERROR runs the active timer's
     * fallback at once: the server call or the generic failure, depending on the timer. Without a
     * timer it shows nothing. Any other error shows its text immediately. Either way the timer is
     * dropped, so later handlers have none to cancel.
     */
    @Override
    public void onBleActionError(VehicleConnectionHelper.EnumBleActionError bleActionError) {
        mLastBleActionError = bleActionError;

        if (bleActionError == VehicleConnectionHelper.EnumBleActionError.INTERNAL_ERROR) {
            // Letting the Watchdog fire right away, so it can fall back to its follow-up action.
            if (mWatchDog != null) {
                mWatchDog.cancel();
                mWatchDog.onReset();
            }
        } else {
            // For everything else, showing an alert dialog.
            if (mWatchDog != null) {
                mWatchDog.cancel();
            }
            showBleActionError(mLastBleActionError);
        }
        mWatchDog = null;
    }

    /*
     *   Events & UI
     */

    private void onClosed() {
        // Clears the lock intent before the replay and success UI, so a later CONNECTED does not
        // repeat the close.
        mShouldLockOnConnect = false;
        mListenForCloseEvent = false;
        sendReplayState();
        showSuccessState();
    }

    private void onOpened() {
        mShouldUnlockOnConnect = false;
        mListenForOpenEvent = false;
        sendReplayState();
        showSuccessState();
    }

    /**
     * True comes from a server-confirmed lock and completes like a close. False, from a LOCKABLE
     * state or a client-error failure, runs the bar to 100 over 500 and shows the manual lockable
     * dialog 500 later. Because mIsActionSucceeded is then false, onProgressCompleted hides the
     * overlay without a success dialog.
     */
    private void onLockableSuccess(boolean bleSuccess) {
        mShouldEnableLockableOnConnect = false;
        mListenForLockableEvent = false;

        if (mWatchDog != null) {
            mWatchDog.cancel();
        }
        mIsActionSucceeded = bleSuccess;

        if (bleSuccess) {
            onClosed();
        } else {
            logConnectionProgress(100, 500);
            new Handler().postDelayed(this::showManualLockableState, 500);
        }
    }

    /**
     * Uses the booking id and car; the replay secret is passed as null when the booking has no
     * deviceData.
     */
    private void sendReplayState() {
        if (mBooking.car != null) {
            String secret = mBooking.deviceData != null ? mBooking.deviceData.replaySecret : null;
            log("🔁 Trying to schedule a generic replay state...");
            mVehicleConnectionHelper.genericReplayState(mBooking.id, mBooking.car, secret, mDeviceLocation);
        }
    }

    /**
     * With the overlay showing, success is signalled by finishing the progress bar; the fragment's
     * onProgressCompleted then hides the overlay and the fade-out ends in showSuccessDialog.
     * Without the overlay the dialog comes at once.
     */
    private void showSuccessState() {
        if (mWatchDog != null)
            mWatchDog.cancel();
        mIsActionSucceeded = true;

        if (mConnectionProgressFrame != null && mConnectionProgressFrame.getVisibility() == View.VISIBLE) {
            logConnectionProgress(100, 500);
        } else {
            showSuccessDialog();
        }
    }

    /**
     * Shows the success-dialog and resets the lock / unlock intent.
     */
    private void showSuccessDialog() {
        // The lock text appears only when lock was intended; anything else, including no intent,
        // gets the unlock text.
        int text = mIsLockIntended ? R.string.vehicle_is_locked_success_text : R.string.vehicle_is_unlocked_success_text;
        AcknowledgementHelper.showSuccessDialog(this, getString(text), null);
        mIsUnlockIntended = false;
        mIsLockIntended = false;
    }

    /**
     * Hides the overlay, shows the alert with an empty title, stops the timer and clears the
     * intent flags, so no pending action is retried on a later connect.
     */
    private void showErrorState(String text) {
        setConnectionLogFailedState();
        AcknowledgementHelper.showAlertDialog(this, "", text);
        if (mWatchDog != null)
            mWatchDog.cancel();
        resetFlags();
    }

    /**
     * Shows either a generic unlock- or a generic lock failure text.
     *
     * Error text will be based on the last intent (lock vs. unlock).
     */
    private void showGenericFailureState() {
        // Unlock is checked first; with neither intent set, the common error text is used.
        if (mIsUnlockIntended) {
            showErrorState(getString(R.string.intermediate_lock_unlock_error_message));
        } else if (mIsLockIntended) {
            showErrorState(getString(R.string.intermediate_lock_lock_error_message));
        } else {
            showErrorState(getString(R.string.common_error_failure_error));
        }
    }

    /**
     * Shows a failure-UI state dependent on the given bleError.
     */
    private void showBleActionError(VehicleConnectionHelper.EnumBleActionError bleError) {
        // The text is built by LanderelConnectionHelper from the error and the booking.
        String errorText = LanderelConnectionHelper.getErrorTextFromBleActionError(this, bleError, mBooking);
        showErrorState(errorText);
    }

    /**
     * Helper that sets all flags to the default (false) state.
     */
    private void resetFlags() {
        // mIsActionSucceeded and mLastBleActionError are not touched here; each new action resets
        // them itself.
        mShouldLockOnConnect = false;
        mShouldUnlockOnConnect = false;
        mShouldEnableLockableOnConnect = false;
        mListenForOpenEvent = false;
        mListenForCloseEvent = false;
        mListenForLockableEvent = false;
        mIsLockIntended = false;
        mIsUnlockIntended = false;
    }

    private void showManualLockableState() {
        if (isFinishing()) {
            // It can happen that we already finished
            // the activity.
            return;
        }

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog);
        // The timeout shown comes from the booking's device data, with 60 used when deviceData or
        // its lockableTimeout is missing; the OK button only dismisses the dialog.
        String message = getString(R.string.booking_intermediate_lockable_state_with_timeout_message, Integer.toString(
                mBooking.deviceData != null && mBooking.deviceData.lockableTimeout != null
                        ? mBooking.deviceData.lockableTimeout
                        : 60));
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.common_ok, null);
        dialogBuilder.show();
    }

    @Override
    void setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "intermediate_action");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onStop; without a car onCreate set up no helper.
        if (mVehicleConnectionHelper != null) mVehicleConnectionHelper.register(this, this, false);
    }

    @Override
    public void onStop() {
        // Unregistering stops helper callbacks while the activity is stopped; pending flags and
        // the timer survive until a later callback, error or timer firing.
        super.onStop();
        if (mVehicleConnectionHelper != null) mVehicleConnectionHelper.unregister(this, this);
    }

    /*
     *   Connection-Progress-Fragment
     */

    private ConnectionProgressFragment.ConnectionProgressListener getConnectionProgressListener() {
        return new ConnectionProgressFragment.ConnectionProgressListener() {
            @Override
            public void onViewReady() {
                // No-Op.
            }

            @Override
            public void onDoneButtonClicked() {
                // No-Op.
            }

            @Override
            public void onProgressCompleted() {
                // Both branches hide the overlay; the outcome only decides whether the fade-out
                // ends in the success dialog.
                if (mIsActionSucceeded) {
                    setConnectionLogSuccessState();
                } else {
                    setConnectionLogFailedState();
                }
            }
        };
    }

    private void logConnectionChange(String connectionTypeText, Drawable icon) {
        if (mConnectionProgressFragment != null) {
            mConnectionProgressFragment.logConnectionChange(connectionTypeText, icon);
        }
    }

    /**
     * Method to change the progress of the ConnectionLog.
     *
     * @param percentage The value to switch to, between 0 and 100.
     * @param duration   The duration of how long it should take to progress to the given percentage.
     */
    private void logConnectionProgress(int percentage, double duration) {
        if (mConnectionProgressFragment != null) {
            mConnectionProgressFragment.logConnectionProgress(percentage, duration);
        }
    }

    private void hideConnectionLogOverlayVisibility() {
        changeConnectionLogOverlayVisibility(false, null);
    }

    /**
     * Toggles / Changes the visibility of the connection-showing-frame.
     *
     * @param show            whether to show or hide the overlay frame.
     * @param intendingToLock whether to write the lock-related text or not.
     */
    private void changeConnectionLogOverlayVisibility(boolean show, Boolean intendingToLock) {
        // A null intendingToLock is passed only when hiding, where it is not read.
        if (mConnectionProgressFrame == null)
            return;

        if (show) {
            // The early return keeps a second click or a remote fallback from restarting the
            // fade-in and the log's start state.
            if (mConnectionProgressFrame.getVisibility() == View.VISIBLE)
                return; // Frame is already visible, no need to change visibility.

            setConnectionLogStartState(intendingToLock);

            // Animating fade-in
            ViewAnimator.animate(mConnectionProgressFrame)
                    .fadeIn()
                    .duration(300)
                    .onStart(() -> mConnectionProgressFrame.setVisibility(View.VISIBLE))
                    .start();
        } else {
            // If the frame is already gone the success dialog is still shown here, so a success is
            // not lost when no fade-out runs.
            if (mConnectionProgressFrame.getVisibility() == View.GONE) {
                if (mIsActionSucceeded)
                    showSuccessDialog();
                return; // Frame is already gone, not animating anything again.
            }

            ViewAnimator.animate(mConnectionProgressFrame)
                    .fadeOut()
                    .duration(300)
                    .onStop(() -> {
                        mConnectionProgressFrame.setVisibility(View.GONE);
                        if (mIsActionSucceeded)
                            showSuccessDialog();
                    })
                    .start();
        }
    }

    /**
     * Sets the start-state of the connection-log.
     *
     * @param intendingToLock whether lock or unlock got intended.
     */
    private void setConnectionLogStartState(boolean intendingToLock) {
        if (mConnectionProgressFragment != null) {
            if (mConnectionProgressFrame.getVisibility() == View.VISIBLE
                    && (mShouldUnlockOnConnect || mShouldLockOnConnect || mShouldEnableLockableOnConnect)) {
                // It already is being displayed, and it already has the intended current start-state, so not
                // changing anything.
            } else {
                mConnectionProgressFragment.setConnectionLogStartState(intendingToLock);
            }
        }
    }

    private void setConnectionLogFailedState() {
        hideConnectionLogOverlayVisibility();
    }

    private void setConnectionLogSuccessState() {
        hideConnectionLogOverlayVisibility();
    }

    /*
     *   Misc
     */

    private void log(String message) {
        // The tag combines the class name and instance hash, so entries from separate activity
        // instances can be told apart.
        HyperLog.i(getClass().getSimpleName() + "#" + this.hashCode(), message);
    }

    @Override
    public void onBackPressed() {
        // Back presses are dropped while an action is running; the close button still finishes
        // through finishActivity.
        if (isBackAllowed())
            super.onBackPressed();
    }

    /**
     * Used for both the close button and the missing-car case in onCreate, each time with the exit
     * transition.
     */
    private void finishActivity() {
        finish();
        overridePendingTransitionExit();
    }

    private boolean isBackAllowed() {
        // If connection-log isn't initialized -> we're still at the menu, allow (standard-) back-press.
        if (mConnectionProgressFrame == null)
            return true;

        // If connection-log is initialized, but not visible -> we're at the menu.
        // If connection-log is initialized AND visible -> an action is in progress, disable back-press capability.
        return mConnectionProgressFrame.getVisibility() == View.GONE;
    }
}
