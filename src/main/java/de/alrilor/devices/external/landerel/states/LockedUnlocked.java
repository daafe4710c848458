/*
 * Central-lock value in Status: locked, unlocked or UNKNOWN.
 */
package de.alrilor.devices.external.landerel.states;

public enum LockedUnlocked {
    LOCKED,
    UNLOCKED,
    UNKNOWN
}
