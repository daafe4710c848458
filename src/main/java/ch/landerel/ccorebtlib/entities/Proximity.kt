package ch.landerel.ccorebtlib.entities

/**
 * Coarse distance to a car, from its averaged signal strength.
 */
enum class Proximity {
    UNKNOWN, FAR, NEAR, IMMEDIATE
}
