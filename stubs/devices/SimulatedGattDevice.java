// Stand-in device: base of the simulated BLE locks and cars (no such hardware on these machines).
package devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The peripheral side of a GATT link. The host (Robolectric's Bluetooth shadows in tests) offers
 * getServices() for discovery and delivers the app's GATT callbacks through attach(); the device
 * sees each write the app makes and answers with notifications. Callbacks reach the app on the
 * main looper, one after the other, as the Bluetooth stack delivers them.
 */
public abstract class SimulatedGattDevice {

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>();
    private final Set<UUID> mSubscribed = new HashSet<>();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;

    /**
     * A notifying characteristic gets its CCCD, a writable one takes the app's writes.
     */
    protected void addCharacteristic(UUID service, UUID uuid, boolean writable) {
        BluetoothGattService gattService = null;
        for (BluetoothGattService s : mServices) {
            if (s.getUuid().equals(service)) {
                gattService = s;
            }
        }
        if (gattService == null) {
            gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mServices.add(gattService);
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                writable ? BluetoothGattCharacteristic.PROPERTY_WRITE
                        : BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                writable ? BluetoothGattCharacteristic.PERMISSION_WRITE : BluetoothGattCharacteristic.PERMISSION_READ);
        if (!writable) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        gattService.addCharacteristic(characteristic);
        mCharacteristics.put(uuid, characteristic);
    }

    public List<BluetoothGattService> getServices() {
        return mServices;
    }

    /**
     * Called by the host when the app opens a link to this device.
     *
     * @return the callback the host delivers the link's events to.
     */
    public BluetoothGattCallback attach(BluetoothGatt gatt, BluetoothGattCallback app) {
        mGatt = gatt;
        mApp = app;
        mSubscribed.clear();
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mSubscribed.clear();
                    onDisconnected();
                }
                mHandler.post(() -> app.onConnectionStateChange(gatt, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                mHandler.post(() -> app.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                UUID characteristic = descriptor.getCharacteristic().getUuid();
                boolean enable = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mHandler.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
                if (enable && mSubscribed.add(characteristic)) {
                    onSubscribed(characteristic);
                } else if (!enable) {
                    mSubscribed.remove(characteristic);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue().clone();
                mHandler.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
                onWrite(characteristic.getUuid(), value);
            }
        };
    }

    /**
     * Sends a value to the app, if it subscribed to the characteristic.
     */
    protected void notify(UUID characteristic, byte[] value) {
        if (!mSubscribed.contains(characteristic)) {
            return;
        }
        BluetoothGattCharacteristic gattCharacteristic = mCharacteristics.get(characteristic);
        BluetoothGatt gatt = mGatt;
        BluetoothGattCallback app = mApp;
        mHandler.post(() -> {
            gattCharacteristic.setValue(value);
            app.onCharacteristicChanged(gatt, gattCharacteristic);
        });
    }

    /**
     * Drops the link from the device's side.
     */
    protected void dropLink() {
        mSubscribed.clear();
        onDisconnected();
        BluetoothGatt gatt = mGatt;
        BluetoothGattCallback app = mApp;
        mHandler.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    protected abstract void onWrite(UUID characteristic, byte[] value);

    protected void onSubscribed(UUID characteristic) {
    }

    /**
     * Resets what the device keeps per link.
     */
    protected void onDisconnected() {
    }
}
