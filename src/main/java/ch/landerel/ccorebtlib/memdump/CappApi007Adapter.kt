/*
 * Turns a raw controller memory dump in the CappApi007 layout into the library's entity objects.
 * The constructor runs the Kaitai Struct parser over the dump once for each group type. For each
 * type it keeps the first group found, or null when that group is absent or parsing throws. The
 * has* checks report which groups were found. Each parse* method reads only cached groups and
 * returns null as soon as a field it needs is missing. PIN decoding joins the legacy accessory
 * states with the accessory list, and the vehicle state snapshot combines almost every group with
 * the GPS result.
 */
package ch.landerel.ccorebtlib.memdump

import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.entities.Dashboard
import ch.landerel.ccorebtlib.entities.FuelCardPin
import ch.landerel.ccorebtlib.entities.vehicleState.CellularData
import ch.landerel.ccorebtlib.entities.vehicleState.ChargeCableState
import ch.landerel.ccorebtlib.entities.vehicleState.DistanceUnit
import ch.landerel.ccorebtlib.entities.vehicleState.DoorsClosingState
import ch.landerel.ccorebtlib.entities.vehicleState.DoorsLastLockAction
import ch.landerel.ccorebtlib.entities.vehicleState.DoorsLockState
import ch.landerel.ccorebtlib.entities.vehicleState.FuelChargeData
import ch.landerel.ccorebtlib.entities.vehicleState.FuelChargeLevel
import ch.landerel.ccorebtlib.entities.vehicleState.GPSData
import ch.landerel.ccorebtlib.entities.vehicleState.IgnitionState
import ch.landerel.ccorebtlib.entities.vehicleState.ImmobilizerState
import ch.landerel.ccorebtlib.entities.vehicleState.LogoutOptions
import ch.landerel.ccorebtlib.entities.vehicleState.Mileage
import ch.landerel.ccorebtlib.entities.vehicleState.VehicleAccessory
import ch.landerel.ccorebtlib.entities.vehicleState.VehicleState
import ch.landerel.ccorebtlib.entities.vehicleState.VehicleStateData
import ch.landerel.ccorebtlib.entities.vehicleState.VehicleUsage
import ch.landerel.ccorebtlib.entities.vehicleState.WindowsClosingState
import ch.landerel.ccorebtlib.memdump.kaitaistructs.CappApi007
import ch.landerel.ccorebtlib.utils.Converter

import io.kaitai.struct.ByteBufferKaitaiStream

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * All groups are located eagerly at construction, so later calls only read the cached structs and
 * never reparse.
 */
internal class CappApi007Adapter(data: ByteArray) : Memdump {

    private val bytes = data
    /**
     * Each lookup builds a fresh stream and reparses the whole dump, so a dump that fails to parse
     * leaves every group null.
     */
    private val dashboard = findStruct(data, CappApi007.Dashboard::class.java)
    private val accessories = findStruct(data, CappApi007.Accessories::class.java)
    private val accessoryStates = findStruct(data, CappApi007.AccessoryStates::class.java)
    private val accessoryStatesLegacy = findStruct(data, CappApi007.AccessoryStatesLegacy::class.java)
    private val gpsState = findStruct(data, CappApi007.GpsState::class.java)
    private val gsmConnectionState = findStruct(data, CappApi007.GsmConnectionState::class.java)
    private val vehicleUsage = findStruct(data, CappApi007.VehicleUsage::class.java)
    private val vehicleState = findStruct(data, CappApi007.VehicleState::class.java)

    // Parses the memory dump and returns the first group whose data is of the given struct class.
    private fun <T : Any> findStruct(bytes: ByteArray, clazz: Class<T>): T? {
        val stream = ByteBufferKaitaiStream(bytes)
        // Any parser exception gives null instead of propagating, so a malformed dump looks the
        // same as one without the group.
        val io = try {
            CappApi007(stream)
        } catch (e: Exception) {
            return null
        }
        for (t in io.types()) {
            val struct = t.data()
            // The class must match exactly, and only the first group of this class is returned;
            // any later groups of the same class are ignored.
            if (struct::class.java == clazz) {
                @Suppress("UNCHECKED_CAST")
                return struct as T
            }
        }
        return null
    }

    // Timestamps are seconds since 2000-01-01 UTC with a local offset given in 15-minute steps.
    private fun toDate(secondsSinceMillenium: Long, utcOffsetIn15MinuteIterations: Byte): Date {
        // The 2000-01-01 reference is parsed in UTC, so the result does not depend on the device's
        // default time zone.
        val reference = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse("2000/01/01 00:00:00")!!
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Subtracting the offset turns device local time into UTC. For example, 3600 seconds with
        // offset 4 (60 minutes) gives 3,600,000 minus 3,600,000 ms, which is exactly 2000-01-01
        // 00:00 UTC.
        calendar.timeInMillis =
            reference.time + 1000 * secondsSinceMillenium - 15 * utcOffsetIn15MinuteIterations.toByte() * 60 * 1000
        return calendar.time
    }

    fun getData(): ByteArray = bytes
    override fun hasAccessories(): Boolean = accessories != null
    /**
     * Checks the legacy state group, which is the one parseAccessories reads; the newer
     * AccessoryStates group is checked only by hasVehicleState.
     */
    override fun hasAccessoriesAndStates(): Boolean = hasAccessories() && hasAccessoryStatesLegacy()
    fun hasAccessoryStates(): Boolean = accessoryStates != null
    fun hasAccessoryStatesLegacy(): Boolean = accessoryStatesLegacy != null
    override fun hasDashboardGroup(): Boolean = dashboard != null
    override fun hasGPSData(): Boolean = gpsState != null
    /**
     * True only when every group parseVehicleState reads is present, and it also requires GPS,
     * although parseVehicleState itself accepts a null GPS result.
     */
    override fun hasVehicleState(): Boolean =
        hasAccessoryStates() && hasGPSData() && gsmConnectionState != null && vehicleState != null && vehicleUsage != null && hasDashboardGroup()

    /**
     * Finds the single accessory currently out of its slot and decodes its PIN; with ignoreFOB
     * set, a removed FOB is not counted.
     */
    override fun parseAccessories(ignoreFOB: Boolean): FuelCardPin? {
        accessories ?: return null
        accessoryStatesLegacy ?: return null
        val activeAccessories = accessoryStatesLegacy
            .items()
            .map { (it as CappApi007.AccessoryStateLegacy) }
            .filter {
                if (ignoreFOB) {
                    it.state() == CappApi007.AccessoryStateState.STATE_OUT && it.accessoryType() != CappApi007.AccessoryType.FOB
                } else {
                    it.state() == CappApi007.AccessoryStateState.STATE_OUT
                }
            }
        // More than one removed accessory is ambiguous, so an error is returned instead of a PIN.
        if (activeAccessories.size > 1) return FuelCardPin(null, FuelCardPin.FuelError.TO_MANY_CARDS)

        val activeAccessory = activeAccessories.firstOrNull() ?: return FuelCardPin(null, FuelCardPin.FuelError.NO_CARD)

        // The state entry is joined to the accessory list by label, and the first accessory with
        // that label wins.
        val labelForActiveAccessory = accessories.items()
            .map { (it as CappApi007.Accessory) }
            .firstOrNull { it.label() == activeAccessory.label() } ?: return FuelCardPin(null, FuelCardPin.FuelError.NO_PIN)

        // Bytes equal to -1 (0xFF) are unused, so a PIN made only of them counts as no PIN.
        val digits = labelForActiveAccessory.pin().digits().filter { it.toInt() != -1 }
        if (digits.isEmpty()) {
            return FuelCardPin(null, FuelCardPin.FuelError.NO_PIN)
        }
        // Two digits per byte; a 0xF low nibble is padding and 0xFF ends the pin.
        val pin = StringBuilder().apply {
            for (digit in labelForActiveAccessory.pin().digits()) {
                // Kotlin bytes are signed, so adding 256 recovers the range 0..255; for example,
                // -1 becomes 0xFF.
                var ln = digit.toInt()
                if (ln < 0) {
                    ln += 256
                }
                if (ln == 0xFF) break
                append(ln shr 4)
                // For example, the bytes 0x12, 0x3F, 0xFF append 1, 2 and 3 and then stop, giving
                // "123".
                if (ln and 0x0F < 0x0F) {
                    append(ln and 0x0F)
                }
            }
        }
        return FuelCardPin(pin.toString(), null)
    }

    /**
     * Counts accessories whose PIN has at least one byte other than 0xFF, the same emptiness test
     * parseAccessories uses; returns null when the accessory group is absent.
     */
    override fun parseAccessoriesHavingAPin(): Int? {
        accessories ?: return null
        return accessories.items()
            .map { (it as CappApi007.Accessory) }
            .filter { it.pin().digits().any { it.toInt() != -1 } }
            .size
    }

    override fun parseDashboard(): Dashboard? {
        dashboard ?: return null
        // A missing sub-structure makes the whole dashboard null rather than partly filled.
        val distance = dashboard.drivenDistance() ?: return null
        // 0xFFFF marks an unknown distance and becomes null, while the length unit is still
        // reported.
        val drivenDistance = distance.amount().let {
            if (it == 0xFFFF) null else it
        }
        val lengthUnit = DistanceUnit.create(distance.lengthUnit())
        // 0xFF marks an unknown fuel or charge level.
        val fuelLevel = (dashboard.chargeFuelLevel() ?: return null).value().let {
            if (it == 0xFF) null else it
        }
        val authState = when (dashboard.bcMode() ?: return null) {
            CappApi007.BcMode.LOGGED_OUT -> Car.AuthState.LOGGED_OUT
            CappApi007.BcMode.LOGGED_IN -> Car.AuthState.LOGGED_IN
        }
        val ignitionState = IgnitionState.create(dashboard.ignitionState() ?: return null)
        val chargeCableState = ChargeCableState.create(dashboard.chargeCableState() ?: return null)
        val logoutOptions = LogoutOptions.create(dashboard.resEndKeyfob() ?: return null)
        return Dashboard(drivenDistance, lengthUnit, fuelLevel, ignitionState, chargeCableState, authState, logoutOptions)
    }

    override fun parseGPSData(): GPSData? {
        gpsState ?: return null
        // Coordinates are stored as integers scaled by 10^7, so a raw 473769000 becomes 47.3769;
        // altitude is taken unscaled.
        val latitude = (gpsState.lastGpsPos()?.latitude() ?: return null).toDouble() / 10000000
        val longitude = (gpsState.lastGpsPos()?.longitude() ?: return null).toDouble() / 10000000
        val metersAmsl = (gpsState.lastGpsPosAltitude()?.metersAmsl() ?: return null).toDouble()
        // Satellite count, HDOP, speed and course are passed through as read, without null checks.
        val lastGpsPosNumSatellites = gpsState.lastGpsPosNumSatellites()
        // A missing timestamp makes the whole GPS result null.
        val timestamp = toDate(
            gpsState.lastGpsPosTimestamp()?.secondsSinceMillenium() ?: return null,
            gpsState.lastGpsPosTimestamp()?.utcOffsetIn15MinuteIterations() ?: return null
        )
        val lastGpsHdop = gpsState.lastGpsHdop()
        val speedOverGround = gpsState.speedOverGround()
        val courseOverGround = gpsState.courseOverGround()
        return GPSData(
            timestamp,
            latitude,
            longitude,
            metersAmsl,
            lastGpsPosNumSatellites,
            lastGpsHdop,
            speedOverGround,
            courseOverGround
        )
    }

    /**
     * Any missing required field returns null, but a null GPS result or a missing mileage unit is
     * kept as null inside the snapshot.
     */
    override fun parseVehicleState(): VehicleState? {
        // Not checked, so the snapshot is still built when GPS data is missing.
        val gpsData = parseGPSData()
        // Signal quality falls back to 0, yet a missing gsmState still ends the method at the net
        // state lookup below.
        val cellularData = CellularData(
            CellularData.ConnectionState.create(gsmConnectionState?.connectionMode() ?: return null),
            gsmConnectionState.gsmState()?.cellularSignalQuality()?.level() ?: 0,
            CellularData
                .CellularNetRegState
                .create(gsmConnectionState.gsmState()?.cellularNetState() ?: return null),
            CellularData
                .CellularNetRegMode
                .create(gsmConnectionState.gsmState()?.gsmNetRegistrationMode() ?: return null)
        )
        val vehicleStateData = VehicleStateData(
            IgnitionState.create(vehicleState?.ignitionState() ?: return null),
            DoorsLockState.create(vehicleState.doorsLockState() ?: return null),
            DoorsLastLockAction.create(vehicleState.doorsLastLockAction() ?: return null),
            DoorsClosingState.create(vehicleState.doorsClosingState() ?: return null),
            ImmobilizerState.create(
                vehicleState.immobilizer2State() ?: return null,
                vehicleState.immobilizer3State() ?: return null
            ),
            WindowsClosingState.create(vehicleState.windowsClosingState() ?: return null),
            ChargeCableState.create(vehicleState.chargeCableState() ?: return null)
        )
        // Mileage is optional: without a unit it becomes null instead of aborting the whole
        // snapshot.
        val mileage = vehicleState.mileageUnit()?.let {
            Mileage(
                vehicleState.actKmMi().toInt(),
                DistanceUnit.create(it)
            )
        }
        // This local value shadows the property so the non-null struct can be used directly below.
        val accessoryStates =
            accessoryStates ?: return null
        val accessoryState = VehicleAccessory(
            accessoryStates.fob().state() == CappApi007.AccessoryStateState.STATE_IN,
            accessoryStates.card1().state() == CappApi007.AccessoryStateState.STATE_IN,
            accessoryStates.card2().state() == CappApi007.AccessoryStateState.STATE_IN
        )
        // Levels flagged isNull become null, and supply voltage is stored in hundredths, so a raw
        // 1250 gives 12.5.
        val fuelChargeData = FuelChargeData(
            (vehicleState.chargeFuelLevel1() ?: return null)
                .let { if (it.isNull) null else FuelChargeLevel(it.value()) },
            (vehicleState.chargeFuelLevel2() ?: return null)
                .let { if (it.isNull) null else FuelChargeLevel(it.value()) },
            vehicleState.supplyVoltage()?.amountVolt()?.div(100.0) ?: return null
        )
        // The start time uses the same local-offset conversion as GPS. The reservation id feeds
        // both the access type and the id field, and the usage mileage uses the raw dashboard
        // distance.
        val vehicleUsageData = VehicleUsage(
            toDate(
                vehicleUsage?.startTime()?.timestamp()?.secondsSinceMillenium() ?: return null,
                vehicleUsage.startTime().timestamp()?.utcOffsetIn15MinuteIterations() ?: return null
            ),
            VehicleUsage.IdentityDevice.create(vehicleUsage.userIdentityDevice() ?: return null),
            Converter.bytesToHex(vehicleUsage.userId()?.digits() ?: return null),
            VehicleUsage.AccessType.create(vehicleUsage.reservationId().toInt()),
            vehicleUsage.reservationId().toInt(),
            Mileage(
                dashboard?.drivenDistance()?.amount() ?: return null, DistanceUnit.create(
                    dashboard?.drivenDistance()?.lengthUnit() ?: return null
                )
            ),
            (dashboard?.bcMode() ?: return null) == CappApi007.BcMode.LOGGED_IN,
            LogoutOptions.create(vehicleUsage.logoutOption() ?: return null)
        )
        // The snapshot time is the moment of parsing, not a time read from the dump.
        return VehicleState(
            Date(),
            vehicleStateData.ignitionState,
            vehicleStateData.doorsLockState,
            vehicleStateData.doorsLastLockAction,
            vehicleStateData.doorsClosingState,
            vehicleStateData.immobilizerState,
            vehicleStateData.windowsClosingState,
            vehicleStateData.chargeCableState,
            gpsData,
            cellularData,
            mileage,
            fuelChargeData,
            vehicleUsageData,
            accessoryState
        )
    }

}
