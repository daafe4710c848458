/*
 * Reads one booking in the server's snake_case JSON with Booking.fromJSON, passes it through a
 * Parcel, and checks that nested models, times, enums, lists and money survive both steps. The
 * same JSON read by GraphitiApi's Gson must give the same values. A second test reads a
 * ValidationError with its attribute errors and checks that a booking body is not taken for one.
 */
package de.torralix.fleetbutler_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.EnumBookingState;
import de.torralix.fleetbutler_sdk.models.EnumLockState;
import de.torralix.fleetbutler_sdk.models.EnumValidationErrorReason;
import de.torralix.fleetbutler_sdk.models.ValidationError;

/**
 * Models cross screens as one JSON string in a Parcel and arrive from the server as snake_case
 * JSON: both must keep nested models, times and enums.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelJsonTest {

    /**
     * "from" has milliseconds and a +00:00 offset while "until" has Z and none, so both time forms
     * get parsed. unknown_key must be skipped without failing. 10:00 to 12:30 is 2.5 h, which is
     * the 9,000,000 ms checked below.
     */
    private static final String BOOKING_JSON = "{\"id\": 7, \"state\": \"running\", \"from\": \"2026-12-17T10:00:00.000+00:00\","
            + " \"until\": \"2026-12-17T12:30:00Z\", \"is_private\": true, \"unknown_key\": 1,"
            + " \"car\": {\"id\": 3, \"license\": \"B-XY 12\", \"location\": {\"lat\": 52.5, \"lng\": 13.4}},"
            + " \"car_state\": {\"central_lock\": \"locked\"}, \"device_data\": {\"i_lock_it_v2\": {\"device_identifier\": \"lock-1\"}},"
            + " \"missing_return_requirements\": [\"charging\"], \"pricing\": {\"total_to_pay\": {\"cents\": 1250}}}";

    @Test
    public void bookingSurvivesServerJsonAndParcel() {
        Booking parsed = Booking.fromJSON(BOOKING_JSON);

        Parcel parcel = Parcel.obtain();
        // With flags 0 the booking is written into the Parcel. setDataPosition(0) rewinds it so
        // readParcelable starts at the beginning, and recycle returns the Parcel once it has been
        // read.
        parcel.writeParcelable(parsed, 0);
        parcel.setDataPosition(0);
        Booking booking = parcel.readParcelable(Booking.class.getClassLoader());
        parcel.recycle();

        assertEquals(Integer.valueOf(7), booking.id);
        assertEquals(EnumBookingState.RUNNING, booking.state);
        // Comparing epoch millis makes the check independent of the zone each Calendar carries.
        assertEquals(parsed.from.getTimeInMillis(), booking.from.getTimeInMillis());
        assertEquals(9000000L, booking.until.getTimeInMillis() - booking.from.getTimeInMillis());
        assertEquals(Boolean.TRUE, booking.isPrivate);
        assertEquals("B-XY 12", booking.car.license);
        // 52.5 is exact as a float, so a delta of 0 holds.
        assertEquals(52.5f, booking.car.location.lat, 0f);
        assertEquals(EnumLockState.LOCKED, booking.carState.centralLock);
        assertEquals("lock-1", booking.deviceData.iLockItV2.deviceIdentifier);
        assertEquals("charging", booking.missingReturnRequirements.get(0));
        assertEquals(Integer.valueOf(1250), booking.pricing.totalToPay.cents);
        // Enums are written with their wire string, so the server reads what it sent.
        assertEquals(true, booking.toJSON().contains("\"state\":\"running\""));
        // Input that is not JSON gives null instead of an exception.
        assertNull(Booking.fromJSON("not json"));

        // Graphiti answers are read with Gson: the same JSON must give the same sdk model.
        Booking viaGson = Api.GraphitiApi.getGson().fromJson(BOOKING_JSON, Booking.class);
        assertEquals(EnumBookingState.RUNNING, viaGson.state);
        assertEquals(parsed.until.getTimeInMillis(), viaGson.until.getTimeInMillis());
        assertEquals("lock-1", viaGson.deviceData.iLockItV2.deviceIdentifier);
        assertEquals(Integer.valueOf(1250), viaGson.pricing.totalToPay.cents);
    }

    @Test
    public void validationErrorReadsReasonAndAttributeErrors() {
        ValidationError error = ValidationError.fromJSON("{\"reason\": \"confirmation_error\", \"error_message\": \"Sure?\","
                + " \"errors\": {\"user\": {\"messages\": [\"too far\"], \"reasons\": [\"not_in_vehicle_proximity\"]}}}");

        assertEquals(EnumValidationErrorReason.CONFIRMATION_ERROR, error.reason);
        assertEquals("Sure?", error.errorMessage);
        // The errors object keyed by "user" becomes a list entry whose name is "user".
        assertEquals("user", error.errors.get(0).name);
        assertEquals("not_in_vehicle_proximity", error.errors.get(0).reasons.get(0));
        // A booking body (closeCar) is no validation error.
        assertNull(ValidationError.fromJSON("{\"id\": 7, \"state\": \"finished\"}"));
    }
}
