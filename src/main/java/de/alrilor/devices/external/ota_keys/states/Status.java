package de.alrilor.devices.external.ota_keys.states;

/**
 * Vehicle status reported by the key box. The switch states are always set; a null number means
 * the box did not report it.
 */
public class Status {
    public LockedUnlocked centralLock = LockedUnlocked.UNKNOWN;
    public OffOn ignition = OffOn.UNKNOWN;
    public OffOn charge = OffOn.UNKNOWN;
    public Float fuelLevel;
    public Float mileage;
    public Float lat;
    public Float lng;
}
