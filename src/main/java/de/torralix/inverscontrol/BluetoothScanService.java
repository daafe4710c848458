/*
 * Runs a Bluetooth LE scan as a started service, looking for a device whose name exactly matches
 * the one in the start intent. onStartCommand reads the name and timeout, gets the adapter and
 * posts startScan after a short delay. Scan results go through foundDevice, which on a match stops
 * the scan and broadcasts the address. If a positive timeout passes first, the timeout runnable
 * broadcasts ACTION_SCAN_TIMEOUT instead. Both paths call stopSelf, and onDestroy's stopScan ends
 * the scan and cancels any pending timeout.
 */
package de.torralix.inverscontrol;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hypertrack.hyperlog.HyperLog;

public class BluetoothScanService extends Service {

    private static final String TAG = "BluetoothScanService";

    public static final String EXTRA_DEVICE_NAME = "device_name";
    public static final String ACTION_FOUND_DEVICE = "de.torralix.inverscontrol.ACTION_FOUND_DEVICE";
    public static final String RESULT_EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_SCAN_TIMEOUT = "timeout";
    public static final String ACTION_SCAN_TIMEOUT = "de.torralix.inverscontrol.ACTION_SCAN_TIMEOUT";

    /**
     * Delay in milliseconds, as postDelayed expects, between handling the start command and
     * calling startScan.
     */
    private static final int SCAN_START_DELAY = 100;

    private String mDeviceName;
    private int mTimeout;
    /**
     * Set by startScan and cleared by stopScan. foundDevice ignores callbacks while it is false,
     * so results arriving after a stop broadcast nothing.
     */
    private boolean mRunningScan;

    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            HyperLog.i(BluetoothScanService.this.getClass().getSimpleName() + "#" + hashCode(), "Connection timed out");
            // Global for BluetoothConnectService, local for the app, which listens only locally.
            sendBroadcast(new Intent(ACTION_SCAN_TIMEOUT));
            LocalBroadcastManager.getInstance(BluetoothScanService.this).sendBroadcast(new Intent(ACTION_SCAN_TIMEOUT));
            stopSelf();
        }
    };
    /**
     * Every advertisement seen during the scan is passed on by name and address. Signal strength
     * and record bytes are ignored.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            foundDevice(device.getName(), device.getAddress());
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no device name, so nothing is scanned here.
        if (intent == null) {
            return START_REDELIVER_INTENT;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = intent.getParcelableExtra("service_notification");
            if (notification != null) {
                // Uses notification id 1 with the notification taken from the
                // "service_notification" extra.
                startForeground(1, notification);
            } else {
                Log.e(TAG, "Missing Notification for Android OS greater or equal to Oreo");
            }
        }

        mDeviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);
        if (mDeviceName == null) {
            Log.e(TAG, "Missing device name");
            HyperLog.w(getClass().getSimpleName() + "#" + hashCode(), "Scan service stopped due to missing device name");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Milliseconds. 0 or a missing extra schedules no timeout, so the scan runs until a match
        // is found. 10000 fires the timeout runnable after 10 s unless a match comes first.
        mTimeout = intent.getIntExtra(EXTRA_SCAN_TIMEOUT, 0);

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Could not retrieve bluetooth adapter");
            HyperLog.w(getClass().getSimpleName() + "#" + hashCode(), "Scan service stopped due to missing bluetooth adapter");
            stopSelf();
            return START_NOT_STICKY;
        }

        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        }, SCAN_START_DELAY);

        // Asks the system to restart the service with this same intent if it is killed.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        stopScan();
        super.onDestroy();
    }

    private void startScan() {
        // Both are set in onStartCommand before this runnable is posted, so a scan starts only
        // after a successful start command.
        if (mBluetoothAdapter != null && mHandler != null) {
            HyperLog.i(getClass().getSimpleName() + "#" + hashCode(), "Start scanning for device " + mDeviceName);
            mRunningScan = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            if (mTimeout > 0) {
                mHandler.postDelayed(mTimeoutRunnable, mTimeout);
            }
        }
    }

    private void stopScan() {
        if (mBluetoothAdapter != null && mRunningScan) {
            HyperLog.i(getClass().getSimpleName() + "#" + hashCode(), "Stop scanning for devices");
            mRunningScan = false;
            // The same callback object passed to startLeScan must be given here to stop that scan.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        if (mHandler != null) {
            // Cancels a pending timeout so it cannot broadcast or stop the service after a match
            // or destruction.
            mHandler.removeCallbacks(mTimeoutRunnable);
        }
    }

    private void foundDevice(String name, String address) {
        // Case-sensitive exact match. Devices advertising no name yield null and are skipped.
        if (mRunningScan && name != null && name.equals(mDeviceName)) {
            HyperLog.i(getClass().getSimpleName() + "#" + hashCode(), "Device found " + mDeviceName);
            Log.d(TAG, "Found device: " + mDeviceName);
            stopScan();
            Intent broadcast = new Intent(BluetoothScanService.ACTION_FOUND_DEVICE);
            broadcast.putExtra(RESULT_EXTRA_DEVICE_ADDRESS, address);
            // Sent only as a global broadcast, unlike the timeout, which also goes to local
            // receivers.
            sendBroadcast(broadcast);

            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

}
