package de.alrilor.devices.ble.omni.packages;

/**
 * Carries the session key every later request must carry.
 */
public class KeyResponse extends BasePackage {
    private final byte key;

    public KeyResponse(byte key) {
        this.key = key;
    }

    public byte getKey() {
        return key;
    }

    @Override
    byte type() {
        return KEY_RESPONSE;
    }

    @Override
    byte[] payload() {
        return new byte[]{key};
    }
}
