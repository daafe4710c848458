/*
 * Unlock request with a six-byte payload: the session key, one mode byte, then the time in Unix
 * seconds as a big-endian int.
 */
package de.alrilor.devices.ble.omni.packages;

import java.nio.ByteBuffer;

public class UnlockRequest extends BasePackage {
    private final byte key;
    private final int mode;
    private final int unixSeconds;

    public UnlockRequest(byte key, int mode, int unixSeconds) {
        this.key = key;
        this.mode = mode;
        this.unixSeconds = unixSeconds;
    }

    public byte getKey() {
        return key;
    }

    @Override
    byte type() {
        return UNLOCK_REQUEST;
    }

    @Override
    byte[] payload() {
        // Only the low byte of mode is sent, so mode 1 at 256 seconds gives key 01 00 00 01 00.
        return ByteBuffer.allocate(6).put(key).put((byte) mode).putInt(unixSeconds).array();
    }

    @Override
    public String toString() {
        return "UnlockRequest(mode=" + mode + ", time=" + unixSeconds + ")";
    }
}
