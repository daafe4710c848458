package de.alrilor.devices.external.landerel.states;

/**
 * Vehicle status in the app's simple model. A null field means the car did not report it.
 */
public class Status {
    public Float lat;
    public Float lng;
    public Float fuelLevel;
    public Float drivenDistance;
    public Float mileage;
    public LockedUnlocked centralLock;
    public OffOn ignition;
    public OffOn charge;
}
