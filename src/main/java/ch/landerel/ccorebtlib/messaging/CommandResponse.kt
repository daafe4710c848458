/*
 * Wraps a decoded remote function answer in a per-command type whose result is looked up by
 * position. The answer's result code indexes the declaration order of that command's Result enum,
 * so reordering or inserting constants changes how codes are read.
 */
package ch.landerel.ccorebtlib.messaging

/**
 * A decoded remote function answer; the result code is the ordinal of the command's Result, and an
 * unknown code gives a null result.
 */
abstract class CommandResponse(val remoteFunctionAnswer: MessageRemoteFunctionAnswer)

class CommandLoginResponse(answer: MessageRemoteFunctionAnswer) : CommandResponse(answer) {
    enum class Result { SUCCESS, ALREADY_LOGGED_IN, NO_LOGIN_IGNITION_ON, NO_SUCCESS }

    /**
     * For example, code 2 gives NO_LOGIN_IGNITION_ON, while codes of 4 and up or negative codes
     * give null instead of throwing, because getOrNull checks the index.
     */
    val result: Result? = Result.values().getOrNull(answer.resultCode)
}

class CommandLogoutResponse(answer: MessageRemoteFunctionAnswer) : CommandResponse(answer) {
    enum class Result {
        SUCCESS, LOCK_WITH_KEY, NO_LOGOUT_BLOCKED_BY_OTHER_OPERATION, NO_LOGOUT_KEY_NOT_IN_CAR, NO_LOGOUT_ENGINE_ON,
        ALREADY_LOGGED_OUT, NO_LOGOUT_NO_CHARGE_CABLE, NO_LOGOUT_RESERVATION_WOULD_END
    }

    val result: Result? = Result.values().getOrNull(answer.resultCode)
}

class CommandEndReservationResponse(answer: MessageRemoteFunctionAnswer) : CommandResponse(answer) {
    enum class Result {
        SUCCESS, ALREADY_ENDED, RES_ALREADY_ENDED, KEY_NOT_IN_CAR, NO_RES_END_ENGINE_ON, NO_RES_END_NO_CHARGE_CABLE,
        NO_RES_END_DURING_TRIP, NO_RES_END_FUEL_CARD_1_MISSING, NO_RES_END_FUEL_CARD_2_MISSING,
        NO_RES_END_FUEL_CARD_3_MISSING, NO_RES_END_BLOCKED_BY_OTHER_OPERATION
    }

    val result: Result? = Result.values().getOrNull(answer.resultCode)
}
