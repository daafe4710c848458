/*
 * Runs the two Bluetooth services under Robolectric, moving time forward by idling the paused main
 * looper. A scan for a device name with a 1000 ms timeout must send one ACTION_SCAN_TIMEOUT
 * through LocalBroadcastManager. A second start of BluetoothLeService for a simulated car must
 * leave the first GATT link disconnected and the second one connected.
 */
package de.torralix.inverscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.alrilor.devices.SimulatedDevices;
import devices.SimulatedInversCar;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothConnectionTest {

    /**
     * Advances the main looper's clock by 2 s and runs every task due by then, which is past the
     * 1000 ms scan timeout used below.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void scanTimeoutReachesTheAppsLocalReceiver() {
        List<String> received = new ArrayList<>();
        // The receiver is registered before the service starts, so a broadcast sent during start
        // is not missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter(BluetoothScanService.ACTION_SCAN_TIMEOUT));
        Robolectric.buildService(BluetoothScanService.class, new Intent()
                .putExtra(BluetoothScanService.EXTRA_DEVICE_NAME, "car-1")
                .putExtra(BluetoothScanService.EXTRA_SCAN_TIMEOUT, 1000)).create().startCommand(0, 1);
        idle();
        // Exactly one entry: the timeout is broadcast once, not on each idle.
        assertEquals(1, received.size());
    }

    @Test
    public void aSecondStartLetsTheFirstLinkGo() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The simulated car gets a zeroed 45-byte token and 16-byte session, the same arrays the
        // extras below send Base64-encoded.
        BluetoothDevice car = SimulatedDevices.install(new SimulatedInversCar(new byte[45], new byte[16]), "00:11:22:33:44:55", "car-1");
        ServiceController<BluetoothLeService> service = Robolectric.buildService(BluetoothLeService.class, new Intent()
                .putExtra(BluetoothLeService.EXTRA_DEVICE_ADDRESS, car.getAddress())
                .putExtra(BluetoothLeService.EXTRA_DEVICE_TOKEN, Base64.encodeToString(new byte[45], Base64.DEFAULT))
                .putExtra(BluetoothLeService.EXTRA_DEVICE_SESSION, Base64.encodeToString(new byte[16], Base64.DEFAULT))).create().startCommand(0, 1);
        idle();
        // A second start command, with start id 2, on the same service instance and the same
        // intent.
        service.startCommand(0, 2);
        idle();
        // The device lists the GATT objects it handed out in creation order, so index 0 is the
        // first link and index 1 the second.
        List<BluetoothGatt> links = shadowOf(car).getBluetoothGatts();
        assertEquals(2, links.size());
        assertFalse(shadowOf(links.get(0)).isConnected());
        assertTrue(shadowOf(links.get(1)).isConnected());
    }
}
