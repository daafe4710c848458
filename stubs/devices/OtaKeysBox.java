// Stand-in device: the key box of a car reached through the vendor's virtual-key SDK, which is not in the tree.
package devices;

import java.util.HashMap;
import java.util.Map;

/**
 * A box answers the key it was installed for, when the device token matches. It keeps the car's
 * lock, ignition, charge cable, fuel, mileage and position; like a real box it refuses to lock
 * while the ignition is on.
 */
public class OtaKeysBox {

    private static final Map<String, OtaKeysBox> sBoxes = new HashMap<>();

    private final String mSdkDeviceToken;
    public boolean locked = true;
    public boolean ignition;
    public boolean charging;
    public Float fuelLevel;
    public Float mileage;
    public Float lat;
    public Float lng;

    private OtaKeysBox(String sdkDeviceToken) {
        mSdkDeviceToken = sdkDeviceToken;
    }

    /**
     * Puts a box in reach that answers this key.
     */
    public static synchronized OtaKeysBox install(String keyId, String sdkDeviceToken) {
        OtaKeysBox box = new OtaKeysBox(sdkDeviceToken);
        sBoxes.put(keyId, box);
        return box;
    }

    /**
     * @return the box for the key, or null when no box answers it or the token is not the box's.
     */
    public static synchronized OtaKeysBox connect(String keyId, String sdkDeviceToken) {
        OtaKeysBox box = sBoxes.get(keyId);
        return box != null && box.mSdkDeviceToken.equals(sdkDeviceToken) ? box : null;
    }

    public synchronized boolean unlock() {
        locked = false;
        return true;
    }

    public synchronized boolean lock() {
        if (ignition) {
            return false;
        }
        locked = true;
        return true;
    }
}
