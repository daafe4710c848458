package de.torralix.fleetbutler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import backend.BackendServer;
import de.torralix.fleetbutler.AppDriver;
import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.workers.BookingFeedbackWorker;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.EnumBookingState;

/**
 * A booking's life on the screens of issue 14 against the backend stand-in: cancelled, or started and unlocked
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
    public void tearDown() throws Exception {
        mServer.stop();
        // The rating started WorkManager for this application; later tests set up their own.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field instance = WorkManagerImpl.class.getDeclaredField(name);
            instance.setAccessible(true);
            instance.set(null, null);
        }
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

    @Test
    public void cancellingABookingAsksTwiceAndCancelsItAtTheBackend() {
        Booking booking = startableBooking();
        BookingActivity screen = AppDriver.launch(BookingActivity.class,
                new Intent(mContext, BookingActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        screen.cancelBooking().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The backend asks once more to confirm.
        AlertDialog confirm = null;
        for (int i = 0; i < 100 && (confirm == null || !confirm.isShowing()); i++) {
            AppDriver.idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog) confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(EnumBookingState.CANCELLED, stateAtBackend(booking.id, EnumBookingState.CANCELLED));
    }

    /** A running booking of car 3, started remotely with its mileage. */
    private Booking runningBooking() {
        Booking booking = startableBooking();
        return call(cb -> Api.getInstance().openCar(mContext, booking.id,
                new Api.ParamsForOpenCarBuilder().setClientMileage(12500f), cb));
    }

    @Test
    public void endingOutsideTheReturnAreaIsRefusedUntilTheUserForcesTheReturn() {
        Booking booking = runningBooking();
        // The user parked the car far from its return area on the way.
        call((Consumer<Callback<Booking>>) cb -> Api.getInstance().intermediateLock(mContext, booking.id,
                new Api.ParamsForIntermediateLockBuilder().setClientLat(52.40f).setClientLng(13.20f), cb));
        EndBookingActivity screen = AppDriver.launch(EndBookingActivity.class,
                new Intent(mContext, EndBookingActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        ((EditText) screen.findViewById(R.id.current_mileage_input)).setText("12580");
        RecyclerView steps = screen.findViewById(R.id.recycler_view);
        View end = screen.findViewById(R.id.additional_booking_action);
        // The first refusal lists the missing steps; a retry that fails again offers the forced end.
        for (int attempt = 0; attempt < 2; attempt++) {
            end.performClick();
            for (int i = 0; i < 100 && steps.getAdapter().getItemCount() == 0; i++) {
                AppDriver.idle();
            }
            assertTrue(steps.getAdapter().getItemCount() > 0);
        }
        assertEquals(EnumBookingState.RUNNING, stateAtBackend(booking.id, EnumBookingState.RUNNING));

        View forceEnd = screen.findViewById(R.id.force_end_button);
        for (int i = 0; i < 100 && forceEnd.getVisibility() != View.VISIBLE; i++) {
            AppDriver.idle();
        }
        forceEnd.performClick();
        Intent info = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ForceEndInfoActivity.class.getName(), info.getComponent().getClassName());
        shadowOf(screen).receiveResult(info, Activity.RESULT_OK, new Intent());
        Intent details = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ForceEndDetailsActivity.class.getName(), details.getComponent().getClassName());
        shadowOf(screen).receiveResult(details, Activity.RESULT_OK, new Intent().putExtra("ARGUMENT_FORCE_RETURN_REASON_INDEX", 0));

        end.performClick();
        assertEquals(EnumBookingState.FINISHED, stateAtBackend(booking.id, EnumBookingState.FINISHED));
    }

    @Test
    public void ratingTheRideAfterTheEndSendsItToTheOperator() throws Exception {
        Booking booking = runningBooking();
        call((Consumer<Callback<Booking>>) cb -> Api.getInstance().closeCar(mContext, booking.id, new Api.ParamsForCloseCarBuilder()
                .setIgnoreReturnRequirements(true).setClientMileage(12580f), cb));
        EndBookingActivity screen = AppDriver.launch(EndBookingActivity.class, new Intent(mContext, EndBookingActivity.class)
                .putExtra("ARGUMENT_BOOKING", booking).putExtra("ARGUMENT_IS_CLOSED", true));
        for (int i = 0; i < 50; i++) {
            AppDriver.idle();
        }
        assertTrue(screen.findViewById(R.id.ride_rating_layout).isShown());
        ((RatingBar) screen.findViewById(R.id.vehicle_rating)).setRating(4);
        ((RatingBar) screen.findViewById(R.id.service_rating)).setRating(5);
        screen.findViewById(R.id.send_rating).performClick();

        List<WorkInfo> sent = WorkManager.getInstance(mContext).getWorkInfosByTag(BookingFeedbackWorker.class.getName()).get();
        assertEquals(1, sent.size());
        assertEquals(EnumBookingState.FINISHED, stateAtBackend(booking.id, EnumBookingState.FINISHED));
    }
}
