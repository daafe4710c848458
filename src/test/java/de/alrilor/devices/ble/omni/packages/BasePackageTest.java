/*
 * Checks the package wire format that toWire builds and BasePackage.fromWire reads back: byte
 * 0xA5, a type byte, a length byte, the payload, then a checksum that is the low byte of the sum
 * of type, length and payload.
 */
package de.alrilor.devices.ble.omni.packages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class BasePackageTest {

    @Test
    public void wireFormatIsFramedAndChecksummed() {
        // StatusRequest with key 0x2A: 0x03 + 0x01 + 0x2A = 0x2E.
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x03, 0x01, 0x2A, 0x2E}, new StatusRequest((byte) 0x2A).toWire());
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x01, 0x02, 'a', 'b', (byte) (0x01 + 0x02 + 'a' + 'b')}, new KeyRequest("ab").toWire());
        // The int 1700000000 appears as 65 53 F1 00, high byte first. The checksum
        // 2+6+7+0x65+0x53+0xF1 = 0x1B8, of which only 0xB8 is kept.
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x02, 0x06, 0x07, 0x00, 0x65, 0x53, (byte) 0xF1, 0x00, (byte) 0xB8},
                new UnlockRequest((byte) 7, 0, 1700000000).toWire());
    }

    @Test
    public void everyPackageDecodesToWhatWasEncoded() {
        assertEquals("s3cret", ((KeyRequest) BasePackage.fromWire(new KeyRequest("s3cret").toWire())).getDeviceSecret());
        assertEquals(-7, ((KeyResponse) BasePackage.fromWire(new KeyResponse((byte) -7).toWire())).getKey());
        assertEquals(9, ((UnlockRequest) BasePackage.fromWire(new UnlockRequest((byte) 9, 0, 1).toWire())).getKey());
        assertEquals(9, ((StatusRequest) BasePackage.fromWire(new StatusRequest((byte) 9).toWire())).getKey());
        assertTrue(((UnlockResponse) BasePackage.fromWire(new UnlockResponse(true).toWire())).isUnlocked());
        assertTrue(((LockResponse) BasePackage.fromWire(new LockResponse(true).toWire())).isLocked());
        StatusResponse status = (StatusResponse) BasePackage.fromWire(new StatusResponse(true, 3.712f).toWire());
        assertTrue(status.isUnlocked());
        // The tolerance allows the voltage to come back not exactly equal to the encoded value.
        assertEquals(3.712f, status.getBatteryVoltage(), 0.0005f);
    }

    @Test
    public void damagedOrPaddedDataIsRefused() {
        byte[] wire = new StatusResponse(false, 4.1f).toWire();
        byte[] damaged = wire.clone();
        // Flipping one payload bit makes the checksum wrong.
        damaged[3] ^= 1;
        assertNull(BasePackage.fromWire(damaged));
        // The driver retries without the last byte, so a padded package must fail first.
        assertNull(BasePackage.fromWire(Arrays.copyOf(wire, wire.length + 1)));
        // Framed and summed correctly (0x7F + 0x00 = 0x7F), so the null must come from type 0x7F
        // itself.
        assertNull(BasePackage.fromWire(new byte[]{(byte) 0xA5, 0x7F, 0x00, 0x7F}));
        assertNull(BasePackage.fromWire(new byte[0]));
    }
}
