package de.torralix.inverscontrol;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.hypertrack.hyperlog.HyperLog;

public class BluetoothConnectService extends Service {
    private final static String TAG = "BluetoothConnectService";
    public static final int NOTIFICATION_CONNECTING = 1;

    // Extras will be send with Intents to start/stop this service
    public static final String EXTRA_SERVICE_NOTIFICATION = "service_notification";
    public static final String EXTRA_SCAN_TIMEOUT = "timeout";
    public static final String EXTRA_DEVICE_NAME = "device_name";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_SESSION = "device_session";
    public static final String EXTRA_DEVICE_TOKEN = "device_token";

    // Device data
    private String mDeviceName = null;
    private String mDeviceAddress = null;
    private String mDeviceToken = null;
    private String mDeviceSession = null;
    private int mConnectionTimeout = 0;

    // Last notification to start foreground service - this will also
    // be used for the BluetoothScanService and BluetoothLeService
    private Notification mServiceNotification = null;

    // Intents for the BluetoothScanService and BluetoothLeService
    private Intent mScanIntent = null;
    private Intent mLeIntent = null;

    private BroadcastReceiver mBroadcastReceiver = null;

    private final Handler mHandler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intent will be null, if the service is restarted automatically
        if(intent == null) {
            // Nothing is started or registered in this case; the service only asks to be restarted
            // with its last intent.
            return START_REDELIVER_INTENT;
        }

        // Call to startForeground has to be done as soon as possible
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mServiceNotification = intent.getParcelableExtra(EXTRA_SERVICE_NOTIFICATION);
            if(mServiceNotification != null) {
                // The same notification is later forwarded to the scan and BLE services, so it is
                // stored even when null.
                startForeground(NOTIFICATION_CONNECTING, mServiceNotification);
            } else {
                Log.e(TAG, "Missing Notification for Android OS greater or equal to Oreo");
            }
        }

        // Each field is overwritten only when its extra is present, so a later start command keeps
        // values from earlier ones.
        if(intent.hasExtra(EXTRA_DEVICE_ADDRESS)) {
            mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        }
        if(intent.hasExtra(EXTRA_DEVICE_NAME)) {
            mDeviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);
        }
        if(intent.hasExtra(EXTRA_DEVICE_TOKEN)) {
            mDeviceToken = intent.getStringExtra(EXTRA_DEVICE_TOKEN);
        }
        if(intent.hasExtra(EXTRA_DEVICE_SESSION)) {
            mDeviceSession = intent.getStringExtra(EXTRA_DEVICE_SESSION);
        }
        if(intent.hasExtra(EXTRA_SCAN_TIMEOUT)) {
            // Falls back to 0 if the extra holds a non-int value.
            mConnectionTimeout = intent.getIntExtra(EXTRA_SCAN_TIMEOUT, 0);
        }

        // Register broadcast receiver so we know, if we need to scan for the device
        registerBroadcastReceiver();

        // Only needed, if the bluetooth adapter is present
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The receiver is registered above before this check, so the STATE_ON broadcast caused by
        // enable() below is not missed; the scan then starts from the receiver, not from here.
        if(adapter != null) {
            // Only needed, if the adapter is enabled
            if(adapter.isEnabled()) {
                startScanService();
            } else {
                HyperLog.i(
                        getClass().getSimpleName()+"#"+hashCode(),
                        "Bluetooth: off"
                );
                HyperLog.i(
                        getClass().getSimpleName()+"#"+hashCode(),
                        "Turning on bluetooth..."
                );

                // Turn on Bluetooth
                adapter.enable();
            }
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Drop any delayed scan start
        mHandler.removeCallbacksAndMessages(null);

        // Stop the scan service and the ble service
        stopScanService();
        // The scan service is stopped first, so it cannot report a found device that would restart
        // the BLE service.
        stopLeService();

        // Unregister the broadcast receiver
        unregisterBroadcastReceiver();

        super.onDestroy();
    }

    /**
     * Check, if the device supports Bluetooth Low Energy.
     *
     * @param context Given context
     * @return True if supported, false otherwise
     */
    public static boolean supportsBLE(final Context context) {
        // BLE APIs exist only from API 18 (JELLY_BEAN_MR2) on, and the hardware feature must also
        // be present.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && context.getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Start the BluetoothScanService either foreground (Api26+) or in background
     */
    private void startScanService() {
        // We always reinstantiate the BluetoothScanService.
        stopScanService();

        // A known address skips scanning; an address reported through ACTION_FOUND_DEVICE is kept,
        // so a restart after Bluetooth turns on connects directly.
        if(mDeviceAddress == null) {
            mScanIntent = new Intent(this, BluetoothScanService.class);
            mScanIntent.putExtra(EXTRA_DEVICE_NAME, mDeviceName);
            mScanIntent.putExtra(EXTRA_SCAN_TIMEOUT, mConnectionTimeout);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Lets the scan service call startForeground with the same notification; on Oreo
                // and later it is null if the start intent lacked one.
                mScanIntent.putExtra(EXTRA_SERVICE_NOTIFICATION, mServiceNotification);
                ContextCompat.startForegroundService(this, mScanIntent);
            } else {
                startService(mScanIntent);
            }
        } else {
            // If we know the address already, try to connect to it directly
            Log.d(TAG, "Direct connect to already known device " + mDeviceAddress);
            HyperLog.i(
                    getClass().getSimpleName()+"#"+hashCode(),
                    "Connecting directly to the already known device."
            );
            startLeService();
        }
    }

    /**
     * Stop the current active scan service.
     */
    private void stopScanService() {
        // stopService is only called when the helper reports the service in the foreground;
        // otherwise the intent is just dropped.
        if(mScanIntent != null &&
                ServicesHelper.isServiceRunningInForeground(this, BluetoothScanService.class)) {
            HyperLog.i(
                    getClass().getSimpleName()+"#"+hashCode(),
                    "Stop any previous running scan service."
            );
            stopService(mScanIntent);
        }
        // Always cleared, so a later stop call without a new start does nothing.
        mScanIntent = null;
    }

    /**
     * Start the BluetoothLEService either foreground (Api26+) or in background.
     */
    private void startLeService() {
        HyperLog.i(
                getClass().getSimpleName()+"#"+hashCode(),
                "Starting BLE service"
        );

        // We always reinstantiate the BluetoothLeService.
        stopLeService();

        mLeIntent = new Intent(this, BluetoothLeService.class);
        // Token and session may be null if no start command supplied them.
        mLeIntent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        mLeIntent.putExtra(EXTRA_DEVICE_TOKEN, mDeviceToken);
        mLeIntent.putExtra(EXTRA_DEVICE_SESSION, mDeviceSession);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLeIntent.putExtra(EXTRA_SERVICE_NOTIFICATION, mServiceNotification);
            ContextCompat.startForegroundService(this, mLeIntent);
        } else {
            startService(mLeIntent);
        }
    }

    private void stopLeService() {
        if(mLeIntent != null &&
                ServicesHelper.isServiceRunningInForeground(this, BluetoothLeService.class)) {
            HyperLog.i(
                    getClass().getSimpleName()+"#"+hashCode(),
                    "Stop any previous running BLE service."
            );
            stopService(mLeIntent);
        }
        mLeIntent = null;
    }

    /**
     * Register broadcast receiver for bluetooth state and general bluetooth
     * actions like device found or not found.
     */
    private void registerBroadcastReceiver() {
        // onStartCommand can run many times, so the receiver is registered only once.
        if(mBroadcastReceiver != null) {
            return;
        }

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing state extra yields ERROR, which matches neither branch below.
                if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    final int state = intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    // Bluetooth was turned on -> start service
                    if(state == BluetoothAdapter.STATE_ON) {
                        // The scan starts 500 ms after STATE_ON, on the looper of the thread
                        // running onReceive.
                        HyperLog.i(
                                BluetoothConnectService.this.getClass().getSimpleName()+"#"+hashCode(),
                                "Bluetooth turned on"
                        );
                        // Start the scan delayed
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startScanService();
                            }
                        }, 500);
                    }
                    // Bluetooth was turned of or is on the way to
                    if(state == BluetoothAdapter.STATE_OFF ||
                            state == BluetoothAdapter.STATE_TURNING_OFF) {
                        HyperLog.i(
                                BluetoothConnectService.this.getClass().getSimpleName()+"#"+hashCode(),
                                "Bluetooth turned off"
                        );
                        // TURNING_OFF is handled too, so both services are stopped before the
                        // adapter is fully off.
                        stopScanService();
                        stopLeService();
                    }
                }
                if("de.torralix.inverscontrol.ACTION_FOUND_DEVICE".equals(intent.getAction())) {
                    // Check for data given to the intent
                    if(intent.hasExtra(BluetoothConnectService.EXTRA_DEVICE_ADDRESS)) {
                        // Stored so later scan restarts connect directly instead of scanning
                        // again.
                        mDeviceAddress = intent.getStringExtra(
                                BluetoothConnectService.EXTRA_DEVICE_ADDRESS
                        );

                        // Start the BLE service
                        startLeService();
                    }
                }
                // A scan timeout is only logged; no new scan or connect is started.
                if("de.torralix.inverscontrol.ACTION_SCAN_TIMEOUT".equals(intent.getAction())) {
                    HyperLog.w(
                            BluetoothConnectService.this.getClass().getSimpleName()+"#"+hashCode(),
                            "Could not find device " + mDeviceName
                    );
                    Log.e(TAG, "Could not find device " + mDeviceName);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("de.torralix.inverscontrol.ACTION_FOUND_DEVICE");
        filter.addAction("de.torralix.inverscontrol.ACTION_SCAN_TIMEOUT");
        // Not exported, so only broadcasts from this app or the system, such as
        // ACTION_STATE_CHANGED, arrive.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Unregister the broadcast receiver
     */
    private void unregisterBroadcastReceiver() {
        if(mBroadcastReceiver != null) {
            // Reset to null so a second call does not unregister twice.
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only; binding is not supported.
        return null;
    }
}
