/*
 * Holds four pure when-mappings, one for each kind of state an invers box reports. Each maps the
 * two known values onto the matching SDK enum and sends every other value through else to null.
 */
package de.torralix.fleetbutler.helper

import de.torralix.fleetbutler_sdk.models.EnumClosedOpenState
import de.torralix.fleetbutler_sdk.models.EnumInOutState
import de.torralix.fleetbutler_sdk.models.EnumLockState
import de.torralix.fleetbutler_sdk.models.EnumOnOffState
import de.torralix.inverscontrol.InversStateCard
import de.torralix.inverscontrol.InversStateClosedOpen
import de.torralix.inverscontrol.InversStateLockedUnlocked
import de.torralix.inverscontrol.InversStateOffOn

/**
 * Maps the states read from an invers box onto the CarState field types. UNKNOWN (and null) gives
 * null, so VehicleConnectionHelper.updateCarState keeps the value it already holds.
 */
object InversStateConverter {

    /**
     * For example, InversStateLockedUnlocked.UNKNOWN does not match either branch and returns
     * null.
     */
    @JvmStatic
    fun convertLockState(state: InversStateLockedUnlocked?): EnumLockState? = when (state) {
        InversStateLockedUnlocked.LOCKED -> EnumLockState.LOCKED
        InversStateLockedUnlocked.UNLOCKED -> EnumLockState.UNLOCKED
        else -> null
    }

    @JvmStatic
    fun convertOnOffState(state: InversStateOffOn?): EnumOnOffState? = when (state) {
        InversStateOffOn.ON -> EnumOnOffState.ON
        InversStateOffOn.OFF -> EnumOnOffState.OFF
        else -> null
    }

    @JvmStatic
    fun convertClosedOpenState(state: InversStateClosedOpen?): EnumClosedOpenState? = when (state) {
        InversStateClosedOpen.CLOSED -> EnumClosedOpenState.CLOSED
        InversStateClosedOpen.OPEN -> EnumClosedOpenState.OPEN
        else -> null
    }

    /**
     * The card state is the one mapping whose SDK enum, EnumInOutState, is named differently from
     * its source type, InversStateCard.
     */
    @JvmStatic
    fun convertInOutState(state: InversStateCard?): EnumInOutState? = when (state) {
        InversStateCard.IN -> EnumInOutState.IN
        InversStateCard.OUT -> EnumInOutState.OUT
        else -> null
    }
}
