package ch.landerel.ccorebtlib.messaging

/**
 * First byte of every message header. File transfers (start request, start response and data
 * frames) share START_FILE_TRANSFER and tell themselves apart by their first payload byte.
 */
enum class MessageType(val code: Int) {
    UNKNOWN(0x00),
    VEHICLE_DATA_REQUEST(0x01),
    VEHICLE_DATA_RESPONSE(0x02),
    REMOTE_FUNCTION(0x03),
    REMOTE_FUNCTION_ANSWER(0x04),
    START_FILE_TRANSFER(0x05),
    NOTIFICATION(0x06);

    companion object {
        @JvmStatic
        fun fromCode(code: Int): MessageType = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
