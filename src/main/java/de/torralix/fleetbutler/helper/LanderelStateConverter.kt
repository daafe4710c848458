package de.torralix.fleetbutler.helper

import de.alrilor.devices.external.landerel.states.LockedUnlocked
import de.alrilor.devices.external.landerel.states.OffOn
import de.torralix.fleetbutler_sdk.models.EnumLockState
import de.torralix.fleetbutler_sdk.models.EnumOnOffState

/**
 * Maps the landerel status values onto the CarState field types. UNKNOWN gives null, so the state
 * already held is kept.
 */
object LanderelStateConverter {

    @JvmStatic
    fun convertLockState(state: LockedUnlocked?): EnumLockState? = when (state) {
        LockedUnlocked.LOCKED -> EnumLockState.LOCKED
        LockedUnlocked.UNLOCKED -> EnumLockState.UNLOCKED
        else -> null
    }

    @JvmStatic
    fun convertOnOffState(state: OffOn?): EnumOnOffState? = when (state) {
        OffOn.ON -> EnumOnOffState.ON
        OffOn.OFF -> EnumOnOffState.OFF
        else -> null
    }
}
