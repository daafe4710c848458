package de.alrilor.devices.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import de.alrilor.devices.ble.sequencer.Notify;
import de.alrilor.devices.ble.sequencer.Step;
import de.alrilor.devices.common.ConnectionState;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * GATT life cycle shared by the lock drivers: connect, discover services, initialize(gatt) queues
 * the device's handshake, and the driver calls connectionReady when the handshake is done. GATT
 * takes one operation at a time, so every operation goes through the step queue.
 */
public abstract class BasicGattCallback extends BluetoothGattCallback {

    private BluetoothGatt gatt;
    private final Queue<Step> steps = new LinkedList<>();
    private Step currentStep;
    /**
     * Notify callbacks by characteristic; they stay for the whole connection.
     */
    private final Map<UUID, Step.Callback> listeners = new HashMap<>();

    /**
     * Queues the device's handshake, after the services were discovered.
     */
    public abstract void initialize(BluetoothGatt gatt);

    /**
     * Reports the current lock state again, right after CONNECTED.
     */
    protected abstract void requestCurrentStatus();

    protected void log(String message) {
    }

    protected void onConnectionStateChanged(ConnectionState state) {
    }

    public synchronized void disconnect() {
        // The link is closed when the disconnection arrives in onConnectionStateChange.
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    protected void connectionReady(BluetoothGatt gatt) {
        log("Connection ready");
        onConnectionStateChanged(ConnectionState.CONNECTED);
        requestCurrentStatus();
    }

    /**
     * Drops the queue and the listeners of the last connection.
     */
    protected synchronized void clear() {
        steps.clear();
        currentStep = null;
        listeners.clear();
    }

    protected synchronized void enqueue(Step step) {
        if (gatt == null) {
            log("Not connected, dropped: " + step);
            return;
        }
        enqueue(gatt, step);
    }

    protected synchronized void enqueue(BluetoothGatt gatt, Step step) {
        if (step instanceof Notify && step.getCallback() != null) {
            listeners.put(((Notify) step).getCharacteristic(), step.getCallback());
        }
        steps.add(step);
        if (currentStep == null) {
            next(gatt);
        }
    }

    /**
     * Starts queued steps until one has to wait for its GATT callback.
     */
    private void next(BluetoothGatt gatt) {
        while ((currentStep = steps.poll()) != null) {
            Step step = currentStep;
            log("Step: " + step);
            if (!step.start(gatt)) {
                return;
            }
            // Notify callbacks run per notification, not on completion.
            if (!(step instanceof Notify) && step.getCallback() != null) {
                step.getCallback().run(gatt, null);
            }
        }
    }

    private synchronized void complete(BluetoothGatt gatt, byte[] value) {
        Step step = currentStep;
        currentStep = null;
        if (!(step instanceof Notify) && step.getCallback() != null) {
            step.getCallback().run(gatt, value);
        }
        // The callback may have connected a new step already.
        if (currentStep == null) {
            next(gatt);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            synchronized (this) {
                this.gatt = gatt;
            }
            log("Connected, discovering services...");
            onConnectionStateChanged(ConnectionState.CONNECTING);
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            log("Disconnected");
            clear();
            synchronized (this) {
                this.gatt = null;
            }
            gatt.close();
            onConnectionStateChanged(ConnectionState.DISCONNECTED);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            log("Service discovery failed: " + status);
            gatt.disconnect();
            return;
        }
        onConnectionStateChanged(ConnectionState.INITIALIZING);
        initialize(gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            log("Write failed: " + status);
        }
        if (currentStep != null && currentStep.completesOnWrite(characteristic.getUuid())) {
            complete(gatt, characteristic.getValue());
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            log("Descriptor write failed: " + status);
        }
        if (currentStep != null && currentStep.completesOnDescriptorWrite(descriptor.getCharacteristic().getUuid(), descriptor.getUuid())) {
            complete(gatt, descriptor.getValue());
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        Step.Callback listener;
        synchronized (this) {
            listener = listeners.get(characteristic.getUuid());
        }
        // The listener sees the value before a waiting step moves the queue on.
        if (listener != null) {
            listener.run(gatt, value);
        }
        if (currentStep != null && currentStep.completesOnChange(characteristic.getUuid())) {
            complete(gatt, value);
        }
    }
}
