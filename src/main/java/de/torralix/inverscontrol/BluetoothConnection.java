/*
 * Keeps one Bluetooth LE GATT link to a car's box and turns its traffic into events. connect opens
 * the link, and the GATT callbacks then run a fixed chain. They discover services and turn on
 * indications for five information characteristics, one descriptor write at a time. Next they
 * write the token chunks one write at a time, and after a delay they report CONNECTED. Later
 * changes on the authentication characteristic store the newest challenge, which sendCommand needs
 * along with the session bytes. Every other change is parsed into a Bundle of car status. Each
 * state change and status update reaches the listener's onAction.
 */
package de.torralix.inverscontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.hypertrack.hyperlog.HyperLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class BluetoothConnection {

    private static final String TAG = "BluetoothConnection";
    /**
     * Passed to connectGatt; false asks Android for a direct connection attempt instead of waiting
     * in the background for the device to appear.
     */
    private static final boolean AUTO_CONNECT = false;
    /**
     * In milliseconds; onAuthenticated waits this plus 50, so 1050 ms, before reporting CONNECTED.
     */
    private static final int AUTHENTICATION_BACKOFF_TIME = 1000;

    public static final String RESULT_EXTRA_STATE = "state";
    public static final String RESULT_EXTRA_CAR_SPEED = "car_speed";
    public static final String RESULT_EXTRA_CAR_MILEAGE = "car_mileage";
    public static final String RESULT_EXTRA_CAR_FUEL_LEVEL = "car_fuel_level";
    public static final String RESULT_EXTRA_CAR_LAT = "lat";
    public static final String RESULT_EXTRA_CAR_LNG = "lng";
    public static final String RESULT_EXTRA_CAR_CARD_1 = "card_1";
    public static final String RESULT_EXTRA_CAR_CARD_2 = "card_2";
    public static final String RESULT_EXTRA_CAR_CARD_3 = "card_3";
    public static final String RESULT_EXTRA_CAR_IGNITION = "ignition";
    public static final String RESULT_EXTRA_CAR_CENTRAL_LOCK = "central_lock";
    public static final String RESULT_EXTRA_CAR_IMMOBILIZER = "immobilizer";
    public static final String RESULT_EXTRA_CAR_DOORS = "doors";
    public static final String RESULT_EXTRA_CAR_WINDOWS = "windows";
    public static final String RESULT_EXTRA_CAR_LIGHTS = "lights";
    public static final String RESULT_EXTRA_CAR_HANDBRAKE = "handbrake";
    public static final String RESULT_EXTRA_CAR_EV_CHARGING = "ev_charging";
    /**
     * ACTION_STATE_CHANGED events carry only RESULT_EXTRA_STATE. ACTION_CAR_STATUS_UPDATED events
     * carry just the keys of the one characteristic that changed, never all car keys at once.
     */
    public static final String ACTION_STATE_CHANGED = "de.torralix.inverscontrol.ACTION_STATE_CHANGED";
    public static final String ACTION_CAR_STATUS_UPDATED = "de.torralix.inverscontrol.ACTION_CAR_STATUS_UPDATED";

    private final ConnectionActionListener mConnectionActionListener;
    private BluetoothGatt mGatt;
    private String mDeviceAddress;
    /**
     * Token split by InversCommand.divideArray; each element is sent in its own GATT write during
     * authentication.
     */
    private List<byte[]> mTokenBytes;
    private byte[] mSessionBytes;
    private Handler mHandler;
    /**
     * Chunks not yet written. writeAuthentication fills it and each successful write callback
     * takes the next one off.
     */
    private final Queue<byte[]> mAuthenticationQueue = new LinkedList<>();
    /**
     * Set true only in onAuthenticated and reset by connect and disconnect. It gates status
     * parsing and the delayed CONNECTED report.
     */
    private boolean mIsAuthenticated;
    /**
     * Replaced by every indication on the authentication characteristic; sendCommand refuses to
     * send while it is null.
     */
    private byte[] mLastChallenge;

    private State mState = State.DISCONNECTED;
    public enum State { DISCONNECTED, CONNECTING, CONNECTED }

    /**
     * Token and session are Base64-decoded with DEFAULT flags, and a malformed string makes
     * Base64.decode throw. The Handler is bound to the main looper, so the delayed CONNECTED
     * report runs on the main thread.
     */
    public BluetoothConnection(ConnectionActionListener connectionActionListener, String deviceAddress, String deviceToken, String deviceSession) {
        mConnectionActionListener = connectionActionListener;
        mDeviceAddress = deviceAddress;
        mTokenBytes = InversCommand.divideArray(Base64.decode(deviceToken, Base64.DEFAULT));
        mSessionBytes = Base64.decode(deviceSession, Base64.DEFAULT);
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The flag is cleared first so that a pending delayed CONNECTED post finds it false and does
     * nothing. DISCONNECTED is reported at once, so the later callback's DISCONNECTED is dropped
     * as an unchanged state.
     */
    public void disconnect() {
        mIsAuthenticated = false;
        if (mGatt != null) {
            mGatt.disconnect();
        }
        updateState(State.DISCONNECTED);
    }

    /**
     * Returns without a state change if the device has no Bluetooth adapter. Otherwise CONNECTING
     * is reported before connectGatt, and mGatt now holds the new handle. getRemoteDevice throws
     * if the address is not a valid MAC string.
     */
    public void connect(Context context) {
        mIsAuthenticated = false;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null) {
            return;
        }

        updateState(State.CONNECTING);

        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
        mGatt = bluetoothDevice.connectGatt(context, AUTO_CONNECT, mGattCallback);
        Log.d(TAG, "Connecting to " + bluetoothDevice.getAddress());
        HyperLog.i(getClass().getSimpleName() + "#" + hashCode(), "Connecting to device " + bluetoothDevice.getAddress());
    }

    public State getState() {
        return mState;
    }

    /**
     * Reports only real changes unless forced. For example, CONNECTING followed by CONNECTING is
     * silent, while commandGetStatus forces a repeat of the current state.
     */
    private void updateState(State state, boolean forceBroadcast) {
        if(!forceBroadcast && mState == state) {
            return;
        }
        mState = state;

        Bundle bundle = new Bundle();
        bundle.putSerializable(RESULT_EXTRA_STATE, state);
        broadcastAction(ACTION_STATE_CHANGED, bundle);
    }

    private void updateState(State state) {
        updateState(state, false);
    }

    /**
     * The Intent is only built and logged; the event is delivered by calling the listener with the
     * action and the bundle.
     */
    private void broadcastAction(String action, Bundle bundle) {
        Intent intent = new Intent(action);
        if(bundle != null) {
            intent.putExtras(bundle);
        }
        Log.d(TAG, "Broadcast " + action + " with data " + (bundle != null ? bundle.toString() : "-"));

        mConnectionActionListener.onAction(action, bundle);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The state stays CONNECTING when the link comes up, because CONNECTED waits for
            // authentication; service discovery starts the setup chain.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                HyperLog.i(BluetoothConnection.this.getClass().getSimpleName() + "#" + hashCode(), "Connected to the device");
                updateState(State.CONNECTING);
                gatt.discoverServices();
                HyperLog.i(BluetoothConnection.this.getClass().getSimpleName() + "#" + hashCode(), "Discovering services...");
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                HyperLog.i(BluetoothConnection.this.getClass().getSimpleName() + "#" + hashCode(), "Disconnected from the device");
                updateState(State.DISCONNECTED);
                // This link's handle is closed, and cleared if still current, so later sendCommand
                // calls do nothing until connect runs again.
                gatt.close();
                // A newer connect may already have replaced mGatt, and a callback from the old
                // link must not clear the new handle.
                if(mGatt == gatt) {
                    mGatt = null;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure the chain stops here, and the link stays open in CONNECTING with no
            // retry.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Services discovered, register notifications");
                HyperLog.i(BluetoothConnection.this.getClass().getSimpleName() + "#" + hashCode(), "Services discovered, registering notifications...");

                setCharacteristicNotification(gatt, UUIDHelper.CAR_INFORMATION_DRIVING_INFORMATION_1, true);
            } else {
                Log.e(TAG, "Failed to discover services");
                HyperLog.w(BluetoothConnection.this.getClass().getSimpleName() + "#" + hashCode(), "Failed to discover services");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The chain goes on after a failed write, because each next step is chosen only by the
            // UUID of the characteristic just written.
            if(status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Could not write descriptor (which seems to be ok here)");
            }

            // Notifications are registered one after another, each step chained from the previous descriptor write
            if(UUIDHelper.CAR_INFORMATION_DRIVING_INFORMATION_1.equals(descriptor.getCharacteristic().getUuid())) {
                // Order: driving information, status, card monitoring, GPS, then authentication.
                // If setCharacteristicNotification returns early, no write happens and the chain
                // stops at that step.
                setCharacteristicNotification(gatt, UUIDHelper.CAR_INFORMATION_STATUS_1, true);
            }
            if(UUIDHelper.CAR_INFORMATION_STATUS_1.equals(descriptor.getCharacteristic().getUuid())) {
                setCharacteristicNotification(gatt, UUIDHelper.CAR_INFORMATION_CARD_MONITORING, true);
            }
            if(UUIDHelper.CAR_INFORMATION_CARD_MONITORING.equals(descriptor.getCharacteristic().getUuid())) {
                setCharacteristicNotification(gatt, UUIDHelper.CAR_INFORMATION_GPS_1, true);
            }
            if(UUIDHelper.CAR_INFORMATION_GPS_1.equals(descriptor.getCharacteristic().getUuid())) {
                setCharacteristicNotification(gatt, UUIDHelper.CAR_INFORMATION_AUTHENTICATION_CAR, true);
            }
            // Authentication starts only after the last descriptor write in the chain has called
            // back.
            if(UUIDHelper.CAR_INFORMATION_AUTHENTICATION_CAR.equals(descriptor.getCharacteristic().getUuid())) {
                HyperLog.i(BluetoothConnection.this.getClass().getSimpleName() + "#" + hashCode(), "Finished registering for notifications.");
                writeAuthentication(gatt);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each successful chunk write sends the next one. A failed write stops authentication,
            // which leaves the connection in CONNECTING with mIsAuthenticated false.
            if(UUIDHelper.CAR_CONTROL_AUTHENTICATION_PHONE.equals(characteristic.getUuid())) {
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    writeAuthenticationNextByte(gatt);
                } else {
                    Log.e(TAG, "Failed to write authentication byte");
                    HyperLog.w(getClass().getSimpleName() + "#" + hashCode(), "Failed to write authentication byte");
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // All other characteristics go to processCarStatus, which ignores them until
            // authentication has finished.
            if(UUIDHelper.CAR_INFORMATION_AUTHENTICATION_CAR.equals(characteristic.getUuid())) {
                mLastChallenge = characteristic.getValue();
            } else {
                processCarStatus(characteristic);
            }
        }
    };

    /**
     * Enabling writes ENABLE_INDICATION_VALUE, so the box sends indications and not notifications.
     * Disabling writes DISABLE_NOTIFICATION_VALUE. The result arrives in onDescriptorWrite, which
     * moves the chain on.
     */
    private void setCharacteristicNotification(BluetoothGatt gatt, UUID characteristicUUID, boolean enabled) {
        BluetoothGattService bluetoothGattService = gatt.getService(UUIDHelper.CAR_INFORMATION_SERVICE);
        if(bluetoothGattService == null) {
            Log.e(TAG, "Could not retrieve car information service");
            return;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(characteristicUUID);
        if(bluetoothGattCharacteristic == null) {
            Log.e(TAG, "Could not retrieve characteristic for UUID " + characteristicUUID);
            return;
        }
        gatt.setCharacteristicNotification(bluetoothGattCharacteristic, enabled);

        BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(UUIDHelper.CONFIG_DESCRIPTOR);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * The queue is rebuilt from the full token list on every run, so authentication always starts
     * from the first chunk. With a null list the queue is empty and onAuthenticated runs at once.
     */
    private void writeAuthentication(BluetoothGatt gatt) {
        Log.d(TAG, "Start authentication");
        HyperLog.i(getClass().getSimpleName() + "#" + hashCode(), "Start authenticating...");

        mAuthenticationQueue.clear();
        if(mTokenBytes != null) {
            mAuthenticationQueue.addAll(mTokenBytes);
        }

        writeAuthenticationNextByte(gatt);
    }

    /**
     * Writes one whole chunk per call and keeps only one write in flight. With three chunks: chunk
     * 1 is written here, the callbacks write chunks 2 and 3, and the fourth callback finds the
     * queue empty and calls onAuthenticated.
     */
    private void writeAuthenticationNextByte(BluetoothGatt gatt) {
        if(mAuthenticationQueue.isEmpty()) {
            onAuthenticated();
            return;
        }

        BluetoothGattService bluetoothGattService = gatt.getService(UUIDHelper.CAR_CONTROL_SERVICE);
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUIDHelper.CAR_CONTROL_AUTHENTICATION_PHONE);
        bluetoothGattCharacteristic.setValue(mAuthenticationQueue.remove());
        gatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    private void onAuthenticated() {
        Log.d(TAG, "Authenticated");
        HyperLog.i(getClass().getSimpleName() + "#" + hashCode(), "Successfully authenticated.");
        mIsAuthenticated = true;

        if(mHandler == null) {
            return;
        }
        // The flag is checked again when the post runs, so a disconnect during the 1050 ms wait
        // cancels the CONNECTED report.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mIsAuthenticated) {
                    updateState(State.CONNECTED);
                }
            }
        }, AUTHENTICATION_BACKOFF_TIME + 50);
    }

    /**
     * Returns silently with no handle, no challenge or no session; authentication state is not
     * checked. The bytes come from the command code, the latest challenge and the session. The
     * write result is not awaited, since onCharacteristicWrite ignores this characteristic.
     */
    private void sendCommand(InversCommand command) {
        if(mGatt == null) {
            return;
        }
        if(mLastChallenge == null) {
            Log.e(TAG, "Missing challenge bytes");
            HyperLog.w(getClass().getSimpleName() + "#" + hashCode(), "Sending command canceled due to missing challenge bytes");
            return;
        }
        if(mSessionBytes == null) {
            Log.e(TAG, "Missing session bytes");
            HyperLog.i(getClass().getSimpleName() + "#" + hashCode(), "Sending command canceled due to missing session bytes");
            return;
        }

        BluetoothGattService bluetoothGattService = mGatt.getService(UUIDHelper.CAR_CONTROL_SERVICE);
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUIDHelper.CAR_CONTROL_COMMAND_PHONE);
        byte[] bytes = InversCommand.generateSafeCommand(command.getCommand(), mLastChallenge, mSessionBytes);
        bluetoothGattCharacteristic.setValue(bytes);
        mGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    private void processCarStatus(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        if(!mIsAuthenticated) {
            return;
        }

        if(UUIDHelper.CAR_INFORMATION_DRIVING_INFORMATION_1.equals(bluetoothGattCharacteristic.getUuid())) {
            // getIntValue reads little-endian. Fuel is a uint16 at bytes 0–1, speed a uint32 at
            // bytes 2–5 and mileage a uint32 at bytes 6–9.
            int speed = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 2);
            int mileage = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 6);
            int fuel = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

            Bundle bundle = new Bundle();
            bundle.putInt(RESULT_EXTRA_CAR_FUEL_LEVEL, fuel);
            bundle.putInt(RESULT_EXTRA_CAR_SPEED, speed);
            // Mileage comes in tenths, so a raw 123456 becomes 12345.6.
            bundle.putFloat(RESULT_EXTRA_CAR_MILEAGE, (float)mileage / 10);

            broadcastAction(ACTION_CAR_STATUS_UPDATED, bundle);
        }

        if(UUIDHelper.CAR_INFORMATION_STATUS_1.equals(bluetoothGattCharacteristic.getUuid())) {
            // Bytes 0–6 map to ignition through handbrake and bytes 10–11 to hazard lights and EV
            // charging; bytes 7–9 are not read.
            byte[] rawBytes = bluetoothGattCharacteristic.getValue();
            InversStateOffOn ignition = InversStateOffOn.fromByte(rawBytes[0]);
            InversStateLockedUnlocked centralLock = InversStateLockedUnlocked.fromByte(rawBytes[1]);
            InversStateLockedUnlocked immobilizer = InversStateLockedUnlocked.fromByte(rawBytes[2]);
            InversStateClosedOpen doors = InversStateClosedOpen.fromByte(rawBytes[3]);
            InversStateClosedOpen windows = InversStateClosedOpen.fromByte(rawBytes[4]);
            InversStateOffOn lights = InversStateOffOn.fromByte(rawBytes[5]);
            InversStateLockedUnlocked handBrake = InversStateLockedUnlocked.fromByte(rawBytes[6]);
            InversStateOffOn hazardLights = InversStateOffOn.fromByte(rawBytes[10]);
            InversStateOffOn evCharging = InversStateOffOn.fromByte(rawBytes[11]);

            Bundle bundle = new Bundle();
            bundle.putSerializable(RESULT_EXTRA_CAR_IGNITION, ignition);
            bundle.putSerializable(RESULT_EXTRA_CAR_CENTRAL_LOCK, centralLock);
            bundle.putSerializable(RESULT_EXTRA_CAR_IMMOBILIZER, immobilizer);
            bundle.putSerializable(RESULT_EXTRA_CAR_DOORS, doors);
            bundle.putSerializable(RESULT_EXTRA_CAR_WINDOWS, windows);
            bundle.putSerializable(RESULT_EXTRA_CAR_LIGHTS, lights);
            bundle.putSerializable(RESULT_EXTRA_CAR_HANDBRAKE, handBrake);
            bundle.putSerializable(RESULT_EXTRA_CAR_EV_CHARGING, evCharging);

            broadcastAction(ACTION_CAR_STATUS_UPDATED, bundle);
        }

        if(UUIDHelper.CAR_INFORMATION_CARD_MONITORING.equals(bluetoothGattCharacteristic.getUuid())) {
            byte[] rawBytes = bluetoothGattCharacteristic.getValue();
            // Each of the first three bytes holds the state of one card slot.
            InversStateCard card1 = InversStateCard.fromByte(rawBytes[0]);
            InversStateCard card2 = InversStateCard.fromByte(rawBytes[1]);
            InversStateCard card3 = InversStateCard.fromByte(rawBytes[2]);

            Bundle bundle = new Bundle();
            bundle.putSerializable(RESULT_EXTRA_CAR_CARD_1, card1);
            bundle.putSerializable(RESULT_EXTRA_CAR_CARD_2, card2);
            bundle.putSerializable(RESULT_EXTRA_CAR_CARD_3, card3);

            broadcastAction(ACTION_CAR_STATUS_UPDATED, bundle);
        }

        if(UUIDHelper.CAR_INFORMATION_GPS_1.equals(bluetoothGattCharacteristic.getUuid())) {
            // Bytes 0–3 hold latitude and bytes 4–7 longitude, each a little-endian IEEE 754
            // float.
            byte[] latBytes = Arrays.copyOfRange(bluetoothGattCharacteristic.getValue(), 0, 4);
            byte[] lngBytes = Arrays.copyOfRange(bluetoothGattCharacteristic.getValue(), 4, 8);

            ByteBuffer latByteBuffer = ByteBuffer.wrap(latBytes).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer lngByteBuffer = ByteBuffer.wrap(lngBytes).order(ByteOrder.LITTLE_ENDIAN);

            float carLat = latByteBuffer.getFloat();
            float carLng = lngByteBuffer.getFloat();

            // Do not update values if we got invalid data.
            if(Float.isInfinite(carLat) || Float.isNaN(carLat) || Float.isInfinite(carLng) || Float.isNaN(carLng)) {
                Log.w(TAG, "Received invalid gps position from device: " + carLat + ", " + carLng);
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putFloat(RESULT_EXTRA_CAR_LAT, carLat);
            bundle.putFloat(RESULT_EXTRA_CAR_LNG, carLng);

            broadcastAction(ACTION_CAR_STATUS_UPDATED, bundle);
        }
    }

    /**
     * Open and close are tried in any state; only sendCommand's checks stop them.
     */
    public void commandOpen() {
        HyperLog.i(getClass().getSimpleName() + "#" + hashCode(), "Open command sent");
        sendCommand(InversCommand.CENTRAL_LOCK_OPEN_AND_IMMOBILIZER_UNLOCK);
    }

    public void commandClose() {
        HyperLog.i(getClass().getSimpleName() + "#" + hashCode(), "Close command sent");
        sendCommand(InversCommand.CENTRAL_LOCK_CLOSE_AND_IMMOBILIZER_LOCK);
    }

    /**
     * Sends the current state again even if it has not changed, so a new receiver can learn it.
     */
    public void commandGetStatus() {
        updateState(mState, true);
    }

    /**
     * Unlike open and close, this command is sent only while CONNECTED.
     */
    public void commandForceDisconnect() {
        if(mGatt == null || mState != State.CONNECTED) {
            return;
        }
        sendCommand(InversCommand.TRIGGER_DISCONNECT);
    }

    /**
     * Gets every state and status event, on whatever thread raised it: a GATT callback, the main
     * thread for the delayed CONNECTED report, or the caller of connect, disconnect or a command.
     */
    public interface ConnectionActionListener {
        void onAction(String action, Bundle data);
    }
}
