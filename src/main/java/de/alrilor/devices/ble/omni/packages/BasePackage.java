package de.alrilor.devices.ble.omni.packages;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A package of the omni lock protocol. This class holds the whole wire format:
 * <pre>
 *   0xA5 | type | length n | payload (n bytes) | checksum
 * </pre>
 * The checksum is the low byte of the sum of type, length and payload. Numbers are big-endian.
 * Requests carry the session key from the KeyResponse as their first payload byte.
 */
public abstract class BasePackage {

    static final byte START = (byte) 0xA5;
    static final byte KEY_REQUEST = 0x01;
    static final byte UNLOCK_REQUEST = 0x02;
    static final byte STATUS_REQUEST = 0x03;
    static final byte KEY_RESPONSE = (byte) 0x81;
    static final byte UNLOCK_RESPONSE = (byte) 0x82;
    static final byte LOCK_RESPONSE = (byte) 0x83;
    static final byte STATUS_RESPONSE = (byte) 0x84;

    abstract byte type();

    abstract byte[] payload();

    public byte[] toWire() {
        byte[] payload = payload();
        byte[] wire = new byte[payload.length + 4];
        wire[0] = START;
        wire[1] = type();
        wire[2] = (byte) payload.length;
        System.arraycopy(payload, 0, wire, 3, payload.length);
        wire[wire.length - 1] = checksum(wire);
        return wire;
    }

    /**
     * @return the package, or null when the data is not one whole valid package.
     */
    public static BasePackage fromWire(byte[] wire) {
        if (wire == null || wire.length < 4 || wire[0] != START
                || (wire[2] & 0xFF) != wire.length - 4 || checksum(wire) != wire[wire.length - 1]) {
            return null;
        }
        byte[] p = Arrays.copyOfRange(wire, 3, wire.length - 1);
        switch (wire[1]) {
            case KEY_REQUEST:
                return new KeyRequest(new String(p, StandardCharsets.UTF_8));
            case UNLOCK_REQUEST:
                return p.length == 6 ? new UnlockRequest(p[0], p[1], ByteBuffer.wrap(p, 2, 4).getInt()) : null;
            case STATUS_REQUEST:
                return p.length == 1 ? new StatusRequest(p[0]) : null;
            case KEY_RESPONSE:
                return p.length == 1 ? new KeyResponse(p[0]) : null;
            case UNLOCK_RESPONSE:
                return p.length == 1 ? new UnlockResponse(p[0] != 0) : null;
            case LOCK_RESPONSE:
                return p.length == 1 ? new LockResponse(p[0] != 0) : null;
            case STATUS_RESPONSE:
                return p.length == 3 ? new StatusResponse(p[0] != 0, (ByteBuffer.wrap(p, 1, 2).getShort() & 0xFFFF) / 1000f) : null;
            default:
                return null;
        }
    }

    private static byte checksum(byte[] wire) {
        int sum = 0;
        for (int i = 1; i < wire.length - 1; i++) {
            sum += wire[i];
        }
        return (byte) sum;
    }

    static byte[] flag(boolean value) {
        return new byte[]{(byte) (value ? 1 : 0)};
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
