/*
 * Keeps one process-wide helper for the current booking and hands out the subclass that matches
 * the booking's device data. getInstance(context, booking) replaces the static instance when the
 * booking id changes or only a placeholder exists. It disconnects the old helper first, then
 * pushes the booking and its server car state into the current one. Screens register listeners,
 * which start connect(). Subclasses report progress through setConnected, updateCarState and the
 * error hooks, which notify copies of the listener list. Connection status, last booking id and
 * device data are static, so they outlive the instance that set them, and a system notification
 * mirrors the connection status.
 */
package de.torralix.fleetbutler.helper;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import com.hypertrack.hyperlog.HyperLog;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.Car;
import de.torralix.fleetbutler_sdk.models.CarState;
import de.torralix.fleetbutler_sdk.models.DeviceData;
import de.torralix.fleetbutler_sdk.models.EnumExchangeType;
import de.torralix.fleetbutler_sdk.models.EnumReplayReason;
import de.torralix.fleetbutler_sdk.models.Location;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Base for every vehicle kind: lifecycle methods here only record analytics and log, and the
 * capability queries return fixed defaults, mostly false, that subclasses can override.
 */
public abstract class VehicleConnectionHelper {

    /**
     * One notification id shared by the connected and connecting notices, so each notify replaces
     * the one shown before and cancel removes whichever is visible.
     */
    private static final int NOTIFICATION_CONNECTION = 1;
    /**
     * Replaced only inside getInstance(context, booking), which always leaves it non-null;
     * getInstance() may still return null based on the status.
     */
    private static VehicleConnectionHelper instance;
    /**
     * Stored statically in mConnectionStatus; only CONNECTED and CONNECTING make getInstance()
     * return the helper.
     */
    public enum ConnectionStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Selects icon and strings in setNotification; setConnected always passes CAR.
     */
    public enum EnumVehicleType {
        CAR,
        BIKE
    }

    /**
     * Static, so the booking-change check in getInstance compares against the last booking seen by
     * any instance; reloadFromBooking also moves it.
     */
    private static Integer lastBookingId;
    /**
     * Device data of the last booking that caused a new helper to be built; the three capability
     * flags near the end read this, not the booking field.
     */
    private static DeviceData mLastDeviceData;
    /**
     * Left unchanged when a new booking has no car; used only in the connect log line.
     */
    private static String mLastVehicleLicense;
    /** Notified over copies: a listener may unregister in its callback (EndBookingActivity.onClosed). */
    final ArrayList<VehicleConnectionListener> mListeners = new ArrayList<>();
    /**
     * Static, so getInstance(), isConnected() and isDisconnected() report the last status set by
     * any instance, including one that has since been replaced.
     */
    private static ConnectionStatus mConnectionStatus = ConnectionStatus.DISCONNECTED;
    /**
     * Merged state; updateCarState overwrites only the fields that arrive non-null, so older
     * values persist between updates.
     */
    CarState mCarState = new CarState();
    /**
     * Set from isAutoConnectNeeded() in connect() and cleared in disconnect(); setConnected
     * reconnects only while it is true.
     */
    private boolean mAutoConnect = false;
    protected Booking booking;
    /**
     * Weak reference to the application context; each user checks it for null and skips its work,
     * or reports CANCELED, once it has been cleared.
     */
    private final WeakReference<Context> mContext;

    /**
     * Receives status from setConnected, merged state from updateCarState, and errors from
     * onClientAuthenticationError and onBleActionError.
     */
    public interface VehicleConnectionListener {
        void onCarConnectionChanged(ConnectionStatus status);
        void onClientAuthenticationError();
        void onBleActionError(EnumBleActionError actionError);
        void onUpdateCarState(CarState carState, CarState updateCarState);
        void onUpdateBikeLockState(BikeLockState bikeLockState);
        void onUpdateBikeLockBatteryState(int percentage);
    }

    /**
     * Result of renewAccessToken; onSuccess gets the booking only after it has been reloaded into
     * this helper.
     */
    public interface RenewAccessTokenListener {

        void onSuccess(Booking booking);

        void onFailure(Callback.Error error);
    }

    public interface ReadCarStateListener {

        void onReadCarState(CarState carState);
    }

    /**
     * Holds only the application context, so the long-lived static instance keeps no activity
     * alive.
     */
    VehicleConnectionHelper(Context context) {
        mContext = new WeakReference<>(context.getApplicationContext());
    }

    /**
     * Returns the helper for this booking. A booking missing its id or device data always yields a
     * fresh placeholder and disconnects the previous helper. Otherwise a new helper is built only
     * when the id differs from lastBookingId or the current one is a placeholder. The first
     * non-null device field, in the order below, picks the class: data with both invers and movelo
     * set gives the Invers helper. Booking and car state are applied on every call, even when the
     * instance is reused.
     */
    public static synchronized VehicleConnectionHelper getInstance(Context context, Booking booking) {
        context = context.getApplicationContext();
        //check if booking, its id and deviceData exist
        if (booking == null || booking.deviceData == null || booking.id == null) {
            if (instance != null) {
                instance.disconnect();
            }
            instance = new NullCarConnectionHelper(context);
            return instance;
        }
        //if instance not set at all, create dummy instance
        if (instance == null) {
            // A placeholder here makes the instanceof test below true, so the first real booking
            // always builds its helper.
            instance = new NullCarConnectionHelper(context);
        }

        //if booking changed or only a dummy instance exists, create new instance
        if (!booking.id.equals(lastBookingId) ||
                instance instanceof NullCarConnectionHelper) {
            lastBookingId = booking.id;
            mLastDeviceData = booking.deviceData;
            if (booking.car != null) {
                mLastVehicleLicense = booking.car.license;
            }

            // The old helper disconnects before it is replaced, which clears its auto-connect so a
            // later DISCONNECTED status cannot make it reconnect.
            if (instance != null) {
                instance.disconnect();
            }

            if (booking.deviceData.demo != null) {
                instance = new DemoCarConnectionHelper(context, booking.deviceData.demo);
            } else if (booking.deviceData.invers != null) {
                instance = new InversCarConnectionHelper(context, booking.deviceData.invers);
            } else if (booking.deviceData.movelo != null) {
                instance = new ILockItV1ConnectionHelper(context, booking.deviceData.movelo);
            } else if (booking.deviceData.iLockItV2 != null) {
                instance = new ILockItV2ConnectionHelper(context, booking.deviceData.iLockItV2);
            } else if (booking.deviceData.omniBike != null) {
                instance = new OmniLockConnectionHelper(context, booking.deviceData.omniBike);
            } else if (booking.deviceData.axaLock != null) {
                instance = new AxaLockConnectionHelper(context, booking.deviceData.axaLock);
            } else if (booking.deviceData.otaKeysCsm != null) {
                instance = new OTAKeysConnectionHelper(context, booking.deviceData.otaKeysCsm);
            } else if (booking.deviceData.landerel != null) {
            	instance = new LanderelConnectionHelper(context, booking.deviceData.landerel);
            } else if (booking.car != null && booking.car.exchangeType == EnumExchangeType.EGO_MOVEMENT) {
                instance = new EgoBikeConnectionHelper(context);
            } else {
                instance = new NullCarConnectionHelper(context);
            }
        }

        // Runs for reused instances too, so a refreshed booking's car state is merged in on each
        // call.
        instance.setBooking(booking);
        instance.setCarState(booking.carState);

        return instance;
    }

    /**
     * Returns the current helper only while the shared status is CONNECTED or CONNECTING,
     * otherwise null, so callers must handle null.
     */
    public static synchronized VehicleConnectionHelper getInstance() {
        if (mConnectionStatus == ConnectionStatus.CONNECTED ||
                mConnectionStatus == ConnectionStatus.CONNECTING) {
            return instance;
        } else {
            return null;
        }
    }

    /**
     * With keepOtherListener false, all earlier listeners are dropped first. connect() runs only
     * when the listener is newly added, so registering the same listener twice starts only one
     * connection attempt.
     */
    public synchronized void register(Context context, VehicleConnectionListener listener, boolean keepOtherListener) {
        if (!keepOtherListener) {
            //clear listeners to avoid errors on changing cars
            mListeners.clear();
        }
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            connect();
        }
    }

    /**
     * Removing the last listener disconnects; removing a listener that was not registered also
     * disconnects if the list is already empty.
     */
    public synchronized void unregister(Context context, VehicleConnectionListener listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            disconnect();
        }
    }

    /**
     * Base step that subclasses extend: it records whether to reconnect automatically, logs an
     * analytics event and writes the vehicle license to the log.
     */
    synchronized void connect() {
        mAutoConnect = isAutoConnectNeeded();
        Context context = mContext.get();
        if (context != null) {
            AnalyticsHelper.vehicleCommunication(context, this.getClass(), "connect");
        }
        log(String.format(Locale.getDefault(), "Starting connection process to vehicle %s",
                mLastVehicleLicense));
    }

    /**
     * Clearing mAutoConnect first keeps setConnected from reconnecting when the DISCONNECTED
     * status arrives afterwards.
     */
    synchronized void disconnect() {
        mAutoConnect = false;
        Context context = mContext.get();
        if (context != null) {
            AnalyticsHelper.vehicleCommunication(context, this.getClass(), "disconnect");
        }
    }

    /**
     * Base versions of the three commands only record an analytics event with the command name.
     */
    public synchronized void openCar(Context context) {
        AnalyticsHelper.vehicleCommunication(context, this.getClass(), "open");
    }

    public synchronized void closeCar(Context context, boolean skipMovementCheck) {
        AnalyticsHelper.vehicleCommunication(context, this.getClass(), "close");
    }

    public synchronized void enableLockableMode(Context context) {
        AnalyticsHelper.vehicleCommunication(context, this.getClass(), "enable lockable");
    }

    /**
     * Stores the shared status and shows or cancels the connected notification on every call.
     * Analytics are logged only on a real change, but listeners are told every time, even when the
     * status repeats. Example: DISCONNECTED arriving while auto-connect is on and one listener
     * remains calls connect() again.
     */
    void setConnected(ConnectionStatus status) {
        boolean isChanged = mConnectionStatus != status;
        mConnectionStatus = status;
        setNotification(isConnected(), EnumVehicleType.CAR);
        if (isChanged) {
            Context context = mContext.get();
            if (context != null) {
                AnalyticsHelper.vehicleCommunication(context, this.getClass(), mConnectionStatus.name());
            }
        }
        for (VehicleConnectionListener listener : new ArrayList<>(mListeners)) {
            listener.onCarConnectionChanged(status);
        }

        // Checked after the listeners have run, so a listener that unregisters in its callback can
        // prevent the reconnect.
        if (mAutoConnect && status == ConnectionStatus.DISCONNECTED &&
                !mListeners.isEmpty()) {
            //auto reconnect if listeners are still there
            connect();
        }
    }

    /**
     * Provides information about connection status to vehicle.
     *
     * @return <code>true</code> if library is connected to car,
     * <code>false</code> otherwise
     */
    public boolean isConnected() {
        return mConnectionStatus == ConnectionStatus.CONNECTED;
    }

    public boolean isDisconnected() {
        return mConnectionStatus == ConnectionStatus.DISCONNECTED;
    }
    /**
     * Provides information if vehicle might need to be locked manually.
     *
     * @return <code>true</code> in case the alert should be displayed that will need to be closed
     * <code>false</code> otherwise
     */
    public boolean isOnlyManualLockable() {
        // Default for vehicles that need no manual locking alert; overriding classes return their
        // own answer.
        return false;
    }

    /**
     * Provides information if it is possible to execute the lockable action / scenario
     *
     * @return <code>true</code> or <code>false</code>
     */
    public boolean isSupportingLockableState() {
        return false;
    }

    private void setBooking(Booking booking) {
        this.booking = booking;
    }

    /**
     * Sets the light consolidated car state as provided by server or previous ble read
     *
     * @param carState original car state
     */
    private void setCarState(CarState carState) {
        // A missing server state becomes an empty one, so listeners are still notified with the
        // current merged state.
        if (carState == null) {
            carState = new CarState();
        }
        // Marked as not original, so listeners receive an empty change object and no generic
        // replay is requested.
        updateCarState(carState, false);
    }

    /**
     * Returns the consolidated car state from ble read process
     *
     * @return imported car state until ble read process is finished
     */
    public CarState getCarState() {
        return mCarState;
    }

    /**
     * Passes the consolidated car state to the given listener
     *
     * @param readCarStateListener that gets the consolidated car state
     */
    public void getCarState(ReadCarStateListener readCarStateListener) {
        // Answers synchronously with the current merged state; no read process is started here.
        readCarStateListener.onReadCarState(mCarState);
    }

    /**
     * Default when the vehicle has no bike lock state to report.
     */
    public BikeLockState getBikeLockState() {
        return BikeLockState.UNKNOWN;
    }

    /**
     * Internal method to update car status (i.e. fuel)
     * !!do not change to public!!
     *
     * @param carState the new car state object
     */
    void updateCarState(CarState carState, boolean isOriginalCarState) {
        // Merges field by field: a null field in the update keeps the stored value, so a partial
        // update from one source cannot erase data from another. Example: an update with only fuel
        // set changes fuel and leaves mileage, doors and location as they were. A null update
        // returns without notifying anyone.
        if (carState == null) {
            return;
        }

        //update fuel
        if (carState.fuel != null) {
            mCarState.fuel = carState.fuel;
        }

        //update km
        if (carState.mileage != null) {
            mCarState.mileage = carState.mileage;
        }

        //update immobilizer
        if (carState.immobilizer != null) {
            mCarState.immobilizer = carState.immobilizer;
        }

        //update centralLock
        if (carState.centralLock != null) {
            mCarState.centralLock = carState.centralLock;
        }

        //update handbrake
        if (carState.handbrake != null) {
            mCarState.handbrake = carState.handbrake;
        }

        //update charging
        if (carState.evCharging != null) {
            mCarState.evCharging = carState.evCharging;
        }

        //update doors
        if (carState.doors != null) {
            mCarState.doors = carState.doors;
        }

        //update ignition
        if (carState.ignition != null) {
            mCarState.ignition = carState.ignition;
        }

        //update lights
        if (carState.lights != null) {
            mCarState.lights = carState.lights;
        }

        //update keyfob
        if (carState.keyfob != null) {
            mCarState.keyfob = carState.keyfob;
        }

        //update card1
        if (carState.card1 != null) {
            mCarState.card1 = carState.card1;
        }

        //update card2
        if (carState.card2 != null) {
            mCarState.card2 = carState.card2;
        }

        //update speed
        if (carState.speed != null) {
            mCarState.speed = carState.speed;
        }

        //update location
        if (carState.location != null) {
            // Location is merged per coordinate, and a new Location is created only when none is
            // stored; an update with only lat keeps the stored lng.
            if (mCarState.location == null) {
                mCarState.location = new Location();
            }
            if (carState.location.lat != null) {
                mCarState.location.lat = carState.location.lat;
            }
            if (carState.location.lng != null) {
                mCarState.location.lng = carState.location.lng;
            }
        }

        // Reassigning the local parameter happens after the merge, so listeners see the real
        // update as the second argument only for original states and an empty CarState otherwise.
        if (!isOriginalCarState) {
            carState = new CarState();
        }

        for (VehicleConnectionListener listener : new ArrayList<>(mListeners)) {
            listener.onUpdateCarState(mCarState, carState);
        }

        // A replay is requested only for original updates, only when the subclass asks for it, and
        // only when the booking has a car; the replay secret may be null and no location is
        // passed.
        if (isGenericReplayStateOnStateUpdateRequired() &&
                isOriginalCarState && booking != null &&
                booking.car != null) {
            String replaySecret = null;
            if (booking.deviceData != null) {
                replaySecret = booking.deviceData.replaySecret;
            }
            genericReplayState(booking.id, booking.car, replaySecret, null);
        }
    }

    void onClientAuthenticationError() {
        for (VehicleConnectionListener listener : new ArrayList<>(mListeners)) {
            listener.onClientAuthenticationError();
        }
    }

    void onBleActionError(EnumBleActionError actionError) {
        for (VehicleConnectionListener listener : new ArrayList<>(mListeners)) {
            listener.onBleActionError(actionError);
        }
    }

    /**
     * Asynchronous method to replay a Ble read process in background
     *
     * @param bookingId    booking id
     * @param car          car object
     * @param reason       reason for replay
     * @param replaySecret replay secret some vehicles need to get access allowed
     * @param location     given location if available
     */
    protected abstract void replayState(Integer bookingId, Car car, EnumReplayReason reason,
                                        String replaySecret, Location location);

    /**
     * Asynchronous method to start a Ble read process in background
     *
     * @param bookingId    booking id
     * @param car          car object
     * @param replaySecret replay secret some vehicles need to get access allowed
     * @param location     given location if available
     */
    public abstract void startReplayState(Integer bookingId, Car car, String replaySecret,
                                          Location location);

    /**
     * Asynchronous method to stop a Ble read process in background
     *
     * @param bookingId    booking id
     * @param car          car object
     * @param replaySecret replay secret some vehicles need to get access allowed
     * @param location     given location if available
     */
    public abstract void endReplayState(Integer bookingId, Car car, String replaySecret,
                                        Location location);

    /**
     * Triggers a Ble read process in background that is replayed delayed
     *
     * @param bookingId    booking id
     * @param car          car object
     * @param replaySecret replay secret some vehicles need to get access allowed
     * @param location     given location if available
     */
    public abstract void genericReplayState(Integer bookingId, Car car, String replaySecret,
                                            Location location);

    /**
     * Swaps in the booking and moves lastBookingId to its id, so a later getInstance call with
     * this booking keeps this helper instead of building a new one. mLastDeviceData is left as it
     * was, and null is ignored.
     */
    public void reloadFromBooking(Booking updatedBooking) {
        if (updatedBooking != null) {
            setBooking(updatedBooking);
            lastBookingId = updatedBooking.id;
        }
    }

    /**
     * Asynchronous method to renew access token in case it expired
     *
     * @param bookingId booking id to renew access token for
     */
    public void renewAccessToken(Integer bookingId, RenewAccessTokenListener listener) {
        // A null id returns without calling the listener at all.
        if (bookingId == null) {
            return;
        }
        Context context = mContext.get();
        // With the context gone, the listener gets CANCELED immediately and no request is sent.
        if (context == null) {
            listener.onFailure(Callback.Error.CANCELED);
            return;
        }
        Api.getInstance().renewCarAccessToken(context, bookingId, new BasicCallback<Booking>(context) {
            @Override
            public void success(Booking updatedBooking) {
                super.success(updatedBooking);
                // The helper adopts the renewed booking before the listener sees it, so the
                // listener can read the new state from this helper.
                reloadFromBooking(updatedBooking);
                listener.onSuccess(updatedBooking);
            }

            @Override
            public void failure(Callback.Error error, JSONObject responseJSON) {
                super.failure(error, responseJSON);
                listener.onFailure(error);
            }
        });
    }

    public boolean isAccessTokenExpired() {
        return false;
    }

    public boolean isRenewAccessTokenNeeded() {
        return false;
    }

    public boolean isAbleToConnect(Context context) {
        return true;
    }

    /**
     * connect() copies this into mAutoConnect; the default true means helpers reconnect after a
     * drop while listeners remain.
     */
    public boolean isAutoConnectNeeded() {
        return true;
    }

    public boolean isClientAuthenticationRequired() {
        return false;
    }

    public boolean isLocationPermissionNeeded(Activity activity, boolean considerBackgroundLocation) {
        return false;
    }

    public boolean isLocationServicesNeeded(Activity activity, boolean ignoreEnabledStatus) {
        return false;
    }

    static boolean requestLocationProvider(Activity activity) {
        return LocationManagerHelper.requestLocationProvider(activity);
    }

    static boolean requestPermissions(Activity activity) {
        return LocationManagerHelper.requestPermissions(activity);
    }

    public boolean isGenericReplayStateOnStateUpdateRequired() {
        return false;
    }

    /**
     * Picks the icon and strings by vehicle type; both types use the same title and text and
     * differ only in icon. Without a context nothing is shown or canceled.
     */
    protected void setNotification(boolean showConnectedNotification, EnumVehicleType vehicleType) {
        String title = "";
        String text = "";
        int resId = 0;
        Context context = mContext.get();
        if (context == null) {
            return;
        }
        switch (vehicleType) {
            case CAR:
                resId = R.drawable.ic_vehicle;
                title = context.getString(R.string.car_connection_notification_title);
                text = context.getString(R.string.car_connection_notification_connected_text);
                break;
            case BIKE:
                resId = R.drawable.ic_bike;
                title = context.getString(R.string.car_connection_notification_title);
                text = context.getString(R.string.car_connection_notification_connected_text);
                break;
        }
        handleNotification(showConnectedNotification, resId, title, text);
    }

    /**
     * Always shows, and it replaces the connected notice because both use the same id.
     */
    void setConnectingNotification() {
        int resId = 0;
        String title = "";
        String text = "";
        Context context = mContext.get();
        if (context == null) {
            return;
        }
        resId = R.drawable.ic_connection;
        title = context.getString(R.string.car_connection_notification_title);
        text = context.getString(R.string.car_connection_notification_connecting_text);
        handleNotification(true, resId, title, text);
    }

    /**
     * Posts to the fixed channel id or cancels by NOTIFICATION_CONNECTION; without a
     * NotificationManager it returns silently.
     */
    private void handleNotification(boolean showNotification, int resId, String title, String text) {
        Context context = mContext.get();
        if (context == null) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        if (notificationManager == null) {
            return;
        }
        if (showNotification) {
            // On Android 8 and later a channel with this id must already exist for the notice to
            // appear.
            notificationManager.notify(NOTIFICATION_CONNECTION, new NotificationCompat.Builder(
                    context, "CAR_CONNECTION_NOTIFICATIONS_CHANNEL")
                    .setSmallIcon(resId)
                    .setContentTitle(title)
                    .setContentText(text).build());
        } else {
            notificationManager.cancel(NOTIFICATION_CONNECTION);
        }
    }

    protected void log(String message) {
        // The tag carries the class name and hash code, so log lines from an old and a new helper
        // instance can be told apart.
        HyperLog.i(getClass().getSimpleName() + "#" +
                this.hashCode(), message);
    }

    /**
     * Values are in milliseconds, 30 seconds without internet and 10 seconds with it;
     * getWatchDogTimeout chooses between them.
     */
    protected int notConnectedToInternetTimeoutValue() {
        return 30 * 1000;
    }

    protected int connectedToInternetTimeoutValue() {
        return 10 * 1000;
    }

    static boolean supportsBLE(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    static boolean isLocationProviderNeeded(Activity activity) {
        return LocationManagerHelper.isLocationProviderNeeded(activity);
    }

    /**
     * Reads the static device data of the last booking that built a helper; no data or a null flag
     * gives false. The next two flags follow the same rule.
     */
    public boolean isClientOnlyLocationReadingRequired() {
        if (mLastDeviceData != null &&
                mLastDeviceData.requiresClientLocation != null) {
            return mLastDeviceData.requiresClientLocation;
        } else {
            return false;
        }
    }

    public boolean isForceReturnSupported() {
        if (mLastDeviceData != null &&
                mLastDeviceData.allowIgnoreReturnRequirements != null) {
            return mLastDeviceData.allowIgnoreReturnRequirements;
        } else {
            return false;
        }
    }

    public boolean isManualProcessToLockRequired() {
        if (mLastDeviceData != null &&
                mLastDeviceData.requiresManualProcessToLock != null) {
            return mLastDeviceData.requiresManualProcessToLock;
        } else {
            return false;
        }
    }

    /**
     * Without a context the longer offline timeout is used.
     */
    public int getWatchDogTimeout() {
        Context context = mContext.get();
        if (context != null && ConnectivityHelper.isConnectedToInternet(context)) {
            return connectedToInternetTimeoutValue();
        }
        return notConnectedToInternetTimeoutValue();
    }

    /**
     * Passed to listeners through onBleActionError.
     */
    public enum EnumBleActionError {
        IGNITION_IS_ON,
        KEYFOB_IS_OUT,
        CARD_1_IS_OUT,
        CARD_2_IS_OUT,
        CHARGE_CABLE_IS_OUT,
        KEY_REMOVED_ONCE,
        INTERNAL_ERROR
    }

    public enum BikeLockState {
        UNLOCKED,
        LOCKED,
        LOCKABLE,
        CANCELED_CLOSE_DUE_TO_MOVEMENT,
        CANCELED_OPEN_DUE_TO_BLOCKED_BOLT,
        CANCELED_CLOSE_DUE_TO_BLOCKED_BOLT,
        CANCELED_CLOSE_DUE_TO_LOCKABLE_BY_HAND_ONLY,
        UNKNOWN
    }
}
