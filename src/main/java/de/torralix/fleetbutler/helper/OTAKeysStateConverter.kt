package de.torralix.fleetbutler.helper

import de.alrilor.devices.external.ota_keys.states.LockedUnlocked
import de.alrilor.devices.external.ota_keys.states.OffOn
import de.torralix.fleetbutler_sdk.models.EnumLockState
import de.torralix.fleetbutler_sdk.models.EnumOnOffState

/**
 * Maps the ota-keys status values onto the CarState field types. UNKNOWN gives null, so the state
 * already held is kept.
 */
object OTAKeysStateConverter {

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
