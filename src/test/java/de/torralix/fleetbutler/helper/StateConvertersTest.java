/*
 * Checks the three converters that turn invers, landerel and ota-keys device states into the SDK's
 * lock, on/off, closed/open and in/out enums. A device state reported as unknown gives null.
 */
package de.torralix.fleetbutler.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import de.torralix.fleetbutler_sdk.models.EnumClosedOpenState;
import de.torralix.fleetbutler_sdk.models.EnumInOutState;
import de.torralix.fleetbutler_sdk.models.EnumLockState;
import de.torralix.fleetbutler_sdk.models.EnumOnOffState;
import de.torralix.inverscontrol.InversStateCard;
import de.torralix.inverscontrol.InversStateClosedOpen;
import de.torralix.inverscontrol.InversStateLockedUnlocked;
import de.torralix.inverscontrol.InversStateOffOn;

/**
 * Device states become CarState values; an unknown device state must give null so the merged car
 * state keeps what it knew.
 */
public class StateConvertersTest {

    @Test
    public void inversStates() {
        // Each known invers value maps to the SDK value of the same meaning, for all four kinds of
        // state.
        assertEquals(EnumLockState.LOCKED, InversStateConverter.convertLockState(InversStateLockedUnlocked.LOCKED));
        assertEquals(EnumLockState.UNLOCKED, InversStateConverter.convertLockState(InversStateLockedUnlocked.UNLOCKED));
        assertEquals(EnumOnOffState.ON, InversStateConverter.convertOnOffState(InversStateOffOn.ON));
        assertEquals(EnumOnOffState.OFF, InversStateConverter.convertOnOffState(InversStateOffOn.OFF));
        assertEquals(EnumClosedOpenState.OPEN, InversStateConverter.convertClosedOpenState(InversStateClosedOpen.OPEN));
        assertEquals(EnumClosedOpenState.CLOSED, InversStateConverter.convertClosedOpenState(InversStateClosedOpen.CLOSED));
        assertEquals(EnumInOutState.IN, InversStateConverter.convertInOutState(InversStateCard.IN));
        assertEquals(EnumInOutState.OUT, InversStateConverter.convertInOutState(InversStateCard.OUT));
        // Of the invers conversions, only the lock and card ones are checked with UNKNOWN.
        assertNull(InversStateConverter.convertLockState(InversStateLockedUnlocked.UNKNOWN));
        assertNull(InversStateConverter.convertInOutState(InversStateCard.UNKNOWN));
    }

    @Test
    public void landerelAndOtaKeysStates() {
        // The landerel and ota-keys states are separate enums in each device package. They are
        // named in full because their simple names clash.
        assertEquals(EnumLockState.LOCKED, LanderelStateConverter.convertLockState(
                de.alrilor.devices.external.landerel.states.LockedUnlocked.LOCKED));
        assertEquals(EnumOnOffState.OFF, LanderelStateConverter.convertOnOffState(
                de.alrilor.devices.external.landerel.states.OffOn.OFF));
        // An unknown landerel on/off state gives null, as the invers ones do.
        assertNull(LanderelStateConverter.convertOnOffState(de.alrilor.devices.external.landerel.states.OffOn.UNKNOWN));

        // The ota-keys converter follows the same mapping for lock and on/off states.
        assertEquals(EnumLockState.UNLOCKED, OTAKeysStateConverter.convertLockState(
                de.alrilor.devices.external.ota_keys.states.LockedUnlocked.UNLOCKED));
        assertEquals(EnumOnOffState.ON, OTAKeysStateConverter.convertOnOffState(
                de.alrilor.devices.external.ota_keys.states.OffOn.ON));
        // a fresh ota-keys status holds UNKNOWN until the box reports
        assertNull(OTAKeysStateConverter.convertLockState(new de.alrilor.devices.external.ota_keys.states.Status().centralLock));
    }
}
