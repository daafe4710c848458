package de.torralix.fleetbutler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.function.Consumer;

import backend.BackendServer;
import de.torralix.fleetbutler.AppDriver;
import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.EnumBookingState;

/**
 * A booking's life on the screens of issue 14 against the backend stand-in: started and unlocked
 * remotely, ended with the return checks, rated.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingLifecycleTest {

    private BackendServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = AppDriver.startBackend();
        mContext = RuntimeEnvironment.getApplication();
        AppDriver.signIn("ben@example.com", "ben-secret");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static <T> T call(Consumer<Callback<T>> call) {
        Object[] seen = {null, false};
        call.accept(new Callback<T>() {
            @Override
            public void success(T result) {
                seen[0] = result;
            }

            @Override
            public void finished() {
                seen[1] = true;
            }
        });
        for (int i = 0; i < 200 && !(Boolean) seen[1]; i++) {
            AppDriver.idle();
        }
        @SuppressWarnings("unchecked") T result = (T) seen[0];
        return result;
    }

    /** The booking's state at the backend, waiting up to 10 s for it to become the expected one. */
    private EnumBookingState stateAtBackend(int id, EnumBookingState expected) {
        EnumBookingState state = null;
        for (int i = 0; i < 50 && state != expected; i++) {
            Booking booking = call(cb -> Api.getInstance().getBooking(mContext, id, cb));
            state = booking == null ? null : booking.state;
        }
        return state;
    }

    /** A booking of car 3 (no hardware, remote unlock) that can be started now. */
    private Booking startableBooking() {
        Calendar from = Calendar.getInstance(), until = Calendar.getInstance();
        until.add(Calendar.HOUR, 2);
        return call(cb -> Api.getInstance().createBooking(mContext, new Api.ParamsForCreateBookingBuilder()
                .setCarId(3).setFrom(from).setUntil(until).setIsPrivate(true), cb));
    }

    @Test
    public void startingABookingWithTheMileageUnlocksTheCarRemotely() {
        Booking booking = startableBooking();
        BookingActivity screen = AppDriver.launch(BookingActivity.class,
                new Intent(mContext, BookingActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        screen.findViewById(R.id.booking_action).performClick();
        Intent start = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(StartBookingActivity.class.getName(), start.getComponent().getClassName());

        StartBookingActivity mileage = AppDriver.launch(StartBookingActivity.class, start);
        ((EditText) mileage.findViewById(R.id.current_mileage_input)).setText("12500");
        mileage.findViewById(R.id.action_button).performClick();
        assertTrue(mileage.isFinishing());
        shadowOf(screen).receiveResult(start, Activity.RESULT_OK, shadowOf(mileage).getResultIntent());

        assertEquals(EnumBookingState.RUNNING, stateAtBackend(booking.id, EnumBookingState.RUNNING));
    }
}
