/*
 * Drives BasicGattCallback's step queue against a simulated device with one write and one notify
 * characteristic. The device and the driver both log into events, so a single list shows the order
 * in which steps reach the device and their handlers run.
 */
package de.alrilor.devices.ble.sequencer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import de.alrilor.devices.SimulatedDevices;
import de.alrilor.devices.ble.BasicGattCallback;
import devices.SimulatedGattDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SequencerTest {

    /**
     * Short ids 0x1000 to 0x1002 in the Bluetooth base UUID.
     */
    private static final UUID SERVICE = UUID.fromString("00001000-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("00001001-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("00001002-0000-1000-8000-00805f9b34fb");

    private final List<String> events = new ArrayList<>();

    private class Device extends SimulatedGattDevice {
        Device() {
            addCharacteristic(SERVICE, WRITE, true);
            addCharacteristic(SERVICE, NOTIFY, false);
        }

        @Override
        protected void onSubscribed(UUID characteristic) {
            events.add("subscribed");
        }

        @Override
        protected void onWrite(UUID characteristic, byte[] value) {
            // Logs only the first byte, which is enough to tell the two writes apart.
            events.add("write " + value[0]);
        }

        void answer() {
            notify(NOTIFY, new byte[]{42});
        }
    }

    @Test
    public void stepsRunOneAfterTheOtherAndExpectChangeWaitsForTheDevice() {
        Device device = new Device();
        BasicGattCallback driver = new BasicGattCallback() {
            @Override
            public void initialize(BluetoothGatt gatt) {
                // Subscribes through the CCCD; the handler logs the value the device later
                // notifies.
                enqueue(gatt, new Notify(SERVICE, NOTIFY, SimulatedGattDevice.CCCD).with((g, v) -> events.add("notified " + v[0])));
                enqueue(gatt, new Write(SERVICE, WRITE, new byte[]{1}));
                // Holds the queue until NOTIFY changes, so the steps after it wait for answer().
                enqueue(gatt, new ExpectChange(NOTIFY));
                enqueue(gatt, new Eventually().with((g, v) -> events.add("eventually")));
                enqueue(gatt, new Write(SERVICE, WRITE, new byte[]{2}));
            }

            @Override
            protected void requestCurrentStatus() {
            }
        };
        SimulatedDevices.install(device, "00:11:22:33:44:55", "seq")
                .connectGatt(RuntimeEnvironment.getApplication(), false, driver);
        shadowOf(Looper.getMainLooper()).idle();
        // After connecting, the queue has stopped at ExpectChange: the Eventually step and the
        // second write have not run.
        assertEquals(Arrays.asList("subscribed", "write 1"), events);

        device.answer();
        shadowOf(Looper.getMainLooper()).idle();
        // The notification releases the queue: its value is logged first, then the remaining steps
        // run in the order they were enqueued.
        assertEquals(Arrays.asList("subscribed", "write 1", "notified 42", "eventually", "write 2"), events);
    }
}
