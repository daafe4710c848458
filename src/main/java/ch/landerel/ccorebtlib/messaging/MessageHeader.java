package ch.landerel.ccorebtlib.messaging;

import ch.landerel.ccorebtlib.utils.Hasher;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Header in front of every message: type (1 byte), protocol version (1), operator id (2, big-endian)
 * and vehicle id (4). On the wire it is followed by a 4-byte tag, the first bytes of the SHA-256 of
 * the encoded header and the payload, so a receiver can check that the message is whole and meant
 * for this car.
 */
public class MessageHeader {
    public static final int ENCODED_LENGTH = 8;
    public static final int TAG_LENGTH = 4;

    private final MessageType mProtocolType;
    private final int mProtocolVersion;
    private final String mOperatorId;
    private final String mVehicleId;

    public MessageHeader(MessageType type, int protocolVersion, String operatorId, String vehicleId) {
        mProtocolType = type;
        mProtocolVersion = protocolVersion;
        mOperatorId = operatorId;
        mVehicleId = vehicleId;
    }

    public MessageType getProtocolType() {
        return mProtocolType;
    }

    public int getProtocolVersion() {
        return mProtocolVersion;
    }

    public String getOperatorId() {
        return mOperatorId;
    }

    public String getVehicleId() {
        return mVehicleId;
    }

    public byte[] encoded() {
        return ByteBuffer.allocate(ENCODED_LENGTH)
                .put((byte) mProtocolType.getCode())
                .put((byte) mProtocolVersion)
                .putShort((short) Integer.parseInt(mOperatorId))
                .putInt((int) Long.parseLong(mVehicleId))
                .array();
    }

    /**
     * The header as sent: the encoded header followed by the tag taken from the given hash of header
     * and payload.
     */
    public byte[] Apfel(byte[] sha256) {
        return ByteBuffer.allocate(ENCODED_LENGTH + TAG_LENGTH).put(encoded()).put(sha256, 0, TAG_LENGTH).array();
    }

    /**
     * The whole message for a payload: tagged header, then the payload.
     */
    public byte[] seal(byte[] payload) {
        final byte[] headerEncoded = encoded();
        final byte[] hashed = ByteBuffer.allocate(headerEncoded.length + payload.length).put(headerEncoded).put(payload).array();
        return ByteBuffer.allocate(ENCODED_LENGTH + TAG_LENGTH + payload.length)
                .put(Apfel(Hasher.getSHA256Hash(hashed))).put(payload).array();
    }

    /**
     * Reads the header of a sealed message; null when the message is too short or its tag does not
     * match header and payload.
     */
    public static MessageHeader decode(byte[] message) {
        if (message.length < ENCODED_LENGTH + TAG_LENGTH) {
            return null;
        }
        final ByteBuffer buffer = ByteBuffer.wrap(message);
        final MessageHeader header = new MessageHeader(MessageType.fromCode(buffer.get() & 0xFF), buffer.get() & 0xFF,
                String.valueOf(buffer.getShort() & 0xFFFF), String.valueOf(buffer.getInt()));
        if (!Arrays.equals(header.seal(payloadOf(message)), message)) {
            return null;
        }
        return header;
    }

    public static byte[] payloadOf(byte[] message) {
        return Arrays.copyOfRange(message, ENCODED_LENGTH + TAG_LENGTH, message.length);
    }

    @Override
    public String toString() {
        return mProtocolType + " v" + mProtocolVersion + " " + mOperatorId + "/" + mVehicleId;
    }
}
