/*
 * Builds a vehicle-data request. The constructor fills a VEHICLE_DATA_REQUEST header and a message
 * id with identifier 0. encoded() serialises the payload, hashes the header encoding plus payload
 * with SHA-256, and writes header.Apfel applied to that hash, followed by the payload.
 */
package ch.landerel.ccorebtlib.messaging;

import ch.landerel.ccorebtlib.networking.MessageId;
import ch.landerel.ccorebtlib.utils.Hasher;
import ch.landerel.ccorebtlib.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class MessageVehicleData extends MessageProtocol {
    public byte[] requestId;
    public UpdateMode updateMode;
    public List<DataGroup> dataGroups;

    public MessageVehicleData(int protocolVersion, String operatorId, String vehicleId, byte[] requestId, List<DataGroup> dataGroups, UpdateMode updateMode) {
       header = new MessageHeader(MessageType.VEHICLE_DATA_REQUEST, protocolVersion, operatorId, vehicleId);

       // Long.parseLong throws NumberFormatException if either id string is not numeric.
       messageId = new MessageId(0L, Long.parseLong(operatorId), Long.parseLong(vehicleId));

       // The array is cloned, so later changes by the caller do not alter this message; the
       // dataGroups list is kept by reference.
       this.requestId = requestId.clone();
       this.updateMode = updateMode;
       this.dataGroups = dataGroups;
    }

    public byte[] encoded() {
        final ByteArrayOutputStream bytesPayload = new ByteArrayOutputStream();
        final DataOutputStream streamPayload = new DataOutputStream(bytesPayload);
        final ByteArrayOutputStream bytesEncoded = new ByteArrayOutputStream();
        final DataOutputStream streamEncoded = new DataOutputStream(bytesEncoded);
        try {
            // A wrong length is only warned about; the bytes are still written as they are, which
            // shifts every later payload byte.
            if (requestId.length != 4) {
                Logger logger = Logger.Companion.getDefault();
                if (logger != null) {
                    logger.warn("MessageVehicleData", "requestId should be of length 4 bytes but has length " + requestId.length + " bytes");
                }
            }

            // Payload layout is requestId, one update-mode byte, one count byte, then one byte per
            // group; a 4-byte id with ON_EVENT and GPS_STATE plus DASHBOARD gives 8 bytes ending
            // 0x01, 0x02, 0x10, 0x1A.
            streamPayload.write(requestId);
            streamPayload.writeByte(updateMode.getValue());

            if (dataGroups != null) {
                // writeByte keeps only the low 8 bits, so a list of 256 groups would write a count
                // of 0.
                streamPayload.writeByte(dataGroups.size());
            } else {
                streamPayload.writeByte(0);
            }

            if (dataGroups != null) {
                for (DataGroup group: dataGroups) {
                    streamPayload.writeByte(group.getValue());
                }
            }

            // The hash input is the header encoding followed by the payload, in that order.
            final byte[] headerEncoded = header.encoded();
            final byte[] payloadData = bytesPayload.toByteArray();
            final byte[] dataToHash = new byte[headerEncoded.length + payloadData.length];
            System.arraycopy(headerEncoded, 0, dataToHash, 0, headerEncoded.length);
            System.arraycopy(payloadData, 0, dataToHash, headerEncoded.length, payloadData.length);
            byte[] sha256 = Hasher.getSHA256Hash(dataToHash);

            // The payload goes out after the header output and is written as is.
            streamEncoded.write(header.Apfel(sha256));
            streamEncoded.write(payloadData);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytesEncoded.toByteArray();
    }

    /**
     * Each constant's value is written as a single payload byte.
     */
    public enum DataGroup {
        ACCESSORY(0x05),
        VEHICLE_STATE(0x07),
        GSM_CONNECTION_STATE(0x09),
        ACCESSORY_STATE_LEGACY(0x0A),
        GPS_STATE_LEGACY(0x0B),
        GPS_STATE(0x10),
        VEHICLE_USAGE(0x11),
        ACCESSORY_STATE(0x12),
        DASHBOARD(0x1A);

        public final int value;

        DataGroup(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * The value is written as the single update-mode byte right after requestId.
     */
    public enum UpdateMode {
        REQUEST_ONCE(0x0),
        ON_EVENT(0x01);

        public final int value;

        UpdateMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
