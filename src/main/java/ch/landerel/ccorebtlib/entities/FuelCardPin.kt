package ch.landerel.ccorebtlib.entities

/**
 * The PIN of the fuel card taken from the car, or why there is none.
 */
data class FuelCardPin(val pin: String?, val error: FuelError?) {
    enum class FuelError {
        TO_MANY_CARDS, NO_CARD, NO_PIN
    }
}
