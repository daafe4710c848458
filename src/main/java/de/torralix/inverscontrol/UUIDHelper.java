package de.torralix.inverscontrol;

import java.util.UUID;

/**
 * GATT layout of the car unit: an information service the car indicates its state on, and a
 * control service the phone writes its token and commands to.
 */
public final class UUIDHelper {
    public static final UUID CAR_INFORMATION_SERVICE = UUID.fromString("0000d000-0000-1000-8000-00805f9b34fb");
    public static final UUID CAR_INFORMATION_DRIVING_INFORMATION_1 = UUID.fromString("0000d001-0000-1000-8000-00805f9b34fb");
    public static final UUID CAR_INFORMATION_STATUS_1 = UUID.fromString("0000d002-0000-1000-8000-00805f9b34fb");
    public static final UUID CAR_INFORMATION_CARD_MONITORING = UUID.fromString("0000d003-0000-1000-8000-00805f9b34fb");
    public static final UUID CAR_INFORMATION_GPS_1 = UUID.fromString("0000d004-0000-1000-8000-00805f9b34fb");
    public static final UUID CAR_INFORMATION_AUTHENTICATION_CAR = UUID.fromString("0000d005-0000-1000-8000-00805f9b34fb");

    public static final UUID CAR_CONTROL_SERVICE = UUID.fromString("0000e000-0000-1000-8000-00805f9b34fb");
    public static final UUID CAR_CONTROL_AUTHENTICATION_PHONE = UUID.fromString("0000e001-0000-1000-8000-00805f9b34fb");
    public static final UUID CAR_CONTROL_COMMAND_PHONE = UUID.fromString("0000e002-0000-1000-8000-00805f9b34fb");

    /**
     * The standard client characteristic configuration descriptor.
     */
    public static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private UUIDHelper() {
    }
}
