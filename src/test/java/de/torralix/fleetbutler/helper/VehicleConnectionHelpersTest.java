package de.torralix.fleetbutler.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.alrilor.devices.SimulatedDevices;
import de.torralix.fleetbutler_sdk.models.AxaLockData;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.CarState;
import de.torralix.fleetbutler_sdk.models.DeviceData;
import de.torralix.fleetbutler_sdk.models.ILockItData;
import de.torralix.fleetbutler_sdk.models.OmniBikeData;
import devices.SimulatedAxaLock;
import devices.SimulatedGattDevice;
import devices.SimulatedILockitLock;
import devices.SimulatedOmniLock;

/**
 * A booking's device data picks the app's connection helper, which finds its simulated device by
 * scanning, connects, unlocks, locks and passes the lock's status on to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleConnectionHelpersTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private final List<String> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private VehicleConnectionHelper helper;

    private final VehicleConnectionHelper.VehicleConnectionListener listener = new VehicleConnectionHelper.VehicleConnectionListener() {
        @Override
        public void onCarConnectionChanged(VehicleConnectionHelper.ConnectionStatus status) {
            events.add(status.name());
        }

        @Override
        public void onClientAuthenticationError() {
        }

        @Override
        public void onBleActionError(VehicleConnectionHelper.EnumBleActionError actionError) {
            events.add(actionError.name());
        }

        @Override
        public void onUpdateCarState(CarState carState, CarState updateCarState) {
        }

        @Override
        public void onUpdateBikeLockState(VehicleConnectionHelper.BikeLockState bikeLockState) {
            events.add(bikeLockState.name());
        }

        @Override
        public void onUpdateBikeLockBatteryState(int percentage) {
            events.add("battery " + percentage);
        }
    };

    @Before
    public void enableBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The live helper is static and outlasts this test's application, so it is let go here. */
    @After
    public void disconnect() {
        helper.disconnect();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Puts the device on the air with the given advertisement, then connects the helper the
     * booking's device data picks.
     */
    private void connect(int bookingId, DeviceData deviceData, SimulatedGattDevice device, String name, byte[] advertisement) {
        BluetoothDevice bluetoothDevice = SimulatedDevices.install(device, ADDRESS, name);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(advertisement), -60, SystemClock.elapsedRealtimeNanos()));
        Booking booking = new Booking();
        booking.id = bookingId;
        booking.deviceData = deviceData;
        helper = VehicleConnectionHelper.getInstance(app, booking);
        helper.mListeners.add(listener);
        helper.connect();
        idle();
    }

    private void open() {
        helper.openCar(app);
        idle();
    }

    private void close() {
        helper.closeCar(app, false);
        idle();
    }

    @Test
    public void omniLockUnlocksAndIsClosedByHand() {
        DeviceData data = new DeviceData();
        data.omniBike = new OmniBikeData();
        data.omniBike.macAddress = ADDRESS;
        data.omniBike.secret = "s3cret";
        SimulatedOmniLock lock = new SimulatedOmniLock("s3cret", 3.7f);
        connect(1, data, lock, "omni", new byte[]{2, 1, 6});
        assertTrue(helper instanceof OmniLockConnectionHelper);
        assertTrue(events.toString(), events.contains("CONNECTED"));
        assertTrue(events.toString(), events.contains("battery 3"));

        events.clear();
        open();
        assertTrue(lock.isUnlocked());
        close();
        lock.closeByHand();
        idle();
        close();
        assertEquals(Arrays.asList("UNLOCKED", "CANCELED_CLOSE_DUE_TO_LOCKABLE_BY_HAND_ONLY", "LOCKED", "LOCKED"), events);
    }

    @Test
    public void axaLockFoundByModuleIdUnlocksTurnsLockableAndIsClosedByHand() {
        DeviceData data = new DeviceData();
        data.axaLock = new AxaLockData();
        data.axaLock.moduleId = "a1b2c3";
        data.axaLock.secret = "s3cret";
        SimulatedAxaLock lock = new SimulatedAxaLock("s3cret");
        connect(2, data, lock, "axa", new byte[]{6, (byte) 0xFF, 0x34, 0x12, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3});
        assertTrue(helper instanceof AxaLockConnectionHelper);
        assertTrue(events.toString(), events.contains("CONNECTED"));

        events.clear();
        open();
        helper.enableLockableMode(app);
        idle();
        lock.closeByHand();
        idle();
        close();
        assertEquals(Arrays.asList("UNLOCKED", "LOCKABLE", "LOCKED", "LOCKED"), events);
    }

    @Test
    public void iLockitLocksOfBothVersionsUnlockAndLock() {
        for (int version = 1; version <= 2; version++) {
            DeviceData data = new DeviceData();
            ILockItData lockData = new ILockItData();
            lockData.deviceIdentifier = "ILOCKIT-" + version;
            if (version == 1) {
                data.movelo = lockData;
            } else {
                data.iLockItV2 = lockData;
            }
            SimulatedILockitLock lock = new SimulatedILockitLock(version);
            events.clear();
            connect(10 + version, data, lock, "iLockit-" + version, new byte[]{2, 1, 6});
            assertTrue(helper instanceof ILockItConnectionHelper);
            assertTrue(events.toString(), events.contains("CONNECTED"));

            events.clear();
            open();
            assertTrue(!lock.isLocked());
            close();
            assertTrue(lock.isLocked());
            assertEquals("version " + version, Arrays.asList("UNLOCKED", "LOCKED"), events);
        }
    }
}
