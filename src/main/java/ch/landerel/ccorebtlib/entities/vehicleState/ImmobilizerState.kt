package ch.landerel.ccorebtlib.entities.vehicleState

import ch.landerel.ccorebtlib.memdump.kaitaistructs.CappApi007

enum class ImmobilizerState {
    ACTIVE, INACTIVE, NOT_AVAILABLE;

    companion object {
        /**
         * The car has two immobilizers: it is immobilized when either is active, free when at least
         * one reports inactive and none active, unknown when neither reports.
         */
        internal fun create(immobilizer2: CappApi007.ImmobilizerState, immobilizer3: CappApi007.ImmobilizerState): ImmobilizerState {
            val states = listOf(immobilizer2, immobilizer3)
            return when {
                CappApi007.ImmobilizerState.ACTIVE in states -> ACTIVE
                CappApi007.ImmobilizerState.INACTIVE in states -> INACTIVE
                else -> NOT_AVAILABLE
            }
        }
    }
}
