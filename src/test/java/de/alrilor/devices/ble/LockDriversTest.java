/*
 * Connects each lock driver to its simulated lock through SimulatedDevices and records the
 * driver's callbacks as strings in events. Every step runs the main looper until idle before
 * checking, since the simulated links deliver their callbacks there.
 */
package de.alrilor.devices.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCallback;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.alrilor.devices.SimulatedDevices;
import de.alrilor.devices.ble.i_lockit_common.ILockitGattCallback;
import de.alrilor.devices.ble.i_lockit_common.LockState;
import de.alrilor.devices.common.ConnectionState;
import devices.SimulatedAxaLock;
import devices.SimulatedGattDevice;
import devices.SimulatedILockitLock;

/**
 * The lock drivers' refusals against their simulated locks: a wrong secret, a close while moving.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LockDriversTest {

    /**
     * Shared by the anonymous driver subclasses, so a test clears it between phases.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Each test reuses one address, and the idle after connectGatt lets the connection and the
     * driver's own set-up run before any assertion.
     */
    private void connect(SimulatedGattDevice device, BluetoothGattCallback driver) {
        SimulatedDevices.install(device, "00:11:22:33:44:55", "lock").connectGatt(RuntimeEnvironment.getApplication(), false, driver);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void axaLockRefusesAWrongSecret() {
        SimulatedAxaLock lock = new SimulatedAxaLock("s3cret");
        // Given a secret unlike the lock's "s3cret"; only the reported connection states are
        // recorded.
        de.alrilor.devices.ble.axa.GattCallback driver = new de.alrilor.devices.ble.axa.GattCallback("wrong") {
            @Override
            protected void onConnectionStateChanged(ConnectionState state) {
                events.add(state.name());
            }
        };
        connect(lock, driver);
        // The event list is the failure message, so a failed run shows which states did arrive.
        assertFalse(events.toString(), events.contains("CONNECTED"));
        driver.disconnect();
        idle();
    }

    @Test
    public void iLockitLocksOfBothVersionsRefuseToCloseWhileMoving() {
        // Both protocol versions go through the same steps, so events is cleared at the start of
        // each round.
        for (int version = 1; version <= 2; version++) {
            events.clear();
            SimulatedILockitLock lock = new SimulatedILockitLock(version);
            ILockitGattCallback callback = version == 1 ? new de.alrilor.devices.ble.i_lockit_v1.GattCallback() {
                @Override
                protected void onLockUpdate(LockState state) {
                    events.add(state.name());
                }
            } : new de.alrilor.devices.ble.i_lockit_v2.GattCallback() {
                @Override
                protected void onLockUpdate(LockState state) {
                    events.add(state.name());
                }
            };
            connect(lock, callback);
            // Unlocking first leaves the lock open, so there is something for the refused close to
            // act on.
            callback.unlock();
            idle();
            // Cleared so only the updates caused by lock() are compared.
            events.clear();
            lock.moving = true;
            callback.lock();
            idle();
            assertFalse(lock.isLocked());
            // Exactly one update, the refusal, and the lock stays open.
            assertEquals("version " + version, Arrays.asList("CANCELED_CLOSE_DUE_TO_MOVEMENT"), events);
            callback.disconnect();
            idle();
        }
    }
}
