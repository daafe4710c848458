/*
 * Checks both ways ReturnRequirementsHelper finds what blocks a return. getRequiredReturnSteps
 * compares a CarState with the ReturnRequirements of one 80 m area and yields the open steps in a
 * fixed order. getRequiredStepsFromMissingReturnRequirements turns the server's reason strings
 * into the same step types. The assertions compare whole lists, so the helper's step order is part
 * of what is checked. Small builders make fresh requirements, locations and step type lists for
 * each check.
 */
package de.torralix.fleetbutler.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.torralix.fleetbutler.helper.ReturnRequirementsHelper.EnumMissingReturnRequirementType;
import de.torralix.fleetbutler.helper.ReturnRequirementsHelper.ReturnStep;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The steps that keep a vehicle from being returned: read from the car state before the close
 * command, and from the server's list after a refused close.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReturnRequirementsHelperTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void carStateGivesTheOpenSteps() {
        ReturnRequirements requirements = requirements("Park in bays 12 to 15");
        requirements.mustBeCharging = true;
        // Charging and fuel 25 are required, while the state below has charging off and fuel 10,
        // so both steps appear.
        requirements.fuel = 25;
        RfidSlot fuelCard = new RfidSlot();
        fuelCard.kind = EnumRfidSlotKind.FUEL_CARD;
        RfidSlot noCard = new RfidSlot();
        // Slot one holds a fuel card and slot two no card. card2 is OUT too, yet only CARD1 is
        // asked for.
        noCard.kind = EnumRfidSlotKind.NO_CARD;

        CarState state = new CarState();
        state.evCharging = EnumOnOffState.OFF;
        state.fuel = 10;
        state.card1 = EnumInOutState.OUT;
        state.card2 = EnumInOutState.OUT;
        state.keyfob = EnumInOutState.OUT;
        state.ignition = EnumOnOffState.ON;
        // 0.005° of latitude is about 555 m, against an 80 m radius, so the car is outside and
        // POSITION is due.
        state.location = location(52.5300f, 13.3690f); // about 550 m north of the area center

        VehicleConnectionHelper car = new NullCarConnectionHelper(mContext);
        List<ReturnStep> steps = ReturnRequirementsHelper.getRequiredReturnSteps(mContext, car, requirements,
                fuelCard, noCard, EnumFuelType.ELECTRIC, state);
        assertEquals(Arrays.asList(EnumMissingReturnRequirementType.MUST_BE_CHARGING, EnumMissingReturnRequirementType.FUEL,
                EnumMissingReturnRequirementType.POSITION, EnumMissingReturnRequirementType.CARD1,
                EnumMissingReturnRequirementType.KEYFOB, EnumMissingReturnRequirementType.IGNITION), types(steps));
        // Index 2 is POSITION, which can be forced through; index 3, CARD1, cannot.
        assertTrue(steps.get(2).isForceReturnable);
        assertFalse(steps.get(3).isForceReturnable);

        // all done, parked inside the area: nothing left
        state.evCharging = EnumOnOffState.ON;
        state.fuel = 25;
        state.card1 = EnumInOutState.IN;
        state.keyfob = EnumInOutState.IN;
        state.ignition = EnumOnOffState.OFF;
        // 0.0002° north of the center is about 22 m, inside the radius.
        state.location = location(52.5252f, 13.3692f);
        // card2 is still OUT here and centralLock is unset, and neither yields a step.
        assertTrue(ReturnRequirementsHelper.getRequiredReturnSteps(mContext, car, requirements,
                fuelCard, noCard, EnumFuelType.ELECTRIC, state).isEmpty());

        // a lock closed only by hand must be closed first
        VehicleConnectionHelper bike = new EgoBikeConnectionHelper(mContext);
        state.centralLock = ReturnRequirementsHelper.getLockStateFromBikeLockState(VehicleConnectionHelper.BikeLockState.UNLOCKED);
        // With no slots or fuel type given, only the UNLOCKED lock is reported; locking it empties
        // the list.
        assertEquals(Collections.singletonList(EnumMissingReturnRequirementType.CENTRAL_LOCK), types(
                ReturnRequirementsHelper.getRequiredReturnSteps(mContext, bike, requirements, null, null, null, state)));
        state.centralLock = ReturnRequirementsHelper.getLockStateFromBikeLockState(VehicleConnectionHelper.BikeLockState.LOCKED);
        assertTrue(ReturnRequirementsHelper.getRequiredReturnSteps(mContext, bike, requirements, null, null, null, state).isEmpty());
    }

    @Test
    public void serverListAndParkingNumber() {
        // The reason strings map in their given order. The unknown something_new adds no step, so
        // four steps come back.
        List<ReturnStep> steps = ReturnRequirementsHelper.getRequiredStepsFromMissingReturnRequirements(mContext,
                Arrays.asList("area", "charging", "fuel", "locked", "something_new"), EnumFuelType.ELECTRIC);
        assertEquals(Arrays.asList(EnumMissingReturnRequirementType.POSITION, EnumMissingReturnRequirementType.MUST_BE_CHARGING,
                EnumMissingReturnRequirementType.FUEL, EnumMissingReturnRequirementType.CENTRAL_LOCK), types(steps));

        // A return description makes entering a parking number required, and the hint example is
        // that description unchanged. Without a description, no number is asked for.
        assertTrue(ReturnRequirementsHelper.isEnteringParkingNumberRequired(requirements("Park in bays 12 to 15")));
        assertEquals("Park in bays 12 to 15",
                ReturnRequirementsHelper.getEnterParkingNumberHintExample(requirements("Park in bays 12 to 15")));
        assertFalse(ReturnRequirementsHelper.isEnteringParkingNumberRequired(requirements(null)));

        // A canceled open leaves the lock LOCKED and a canceled close leaves it UNLOCKED. UNKNOWN
        // has no lock state.
        assertEquals(EnumLockState.LOCKED, ReturnRequirementsHelper.getLockStateFromBikeLockState(
                VehicleConnectionHelper.BikeLockState.CANCELED_OPEN_DUE_TO_BLOCKED_BOLT));
        assertEquals(EnumLockState.UNLOCKED, ReturnRequirementsHelper.getLockStateFromBikeLockState(
                VehicleConnectionHelper.BikeLockState.CANCELED_CLOSE_DUE_TO_MOVEMENT));
        assertNull(ReturnRequirementsHelper.getLockStateFromBikeLockState(VehicleConnectionHelper.BikeLockState.UNKNOWN));
    }

    /**
     * Builds one area whose center carries the location, radius and return description the checks
     * rely on. Each call makes new objects, so a change to one set of requirements stays local.
     */
    private static ReturnRequirements requirements(String returnDescription) {
        Area area = new Area();
        area.center = location(52.5250f, 13.3690f);
        area.center.radius = 80f;
        area.center.returnDescription = returnDescription;
        ReturnRequirements requirements = new ReturnRequirements();
        requirements.areas = Collections.singletonList(area);
        return requirements;
    }

    private static Location location(float lat, float lng) {
        Location location = new Location();
        location.lat = lat;
        location.lng = lng;
        return location;
    }

    private static List<EnumMissingReturnRequirementType> types(List<ReturnStep> steps) {
        List<EnumMissingReturnRequirementType> types = new ArrayList<>();
        for (ReturnStep step : steps) {
            types.add(step.type);
        }
        return types;
    }
}
