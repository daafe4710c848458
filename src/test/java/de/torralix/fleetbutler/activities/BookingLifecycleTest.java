package de.torralix.fleetbutler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.Futures;
import com.ncorti.slidetoact.SlideToActView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import backend.BackendServer;
import ch.landerel.ccorebtlib.CAppLibService;
import ch.landerel.ccorebtlib.SimulatedCarAir;
import de.alrilor.devices.SimulatedDevices;
import de.alrilor.devices.ble.axa.GattCallback;
import de.torralix.fleetbutler.AppDriver;
import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.helper.UserPinHelper;
import de.torralix.fleetbutler.helper.VehicleConnectionHelper;
import de.torralix.fleetbutler.workers.BookingFeedbackWorker;
import de.torralix.fleetbutler.workers.ReplayCarStateWorker;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.EnumBookingState;
import de.torralix.fleetbutler_sdk.models.EnumLockState;
import de.torralix.fleetbutler_sdk.models.EnumNearVehicleState;
import de.torralix.fleetbutler_sdk.models.TeamsResponse;
import devices.SimulatedAxaLock;
import devices.SimulatedOmniLock;
import devices.landerel.SimulatedLanderelCar;

/**
 * A booking's life on the screens against the backend stand-in: extended or cancelled, started and
 * unlocked remotely, switched to commercial, locked and unlocked on the way, its actions run, ended with the
 * return checks, rated.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingLifecycleTest {

    private BackendServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mServer = AppDriver.startBackend();
        AppDriver.signIn("ben@example.com", "ben-secret");
    }

    /** The helper the screens leave in its static and the car library belong to this test's app: they go with it. */
    @After
    public void tearDown() throws Exception {
        AppDriver.awaitAnswers();
        VehicleConnectionHelper.getInstance(mContext, null);
        SimulatedCarAir.forgetCarLibrary();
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
        waitAnimated(() -> (Boolean) seen[1]);
        @SuppressWarnings("unchecked") T result = (T) seen[0];
        return result;
    }

    /** What the backend holds of the booking, waiting up to 10 s for it to become the expected value. */
    private <T> T atBackend(int id, Function<Booking, T> read, T expected) {
        T value = null;
        for (int i = 0; i < 50 && !expected.equals(value); i++) {
            Booking booking = call(cb -> Api.getInstance().getBooking(mContext, id, cb));
            value = booking == null ? null : read.apply(booking);
        }
        return value;
    }

    private EnumBookingState stateAtBackend(int id, EnumBookingState expected) {
        return atBackend(id, b -> b.state, expected);
    }

    private static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AppDriver.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Like waitUntil, with the device's clock running on at the pace of real time, the one the backend answers in, so
     * that timers and animations run as on a device. A clock ahead of real time ends the car library's 3 s scan before
     * the reservations it looks for can come from the backend: then the start goes remote and never reaches the car.
     */
    private static void waitAnimated(BooleanSupplier condition) {
        long last = System.currentTimeMillis(), deadline = last + 20_000;
        while (!condition.getAsBoolean() && last < deadline) {
            AppDriver.idle();
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A private booking of the car that can be started now, its terms accepted. */
    private Booking startableBooking(int carId) {
        Calendar from = Calendar.getInstance(), until = Calendar.getInstance();
        until.add(Calendar.HOUR, 2);
        return call(cb -> Api.getInstance().createBooking(mContext, new Api.ParamsForCreateBookingBuilder()
                .setCarId(carId).setFrom(from).setUntil(until).setIsPrivate(true).setTermsAcceptance(true), cb));
    }

    /** A booking of car 3 (no hardware, remote unlock) that can be started now. */
    private Booking startableBooking() {
        return startableBooking(3);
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
        waitAnimated(() -> startedShown(screen));

        assertEquals(EnumBookingState.RUNNING, stateAtBackend(booking.id, EnumBookingState.RUNNING));
    }

    /**
     * The Polo's box hands over a key fob: its step comes before the last one, and a steps screen made anew, as after
     * a turn of the phone, still shows each step's own title.
     */
    @Test
    public void theStartedStepsKeepEachStepsOwnTitle() {
        Booking booking = startableBooking(6);
        BookingActivity screen = AppDriver.launch(BookingActivity.class,
                new Intent(mContext, BookingActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        ((SlideToActView) screen.findViewById(R.id.start_booking_slider)).completeSlider();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitAnimated(() -> startedShown(screen));
        View done = screen.findViewById(R.id.connection_log_done_button);
        if (done.isShown()) done.performClick();
        waitAnimated(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ActivityController<BookingStartedStepsActivity> steps = Robolectric.buildActivity(BookingStartedStepsActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup();
        steps.get().findViewById(R.id.done_button).performClick();
        AppDriver.idle();
        steps.recreate();
        AppDriver.idle();
        List<String> titles = new ArrayList<>();
        for (androidx.fragment.app.Fragment step : steps.get().getSupportFragmentManager().getFragments()) {
            titles.add(((TextView) step.requireView().findViewById(R.id.title)).getText().toString());
        }
        assertEquals(List.of(mContext.getString(R.string.start_booking_success_message_text),
                mContext.getString(R.string.start_booking_success_title)), titles);
    }

    /**
     * The screen has the backend's answer to its start: its connection log offers Done, or, when the answer came
     * before the log faded in, the started steps opened.
     */
    private static boolean startedShown(BookingActivity screen) {
        View done = screen.findViewById(R.id.connection_log_done_button);
        return done != null && done.isShown() || shadowOf(screen).peekNextStartedActivityForResult() != null;
    }

    /**
     * Team 3 asks for the PIN before a booking starts: the slider stays covered until the user enters the PIN
     * made earlier, then the start runs (the box stays silent over Bluetooth, so the backend opens it).
     */
    @Test
    public void aPinTeamsBookingStartsOnceThePinIsEntered() {
        TeamsResponse teams = call(cb -> Api.getInstance().getTeams(mContext, cb));
        Api.getInstance().setSelectedTeam(mContext, teams.teams.stream().filter(t -> t.id == 3).findFirst().get());
        UserPinHelper.saveUserPin(mContext, "2580");
        Booking booking = startableBooking(7);
        BookingActivity screen = AppDriver.launch(BookingActivity.class,
                new Intent(mContext, BookingActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        View pin = screen.findViewById(R.id.enter_pin_button);
        waitUntil(pin::isShown);
        assertTrue(pin.isEnabled());
        pin.performClick();
        Intent entry = shadowOf(screen).getNextStartedActivityForResult().intent;
        UserPinActivity pinScreen = AppDriver.launch(UserPinActivity.class, entry);
        EditText keys = pinScreen.findViewById(R.id.pin_entry_dummy);
        for (char digit : "2580".toCharArray()) {
            keys.setText(String.valueOf(digit));
        }
        shadowOf(screen).receiveResult(entry, shadowOf(pinScreen).getResultCode(), null);
        waitUntil(() -> !pin.isShown());

        ((SlideToActView) screen.findViewById(R.id.start_booking_slider)).completeSlider();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitAnimated(() -> startedShown(screen));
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
        // The screen has the backend's answer once it tells the user.
        waitAnimated(() -> AppDriver.visibleTexts(screen).contains(mContext.getString(R.string.booking_state_cancelled)));
        assertEquals(EnumBookingState.CANCELLED, stateAtBackend(booking.id, EnumBookingState.CANCELLED));
    }

    /** A running booking of the car, started remotely with its mileage. */
    private Booking runningBooking(int carId) {
        Booking booking = startableBooking(carId);
        return call(cb -> Api.getInstance().openCar(mContext, booking.id,
                new Api.ParamsForOpenCarBuilder().setClientMileage(12500f), cb));
    }

    private Booking runningBooking() {
        return runningBooking(3);
    }

    @Test
    public void endingOutsideTheReturnAreaIsRefusedUntilTheUserForcesTheReturn() {
        Booking booking = runningBooking();
        // The user parked the car far from its return area on the way.
        call((Consumer<Callback<Booking>>) cb -> Api.getInstance().intermediateLock(mContext, booking.id,
                new Api.ParamsForIntermediateLockBuilder().setClientLat(52.40f).setClientLng(13.20f), cb));
        EndBookingActivity screen = AppDriver.launch(EndBookingActivity.class,
                new Intent(mContext, EndBookingActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        View end = screen.findViewById(R.id.additional_booking_action);
        // End waits for the mileage.
        assertFalse(end.isEnabled());
        ((EditText) screen.findViewById(R.id.current_mileage_input)).setText("12580");
        RecyclerView steps = screen.findViewById(R.id.recycler_view);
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
        shadowOf(screen).receiveResult(details, Activity.RESULT_OK, new Intent().putExtra("ARGUMENT_FORCE_RETURN_REASON_INDEX", 0)
                .putExtra("ARGUMENT_FORCE_RETURN_DESCRIPTION", "Return area closed for roadworks"));

        end.performClick();
        waitAnimated(() -> screen.findViewById(R.id.ride_rating_layout).isShown());
        assertEquals(EnumBookingState.FINISHED, stateAtBackend(booking.id, EnumBookingState.FINISHED));
    }

    /** Waits, as time passes for the replay worker's delay, until the booking at the backend is as expected. */
    private void afterReplay(int id, Predicate<Booking> expected) {
        waitAnimated(() -> expected.test(BookingLifecycleTest.<Booking>call(cb -> Api.getInstance().getBooking(mContext, id, cb))));
    }

    /** A phone with Bluetooth LE on and the location granted; from here on only waitAnimated moves the device's clock. */
    private void bluetoothOn() {
        ShadowChoreographer.setPaused(true);
        shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppDriver.grantLocation();
    }

    /**
     * The ID.3's unit (seed: organisation 23, vehicle 815) on the air, the car library bound to its service. Each frame
     * an animation asks for would move the device's clock on by itself; from here on only waitAnimated moves it.
     */
    private SimulatedLanderelCar landerelCarOnTheAir() {
        bluetoothOn();
        SimulatedCarAir.forgetCarLibrary();
        SimulatedLanderelCar car = new SimulatedLanderelCar(23, 815, 99, "Landerel 23");
        SimulatedCarAir.install(car, "00:11:22:33:44:66");
        CAppLibService service = Robolectric.buildService(CAppLibService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, CAppLibService.class), service.onBind(new Intent()));
        return car;
    }

    /**
     * The booking starts with the start slider and ends with the end slider over Bluetooth (the locked report closes
     * the end screen's listener inside the callback), and the replays the app schedules run it, then finish it, at the
     * backend, billed by the kilometres driven.
     */
    @Test
    public void aBookingStartedAndEndedOverBluetoothRunsThenFinishesAtTheBackend() {
        SimulatedLanderelCar car = landerelCarOnTheAir();
        Booking booking = startableBooking(1);
        BookingActivity start = AppDriver.launch(BookingActivity.class,
                new Intent(mContext, BookingActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        SlideToActView startSlider = start.findViewById(R.id.start_booking_slider);
        waitAnimated(() -> startSlider.isShown() && startSlider.isEnabled());
        startSlider.completeSlider();
        waitAnimated(() -> !car.isLocked());
        afterReplay(booking.id, b -> b.state == EnumBookingState.RUNNING);

        Booking running = call(cb -> Api.getInstance().getBooking(mContext, booking.id, cb));
        EndBookingActivity screen = AppDriver.launch(EndBookingActivity.class,
                new Intent(mContext, EndBookingActivity.class).putExtra("ARGUMENT_BOOKING", running));
        ((TextView) screen.findViewById(R.id.parking_number)).setText("12");
        screen.findViewById(R.id.continue_button).performClick();
        SlideToActView slider = screen.findViewById(R.id.end_booking_slider);
        waitAnimated(slider::isEnabled);
        slider.completeSlider();
        waitAnimated(() -> screen.findViewById(R.id.ride_rating_layout).isShown());
        // The car stood still: no kilometre to pay.
        afterReplay(booking.id, b -> b.state == EnumBookingState.FINISHED && b.pricing.kmToCharge == 0);
    }

    /**
     * Anna's Scooter 4 with its omni lock on the air: the start slider opens the lock; the user closes it by hand and
     * slides to end. The lock's replays run, then finish, the booking at the backend (the scooter has no replay secret).
     */
    @Test
    public void aScooterStartedAndEndedAtItsLockRunsThenFinishesAtTheBackend() {
        AppDriver.signIn("anna@example.com", "anna-secret");
        bluetoothOn();
        SimulatedOmniLock lock = new SimulatedOmniLock("b21uaS1zZWNyZXQtNA==", 3.7f);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(SimulatedDevices.install(lock,
                "C4:7C:8D:6A:10:04", "omni"), ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -60, SystemClock.elapsedRealtimeNanos()));
        Booking booking = startableBooking(4);
        BookingActivity start = AppDriver.launch(BookingActivity.class,
                new Intent(mContext, BookingActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        SlideToActView startSlider = start.findViewById(R.id.start_booking_slider);
        waitAnimated(() -> startSlider.isShown() && startSlider.isEnabled());
        startSlider.completeSlider();
        waitAnimated(lock::isUnlocked);
        afterReplay(booking.id, b -> b.state == EnumBookingState.RUNNING);

        Booking running = call(cb -> Api.getInstance().getBooking(mContext, booking.id, cb));
        EndBookingActivity screen = AppDriver.launch(EndBookingActivity.class,
                new Intent(mContext, EndBookingActivity.class).putExtra("ARGUMENT_BOOKING", running));
        SlideToActView slider = screen.findViewById(R.id.end_booking_slider);
        waitAnimated(slider::isEnabled);
        // Where the user stands, beside the scooter in its operational area.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5205);
        here.setLongitude(13.409);
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        lock.closeByHand();
        slider.completeSlider();
        waitAnimated(() -> screen.findViewById(R.id.ride_rating_layout).isShown());
        afterReplay(booking.id, b -> b.state == EnumBookingState.FINISHED);
    }

    /** Locked, then unlocked again on the way over Bluetooth: the car state the app replays reaches the backend. */
    @Test
    public void lockingAndUnlockingOnTheWayOverBluetoothReachesTheBackend() {
        SimulatedLanderelCar car = landerelCarOnTheAir();
        Booking booking = runningBooking(1);
        IntermediateActionActivity screen = AppDriver.launch(IntermediateActionActivity.class,
                new Intent(mContext, IntermediateActionActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        // The car was opened remotely: the user logs in at the car first.
        screen.findViewById(R.id.unlock_action_button).performClick();
        waitAnimated(() -> !car.isLocked());
        screen.findViewById(R.id.lock_action_button).performClick();
        waitAnimated(car::isLocked);
        afterReplay(booking.id, b -> b.carState.centralLock == EnumLockState.LOCKED);
        screen.findViewById(R.id.unlock_action_button).performClick();
        waitAnimated(() -> !car.isLocked());
        afterReplay(booking.id, b -> b.carState.centralLock == EnumLockState.UNLOCKED);
    }

    /** Scooter 5's lock, locked on the way, only lets go of its catch: the screen asks to close it by hand and does not call it locked. */
    @Test
    public void lockingAScooterOnTheWayAsksToCloseItsLockByHand() {
        AppDriver.signIn("anna@example.com", "anna-secret");
        bluetoothOn();
        SimulatedAxaLock lock = new SimulatedAxaLock("YXhhLXNlY3JldC01");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(SimulatedDevices.install(lock,
                "C4:7C:8D:6A:10:05", "axa"), ScanRecord.parseFromBytes(new byte[]{6, (byte) 0xFF, 0x34, 0x12, (byte) 0xAA, 0x05, 0x05}),
                -60, SystemClock.elapsedRealtimeNanos()));
        Booking started = startableBooking(5);
        Booking booking = call(cb -> Api.getInstance().openCar(mContext, started.id,
                new Api.ParamsForOpenCarBuilder().setClientNearVehicle(EnumNearVehicleState.CONNECTED), cb));
        IntermediateActionActivity screen = AppDriver.launch(IntermediateActionActivity.class,
                new Intent(mContext, IntermediateActionActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        screen.findViewById(R.id.lock_action_button).performClick();
        waitAnimated(() -> lock.getStatus() == GattCallback.LockStatus.LOCKABLE && shownText(mContext.getString(
                R.string.booking_intermediate_lockable_state_with_timeout_message, "60")));
        // the connection log fades out; the lock is not called locked
        waitAnimated(() -> screen.findViewById(R.id.connection_overlay_frame).getVisibility() == View.GONE);
        assertFalse(shownText(mContext.getString(R.string.vehicle_is_locked_success_text)));
    }

    private static boolean shownText(String text) {
        ArrayList<View> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }

    @Test
    public void theKeyIsPutBackBeforeTheEndOfACarWithAKeyfob() {
        // Lottie plays only in a visible window; Robolectric marks windows visible on request, as a device shows them.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        try {
            EndBookingActivity screen = AppDriver.launch(EndBookingActivity.class,
                    new Intent(mContext, EndBookingActivity.class).putExtra("ARGUMENT_BOOKING", runningBooking(6)));
            View overlay = screen.findViewById(R.id.put_key_back_layout), ok = screen.findViewById(R.id.ok);
            assertTrue(overlay.isShown());
            // OK is enabled once the animation and the texts' fade-ins ran.
            waitUntil(ok::isEnabled);
            ok.performClick();
            waitUntil(() -> !overlay.isShown());
        } finally {
            System.clearProperty("robolectric.areWindowsMarkedVisible");
        }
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

    @Test
    public void extendingABookingSavesTheNewEndAtTheBackend() {
        Booking booking = startableBooking();
        BookingActivity screen = AppDriver.launch(BookingActivity.class,
                new Intent(mContext, BookingActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        screen.findViewById(R.id.until_frame).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        ChooseTimeRangeActivity range = AppDriver.launch(ChooseTimeRangeActivity.class, chooser);
        Calendar until = (Calendar) booking.until.clone();
        until.add(Calendar.HOUR, 1);
        until.set(Calendar.SECOND, 0);
        until.set(Calendar.MILLISECOND, 0);
        range.onDateChanged("", until.getTime());
        range.findViewById(R.id.take).performClick();
        shadowOf(screen).receiveResult(chooser, shadowOf(range).getResultCode(), shadowOf(range).getResultIntent());
        waitAnimated(() -> AppDriver.visibleTexts(screen).contains(mContext.getString(R.string.booking_booking_time_adjustment_success_text)));
        assertEquals(Long.valueOf(until.getTimeInMillis()), atBackend(booking.id, b -> b.until.getTimeInMillis(), until.getTimeInMillis()));
    }

    @Test
    public void switchingARunningBookingToCommercialTakesItOver() {
        Booking booking = runningBooking(6);
        BookingActivity screen = AppDriver.launch(BookingActivity.class,
                new Intent(mContext, BookingActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        screen.findViewById(R.id.switch_mode_layout).performClick();
        waitUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent confirm = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals((int) booking.id, confirm.getIntExtra("ARGUMENT_TAKEOVER_BOOKING_ID", -1));
        ConfirmPurchaseActivity purchase = AppDriver.launch(ConfirmPurchaseActivity.class, confirm);
        purchase.findViewById(R.id.confirm).performClick();
        waitUntil(purchase::isFinishing);
        Intent result = shadowOf(purchase).getResultIntent();
        shadowOf(screen).receiveResult(confirm, Activity.RESULT_OK, result);
        assertEquals(Boolean.FALSE, ((Booking) result.getParcelableExtra("RESULT_CONFIRMED_BOOKING")).isPrivate);
        assertEquals(EnumBookingState.FINISHED, stateAtBackend(booking.id, EnumBookingState.FINISHED));
        // It ended at the switch: the calendar shows no overlap.
        assertTrue(atBackend(booking.id, b -> b.until.getTimeInMillis() <= System.currentTimeMillis(), true));
    }

    @Test
    public void lockingAndUnlockingOnTheWayFallsBackToTheBackendWhenBluetoothStaysSilent() {
        Booking booking = runningBooking(1);
        IntermediateActionActivity screen = AppDriver.launch(IntermediateActionActivity.class,
                new Intent(mContext, IntermediateActionActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        int[] buttons = {R.id.lock_action_button, R.id.unlock_action_button};
        EnumLockState[] states = {EnumLockState.LOCKED, EnumLockState.UNLOCKED};
        for (int i = 0; i < 2; i++) {
            screen.findViewById(buttons[i]).performClick();
            // No car answers over Bluetooth; once the watchdog's time is up the backend locks or unlocks it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertEquals(states[i], atBackend(booking.id, b -> b.carState.centralLock, states[i]));
            // The car state the app replays then is the one the backend reported: it stays so.
            waitAnimated(this::replaysRan);
            assertEquals(states[i], atBackend(booking.id, b -> b.carState.centralLock, states[i]));
        }
    }

    private boolean replaysRan() {
        List<WorkInfo> replays = Futures.getUnchecked(WorkManager.getInstance(mContext).getWorkInfosByTag(ReplayCarStateWorker.class.getName()));
        return !replays.isEmpty() && replays.stream().allMatch(w -> w.getState().isFinished());
    }

    @Test
    public void aBookingActionRunsAtTheBackendAndShowsItsResult() {
        Booking booking = runningBooking(1);
        BookingActionsActivity screen = AppDriver.launch(BookingActionsActivity.class, new Intent(mContext, BookingActionsActivity.class)
                .putParcelableArrayListExtra("ARGUMENT_BOOKING_ACTIONS", new ArrayList<>(booking.bookingActions)));
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.booking_action_frame).performClick();
        waitUntil(() -> AppDriver.visibleTexts(screen).contains("Open garage gate done"));
    }
}
