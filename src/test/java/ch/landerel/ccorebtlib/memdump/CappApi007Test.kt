/*
 * Tests the Kaitai-built CappApi007 parser on a hand-made dump. In the dump, each group is an id
 * byte, a length byte and then that many body bytes. The parser gives back the groups in order
 * with their typed fields. A group that is cut short makes construction throw, while an enum byte
 * outside its enum reads as null.
 */
package ch.landerel.ccorebtlib.memdump

import ch.landerel.ccorebtlib.memdump.kaitaistructs.CappApi007

import io.kaitai.struct.ByteBufferKaitaiStream

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

import java.nio.ByteBuffer

class CappApi007Test {

    @Test
    fun vehicleDataDumpParsesIntoItsGroups() {
        val groups = CappApi007(ByteBufferKaitaiStream(vehicleDataDump())).types().map { it.data() }
        // There are nine groups, one per group call below, and the 0x09 group counts twice.
        assertEquals(9, groups.size)

        val dashboard = groups[0] as CappApi007.Dashboard
        // ByteBuffer writes big-endian by default, so the leading short 300 reads back as 300.
        assertEquals(300, dashboard.drivenDistance().amount())
        assertEquals(CappApi007.LengthUnit.KILOMETERS, dashboard.drivenDistance().lengthUnit())
        assertEquals(75, dashboard.chargeFuelLevel().value())
        assertEquals(CappApi007.BcMode.LOGGED_IN, dashboard.bcMode())
        assertEquals(CappApi007.ChargeCableState.PLUGGED_CHARGING, dashboard.chargeCableState())

        val accessories = groups[1] as CappApi007.Accessories
        assertArrayEquals(bytes(0x12, 0x34, 0x5F, 0xFF), accessories.items()[0].pin().digits())
        val legacyStates = groups[2] as CappApi007.AccessoryStatesLegacy
        assertEquals(CappApi007.AccessoryStateState.STATE_OUT, legacyStates.items()[0].state())
        assertEquals(CappApi007.AccessoryType.FOB, legacyStates.items()[1].accessoryType())

        val gps = groups[4] as CappApi007.GpsState
        assertEquals(473769000, gps.lastGpsPos().latitude())
        assertEquals(-85410000, gps.lastGpsPos().longitude())
        assertEquals(86400L, gps.lastGpsPosTimestamp().secondsSinceMillenium())
        // Eight quarter-hours make a two-hour offset, which the adapter test subtracts.
        assertEquals(8.toByte(), gps.lastGpsPosTimestamp().utcOffsetIn15MinuteIterations())

        val state = groups[6] as CappApi007.VehicleState
        assertEquals(CappApi007.ImmobilizerState.ACTIVE, state.immobilizer2State())
        assertEquals(123456L, state.actKmMi())
        assertTrue(state.chargeFuelLevel2().isNull)
        // Volts are kept in hundredths, so 1250 is 12.5 V.
        assertEquals(1250, state.supplyVoltage().amountVolt())

        val usage = groups[7] as CappApi007.VehicleUsage
        assertEquals(CappApi007.UserCardType.BLE, usage.userIdentityDevice())
        assertEquals(4242L, usage.reservationId())
        // An enum byte outside the enum reads as null rather than failing the dump.
        assertNull((groups[8] as CappApi007.GsmConnectionState).connectionMode())
    }

    @Test(expected = Exception::class)
    fun truncatedGroupFails() {
        // The id 0x1A claims seven body bytes, but only two follow, so the stream ends inside the
        // group.
        CappApi007(ByteBufferKaitaiStream(bytes(0x1A, 0x07, 0x01, 0x2C)))
    }

    companion object {
        /**
         * Taking ints lets literals like 0xFF be written without casts. Values above 127 wrap to
         * negative bytes.
         */
        fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

        /**
         * The body is written into a 64-byte buffer, and then id and body length are put in front,
         * so a body over 64 bytes throws BufferOverflowException.
         */
        private fun group(id: Int, body: ByteBuffer.() -> Unit): ByteArray {
            val buffer = ByteBuffer.allocate(64).apply(body)
            return bytes(id, buffer.position()) + buffer.array().copyOf(buffer.position())
        }

        /**
         * A dump as a car sends it for a vehicle state request, plus one GSM group with a bad
         * connection mode byte.
         */
        fun vehicleDataDump(): ByteArray = group(0x1A) {
            // The driven distance is written as a short, and 75 in the bytes that follow is the
            // charge level.
            putShort(300).put(bytes(0, 75, 1, 0, 2, 1))
        } + group(0x05) {
            put(bytes(2, 1, 0x12, 0x34, 0x5F, 0xFF, 2, 0xFF, 0xFF, 0xFF, 0xFF))
        } + group(0x0A) {
            put(bytes(2, 1, 1, 1, 2, 0, 0))
        } + group(0x12) {
            put(bytes(0, 1, 0))
        } + group(0x10) {
            putInt(473769000).putInt(-85410000).putShort(408).put(9).putInt(86400).put(8).put(12).putShort(30).putShort(270)
        } + group(0x09) {
            put(bytes(2, 4, 1, 0))
        } + group(0x07) {
            put(bytes(0, 1, 1, 0, 1, 0, 0, 2, 0)).putInt(123456).put(bytes(75, 0xFF)).putShort(1250)
        } + group(0x11) {
            // The int 4242 is the reservation id, and the eight bytes before it are the user id.
            putInt(86400).put(8).put(9).put(bytes(0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78)).putInt(4242).put(0)
        } + group(0x09) {
            // A second 0x09 group whose first byte, 9, lies outside the connection mode enum. Its
            // six bytes are the ones the adapter test cuts off.
            put(bytes(9, 4, 1, 0))
        }
    }
}
