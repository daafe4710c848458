/*
 * Wraps a car key box. connect opens the box for the key id and device token, and connection state
 * changes are reported through setState, which passes on only real changes. After a successful
 * connect, and after each lock or unlock, a new Status is read straight from the box's fields and
 * reported. When no box answers, the DISCONNECTED report is posted on the main thread after
 * SCAN_TIME_MS. lock and unlock need the box that connect set and are ignored without it.
 */
package de.alrilor.devices.external.ota_keys;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.alrilor.devices.common.ConnectionState;
import de.alrilor.devices.common.LogListener;
import de.alrilor.devices.external.ota_keys.states.LockedUnlocked;
import de.alrilor.devices.external.ota_keys.states.OffOn;
import de.alrilor.devices.external.ota_keys.states.Status;

import devices.OtaKeysBox;

/**
 * Manages the connection to a car's key box through the virtual-key SDK (here its stand-in,
 * devices.OtaKeysBox). Every command answers with the box's status.
 */
public abstract class Connection implements LogListener {

    /** How long the SDK scans for the box before a connect gives up. */
    private static final long SCAN_TIME_MS = 10000;

    private final String keyId;
    private final String sdkDeviceToken;

    /**
     * Set by the first initialize; later calls, including the one inside every connect, return at
     * once.
     */
    private boolean initialized;
    private ConnectionState state = ConnectionState.PENDING;
    private OtaKeysBox box;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Connection(String keyId, String sdkDeviceToken) {
        this.keyId = keyId;
        this.sdkDeviceToken = sdkDeviceToken;
    }

    public void initialize(Context context) {
        if (initialized) {
            return;
        }
        log("Initializing key SDK...");
        setState(ConnectionState.INITIALIZING);
        initialized = true;
    }

    public void connect(Context context) {
        initialize(context);
        // Drops a timeout still pending from an earlier failed connect, so it cannot mark this
        // attempt DISCONNECTED.
        handler.removeCallbacksAndMessages(null);
        setState(ConnectionState.CONNECTING);
        box = OtaKeysBox.connect(keyId, sdkDeviceToken);
        if (box == null) {
            // Like the SDK's scan, the connect fails only once its scan time is up.
            handler.postDelayed(() -> {
                log("❗ No box answers key " + keyId);
                setState(ConnectionState.DISCONNECTED);
            }, SCAN_TIME_MS);
            return;
        }
        setState(ConnectionState.CONNECTED);
        onStatusUpdate(readStatus());
    }

    public void disconnect(Context context) {
        // With box cleared, later lock and unlock calls only log and return.
        box = null;
        setState(ConnectionState.DISCONNECTED);
    }

    public void unlock(Context context) {
        if (box == null) {
            log("❗ Unlock ignored: not connected");
            return;
        }
        if (!box.unlock()) {
            log("❗ Box refused to unlock");
        }
        // Status is reported even when the box refused, so listeners see the box's actual lock
        // state.
        onStatusUpdate(readStatus());
    }

    public void lock(Context context) {
        if (box == null) {
            log("❗ Lock ignored: not connected");
            return;
        }
        if (!box.lock()) {
            log("❗ Box refused to lock");
        }
        onStatusUpdate(readStatus());
    }

    private Status readStatus() {
        Status status = new Status();
        // Each switch is set from a boolean, so the UNKNOWN defaults of Status are always replaced
        // here.
        status.centralLock = box.locked ? LockedUnlocked.LOCKED : LockedUnlocked.UNLOCKED;
        status.ignition = box.ignition ? OffOn.ON : OffOn.OFF;
        status.charge = box.charging ? OffOn.ON : OffOn.OFF;
        status.fuelLevel = box.fuelLevel;
        status.mileage = box.mileage;
        status.lat = box.lat;
        status.lng = box.lng;
        return status;
    }

    /**
     * Only changes are reported.
     */
    private void setState(ConnectionState state) {
        // Example: connect while CONNECTED reports CONNECTING, then CONNECTED; a second disconnect
        // in a row reports nothing.
        if (this.state != state) {
            this.state = state;
            onConnectionStateChanged(state);
        }
    }

    protected void onConnectionStateChanged(ConnectionState state) {
    }

    protected void onStatusUpdate(Status status) {
    }
}
