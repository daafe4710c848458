/*
 * Ignition and charge value of Status; UNKNOWN is its default there.
 */
package de.alrilor.devices.external.ota_keys.states;

public enum OffOn {
    ON,
    OFF,
    UNKNOWN
}
