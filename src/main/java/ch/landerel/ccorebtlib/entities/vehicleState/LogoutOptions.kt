/*
 * Logout option read from the dump, stating whether the key fob is required or not. create maps
 * the dump's constant by name.
 */
package ch.landerel.ccorebtlib.entities.vehicleState

import ch.landerel.ccorebtlib.memdump.kaitaistructs.CappApi007

enum class LogoutOptions {
    KEYFOB_NOT_REQUIRED, KEYFOB_REQUIRED;

    companion object {
        /**
         * The dump's constants carry the same names.
         */
        internal fun create(state: CappApi007.LogoutOption): LogoutOptions = valueOf(state.name)
    }
}
