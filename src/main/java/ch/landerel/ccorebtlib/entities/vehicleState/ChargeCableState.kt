/*
 * Charge cable state as the library reports it. create maps by name, so the dump enum's different
 * constant order does not matter.
 */
package ch.landerel.ccorebtlib.entities.vehicleState

import ch.landerel.ccorebtlib.memdump.kaitaistructs.CappApi007

enum class ChargeCableState {
    PLUGGED_CHARGING, PLUGGED_NOT_CHARGING, UNPLUGGED, NOT_CONFIGURED;

    companion object {
        /**
         * The dump's constants carry the same names.
         */
        internal fun create(state: CappApi007.ChargeCableState): ChargeCableState = valueOf(state.name)
    }
}
