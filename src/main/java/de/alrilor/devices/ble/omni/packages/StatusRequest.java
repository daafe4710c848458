/*
 * Status request whose only payload byte is the session key taken from a KeyResponse.
 */
package de.alrilor.devices.ble.omni.packages;

public class StatusRequest extends BasePackage {
    private final byte key;

    public StatusRequest(byte key) {
        this.key = key;
    }

    public byte getKey() {
        return key;
    }

    @Override
    byte type() {
        return STATUS_REQUEST;
    }

    @Override
    byte[] payload() {
        return new byte[]{key};
    }
}
