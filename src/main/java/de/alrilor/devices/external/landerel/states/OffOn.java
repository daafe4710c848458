/*
 * Switch value in Status for ignition and charge, plus UNKNOWN.
 */
package de.alrilor.devices.external.landerel.states;

public enum OffOn {
    ON,
    OFF,
    UNKNOWN
}
