/*
 * Runs each connection helper against a simulated BLE device or box. connect puts the device at
 * one fixed address and adds it as a scan result. It then makes a booking whose device data picks
 * the helper, registers the recording listener and connects. Every step lets the main looper run
 * for 2 simulated seconds, and the listener turns each callback into a string in events, so a test
 * checks the exact order of statuses, lock states and battery reports. The invers car also needs
 * the app's started services run by hand, and the ota-keys box is reached without a scan.
 */
package de.torralix.fleetbutler.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.util.Base64;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import de.alrilor.devices.SimulatedDevices;
import de.torralix.fleetbutler_sdk.models.AxaLockData;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.CarState;
import de.torralix.fleetbutler_sdk.models.CloudBoxxData;
import de.torralix.fleetbutler_sdk.models.CloudBoxxToken;
import de.torralix.fleetbutler_sdk.models.DeviceData;
import de.torralix.fleetbutler_sdk.models.EnumOnOffState;
import de.torralix.fleetbutler_sdk.models.ILockItData;
import de.torralix.fleetbutler_sdk.models.OTAKeysCSMData;
import de.torralix.fleetbutler_sdk.models.OmniBikeData;
import devices.SimulatedAxaLock;
import devices.SimulatedGattDevice;
import devices.SimulatedILockitLock;
import devices.OtaKeysBox;
import devices.SimulatedInversCar;
import devices.SimulatedOmniLock;

/**
 * A booking's device data picks the app's connection helper, which finds its simulated device by
 * scanning, connects, unlocks, locks and passes the lock's status on to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleConnectionHelpersTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Filled by the listener in call order and cleared before each stage a test checks, so the
     * expected lists hold only that stage's events.
     */
    private final List<String> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned by connect or by the test itself. disconnect needs it set, and every test here
     * assigns it.
     */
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
            // Only updates that carry a lock state are recorded. The expected "car locked" texts
            // depend on how the enum prints.
            if (updateCarState.centralLock != null) {
                events.add("car " + updateCarState.centralLock);
            }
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
        // Every test starts with the shadow adapter reporting Bluetooth as enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The live helper is static and outlasts this test's application, so it is let go here. */
    @After
    public void disconnect() {
        helper.disconnect();
        idle();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, including those delayed by up to 2 seconds of
        // simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Puts the device on the air with the given advertisement, then connects the helper the
     * booking's device data picks.
     */
    private void connect(int bookingId, DeviceData deviceData, SimulatedGattDevice device, String name, byte[] advertisement) {
        BluetoothDevice bluetoothDevice = SimulatedDevices.install(device, ADDRESS, name);
        // The advertisement bytes become the scan record, seen at -60 dBm at the current clock
        // time.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(advertisement), -60, SystemClock.elapsedRealtimeNanos()));
        Booking booking = new Booking();
        booking.id = bookingId;
        booking.deviceData = deviceData;
        helper = VehicleConnectionHelper.getInstance(app, booking);
        // The listener is added before connect, so the CONNECTED status and the first reports are
        // captured.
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
        // Closing the unlocked omni lock is refused as lockable by hand only. The hand close then
        // reports LOCKED, and so does the later close command.
        assertEquals(Arrays.asList("UNLOCKED", "CANCELED_CLOSE_DUE_TO_LOCKABLE_BY_HAND_ONLY", "LOCKED", "LOCKED"), events);
    }

    @Test
    public void axaLockFoundByModuleIdUnlocksTurnsLockableAndIsClosedByHand() {
        DeviceData data = new DeviceData();
        data.axaLock = new AxaLockData();
        data.axaLock.moduleId = "a1b2c3";
        data.axaLock.secret = "s3cret";
        SimulatedAxaLock lock = new SimulatedAxaLock("s3cret");
        // The booking gives the lock's module id and secret but no MAC address, unlike the omni
        // booking.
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
        // enableLockableMode reports LOCKABLE; the hand close and the close command each report
        // LOCKED.
        assertEquals(Arrays.asList("UNLOCKED", "LOCKABLE", "LOCKED", "LOCKED"), events);
    }

    @Test
    public void iLockitLocksOfBothVersionsUnlockAndLock() {
        // Version 1 data goes in movelo and version 2 in iLockItV2. Both must pick
        // ILockItConnectionHelper, each with its own booking id.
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
            // Events from the previous version's run are dropped before connecting.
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

    @Test
    public void otaKeysCarUnlocksAndLocksOnceTheIgnitionIsOff() {
        DeviceData data = new DeviceData();
        data.otaKeysCsm = new OTAKeysCSMData();
        data.otaKeysCsm.keyId = "key-1";
        data.otaKeysCsm.sdkDeviceToken = "token-1";
        // No scan result is added here; the box is installed with the key id and token the booking
        // carries.
        OtaKeysBox box = OtaKeysBox.install("key-1", "token-1");
        Booking booking = new Booking();
        booking.id = 20;
        booking.deviceData = data;
        helper = VehicleConnectionHelper.getInstance(app, booking);
        assertTrue(helper instanceof OTAKeysConnectionHelper);
        helper.mListeners.add(listener);
        helper.connect();
        idle();
        assertTrue(events.toString(), events.contains("CONNECTED"));

        events.clear();
        open();
        assertTrue(!box.locked);
        box.ignition = true;
        // While the ignition is on, the close leaves the car unlocked and reports unlocked again.
        // The box locks only after the ignition is off.
        close();
        box.ignition = false;
        close();
        assertTrue(box.locked);
        assertEquals(Arrays.asList("car unlocked", "car unlocked", "car locked"), events);
    }

    /**
     * Robolectric starts no service by itself: this runs those the app asked for, in order, and
     * lets a legacy LE scan they start see the device.
     */
    private void runStartedServices(BluetoothDevice device) throws ClassNotFoundException {
        Intent intent;
        // Keeps going until no started service is left, so services started while others run are
        // handled too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // The class comes from the intent's component; startCommand is given flags 0 and start
            // id 1.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
            idle();
            // Iterates a copy, so a callback that starts or stops a scan cannot change the list
            // being walked.
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                scan.onLeScan(device, -60, new byte[]{2, 1, 6});
            }
            idle();
        }
    }

    @Test
    public void inversCarIsFoundByNameAuthenticatesUnlocksAndLocks() throws Exception {
        byte[] token = new byte[45];
        byte[] session = new byte[16];
        for (int i = 0; i < token.length; i++) {
            // The token is a 45-byte pattern. The car gets the raw bytes and the booking their
            // Base64 text, so both hold the same token and session key.
            token[i] = (byte) (i * 7);
        }
        SimulatedInversCar car = new SimulatedInversCar(token, session);
        car.hazardLights = true;
        DeviceData data = new DeviceData();
        data.invers = new CloudBoxxData();
        data.invers.drive = new CloudBoxxToken();
        // The drive token is valid from an hour ago to an hour from now, so the current time lies
        // inside it.
        data.invers.drive.from = Calendar.getInstance();
        data.invers.drive.from.add(Calendar.HOUR, -1);
        data.invers.drive.until = Calendar.getInstance();
        data.invers.drive.until.add(Calendar.HOUR, 1);
        // The uuid equals the name the device is advertised under in connect below.
        data.invers.drive.uuid = "car-1";
        data.invers.drive.token = Base64.encodeToString(token, Base64.DEFAULT);
        data.invers.drive.sessionKey = Base64.encodeToString(session, Base64.DEFAULT);
        connect(30, data, car, "car-1", new byte[]{2, 1, 6});
        assertTrue(helper instanceof InversCarConnectionHelper);
        // The device at the fixed address is what the started services' legacy scans are fed.
        runStartedServices(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        assertTrue(events.toString(), events.contains("CONNECTED"));
        // Connecting already reports the car as locked.
        assertTrue(events.toString(), events.contains("car locked"));
        // the hazard lights are on, and the car is not charging
        assertEquals(EnumOnOffState.OFF, helper.getCarState().evCharging);

        events.clear();
        open();
        assertTrue(!car.locked);
        close();
        assertTrue(car.locked);
        // After the clear, open and close give exactly one lock report each.
        assertEquals(Arrays.asList("car unlocked", "car locked"), events);
    }
}
