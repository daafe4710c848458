/*
 * Holds flags for whether the fob and each of two cards are in; getEmpty sets all three to false.
 */
package ch.landerel.ccorebtlib.entities.vehicleState

data class VehicleAccessory(
    val accessoryFobIn: Boolean,
    val accessoryCard1In: Boolean,
    val accessoryCard2In: Boolean
) {
    companion object {
        internal fun getEmpty(): VehicleAccessory {
            return VehicleAccessory(false, false, false)
        }
    }
}
