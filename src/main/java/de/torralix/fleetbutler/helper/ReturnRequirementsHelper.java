package de.torralix.fleetbutler.helper;

import android.content.Context;
import android.text.TextUtils;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler_sdk.models.Area;
import de.torralix.fleetbutler_sdk.models.CarState;
import de.torralix.fleetbutler_sdk.models.EnumFuelType;
import de.torralix.fleetbutler_sdk.models.EnumInOutState;
import de.torralix.fleetbutler_sdk.models.EnumLockState;
import de.torralix.fleetbutler_sdk.models.EnumOnOffState;
import de.torralix.fleetbutler_sdk.models.EnumRfidSlotKind;
import de.torralix.fleetbutler_sdk.models.Location;
import de.torralix.fleetbutler_sdk.models.ReturnRequirements;
import de.torralix.fleetbutler_sdk.models.RfidSlot;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the return requirements of a booking into the steps the user still has to do before the
 * vehicle can be returned: once from the state read over Bluetooth, once from the requirements the
 * server reports as missing after a refused close.
 */
public class ReturnRequirementsHelper {

    public enum EnumMissingReturnRequirementType {
        CARD1,
        CARD2,
        CENTRAL_LOCK,
        FUEL,
        IGNITION,
        KEYFOB,
        LOCK_FAILURE,
        MUST_BE_CHARGING,
        POSITION
    }

    /**
     * One step shown in the list of missing requirements. A step the user can fix on the spot
     * (a card, the key, the charger) is not force returnable; one the checks may get wrong (the
     * position, the lock) is.
     */
    public static class ReturnStep {
        public String title;
        public EnumMissingReturnRequirementType type;
        public boolean isForceReturnable;

        public ReturnStep(Context context, EnumMissingReturnRequirementType type) {
            this(context, type, true);
        }

        public ReturnStep(Context context, EnumMissingReturnRequirementType type, boolean isForceReturnable) {
            this.type = type;
            this.isForceReturnable = isForceReturnable;
            this.title = context.getString(getTitleResource(type));
        }

        private static int getTitleResource(EnumMissingReturnRequirementType type) {
            switch (type) {
                case CARD1:
                case CARD2:
                    return R.string.rfid_slot_kind_fuel_card;
                case FUEL:
                    return R.string.return_requirement_fuel_label;
                case IGNITION:
                    return R.string.return_requirement_ignition_label;
                case KEYFOB:
                    return R.string.return_requirement_keyfob_label;
                case MUST_BE_CHARGING:
                    return R.string.return_requirement_enforce_connected_label;
                case POSITION:
                    return R.string.return_requirement_position_label;
                default:
                    return R.string.return_requirement_central_lock_label;
            }
        }
    }

    /**
     * The steps still open according to the given car state: charger, refuelling, on-board cards,
     * key, ignition, the position (the state carries the device position) and, for vehicles only
     * lockable by hand without a lockable mode, the lock. A value the state does not carry is not
     * held against the user; the server checks again on close.
     */
    public static ArrayList<ReturnStep> getRequiredReturnSteps(Context context, VehicleConnectionHelper connectionHelper,
                                                               ReturnRequirements requirements, RfidSlot slot1, RfidSlot slot2,
                                                               EnumFuelType fuelType, CarState carState) {
        ArrayList<ReturnStep> steps = new ArrayList<>();
        if (carState == null) {
            carState = new CarState();
        }

        if (requirements != null) {
            if (Boolean.TRUE.equals(requirements.mustBeCharging) && carState.evCharging == EnumOnOffState.OFF) {
                steps.add(new ReturnStep(context, EnumMissingReturnRequirementType.MUST_BE_CHARGING, false));
            }
            if (requirements.fuel != null && carState.fuel != null && carState.fuel < requirements.fuel) {
                ReturnStep step = new ReturnStep(context, EnumMissingReturnRequirementType.FUEL, false);
                step.title = PrintHelper.getFuelReturnRequirementText(context, fuelType, requirements.fuel);
                steps.add(step);
            }
            if (isOutsideOfAllAreas(requirements.areas, carState.location)) {
                steps.add(new ReturnStep(context, EnumMissingReturnRequirementType.POSITION));
            }
        }

        if (isCardMissing(slot1, carState.card1)) {
            steps.add(getCardStep(context, EnumMissingReturnRequirementType.CARD1, slot1));
        }
        if (isCardMissing(slot2, carState.card2)) {
            steps.add(getCardStep(context, EnumMissingReturnRequirementType.CARD2, slot2));
        }
        if (carState.keyfob == EnumInOutState.OUT) {
            steps.add(new ReturnStep(context, EnumMissingReturnRequirementType.KEYFOB, false));
        }
        if (carState.ignition == EnumOnOffState.ON) {
            steps.add(new ReturnStep(context, EnumMissingReturnRequirementType.IGNITION, false));
        }

        // A lock with a lockable mode is closed by the user after the close command; any other
        // lock closed only by hand has to be closed before.
        if (connectionHelper != null && connectionHelper.isOnlyManualLockable() &&
                !connectionHelper.isSupportingLockableState() && carState.centralLock != null &&
                carState.centralLock != EnumLockState.LOCKED) {
            steps.add(new ReturnStep(context, EnumMissingReturnRequirementType.CENTRAL_LOCK));
        }
        return steps;
    }

    /**
     * Maps the server's missing requirements ("area", "charging", "fuel", "locked") onto steps;
     * values it does not know are left out.
     */
    public static ArrayList<ReturnStep> getRequiredStepsFromMissingReturnRequirements(Context context,
                                                                                      List<String> missingReturnRequirements,
                                                                                      EnumFuelType fuelType) {
        ArrayList<ReturnStep> steps = new ArrayList<>();
        if (missingReturnRequirements == null) {
            return steps;
        }
        for (String requirement : missingReturnRequirements) {
            if ("area".equals(requirement)) {
                steps.add(new ReturnStep(context, EnumMissingReturnRequirementType.POSITION));
            } else if ("charging".equals(requirement)) {
                steps.add(new ReturnStep(context, EnumMissingReturnRequirementType.MUST_BE_CHARGING, false));
            } else if ("fuel".equals(requirement)) {
                ReturnStep step = new ReturnStep(context, EnumMissingReturnRequirementType.FUEL, false);
                step.title = PrintHelper.getRefuelTitle(context, fuelType);
                steps.add(step);
            } else if ("locked".equals(requirement)) {
                steps.add(new ReturnStep(context, EnumMissingReturnRequirementType.CENTRAL_LOCK));
            }
        }
        return steps;
    }

    /**
     * States that leave the bolt closed count as locked, those that leave it open as unlocked; an
     * unknown state gives null.
     */
    public static EnumLockState getLockStateFromBikeLockState(VehicleConnectionHelper.BikeLockState state) {
        if (state == null) {
            return null;
        }
        switch (state) {
            case LOCKED:
            case CANCELED_OPEN_DUE_TO_BLOCKED_BOLT:
                return EnumLockState.LOCKED;
            case UNLOCKED:
            case LOCKABLE:
            case CANCELED_CLOSE_DUE_TO_MOVEMENT:
            case CANCELED_CLOSE_DUE_TO_BLOCKED_BOLT:
            case CANCELED_CLOSE_DUE_TO_LOCKABLE_BY_HAND_ONLY:
                return EnumLockState.UNLOCKED;
            default:
                return null;
        }
    }

    /**
     * A return area that describes where to park (numbered places) asks for the place number.
     */
    public static boolean isEnteringParkingNumberRequired(ReturnRequirements requirements) {
        return !TextUtils.isEmpty(getEnterParkingNumberHintExample(requirements));
    }

    /**
     * The first return description of the return areas, or null.
     */
    public static String getEnterParkingNumberHintExample(ReturnRequirements requirements) {
        if (requirements == null || requirements.areas == null) {
            return null;
        }
        for (Area area : requirements.areas) {
            if (area != null && area.center != null && !TextUtils.isEmpty(area.center.returnDescription)) {
                return area.center.returnDescription;
            }
        }
        return null;
    }

    private static boolean isCardMissing(RfidSlot slot, EnumInOutState state) {
        return slot != null && slot.kind != EnumRfidSlotKind.NO_CARD && state == EnumInOutState.OUT;
    }

    private static ReturnStep getCardStep(Context context, EnumMissingReturnRequirementType type, RfidSlot slot) {
        ReturnStep step = new ReturnStep(context, type, false);
        step.title = context.getString(R.string.return_requirement_card_label, PrintHelper.cardName(context, slot));
        return step;
    }

    /**
     * True only when the position is known and lies farther than the radius from the center of
     * every area that has one. Areas without a radius are left to the server.
     */
    private static boolean isOutsideOfAllAreas(List<Area> areas, Location position) {
        if (areas == null || position == null || position.lat == null || position.lng == null) {
            return false;
        }
        boolean checked = false;
        for (Area area : areas) {
            Location center = area != null ? area.center : null;
            if (center == null || center.lat == null || center.lng == null || center.radius == null) {
                continue;
            }
            checked = true;
            float[] distance = new float[1];
            android.location.Location.distanceBetween(position.lat, position.lng, center.lat, center.lng, distance);
            if (distance[0] <= center.radius) {
                return false;
            }
        }
        return checked;
    }
}
