package ch.landerel.ccorebtlib.entities.vehicleState

import ch.landerel.ccorebtlib.memdump.kaitaistructs.CappApi007

enum class IgnitionState {
    ON, OFF, NOT_AVAILABLE;

    companion object {
        /**
         * The dump's constants carry the same names.
         */
        internal fun create(state: CappApi007.IgnitionState): IgnitionState = valueOf(state.name)
    }
}
