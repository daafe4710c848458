/*
 * Request whose whole payload is the device secret in UTF-8. Unlike the other requests, it has no
 * session key byte, because the key only arrives in the answer.
 */
package de.alrilor.devices.ble.omni.packages;

import java.nio.charset.StandardCharsets;

/**
 * Proves the device secret; the lock answers with a KeyResponse.
 */
public class KeyRequest extends BasePackage {
    private final String deviceSecret;

    public KeyRequest(String deviceSecret) {
        this.deviceSecret = deviceSecret;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }

    @Override
    byte type() {
        return KEY_REQUEST;
    }

    @Override
    byte[] payload() {
        // The length byte counts encoded bytes, so a non-ASCII character adds more than one.
        return deviceSecret.getBytes(StandardCharsets.UTF_8);
    }
}
