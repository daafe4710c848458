/*
 * Parses a raw manufacturer-data payload of 13 to 31 bytes into fixed-offset fields: a 2-byte id,
 * a flags byte, a 3-byte serial number, a 4-byte vehicle id, a 2-byte organisation id, a 1-byte
 * version and optional trailing name bytes. Multi-byte fields are turned into numbers by
 * Converter, and the results are exposed as public fields, getters and a toString for logging.
 */
package ch.landerel.ccorebtlib.bluetooth;

import ch.landerel.ccorebtlib.utils.Converter;
import ch.landerel.ccorebtlib.utils.Logger;

import java.util.Arrays;

public class ScanDiscoveryManufacturerData {
    public Logger logger;

    public int serialNumber;
    public int vehicleId;
    public int organisationId;
    public int version;
    public int flags;

    public String additionalName;

    public ScanDiscoveryManufacturerData(byte[] data) throws IllegalArgumentException {
        logger = Logger.Companion.getDefault();

        // The fixed layout occupies bytes 0 to 12, so shorter input is logged and rejected with
        // IllegalArgumentException before any slicing.
        if (data.length < 13) {
            logger.error("ManufacturerData", "Manufacturer data should have at least 13 bytes, has " + data.length + " bytes.");
            throw new IllegalArgumentException("Manufacturer data is too short.");
        }

        if (data.length > 31) {
            logger.error("ManufacturerData", "Manufacturer data should have less then or equal 31 bytes, has " + data.length + " bytes.");
            throw new IllegalArgumentException("Manufacturer data is too long.");
        }

        // Masking with 0xff turns the signed byte into 0 to 255, so byte -1 becomes 255 rather
        // than -1.
        this.flags = (int) data[2] & 0xff;

        // Unknown flag values are only logged, and parsing continues.
        if (flags > 1) {
            logger.error("ManufacturerData", "Manufacturer data has unknown flags " + flags);
        }

        // Ranges are end-exclusive and skip byte 2, which holds the flags; for example, 3 to 6
        // yields the three serial-number bytes 3, 4 and 5.
        final byte[] idBytes = Arrays.copyOfRange(data, 0, 2);
        final byte[] serialNumberBytes = Arrays.copyOfRange(data, 3, 6);
        final byte[] vehicleIdBytes = Arrays.copyOfRange(data, 6, 10);
        final byte[] organisationIdBytes = Arrays.copyOfRange(data, 10, 12);
        final byte[] versionBytes = Arrays.copyOfRange(data, 12, 13);
        byte[] additionalNameBytes = null;
        // A payload of exactly 13 bytes carries no name bytes.
        if (data.length > 13) {
            additionalNameBytes = Arrays.copyOfRange(data, 13, data.length);
        }

        final int manufacturerId = Converter.bytesToShort(idBytes);
        serialNumber = Converter.bytesToInt(serialNumberBytes);
        vehicleId = Converter.bytesToInt(vehicleIdBytes);
        organisationId = Converter.bytesToInt(organisationIdBytes);
        version = Converter.bytesToShort(versionBytes);
        if (additionalNameBytes != null) {
            // Decoded with the platform default charset.
            additionalName = new String(additionalNameBytes);
        } else {
            // The field is set to an empty string rather than null, and the warning is logged
            // every time the payload has no name bytes.
            additionalName = "";
            logger.warn("ManufacturerData", "Manufacturer data encoding for additional name failed (" + serialNumber + "/" + vehicleId + "/" + organisationId + ").");
        }
    }

    public String getAdditionalName() {
        return additionalName;
    }

    public int getFlags() {
        return flags;
    }

    public int getOrganisationId() {
        return organisationId;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "ManufacturerData v" + version + ": serialNo " + serialNumber + ", vehicleId " + vehicleId + ", organisationId " + organisationId + ", flags " + flags;
    }
}
