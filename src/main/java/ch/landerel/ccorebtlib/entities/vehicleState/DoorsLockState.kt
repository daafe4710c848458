/*
 * Current lock state of the doors. create maps by name, so the dump's byte 0 (UNLOCKED) still
 * becomes UNLOCKED despite the different order here.
 */
package ch.landerel.ccorebtlib.entities.vehicleState

import ch.landerel.ccorebtlib.memdump.kaitaistructs.CappApi007

enum class DoorsLockState {
    LOCKED, UNLOCKED, NOT_AVAILABLE;

    companion object {
        /**
         * The dump's constants carry the same names.
         */
        internal fun create(state: CappApi007.DoorsLockState): DoorsLockState = valueOf(state.name)
    }
}
