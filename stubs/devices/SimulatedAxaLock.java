// Stand-in device: a simulated module-id bike lock answering the axa driver's protocol (no such lock on these machines).
package devices;

import de.alrilor.devices.ble.axa.GattCallback;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * The lock obeys commands once the secret was written on the link. LOCKABLE releases the catch;
 * closeByHand then locks it.
 */
public class SimulatedAxaLock extends SimulatedGattDevice {

    private final String mSecret;
    private GattCallback.LockStatus mStatus = GattCallback.LockStatus.LOCKED;
    private boolean mAuthenticated;

    public SimulatedAxaLock(String secret) {
        mSecret = secret;
        addCharacteristic(GattCallback.SERVICE, GattCallback.COMMAND, true);
        addCharacteristic(GattCallback.SERVICE, GattCallback.STATUS, false);
    }

    public GattCallback.LockStatus getStatus() {
        return mStatus;
    }

    /**
     * Closing works only when the catch was released (UNLOCKED or LOCKABLE).
     */
    public void closeByHand() {
        setStatus(GattCallback.LockStatus.LOCKED);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (value.length == 0) {
            return;
        }
        if (value[0] == GattCallback.AUTHENTICATE) {
            mAuthenticated = new String(Arrays.copyOfRange(value, 1, value.length), StandardCharsets.UTF_8).equals(mSecret);
            if (mAuthenticated) {
                notify(GattCallback.STATUS, new byte[]{(byte) mStatus.ordinal()});
            }
        } else if (mAuthenticated && value[0] == GattCallback.UNLOCK) {
            setStatus(GattCallback.LockStatus.UNLOCKED);
        } else if (mAuthenticated && value[0] == GattCallback.LOCKABLE) {
            setStatus(GattCallback.LockStatus.LOCKABLE);
        }
    }

    private void setStatus(GattCallback.LockStatus status) {
        mStatus = status;
        notify(GattCallback.STATUS, new byte[]{(byte) status.ordinal()});
    }

    @Override
    protected void onDisconnected() {
        mAuthenticated = false;
    }
}
