/*
 * Status answer with a three-byte payload: the unlocked flag, then the battery voltage in
 * millivolts as a big-endian short.
 */
package de.alrilor.devices.ble.omni.packages;

import java.nio.ByteBuffer;

/**
 * Lock state and battery voltage; the voltage goes over the wire in millivolts.
 */
public class StatusResponse extends BasePackage {
    private final boolean unlocked;
    private final float batteryVoltage;

    public StatusResponse(boolean unlocked, float batteryVoltage) {
        this.unlocked = unlocked;
        this.batteryVoltage = batteryVoltage;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public float getBatteryVoltage() {
        return batteryVoltage;
    }

    @Override
    byte type() {
        return STATUS_RESPONSE;
    }

    @Override
    byte[] payload() {
        // Volts are rounded to millivolts, so 3.7f gives 3700 = 0x0E74, and an unlocked lock sends
        // payload 01 0E 74. fromWire masks the short with 0xFFFF and divides by 1000, which brings
        // back values up to 65.535 V.
        return ByteBuffer.allocate(3).put(flag(unlocked)).putShort((short) Math.round(batteryVoltage * 1000)).array();
    }

    @Override
    public String toString() {
        return "StatusResponse(unlocked=" + unlocked + ", volts=" + batteryVoltage + ")";
    }
}
