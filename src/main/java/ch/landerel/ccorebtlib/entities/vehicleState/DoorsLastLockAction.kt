/*
 * Last lock or unlock the car performed. The dump lists UNLOCKED first and this enum LOCKED first,
 * which is harmless because create maps by name.
 */
package ch.landerel.ccorebtlib.entities.vehicleState

import ch.landerel.ccorebtlib.memdump.kaitaistructs.CappApi007

enum class DoorsLastLockAction {
    LOCKED, UNLOCKED, NOT_AVAILABLE;

    companion object {
        /**
         * The dump's constants carry the same names.
         */
        internal fun create(state: CappApi007.DoorsLastLockAction): DoorsLastLockAction = valueOf(state.name)
    }
}
