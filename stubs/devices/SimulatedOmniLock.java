// Stand-in device: a simulated omni bike lock answering the omni package protocol (no such lock on these machines).
package devices;

import de.alrilor.devices.ble.omni.UUIDS;
import de.alrilor.devices.ble.omni.packages.BasePackage;
import de.alrilor.devices.ble.omni.packages.KeyRequest;
import de.alrilor.devices.ble.omni.packages.KeyResponse;
import de.alrilor.devices.ble.omni.packages.LockResponse;
import de.alrilor.devices.ble.omni.packages.StatusRequest;
import de.alrilor.devices.ble.omni.packages.StatusResponse;
import de.alrilor.devices.ble.omni.packages.UnlockRequest;
import de.alrilor.devices.ble.omni.packages.UnlockResponse;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * The lock hands out a fresh session key for the right secret and obeys only requests that carry
 * it. It opens on request and is closed by hand (closeByHand).
 */
public class SimulatedOmniLock extends SimulatedGattDevice {

    private final String mSecret;
    private final float mBatteryVoltage;
    private boolean mUnlocked;
    /**
     * Session key of the current link; null until the secret was proven.
     */
    private Byte mKey;

    public SimulatedOmniLock(String secret, float batteryVoltage) {
        mSecret = secret;
        mBatteryVoltage = batteryVoltage;
        addCharacteristic(UUIDS.SERVICE, UUIDS.WRITE, true);
        addCharacteristic(UUIDS.SERVICE, UUIDS.NOTIFY, false);
    }

    public boolean isUnlocked() {
        return mUnlocked;
    }

    public void closeByHand() {
        mUnlocked = false;
        notify(UUIDS.NOTIFY, new LockResponse(true).toWire());
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        BasePackage request = BasePackage.fromWire(value);
        if (request instanceof KeyRequest) {
            if (((KeyRequest) request).getDeviceSecret().equals(mSecret)) {
                // Never 0, the key requests carry before authentication.
                mKey = (byte) (1 + new SecureRandom().nextInt(255));
                notify(UUIDS.NOTIFY, new KeyResponse(mKey).toWire());
            }
        } else if (request instanceof StatusRequest && mKey != null && ((StatusRequest) request).getKey() == mKey) {
            notify(UUIDS.NOTIFY, new StatusResponse(mUnlocked, mBatteryVoltage).toWire());
        } else if (request instanceof UnlockRequest && mKey != null && ((UnlockRequest) request).getKey() == mKey) {
            mUnlocked = true;
            notify(UUIDS.NOTIFY, new UnlockResponse(true).toWire());
        }
    }

    @Override
    protected void onDisconnected() {
        mKey = null;
    }
}
