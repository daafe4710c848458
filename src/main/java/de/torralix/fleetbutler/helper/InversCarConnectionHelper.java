/*
 * Connects to a vehicle over Bluetooth LE on top of VehicleConnectionHelper by driving
 * BluetoothConnectService through intents and local broadcasts. The booking supplies
 * CloudBoxxData, whose drive token controls both the expiry checks and whether connect may start
 * the service. register first clears the permission and location-service hurdles, then delegates
 * to the base class. Commands such as open, close, force disconnect and status request go out as
 * local broadcasts. One receiver maps incoming state and car-status broadcasts onto
 * mBluetoothConnectionState, setConnected and updateCarState. State replays are queued as
 * WorkManager jobs for ReplayCarStateWorker rather than sent directly. connect, disconnect,
 * openCar and closeCar are synchronized on the instance.
 */
package de.torralix.fleetbutler.helper;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.workers.ReplayCarStateWorker;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.Car;
import de.torralix.fleetbutler_sdk.models.CarState;
import de.torralix.fleetbutler_sdk.models.CloudBoxxData;
import de.torralix.fleetbutler_sdk.models.CloudBoxxToken;
import de.torralix.fleetbutler_sdk.models.EnumReplayReason;
import de.torralix.fleetbutler_sdk.models.Location;
import de.torralix.inverscontrol.BluetoothConnectService;
import de.torralix.inverscontrol.BluetoothConnection;
import de.torralix.inverscontrol.InversStateCard;
import de.torralix.inverscontrol.InversStateClosedOpen;
import de.torralix.inverscontrol.InversStateLockedUnlocked;
import de.torralix.inverscontrol.InversStateOffOn;
import de.torralix.inverscontrol.ServicesHelper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class InversCarConnectionHelper extends VehicleConnectionHelper
{
    private final Context mContext;
    /**
     * Replaced on each reloadFromBooking. Its drive token holds the uuid, token, session key and
     * the from/until validity window used below.
     */
    private CloudBoxxData mDeviceData;
    /**
     * Created lazily in initializeReceiver and removed in disconnect; a non-null value means it is
     * registered.
     */
    private BroadcastReceiver mCarBroadcastReceiver;
    /**
     * Kept so that disconnect stops the same service intent that connect started.
     */
    private Intent mDeviceIntent;
    /**
     * This flag and the next make register ask for permission or location services at most once,
     * until a reset through isLocationPermissionNeeded or isLocationServicesNeeded with reset
     * true.
     */
    private boolean mAskedForPermissions;
    private boolean mAskedForLocationServices;
    /**
     * Last state reported by the service or set locally. Anything other than DISCONNECTED blocks a
     * new connect.
     */
    private BluetoothConnection.State mBluetoothConnectionState = BluetoothConnection.State.DISCONNECTED;

    InversCarConnectionHelper(Context context, CloudBoxxData deviceData)
    {
        super(context);
        // Kept for starting the service, sending broadcasts and enqueuing work. deviceData may
        // later be replaced by reloadFromBooking.
        mContext = context;
        mDeviceData = deviceData;
    }

    @Override
    public void reloadFromBooking(Booking booking)
    {
        // A booking without Invers device data is ignored entirely, including the base reload, so
        // the previous device data stays in use.
        if(booking == null || booking.deviceData == null || booking.deviceData.invers == null) return;

        super.reloadFromBooking(booking);

        mDeviceData = booking.deviceData.invers;

        log("Invers device data got reloaded from booking " + booking.id);

        // The Play Services version is only logged, for diagnosis.
        Long playServicesVersion = ContextDataHelper.getDevicePlayServicesVersion(mContext);
        log("Play Services Version: " + (playServicesVersion != null ? Long.toString(playServicesVersion) : "Not found!"));
    }

    @Override
    public boolean isRenewAccessTokenNeeded()
    {
        // A missing token or end time falls back to the current time, which compares as no time
        // remaining. Renewal is then reported as needed.
        Calendar until = mDeviceData.drive != null && mDeviceData.drive.until != null ? mDeviceData.drive.until : Calendar.getInstance();
        long differenceInMinutes = CalendarHelper.getDifferenceInMinutes(Calendar.getInstance(), until);
        return differenceInMinutes < 1;
    }

    @Override
    public boolean isAccessTokenExpired()
    {
        Calendar until = mDeviceData.drive != null && mDeviceData.drive.until != null ? mDeviceData.drive.until : Calendar.getInstance();
        long differenceInMinutes = CalendarHelper.getDifferenceInMinutes(Calendar.getInstance(), until);
        return differenceInMinutes <= 0;
    }

    @Override
    public void register(Context context, VehicleConnectionListener connectionHelper, boolean updateSharedStatus)
    {
        // Without BLE support, registration stops after a log entry and the base register is never
        // called.
        if(!BluetoothConnectService.supportsBLE(context))
        {
            log("BLE is not supported!");
            return;
        }

        // Permission prompts need an Activity. A non-Activity context skips registration
        // altogether, base class included.
        if(context instanceof Activity)
        {
            final Activity activity = (Activity) context;

            if(isLocationPermissionNeeded(activity, false))
            {
                log("Location permission is needed.");
                // Once asked, later calls return without registering until the flags are reset, so
                // repeated register calls do not stack prompts.
                if(mAskedForPermissions) return;

                mAskedForPermissions = true;
                // When no request could be started, registration continues to the
                // location-services check even though the permission is still missing.
                if(requestPermissions(activity))
                {
                    log("Asking for location permission");
                    return;
                }
            }

            if(isLocationServicesNeeded(activity, false))
            {
                log("Enabling location services is needed.");
                if(mAskedForLocationServices) return;

                mAskedForLocationServices = true;
                // Same single-ask pattern as for the permission, applied to enabling the location
                // provider.
                if(requestLocationProvider(activity))
                {
                    log("Asking for enabling location services.");
                    return;
                }
            }

            // The base registration runs only after both checks have passed or could not be
            // requested.
            super.register(context, connectionHelper, updateSharedStatus);
        }
    }

    @Override
    synchronized void connect()
    {
        // The base connect runs first, even when this method aborts below.
        super.connect();

        if(mBluetoothConnectionState != BluetoothConnection.State.DISCONNECTED) // Abort if another connection attempt is in progress
        {
            log("Aborting the connection due to another connection in progress.");
            return;
        }

        CloudBoxxToken token = mDeviceData.drive;

        if(token == null || !CalendarHelper.isWithinRange(Calendar.getInstance(), token.from, token.until)) // Abort if no token available or token expired
        {
            log("Aborting the connection due to null or invalid token.");
            return;
        }

        // Setting CONNECTING before the service starts makes a concurrent connect fail the check
        // above. The receiver is registered before the start so that the service's first
        // broadcasts can reach it.
        mBluetoothConnectionState = BluetoothConnection.State.CONNECTING;
        initializeReceiver(mContext);
        mDeviceIntent = new Intent(mContext, BluetoothConnectService.class);
        // The service receives the drive token's device uuid, token and session key as extras.
        mDeviceIntent.putExtra("device_name", token.uuid);
        mDeviceIntent.putExtra("device_token", token.token);
        mDeviceIntent.putExtra("device_session", token.sessionKey);
        mDeviceIntent.putExtra("timeout", 1800000); // 30 minutes
        // From Android O on, a service started from the background must run in the foreground with
        // a notification. The notification is therefore passed to the service inside the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            mDeviceIntent.putExtra("service_notification", getServiceNotification());
            ContextCompat.startForegroundService(mContext, mDeviceIntent);
        }
        else
        {
            mContext.startService(mDeviceIntent);
        }
    }

    private Notification getServiceNotification()
    {
        // On API 26 and later the notification only appears if this channel id exists.
        return new NotificationCompat.Builder(mContext, "CAR_CONNECTION_NOTIFICATIONS_CHANNEL")
                .setSmallIcon(R.drawable.ic_connection)
                .setContentTitle(mContext.getString(R.string.car_connection_notification_title))
                .setContentText(mContext.getString(R.string.car_connection_notification_connecting_text))
                .build();
    }

    @Override
    synchronized void disconnect()
    {
        super.disconnect();

        // Force disconnect the bluetooth service
        final Intent intent = new Intent("de.torralix.inverscontrol.ACTION_FORCE_DISCONNECT");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        // The service is stopped only when connect's intent is still held and the service is
        // running in the foreground. Clearing the intent keeps a second disconnect from stopping
        // it again.
        if(mDeviceIntent != null && ServicesHelper.isServiceRunningInForeground(mContext, BluetoothConnectService.class))
        {
            mContext.stopService(mDeviceIntent);
            mDeviceIntent = null;
        }

        if(mCarBroadcastReceiver != null)
        {
            // After unregistering, no state broadcasts reach this helper; the next connect creates
            // a new receiver.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCarBroadcastReceiver);
            mCarBroadcastReceiver = null;
        }

        // Reset last so that connect may start again. Listeners are told DISCONNECTED even if
        // nothing was connected.
        mBluetoothConnectionState = BluetoothConnection.State.DISCONNECTED;
        setConnected(ConnectionStatus.DISCONNECTED);
    }

    @Override
    public boolean isAbleToConnect(Context context)
    {
        // Reflects BLE hardware support only; permissions and location services are checked
        // separately by register.
        return BluetoothConnectService.supportsBLE(context);
    }

    @Override
    public boolean isLocationPermissionNeeded(Activity activity, boolean reset)
    {
        if(LocationManagerHelper.isLocationPermissionNeeded(activity))
        {
            // A reset clears both latches, not just the permission one, so the next register may
            // ask for both again.
            if(reset)
            {
                mAskedForPermissions = false;
                mAskedForLocationServices = false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isLocationServicesNeeded(Activity activity, boolean reset)
    {
        if(isLocationProviderNeeded(activity))
        {
            // Same reset of both latches as in isLocationPermissionNeeded.
            if(reset)
            {
                mAskedForPermissions = false;
                mAskedForLocationServices = false;
            }
            return true;
        }
        return false;
    }

    //region Lock State
    @Override
    public synchronized void openCar(Context context)
    {
        // After the base call, the open command is broadcast to the service. Its effect comes back
        // as a status broadcast handled by the receiver.
        super.openCar(context);

        Intent intent = new Intent("de.torralix.inverscontrol.ACTION_CAR_COMMAND_OPEN");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        log("Unlock Vehicle");
    }

    @Override
    public synchronized void closeCar(Context context, boolean requestLock)
    {
        super.closeCar(context, requestLock);
        // Lock counterpart of openCar. requestLock is only passed on to the base class.
        Intent intent = new Intent("de.torralix.inverscontrol.ACTION_CAR_COMMAND_CLOSE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        log("Lock Vehicle");
    }
    //endregion

    //region Replay
    @Override
    public void startReplayState(Integer bookingId, Car car, String secret, Location location)
    {
        // Start and end replays send the same reason and pass no location. Only genericReplayState
        // forwards one.
        replayState(bookingId, car, EnumReplayReason.CENTRAL_LOCK_AND_IMMOBILIZER_CHANGED, secret, null);
    }

    @Override
    public void endReplayState(Integer bookingId, Car car, String secret, Location location)
    {
        replayState(bookingId, car, EnumReplayReason.CENTRAL_LOCK_AND_IMMOBILIZER_CHANGED, secret, null);
    }

    @Override
    public void genericReplayState(Integer bookingId, Car car, String secret, Location location)
    {
        replayState(bookingId, car, EnumReplayReason.GENERIC_UPDATE, secret, location);
    }

    @Override
    protected void replayState(Integer bookingId, Car car, EnumReplayReason replayReason, String secret, Location location)
    {
        // Without a car id nothing is queued. The car id is the only mandatory worker input.
        if(car.id == null)
        {
            log("❗ Scheduling replay state canceled: BookingId is null");
            return;
        }
        Data.Builder data = new Data.Builder()
                .putInt("ARGUMENT_CAR_ID_INTEGER", car.id);

        // The booking id is optional and is left out of the input when it is null.
        if(bookingId != null) data.putInt("ARGUMENT_BOOKING_ID_INTEGER", bookingId);

        // The timestamp records the scheduling time, which is at least the 2-second delay before
        // the worker runs.
        data.putLong("ARGUMENT_TIMESTAMP", Calendar.getInstance().getTimeInMillis());
        data.putString("ARGUMENT_REPLAY_REASON_STRING", replayReason.toString());
        data.putString("ARGUMENT_REPLAY_SECRET", secret);
        // mCarState is serialized now, so the worker replays the state as of this call even if
        // later updates arrive.
        data.putString("ARGUMENT_CAR_STATE_JSON", mCarState.toJSON());

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();

        // Each call enqueues a separate, non-unique request that waits for network and 2 seconds.
        // Repeated calls therefore queue repeated replays.
        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(ReplayCarStateWorker.class)
                .setInputData(data.build())
                .setConstraints(constraints)
                .setInitialDelay(2, TimeUnit.SECONDS)
                .build();
        log("🔁 Replay state scheduled for: " + replayReason.toString());

        WorkManager.getInstance(mContext).enqueue(worker);
    }
    //endregion

    //region Receiver
    private void initializeReceiver(Context context)
    {
        // An existing receiver is kept, so repeated connects do not register a second one.
        if(mCarBroadcastReceiver != null) return;

        mCarBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Each action is checked on its own; any one intent carries a single action, so
                // only one branch runs.
                if("de.torralix.inverscontrol.ACTION_CAR_STATUS_UPDATED".equals(intent.getAction()))
                {
                    updateCarState(intent.getExtras());
                }
                if("de.torralix.inverscontrol.ACTION_STATE_CHANGED".equals(intent.getAction()))
                {
                    updateConnection(intent.getExtras());
                }
                if("de.torralix.inverscontrol.ACTION_SCAN_TIMEOUT".equals(intent.getAction()))
                {
                    // A scan timeout resets the state to DISCONNECTED so that a new connect is
                    // allowed.
                    mBluetoothConnectionState = BluetoothConnection.State.DISCONNECTED;
                    setConnected(ConnectionStatus.DISCONNECTED);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("de.torralix.inverscontrol.ACTION_STATE_CHANGED");
        filter.addAction("de.torralix.inverscontrol.ACTION_CAR_STATUS_UPDATED");
        filter.addAction("de.torralix.inverscontrol.ACTION_SCAN_TIMEOUT");
        LocalBroadcastManager.getInstance(context).registerReceiver(mCarBroadcastReceiver, filter);

        // Asks the service for its current status right away, so state arrives without waiting for
        // a change.
        Intent intent = new Intent("de.torralix.inverscontrol.ACTION_GET_STATUS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void updateConnection(Bundle extras)
    {
        if(extras == null) return;

        BluetoothConnection.State connectionState = (BluetoothConnection.State) extras.getSerializable("state");

        // A bundle without a "state" value leaves the connection state unchanged.
        if(connectionState == null) return;

        mBluetoothConnectionState = connectionState;

        ConnectionStatus connectionStatus;
        // CONNECTING and CONNECTED map one to one. Every other service state becomes DISCONNECTED.
        switch (mBluetoothConnectionState)
        {
            case CONNECTING:
                connectionStatus = ConnectionStatus.CONNECTING;
                break;
            case CONNECTED:
                connectionStatus = ConnectionStatus.CONNECTED;
                break;
            default:
                connectionStatus = ConnectionStatus.DISCONNECTED;
        }
        setConnected(connectionStatus);
    }

    private void updateCarState(Bundle extras)
    {
        if(extras == null) return;

        // A fresh CarState is built each time with a non-null location. Keys missing from the
        // broadcast keep CarState's defaults.
        final CarState carState = new CarState();
        carState.location = new Location();

        if(extras.containsKey("car_fuel_level")) carState.fuel = extras.getInt("car_fuel_level");
        if(extras.containsKey("car_mileage")) carState.mileage = extras.getFloat("car_mileage");
        if(extras.containsKey("immobilizer")) carState.immobilizer = InversStateConverter.convertLockState((InversStateLockedUnlocked) extras.getSerializable("immobilizer"));
        if(extras.containsKey("central_lock")) carState.centralLock = InversStateConverter.convertLockState((InversStateLockedUnlocked) extras.getSerializable("central_lock"));
        if(extras.containsKey("handbrake")) carState.handbrake = InversStateConverter.convertLockState((InversStateLockedUnlocked) extras.getSerializable("handbrake"));
        if(extras.containsKey("ev_charging")) carState.evCharging = InversStateConverter.convertOnOffState((InversStateOffOn) extras.getSerializable("ev_charging"));
        if(extras.containsKey("doors")) carState.doors = InversStateConverter.convertClosedOpenState((InversStateClosedOpen) extras.getSerializable("doors"));
        if(extras.containsKey("ignition")) carState.ignition = InversStateConverter.convertOnOffState((InversStateOffOn) extras.getSerializable("ignition"));
        if(extras.containsKey("lights")) carState.lights = InversStateConverter.convertOnOffState((InversStateOffOn) extras.getSerializable("lights"));
        // The service's card numbering maps with an offset: card_1 feeds keyfob, card_2 feeds
        // card1 and card_3 feeds card2.
        if(extras.containsKey("card_1")) carState.keyfob = InversStateConverter.convertInOutState((InversStateCard) extras.getSerializable("card_1"));
        if(extras.containsKey("card_2")) carState.card1 = InversStateConverter.convertInOutState((InversStateCard) extras.getSerializable("card_2"));
        if(extras.containsKey("card_3")) carState.card2 = InversStateConverter.convertInOutState((InversStateCard) extras.getSerializable("card_3"));
        if(extras.containsKey("car_speed")) carState.speed = extras.getInt("car_speed");

        if(extras.containsKey("lat")) carState.location.lat = extras.getFloat("lat");
        if(extras.containsKey("lng")) carState.location.lng = extras.getFloat("lng");

        // Stamped with the time of receipt, then handed to the base class's updateCarState.
        carState.updatedAt = Calendar.getInstance();
        updateCarState(carState, true);
    }
    //endregion
}
