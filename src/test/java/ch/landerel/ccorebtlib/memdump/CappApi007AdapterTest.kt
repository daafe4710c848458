/*
 * Checks that MemdumpHelper turns the hand-built vehicle-state dump from CappApi007Test into the
 * library's entities, such as the dashboard, accessory pin, GPS data and vehicle state. It also
 * checks that the stream check rejects bytes that don't form the requested type.
 */
package ch.landerel.ccorebtlib.memdump

import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.entities.vehicleState.DistanceUnit
import ch.landerel.ccorebtlib.entities.vehicleState.ImmobilizerState
import ch.landerel.ccorebtlib.entities.vehicleState.Mileage
import ch.landerel.ccorebtlib.entities.vehicleState.VehicleUsage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

import java.util.Date

class CappApi007AdapterTest {

    /**
     * A whole dump read through MemdumpHelper: dashboard, fuel card pin, GPS, vehicle state.
     */
    @Test
    fun dumpReadsIntoTheLibraryEntities() {
        val helper = MemdumpHelper()
        val full = CappApi007Test.vehicleDataDump()
        // The last group holds an enum value out of range; without it every group parses.
        val dump = full.copyOf(full.size - 6)
        assertTrue(helper.isStream(dump, MemdumpHelper.Type.VEHICLE_STATE))

        val dashboard = helper.parseDashboard(dump)!!
        assertEquals(Car.AuthState.LOGGED_IN, dashboard.authState)
        assertEquals(Mileage(300, DistanceUnit.KILOMETERS), dashboard.drivenDistance)
        assertEquals(75, dashboard.fuelChargeLevel!!.level)
        // The digits 0x12 0x34 0x5F 0xFF are read as nibbles up to the first F, which gives 12345.
        assertEquals("12345", helper.parseAccessories(dump, true)!!.pin)
        assertEquals(1, helper.parseAccessoriesWithPin(dump))

        val gps = helper.parseGPSData(dump)!!
        // The dump holds 473769000, which is 47.3769 scaled by 10^7.
        assertEquals(47.3769, gps.lat, 1e-9)
        // 946684800000 ms is the millennium instant the dump counts from. Its 86400 seconds add
        // one day, and its offset of 8 quarter-hours takes two hours off.
        assertEquals(Date(946684800000L + 86400000L - 2 * 3600000L), gps.timestamp)

        val state = helper.parseVehicleState(dump)!!
        assertEquals(ImmobilizerState.ACTIVE, state.immobilizerState)
        assertNull(state.fuelCharge.fuelChargeLevel2)
        // The dump holds 1250, so the voltage is kept in hundredths of a volt.
        assertEquals(12.5, state.fuelCharge.supplyVoltage, 1e-9)
        assertEquals(VehicleUsage.IdentityDevice.CAPP, state.currentUsage.userIdentityDevice)
        assertEquals(VehicleUsage.AccessType.RESERVATION, state.currentUsage.accessType)
        // The eight user id bytes 0,0,0,0,0x12,0x34,0x56,0x78 are written as two hex digits each.
        assertEquals("0000000012345678", state.currentUsage.userIdHex)
        assertEquals(Mileage(123456, DistanceUnit.KILOMETERS), state.totalMileage)
        // A dashboard id followed by a one-byte body is not accepted as a dashboard stream.
        assertFalse(helper.isStream(byteArrayOf(0x1A, 1, 2), MemdumpHelper.Type.DASHBOARD))
    }
}
