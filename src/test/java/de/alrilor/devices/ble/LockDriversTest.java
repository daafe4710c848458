package de.alrilor.devices.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import de.alrilor.devices.ble.axa.GattCallback.LockStatus;
import de.alrilor.devices.ble.i_lockit_common.ILockitGattCallback;
import de.alrilor.devices.ble.i_lockit_common.LockState;
import de.alrilor.devices.common.ConnectionState;
import devices.SimulatedAxaLock;
import devices.SimulatedGattDevice;
import devices.SimulatedILockitLock;
import devices.SimulatedOmniLock;

/**
 * Each lock driver connects, unlocks and sees the lock close against its simulated lock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LockDriversTest {

    private final List<String> events = new ArrayList<>();

    private void connect(SimulatedGattDevice device, BluetoothGattCallback driver) {
        SimulatedDevices.install(device, "00:11:22:33:44:55", "lock").connectGatt(RuntimeEnvironment.getApplication(), false, driver);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void omniLockUnlocksAndReportsClosingByHand() {
        SimulatedOmniLock lock = new SimulatedOmniLock("s3cret", 3.7f);
        de.alrilor.devices.ble.omni.GattCallback driver = new de.alrilor.devices.ble.omni.GattCallback("s3cret") {
            @Override
            protected void onConnectionStateChanged(ConnectionState state) {
                events.add(state.name());
            }

            @Override
            protected void onLockUpdate(boolean unlocked) {
                events.add(unlocked ? "unlocked" : "locked");
            }

            @Override
            protected void onBatteryVoltageUpdate(float volts) {
                events.add("volts " + volts);
            }
        };
        connect(lock, driver);
        assertEquals(Arrays.asList("CONNECTING", "INITIALIZING", "locked", "volts 3.7", "CONNECTED", "locked", "volts 3.7"), events);

        events.clear();
        driver.unlock(0);
        idle();
        assertTrue(lock.isUnlocked());
        lock.closeByHand();
        idle();
        assertEquals(Arrays.asList("unlocked", "locked"), events);
    }

    @Test
    public void axaLockNeedsTheSecretThenUnlocksAndTurnsLockable() {
        SimulatedAxaLock lock = new SimulatedAxaLock("s3cret");
        List<de.alrilor.devices.ble.axa.GattCallback> drivers = new ArrayList<>();
        for (String secret : new String[]{"wrong", "s3cret"}) {
            drivers.add(new de.alrilor.devices.ble.axa.GattCallback(secret) {
                @Override
                protected void onConnectionStateChanged(ConnectionState state) {
                    events.add(state.name());
                }

                @Override
                protected void onStatusUpdate(LockStatus status) {
                    events.add(status.name());
                }
            });
        }
        connect(lock, drivers.get(0));
        assertFalse(events.contains("CONNECTED"));
        drivers.get(0).disconnect();
        idle();

        events.clear();
        connect(lock, drivers.get(1));
        drivers.get(1).unlock();
        idle();
        drivers.get(1).lockable();
        idle();
        lock.closeByHand();
        idle();
        assertEquals(Arrays.asList("CONNECTING", "INITIALIZING", "LOCKED", "CONNECTED", "LOCKED", "UNLOCKED", "LOCKABLE", "LOCKED"), events);
    }

    @Test
    public void iLockitLocksOfBothVersionsUnlockLockAndRefuseToCloseWhileMoving() {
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
            events.clear();
            callback.unlock();
            idle();
            assertFalse(lock.isLocked());
            lock.moving = true;
            callback.lock();
            idle();
            lock.moving = false;
            callback.lock();
            idle();
            assertTrue(lock.isLocked());
            assertEquals("version " + version, Arrays.asList("UNLOCKED", "CANCELED_CLOSE_DUE_TO_MOVEMENT", "LOCKED"), events);
            callback.disconnect();
            idle();
        }
    }
}
