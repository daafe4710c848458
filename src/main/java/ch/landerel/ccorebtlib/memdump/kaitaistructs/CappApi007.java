/*
 * Parses a whole vehicle data response eagerly in its constructor. The top level reads Group after
 * Group until the input ends, and each Group copies its declared number of bytes into its own
 * stream before handing them to the struct chosen by the id. Because each struct reads only from
 * that slice, a short or unknown group cannot shift how the next one is read. A length byte larger
 * than the remaining input, or a struct needing more bytes than its slice holds, fails the whole
 * parse. A reader finds a group by groupId() and casts data() to the struct the switch chose for
 * it.
 */
package ch.landerel.ccorebtlib.memdump.kaitaistructs;

import io.kaitai.struct.ByteBufferKaitaiStream;
import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

import java.util.ArrayList;

/**
 * Memory dump of a vehicle data response (API 007): a sequence of data groups until the end, each
 * group id (1 byte, the MessageVehicleData.DataGroup code), length (1 byte), then that many bytes of
 * the group's struct. Integers are big-endian; an enum byte is the constant's position, a byte
 * outside the enum reads as null. Groups of an unknown id are kept as RawGroup.
 */
public class CappApi007 extends KaitaiStruct {
    /**
     * Groups in input order. types() returns this list itself, so a caller's changes are visible
     * to everyone holding the parse.
     */
    private final ArrayList<Group> mTypes = new ArrayList<>();

    public CappApi007(KaitaiStream _io) {
        super(_io);
        // Empty input yields no groups. A trailing byte with no length byte after it ends in an
        // exception instead of a partial group.
        while (!_io.isEof()) {
            mTypes.add(new Group(_io));
        }
    }

    public ArrayList<Group> types() {
        return mTypes;
    }

    /**
     * Maps a byte to the constant at that position. The byte comes from readU1, so it is 0..255
     * and never negative, and only the upper bound needs checking. Example: IgnitionState has
     * three constants, so 1 gives ON, and 3 or 200 gives null.
     */
    private static <E extends Enum<E>> E byId(Class<E> type, int id) {
        final E[] values = type.getEnumConstants();
        return id < values.length ? values[id] : null;
    }

    public static class Group extends KaitaiStruct {
        private final int mGroupId;
        private final KaitaiStruct mData;

        public Group(KaitaiStream _io) {
            super(_io);
            // Example: bytes 07 11 followed by 17 payload bytes form one VehicleState group, after
            // which the outer stream stands on the next group's id.
            mGroupId = _io.readU1();
            // The payload is copied into a separate stream, so the struct below can neither read
            // past its group nor leave unread bytes that would be taken as the next group's id.
            final KaitaiStream io = new ByteBufferKaitaiStream(_io.readBytes(_io.readU1()));
            switch (mGroupId) {
                case 0x05: mData = new Accessories(io); break;
                case 0x07: mData = new VehicleState(io); break;
                case 0x09: mData = new GsmConnectionState(io); break;
                case 0x0A: mData = new AccessoryStatesLegacy(io); break;
                // Both ids share the GPS layout, so groupId() is the only way to tell them apart.
                case 0x0B: case 0x10: mData = new GpsState(io); break;
                case 0x11: mData = new VehicleUsage(io); break;
                case 0x12: mData = new AccessoryStates(io); break;
                case 0x1A: mData = new Dashboard(io); break;
                // Unknown ids are kept raw rather than rejected, so a dump with groups this code
                // does not know still parses.
                default: mData = new RawGroup(io); break;
            }
        }

        public int groupId() { return mGroupId; }
        /**
         * Typed as KaitaiStruct; callers cast it to the class the switch above picks for
         * groupId().
         */
        public KaitaiStruct data() { return mData; }
    }

    public static class RawGroup extends KaitaiStruct {
        private final byte[] mBytes;
        /**
         * readBytesFull takes the rest of the group's own stream, which is the whole payload.
         */
        public RawGroup(KaitaiStream _io) { super(_io); mBytes = _io.readBytesFull(); }
        public byte[] bytes() { return mBytes; }
    }

    /**
     * Enum bytes index these lists by position, so reordering or inserting constants changes how
     * existing dumps read.
     */
    public enum LengthUnit { KILOMETERS, MILES }
    public enum BcMode { LOGGED_OUT, LOGGED_IN }
    /**
     * Byte 0 is OFF and byte 1 is ON here, the reverse of the library's IgnitionState, which maps
     * by name.
     */
    public enum IgnitionState { OFF, ON, NOT_AVAILABLE }
    /**
     * Byte 0 is UNPLUGGED here, while the library's ChargeCableState starts with PLUGGED_CHARGING;
     * only the names tie them together.
     */
    public enum ChargeCableState { UNPLUGGED, PLUGGED_NOT_CHARGING, PLUGGED_CHARGING, NOT_CONFIGURED }
    public enum LogoutOption { KEYFOB_NOT_REQUIRED, KEYFOB_REQUIRED }
    public enum AccessoryStateState { STATE_IN, STATE_OUT, NOT_AVAILABLE }
    public enum AccessoryType { FOB, FUEL_CARD, OTHER }
    public enum DoorsLockState { UNLOCKED, LOCKED, NOT_AVAILABLE }
    public enum DoorsLastLockAction { UNLOCKED, LOCKED, NOT_AVAILABLE }
    public enum DoorsClosingState { CLOSED, OPEN, NOT_AVAILABLE }
    public enum WindowsClosingState { CLOSED, OPEN, NOT_AVAILABLE }
    /**
     * Byte 0 is INACTIVE and 1 is ACTIVE. VehicleState reads two such bytes, one per immobilizer.
     */
    public enum ImmobilizerState { INACTIVE, ACTIVE, NOT_AVAILABLE }
    public enum ConnectionMode { DISCONNECTED, CONNECTING, CONNECTED, NOT_AVAILABLE }
    /** Registration states as the modem reports them (3GPP 27.007 +CREG). */
    public enum CellularNetState { NOT_REGISTERED, REGISTERED_HOME, SEARCHING, DENIED, UNKNOWN, REGISTERED_ROAMING }
    /** Operator selection modes (3GPP 27.007 +COPS). */
    public enum GsmNetRegistrationMode { AUTOMATIC, MANUAL, DEREGISTERED, FORMAT_ONLY, MANUAL_AUTOMATIC }
    /**
     * Fourteen constants, so identity device bytes 0..13 resolve, and 14 or more read as null.
     */
    public enum UserCardType {
        ISO14443A, HITAG, ISO15693, PRIME, CODED_MIFARE1, ISO14443B, CODED_MIFARE2, ONLINE_SERVICE, REMOTE_LOG_IN, BLE,
        FELICA, INSIDE_SECURE, UNKNOWN, IMMEDIATE_ACCESS
    }

    /** Seconds since 2000-01-01 (u4) and the local offset to UTC in 15-minute steps (s1). */
    public static class Timestamp extends KaitaiStruct {
        /**
         * A u4 does not fit a signed int, so it is kept as a long; the struct is 5 bytes in all.
         */
        private final long mSeconds;
        /**
         * Signed: 4 means UTC+1 hour and -8 means UTC-2 hours.
         */
        private final byte mOffset;
        public Timestamp(KaitaiStream _io) { super(_io); mSeconds = _io.readU4be(); mOffset = _io.readS1(); }
        public long secondsSinceMillenium() { return mSeconds; }
        public byte utcOffsetIn15MinuteIterations() { return mOffset; }
    }

    /** Distance (u2, 0xFFFF unknown) and its unit (u1). */
    public static class DrivenDistance extends KaitaiStruct {
        private final int mAmount;
        private final LengthUnit mLengthUnit;
        /**
         * 3 bytes. A unit byte above 1 reads as a null unit.
         */
        public DrivenDistance(KaitaiStream _io) { super(_io); mAmount = _io.readU2be(); mLengthUnit = byId(LengthUnit.class, _io.readU1()); }
        public int amount() { return mAmount; }
        public LengthUnit lengthUnit() { return mLengthUnit; }
    }

    /** Level in percent (u1); 0xFF means the car does not know it. */
    public static class ChargeFuelLevel extends KaitaiStruct {
        private final int mValue;
        public ChargeFuelLevel(KaitaiStream _io) { super(_io); mValue = _io.readU1(); }
        public int value() { return mValue; }
        /**
         * Only 0xFF is flagged; every other byte, 0 included, counts as a value. Example: 0x32
         * reads as 50.
         */
        public boolean isNull() { return mValue == 0xFF; }
    }

    /** Group 0x1A: 8 bytes. */
    public static class Dashboard extends KaitaiStruct {
        private final DrivenDistance mDrivenDistance;
        private final ChargeFuelLevel mChargeFuelLevel;
        private final BcMode mBcMode;
        private final IgnitionState mIgnitionState;
        private final ChargeCableState mChargeCableState;
        private final LogoutOption mResEndKeyfob;

        /**
         * Wire order: distance (3 bytes), level (1), then four enum bytes for BC mode, ignition,
         * charge cable and logout option.
         */
        public Dashboard(KaitaiStream _io) {
            super(_io);
            mDrivenDistance = new DrivenDistance(_io);
            mChargeFuelLevel = new ChargeFuelLevel(_io);
            mBcMode = byId(BcMode.class, _io.readU1());
            mIgnitionState = byId(IgnitionState.class, _io.readU1());
            mChargeCableState = byId(ChargeCableState.class, _io.readU1());
            mResEndKeyfob = byId(LogoutOption.class, _io.readU1());
        }

        public DrivenDistance drivenDistance() { return mDrivenDistance; }
        public ChargeFuelLevel chargeFuelLevel() { return mChargeFuelLevel; }
        public BcMode bcMode() { return mBcMode; }
        public IgnitionState ignitionState() { return mIgnitionState; }
        public ChargeCableState chargeCableState() { return mChargeCableState; }
        public LogoutOption resEndKeyfob() { return mResEndKeyfob; }
    }

    /** PIN of an accessory: 4 BCD bytes, two digits each, 0xF pads a low nibble and 0xFF ends it. */
    public static class Pin extends KaitaiStruct {
        private final byte[] mDigits;
        /**
         * Kept as raw bytes; decoding the digits is left to the reader of this struct.
         */
        public Pin(KaitaiStream _io) { super(_io); mDigits = _io.readBytes(4); }
        public byte[] digits() { return mDigits; }
    }

    /** Label (u1) and PIN. */
    public static class Accessory extends KaitaiStruct {
        private final int mLabel;
        private final Pin mPin;
        /**
         * 5 bytes per accessory: the label, then the 4 PIN bytes.
         */
        public Accessory(KaitaiStream _io) { super(_io); mLabel = _io.readU1(); mPin = new Pin(_io); }
        public int label() { return mLabel; }
        public Pin pin() { return mPin; }
    }

    /** Group 0x05: count (u1), then the accessories. */
    public static class Accessories extends KaitaiStruct {
        private final ArrayList<Accessory> mItems = new ArrayList<>();
        public Accessories(KaitaiStream _io) {
            super(_io);
            // The count is read once as the loop start. 0 leaves an empty list, and a count of N
            // needs 5*N more bytes in the group.
            for (int i = _io.readU1(); i > 0; i--) {
                mItems.add(new Accessory(_io));
            }
        }
        public ArrayList<Accessory> items() { return mItems; }
    }

    /** Label (u1), type (u1), state (u1). */
    public static class AccessoryStateLegacy extends KaitaiStruct {
        private final int mLabel;
        private final AccessoryType mAccessoryType;
        private final AccessoryStateState mState;
        public AccessoryStateLegacy(KaitaiStream _io) {
            super(_io);
            // 3 bytes per entry. Type or state bytes past the end of their enums read as null.
            mLabel = _io.readU1();
            mAccessoryType = byId(AccessoryType.class, _io.readU1());
            mState = byId(AccessoryStateState.class, _io.readU1());
        }
        public int label() { return mLabel; }
        public AccessoryType accessoryType() { return mAccessoryType; }
        public AccessoryStateState state() { return mState; }
    }

    /** Group 0x0A: count (u1), then the states. */
    public static class AccessoryStatesLegacy extends KaitaiStruct {
        private final ArrayList<AccessoryStateLegacy> mItems = new ArrayList<>();
        public AccessoryStatesLegacy(KaitaiStream _io) {
            super(_io);
            // A count byte, then 3 bytes per entry. Example: a count of 2 needs 7 payload bytes in
            // all.
            for (int i = _io.readU1(); i > 0; i--) {
                mItems.add(new AccessoryStateLegacy(_io));
            }
        }
        public ArrayList<AccessoryStateLegacy> items() { return mItems; }
    }

    public static class AccessoryState extends KaitaiStruct {
        private final AccessoryStateState mState;
        /**
         * One byte: 0 is STATE_IN, 1 STATE_OUT, 2 NOT_AVAILABLE, and anything higher null.
         */
        public AccessoryState(KaitaiStream _io) { super(_io); mState = byId(AccessoryStateState.class, _io.readU1()); }
        public AccessoryStateState state() { return mState; }
    }

    /** Group 0x12: the states of the key fob and the two cards, one byte each. */
    public static class AccessoryStates extends KaitaiStruct {
        private final AccessoryState mFob;
        private final AccessoryState mCard1;
        private final AccessoryState mCard2;
        public AccessoryStates(KaitaiStream _io) {
            super(_io);
            // Fixed order of fob, card1, card2. The group is 3 bytes and has no count, unlike the
            // legacy 0x0A form.
            mFob = new AccessoryState(_io);
            mCard1 = new AccessoryState(_io);
            mCard2 = new AccessoryState(_io);
        }
        public AccessoryState fob() { return mFob; }
        public AccessoryState card1() { return mCard1; }
        public AccessoryState card2() { return mCard2; }
    }

    /** Latitude and longitude in 10^-7 degrees (s4 each). */
    public static class GpsPos extends KaitaiStruct {
        private final int mLatitude;
        private final int mLongitude;
        /**
         * 8 bytes. Example: a latitude of 473769000 is 47.3769000 degrees; negative values are
         * south or west.
         */
        public GpsPos(KaitaiStream _io) { super(_io); mLatitude = _io.readS4be(); mLongitude = _io.readS4be(); }
        public int latitude() { return mLatitude; }
        public int longitude() { return mLongitude; }
    }

    public static class GpsAltitude extends KaitaiStruct {
        private final short mMetersAmsl;
        /**
         * Signed, so heights below sea level read as negative metres; 2 bytes.
         */
        public GpsAltitude(KaitaiStream _io) { super(_io); mMetersAmsl = _io.readS2be(); }
        public short metersAmsl() { return mMetersAmsl; }
    }

    /**
     * Groups 0x10 and 0x0B: position, altitude, satellites (u1), fix time, HDOP in tenths (u1), speed
     * in km/h (u2) and course in degrees (u2); 21 bytes.
     */
    public static class GpsState extends KaitaiStruct {
        private final GpsPos mLastGpsPos;
        private final GpsAltitude mLastGpsPosAltitude;
        private final int mLastGpsPosNumSatellites;
        private final Timestamp mLastGpsPosTimestamp;
        private final int mLastGpsHdop;
        private final int mSpeedOverGround;
        private final int mCourseOverGround;

        public GpsState(KaitaiStream _io) {
            super(_io);
            // The read order fixes the wire layout: 8 + 2 + 1 + 5 + 1 + 2 + 2 bytes.
            mLastGpsPos = new GpsPos(_io);
            mLastGpsPosAltitude = new GpsAltitude(_io);
            mLastGpsPosNumSatellites = _io.readU1();
            mLastGpsPosTimestamp = new Timestamp(_io);
            // Example: an HDOP byte of 12 means 1.2.
            mLastGpsHdop = _io.readU1();
            mSpeedOverGround = _io.readU2be();
            mCourseOverGround = _io.readU2be();
        }

        public GpsPos lastGpsPos() { return mLastGpsPos; }
        public GpsAltitude lastGpsPosAltitude() { return mLastGpsPosAltitude; }
        public int lastGpsPosNumSatellites() { return mLastGpsPosNumSatellites; }
        public Timestamp lastGpsPosTimestamp() { return mLastGpsPosTimestamp; }
        public int lastGpsHdop() { return mLastGpsHdop; }
        public int speedOverGround() { return mSpeedOverGround; }
        public int courseOverGround() { return mCourseOverGround; }
    }

    /** Signal quality level 0..5 (u1). */
    public static class CellularSignalQuality extends KaitaiStruct {
        private final int mLevel;
        /**
         * Read as is, without clamping to the stated range.
         */
        public CellularSignalQuality(KaitaiStream _io) { super(_io); mLevel = _io.readU1(); }
        public int level() { return mLevel; }
    }

    public static class GsmState extends KaitaiStruct {
        private final CellularSignalQuality mCellularSignalQuality;
        private final CellularNetState mCellularNetState;
        private final GsmNetRegistrationMode mGsmNetRegistrationMode;
        /**
         * 3 bytes: quality, registration state and registration mode. Unknown state or mode bytes
         * read as null.
         */
        public GsmState(KaitaiStream _io) {
            super(_io);
            mCellularSignalQuality = new CellularSignalQuality(_io);
            mCellularNetState = byId(CellularNetState.class, _io.readU1());
            mGsmNetRegistrationMode = byId(GsmNetRegistrationMode.class, _io.readU1());
        }
        public CellularSignalQuality cellularSignalQuality() { return mCellularSignalQuality; }
        public CellularNetState cellularNetState() { return mCellularNetState; }
        public GsmNetRegistrationMode gsmNetRegistrationMode() { return mGsmNetRegistrationMode; }
    }

    /** Group 0x09: connection mode (u1), then signal, registration state and mode; 4 bytes. */
    public static class GsmConnectionState extends KaitaiStruct {
        private final ConnectionMode mConnectionMode;
        private final GsmState mGsmState;
        public GsmConnectionState(KaitaiStream _io) {
            super(_io);
            // The connection mode comes before the nested GsmState, giving 1 + 3 bytes.
            mConnectionMode = byId(ConnectionMode.class, _io.readU1());
            mGsmState = new GsmState(_io);
        }
        public ConnectionMode connectionMode() { return mConnectionMode; }
        public GsmState gsmState() { return mGsmState; }
    }

    /** Board supply voltage in hundredths of a volt (u2). */
    public static class SupplyVoltage extends KaitaiStruct {
        private final int mAmountVolt;
        /**
         * Example: 1250 means 12.50 V; the maximum, 0xFFFF, would be 655.35 V.
         */
        public SupplyVoltage(KaitaiStream _io) { super(_io); mAmountVolt = _io.readU2be(); }
        public int amountVolt() { return mAmountVolt; }
    }

    /**
     * Group 0x07: eight state bytes (ignition, doors lock, last lock action, doors, immobilizers 2 and
     * 3, windows, charge cable), mileage unit (u1), mileage (u4), two charge/fuel levels and the supply
     * voltage; 17 bytes.
     */
    public static class VehicleState extends KaitaiStruct {
        private final IgnitionState mIgnitionState;
        private final DoorsLockState mDoorsLockState;
        private final DoorsLastLockAction mDoorsLastLockAction;
        private final DoorsClosingState mDoorsClosingState;
        private final ImmobilizerState mImmobilizer2State;
        private final ImmobilizerState mImmobilizer3State;
        private final WindowsClosingState mWindowsClosingState;
        private final ChargeCableState mChargeCableState;
        private final LengthUnit mMileageUnit;
        private final long mActKmMi;
        private final ChargeFuelLevel mChargeFuelLevel1;
        private final ChargeFuelLevel mChargeFuelLevel2;
        private final SupplyVoltage mSupplyVoltage;

        public VehicleState(KaitaiStream _io) {
            super(_io);
            // Each of the eight state bytes goes through byId with its own enum. A byte of 2 gives
            // NOT_AVAILABLE for seven of them but PLUGGED_CHARGING for the charge cable.
            mIgnitionState = byId(IgnitionState.class, _io.readU1());
            mDoorsLockState = byId(DoorsLockState.class, _io.readU1());
            mDoorsLastLockAction = byId(DoorsLastLockAction.class, _io.readU1());
            mDoorsClosingState = byId(DoorsClosingState.class, _io.readU1());
            mImmobilizer2State = byId(ImmobilizerState.class, _io.readU1());
            mImmobilizer3State = byId(ImmobilizerState.class, _io.readU1());
            mWindowsClosingState = byId(WindowsClosingState.class, _io.readU1());
            mChargeCableState = byId(ChargeCableState.class, _io.readU1());
            // The unit comes before the value here, the reverse of DrivenDistance.
            mMileageUnit = byId(LengthUnit.class, _io.readU1());
            // The u4 mileage is kept as a long, since it may exceed the signed int range.
            mActKmMi = _io.readU4be();
            mChargeFuelLevel1 = new ChargeFuelLevel(_io);
            mChargeFuelLevel2 = new ChargeFuelLevel(_io);
            // Two level bytes and two voltage bytes close the group: 8 + 1 + 4 + 1 + 1 + 2 bytes.
            mSupplyVoltage = new SupplyVoltage(_io);
        }

        public IgnitionState ignitionState() { return mIgnitionState; }
        public DoorsLockState doorsLockState() { return mDoorsLockState; }
        public DoorsLastLockAction doorsLastLockAction() { return mDoorsLastLockAction; }
        public DoorsClosingState doorsClosingState() { return mDoorsClosingState; }
        public ImmobilizerState immobilizer2State() { return mImmobilizer2State; }
        public ImmobilizerState immobilizer3State() { return mImmobilizer3State; }
        public WindowsClosingState windowsClosingState() { return mWindowsClosingState; }
        public ChargeCableState chargeCableState() { return mChargeCableState; }
        public LengthUnit mileageUnit() { return mMileageUnit; }
        public long actKmMi() { return mActKmMi; }
        public ChargeFuelLevel chargeFuelLevel1() { return mChargeFuelLevel1; }
        public ChargeFuelLevel chargeFuelLevel2() { return mChargeFuelLevel2; }
        public SupplyVoltage supplyVoltage() { return mSupplyVoltage; }
    }

    public static class StartTime extends KaitaiStruct {
        private final Timestamp mTimestamp;
        /**
         * Wraps a single Timestamp, 5 bytes.
         */
        public StartTime(KaitaiStream _io) { super(_io); mTimestamp = new Timestamp(_io); }
        public Timestamp timestamp() { return mTimestamp; }
    }

    /** User id as 8 BCD bytes (16 digits). */
    public static class UserIdDigits extends KaitaiStruct {
        private final byte[] mDigits;
        /**
         * Raw BCD bytes; the digits are not unpacked here.
         */
        public UserIdDigits(KaitaiStream _io) { super(_io); mDigits = _io.readBytes(8); }
        public byte[] digits() { return mDigits; }
    }

    /**
     * Group 0x11: start of the current use, the identity device (u1), the user id, the reservation id
     * or access type code (u4) and the logout option (u1); 19 bytes.
     */
    public static class VehicleUsage extends KaitaiStruct {
        private final StartTime mStartTime;
        private final UserCardType mUserIdentityDevice;
        private final UserIdDigits mUserId;
        private final long mReservationId;
        private final LogoutOption mLogoutOption;

        public VehicleUsage(KaitaiStream _io) {
            super(_io);
            // Wire order: start time (5 bytes), identity device (1), user id (8), reservation id
            // (4), logout option (1).
            mStartTime = new StartTime(_io);
            mUserIdentityDevice = byId(UserCardType.class, _io.readU1());
            mUserId = new UserIdDigits(_io);
            // The u4 is kept as a long; whether it holds a reservation id or an access type code
            // is not distinguished here.
            mReservationId = _io.readU4be();
            mLogoutOption = byId(LogoutOption.class, _io.readU1());
        }

        public StartTime startTime() { return mStartTime; }
        public UserCardType userIdentityDevice() { return mUserIdentityDevice; }
        public UserIdDigits userId() { return mUserId; }
        public long reservationId() { return mReservationId; }
        public LogoutOption logoutOption() { return mLogoutOption; }
    }
}
