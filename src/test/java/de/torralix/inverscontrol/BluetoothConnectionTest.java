package de.torralix.inverscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.alrilor.devices.SimulatedDevices;
import devices.SimulatedInversCar;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothConnectionTest {

    private final List<Bundle> statuses = new ArrayList<>();
    private BluetoothConnection.State state;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private Object lastStatus(String key) {
        for (int i = statuses.size() - 1; i >= 0; i--) {
            if (statuses.get(i).containsKey(key)) {
                return statuses.get(i).get(key);
            }
        }
        return null;
    }

    @Test
    public void connectionAuthenticatesThenOpensAndClosesTheCar() {
        byte[] token = new byte[45];
        byte[] session = new byte[16];
        for (int i = 0; i < token.length; i++) {
            token[i] = (byte) (i * 7);
        }
        SimulatedInversCar car = new SimulatedInversCar(token, session);
        SimulatedDevices.install(car, "AA:BB:CC:DD:EE:FF", "car-1");
        BluetoothConnection connection = new BluetoothConnection((action, data) -> {
            if (BluetoothConnection.ACTION_STATE_CHANGED.equals(action)) {
                state = (BluetoothConnection.State) data.getSerializable(BluetoothConnection.RESULT_EXTRA_STATE);
            } else {
                statuses.add(data);
            }
        }, "AA:BB:CC:DD:EE:FF", Base64.encodeToString(token, Base64.DEFAULT), Base64.encodeToString(session, Base64.DEFAULT));

        connection.connect(RuntimeEnvironment.getApplication());
        idle();
        assertEquals(BluetoothConnection.State.CONNECTED, state);
        assertEquals(InversStateLockedUnlocked.LOCKED, lastStatus(BluetoothConnection.RESULT_EXTRA_CAR_CENTRAL_LOCK));
        assertEquals(12345.6f, (float) lastStatus(BluetoothConnection.RESULT_EXTRA_CAR_MILEAGE), 0.01f);

        connection.commandOpen();
        idle();
        assertFalse(car.locked);
        assertEquals(InversStateLockedUnlocked.UNLOCKED, lastStatus(BluetoothConnection.RESULT_EXTRA_CAR_CENTRAL_LOCK));
        connection.commandClose();
        idle();
        assertTrue(car.locked);
        assertEquals(InversStateLockedUnlocked.LOCKED, lastStatus(BluetoothConnection.RESULT_EXTRA_CAR_CENTRAL_LOCK));

        connection.commandForceDisconnect();
        idle();
        assertEquals(BluetoothConnection.State.DISCONNECTED, state);
    }

    @Test
    public void scanTimeoutReachesTheAppsLocalReceiver() {
        List<String> received = new ArrayList<>();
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
        assertEquals(1, received.size());
    }
}
