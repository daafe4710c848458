package de.alrilor.devices.external.ota_keys;

import android.content.Context;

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

    private final String keyId;
    private final String sdkDeviceToken;

    private boolean initialized;
    private ConnectionState state = ConnectionState.PENDING;
    private OtaKeysBox box;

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
        setState(ConnectionState.CONNECTING);
        box = OtaKeysBox.connect(keyId, sdkDeviceToken);
        if (box == null) {
            log("❗ No box answers key " + keyId);
            setState(ConnectionState.DISCONNECTED);
            return;
        }
        setState(ConnectionState.CONNECTED);
        onStatusUpdate(readStatus());
    }

    public void disconnect(Context context) {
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
