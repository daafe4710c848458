/*
 * Describes one vehicle usage session: its start time, the identity medium and access type that
 * opened it, the user id in hex, an optional reservation id, the distance driven, and the login
 * state. Its two nested enums turn raw parsed values into library types: IdentityDevice comes from
 * the parsed card type, and AccessType comes from an integer code.
 */
package ch.landerel.ccorebtlib.entities.vehicleState

import ch.landerel.ccorebtlib.memdump.kaitaistructs.CappApi007

import java.util.Date

data class VehicleUsage(
    val startedAt: Date,
    val userIdentityDevice: IdentityDevice,
    val userIdHex: String,
    val accessType: AccessType,
    val reservationId: Int?,

    val distanceDrivenTotal: Mileage,
    val userLoggedIn: Boolean,
    val userLogoutOptions: LogoutOptions) {

    enum class IdentityDevice {
        ISO14443A,
        HITAG,
        ISO15693,
        LEGIC_PRIME,
        CODED_MIFARE_1,
        ISO14443B,
        CODED_MIFARE_2,
        ONLINE_SERVICE_CARD,
        REMOTE_GRANT,
        INSIDE_SECURE,
        FELICA,
        CAPP,
        IMMEDIATE_ACCESS,
        UNKNOWN
        ;
        companion object {
            /**
             * Maps each parsed card type to exactly one device, with renames for PRIME to
             * LEGIC_PRIME, REMOTE_LOG_IN to REMOTE_GRANT and BLE to CAPP. The when has no else, so
             * adding a constant to UserCardType stops this from compiling until a branch is added.
             */
            internal fun create(device: CappApi007.UserCardType): IdentityDevice {
                return when (device) {
                    CappApi007.UserCardType.ISO14443A -> ISO14443A
                    CappApi007.UserCardType.HITAG -> HITAG
                    CappApi007.UserCardType.ISO15693 -> ISO15693
                    CappApi007.UserCardType.PRIME -> LEGIC_PRIME
                    CappApi007.UserCardType.CODED_MIFARE1 -> CODED_MIFARE_1
                    CappApi007.UserCardType.ISO14443B -> ISO14443B
                    CappApi007.UserCardType.CODED_MIFARE2 -> CODED_MIFARE_2
                    CappApi007.UserCardType.ONLINE_SERVICE -> ONLINE_SERVICE_CARD
                    CappApi007.UserCardType.REMOTE_LOG_IN -> REMOTE_GRANT
                    CappApi007.UserCardType.BLE -> CAPP
                    CappApi007.UserCardType.FELICA -> FELICA
                    CappApi007.UserCardType.INSIDE_SECURE -> INSIDE_SECURE
                    CappApi007.UserCardType.UNKNOWN -> UNKNOWN
                    CappApi007.UserCardType.IMMEDIATE_ACCESS -> IMMEDIATE_ACCESS
                }
            }
        }
    }

    /**
     * Declaration order does not follow the numeric codes in create: UNDEFINED has ordinal 13 but
     * code 10. Because of this, ordinal must not be used as the code.
     */
    enum class AccessType {
        ONLINE_SERVICE_CARD,
        UNAUTHORIZED_MOVE,
        EMERGENCY_CODE,
        UNDERGROUND_MODE,
        INSTANT_USE_GRANT_IDENTIFIER,
        INSTANT_USE_GRANT_NOT_IDENTIFIED,
        UNKNOWN_CARD,
        ONSITE_BOOKING,
        WHITE_LIST,
        JUNK,
        REENTRY_AFTER_REMOTE_END,
        REENTRY_AFTER_RESERVATION_END,
        DRIVING_LOGBOOK_MODE,
        UNDEFINED,
        RESERVATION
        ;

        companion object {
            /**
             * Codes 0 to 13 map one to one. Codes 14 to 999 and negative codes give UNDEFINED, and
             * codes from 1000 up give RESERVATION, so 1500 yields RESERVATION while -1 yields
             * UNDEFINED.
             */
            internal fun create(type: Int): AccessType {
                return when (type) {
                    0 -> ONLINE_SERVICE_CARD
                    1 -> UNAUTHORIZED_MOVE
                    2 -> EMERGENCY_CODE
                    3 -> UNDERGROUND_MODE
                    4 -> INSTANT_USE_GRANT_IDENTIFIER
                    5 -> INSTANT_USE_GRANT_NOT_IDENTIFIED
                    6 -> UNKNOWN_CARD
                    7 -> ONSITE_BOOKING
                    8 -> WHITE_LIST
                    9 -> JUNK
                    10 -> UNDEFINED
                    11 -> REENTRY_AFTER_REMOTE_END
                    12 -> REENTRY_AFTER_RESERVATION_END
                    13 -> DRIVING_LOGBOOK_MODE
                    in 14..999 -> UNDEFINED
                    in 1000..Int.MAX_VALUE -> RESERVATION
                    else -> UNDEFINED

                }
            }
        }
    }
}
