/*
 * Android service that owns one BluetoothConnection and builds it from the start intent's address,
 * token and session extras. A local broadcast receiver turns the open, close, status and
 * force-disconnect actions into calls on the current connection. Connection events come back
 * through onAction and go out again as local broadcasts with the same action and extras. On
 * Android O and later the service goes to the foreground with a notification passed in the start
 * intent.
 */
package de.torralix.inverscontrol;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hypertrack.hyperlog.HyperLog;

public class BluetoothLeService extends Service implements BluetoothConnection.ConnectionActionListener {

    private static final String TAG = "BluetoothLeService";

    public static final String ACTION_CAR_COMMAND_OPEN = "de.torralix.inverscontrol.ACTION_CAR_COMMAND_OPEN";
    public static final String ACTION_CAR_COMMAND_CLOSE = "de.torralix.inverscontrol.ACTION_CAR_COMMAND_CLOSE";
    public static final String ACTION_GET_STATUS = "de.torralix.inverscontrol.ACTION_GET_STATUS";
    public static final String ACTION_FORCE_DISCONNECT = "de.torralix.inverscontrol.ACTION_FORCE_DISCONNECT";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_TOKEN = "device_token";
    public static final String EXTRA_DEVICE_SESSION = "device_session";

    private BluetoothConnection mBluetoothConnection;
    private BroadcastReceiver mCommandBroadcastReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_REDELIVER_INTENT makes the system deliver the last intent again after killing the
        // service; a null intent here does nothing.
        if(intent == null) {
            return START_REDELIVER_INTENT;
        }
        // Notification id 1. Without the extra the service is not promoted to the foreground and
        // only logs an error.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = intent.getParcelableExtra("service_notification");
            if(notification != null) {
                startForeground(1, notification);
            } else {
                Log.e(TAG, "Missing Notification for Android OS greater or equal to Oreo");
            }
        }

        String deviceAddress = intent.hasExtra(EXTRA_DEVICE_ADDRESS) ? intent.getStringExtra(EXTRA_DEVICE_ADDRESS) : null;
        String deviceToken = intent.hasExtra(EXTRA_DEVICE_TOKEN) ? intent.getStringExtra(EXTRA_DEVICE_TOKEN) : null;
        String deviceSession = intent.hasExtra(EXTRA_DEVICE_SESSION) ? intent.getStringExtra(EXTRA_DEVICE_SESSION) : null;
        // Missing extras only log and return; the service keeps running and any earlier connection
        // is left as it was.
        if(deviceAddress == null || deviceToken == null || deviceSession == null) {
            Log.e(TAG, "Missing device, token or session!");
            HyperLog.w(getClass().getSimpleName() + "#" + hashCode(), "BLE service stopped due to missing device, token or session!");
            return START_REDELIVER_INTENT;
        }

        // Every start disconnects the previous connection, then creates a new one.
        if(mBluetoothConnection != null) {
            mBluetoothConnection.disconnect();
        }
        mBluetoothConnection = new BluetoothConnection(this, deviceAddress, deviceToken, deviceSession);
        mBluetoothConnection.connect(this);
        // Registered once only; the receiver reads mBluetoothConnection each time it gets a
        // broadcast, so commands reach the newest connection.
        registerCommandBroadcastReceiver();

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // The connection is disconnected before the receiver goes, so its final DISCONNECTED event
        // can still be broadcast.
        if(mBluetoothConnection != null) {
            mBluetoothConnection.disconnect();
        }
        unregisterCommandBroadcastReceiver();
        super.onDestroy();
    }

    private void registerCommandBroadcastReceiver() {
        // Guards against a second registration on later starts.
        if(mCommandBroadcastReceiver != null) {
            return;
        }

        mCommandBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mBluetoothConnection == null) {
                    return;
                }

                String action = intent.getAction();
                if(ACTION_CAR_COMMAND_OPEN.equals(action)) {
                    mBluetoothConnection.commandOpen();
                }
                if(ACTION_CAR_COMMAND_CLOSE.equals(action)) {
                    mBluetoothConnection.commandClose();
                }
                if(ACTION_GET_STATUS.equals(action)) {
                    mBluetoothConnection.commandGetStatus();
                }
                if(ACTION_FORCE_DISCONNECT.equals(action)) {
                    mBluetoothConnection.commandForceDisconnect();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CAR_COMMAND_OPEN);
        intentFilter.addAction(ACTION_CAR_COMMAND_CLOSE);
        intentFilter.addAction(ACTION_GET_STATUS);
        intentFilter.addAction(ACTION_FORCE_DISCONNECT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommandBroadcastReceiver, intentFilter);
    }

    private void unregisterCommandBroadcastReceiver() {
        if(mCommandBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommandBroadcastReceiver);
        }
        // Cleared so that a later start can register a fresh receiver.
        mCommandBroadcastReceiver = null;
    }

    @Override
    public void onAction(String action, Bundle data) {
        Intent intent = new Intent(action);
        if(data != null) {
            intent.putExtras(data);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
