/*
 * Central-lock value of Status; UNKNOWN is its default there.
 */
package de.alrilor.devices.external.ota_keys.states;

public enum LockedUnlocked {
    LOCKED,
    UNLOCKED,
    UNKNOWN
}
