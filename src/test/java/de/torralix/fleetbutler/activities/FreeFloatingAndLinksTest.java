package de.torralix.fleetbutler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import backend.BackendServer;
import de.torralix.fleetbutler.AppDriver;
import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.models.GraphitiGenericResponse;
import de.torralix.fleetbutler.models.ParamsForGraphitiCallBuilder;
import de.torralix.fleetbutler.models.UserStatus;
import de.torralix.fleetbutler.models.VehicleReservation;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.EnumBookingState;
import de.torralix.fleetbutler_sdk.models.TeamsResponse;

/**
 * The free-floating dashboard of anna's scooter team against the backend stand-in, with anna standing
 * at Scooter 4: reserve and cancel (job 20), start a rental (job 21), a scanned static link selects its
 * vehicle (job 23).
 */
@RunWith(RobolectricTestRunner.class)
public class FreeFloatingAndLinksTest {

    private static final LatLng SCOOTER_4 = new LatLng(52.5205, 13.409);
    private BackendServer mServer;
    private Context mContext;
    private ActivityController<FreeFloatingDashboardActivity> mDashboard;

    /**
     * Signs in and picks the team first: with frames paused, a frame that a view has asked for holds the answers behind
     * it until the clock moves, and the sign-in does not move it. From the pause on only waitFor moves the device's
     * clock: each frame an animation asks for would move it on by itself.
     */
    @Before
    public void setUp() throws Exception {
        mServer = AppDriver.startBackend();
        mContext = RuntimeEnvironment.getApplication();
        AppDriver.grantLocation();
        AppDriver.signIn("anna@example.com", "anna-secret");
        TeamsResponse teams = call(cb -> Api.getInstance().getTeams(mContext, cb));
        Api.getInstance().setSelectedTeam(mContext, teams.teams.stream().filter(t -> t.id == 2).findFirst().get());
        ShadowChoreographer.setPaused(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(SCOOTER_4.latitude);
        here.setLongitude(SCOOTER_4.longitude);
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        mDashboard = Robolectric.buildActivity(FreeFloatingDashboardActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.awaitAnswers();
        mDashboard.pause().stop().destroy();
        mServer.stop();
    }

    /**
     * Runs the main looper, its clock moved on at the pace of real time, the one the backend answers in, so that timers
     * and animations run as on a device and none outruns an answer (the connection log's steps take seconds each).
     */
    private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        long last = System.currentTimeMillis(), deadline = last + 20_000;
        while (!condition.get() && last < deadline) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        assertTrue("no answer", condition.get());
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(java.util.function.Consumer<Callback<T>> call) throws InterruptedException {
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
        waitFor(() -> (Boolean) seen[1]);
        return (T) seen[0];
    }

    private static boolean spinner() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** No spinner shows and no request of the app is under way, so no answer can change the screen after the next tap. */
    private static boolean quiet() {
        try {
            Field client = Api.class.getDeclaredField("mClient");
            client.setAccessible(true);
            okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) client.get(Api.getInstance())).dispatcher();
            boolean none = calls.runningCallsCount() + calls.queuedCallsCount() == 0;
            shadowOf(Looper.getMainLooper()).idle(); // the answers' deliveries
            return none && calls.runningCallsCount() + calls.queuedCallsCount() == 0 && !spinner();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String sheetLicense() {
        return ((TextView) mDashboard.get().findViewById(R.id.selected_vehicle_bottom_sheet).findViewById(R.id.license)).getText().toString();
    }

    /** The car ids of anna's reservations, as the backend holds them. */
    private String reservedCars() throws InterruptedException {
        ParamsForGraphitiCallBuilder p = new ParamsForGraphitiCallBuilder();
        p.setInclude(List.of("reservations"));
        GraphitiGenericResponse<UserStatus> status = call(cb -> new Api.GraphitiApi().getGraphitiCallResults(mContext,
                new GraphitiGenericResponse<>(UserStatus.class).getClassType(), List.of("account"), p.export(), cb));
        return status.data.getReservations().stream().map(VehicleReservation::getCarId).toList().toString();
    }

    /** Taps Scooter 4 on the map (once the map's requests are done) until its sheet shows. */
    private void openScooterSheet() throws InterruptedException {
        MapView view = mDashboard.get().findViewById(R.id.map);
        GoogleMap[] map = {null};
        view.getMapAsync(m -> map[0] = m);
        waitFor(() -> {
            // One look a round: quiet() delivers answers, and the one that fills the sheet must stop the next tap.
            boolean quiet = quiet();
            if (sheetLicense().equals("S-404")) return quiet;
            // A tap while the last one's answer is under way, or on the selected marker, would close the sheet.
            if (map[0] == null || !quiet) return false;
            android.graphics.Point at = map[0].getProjection().toScreenLocation(SCOOTER_4);
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.x, at.y, 0));
            }
            return false;
        });
    }

    @Test
    public void reservingAScooterAndCancellingTheReservation() throws Exception {
        openScooterSheet();
        TextView button = mDashboard.get().findViewById(R.id.secondary_action_button);
        button.performClick();
        waitFor(() -> quiet() && button.getText().toString().equals(mContext.getString(R.string.common_cancel)));
        assertEquals("[4]", reservedCars());

        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !spinner());
        assertEquals("[]", reservedCars());
    }

    @Test
    public void startingARentalUnlocksTheScooterAndShowsTheStartedSteps() throws Exception {
        openScooterSheet();
        mDashboard.get().findViewById(R.id.primary_action_button).performClick();
        Intent confirmIntent = shadowOf(mDashboard.get()).getNextStartedActivity();
        mDashboard.pause().stop();

        ConfirmPurchaseActivity confirm = Robolectric.buildActivity(ConfirmPurchaseActivity.class, confirmIntent).setup().get();
        SlideToActView slider = confirm.findViewById(R.id.start_rental_slider);
        View terms = confirm.findViewById(R.id.terms_and_conditions);
        if (terms instanceof CompoundButton && terms.isShown()) ((CompoundButton) terms).setChecked(true);
        waitFor(slider::isEnabled);
        slider.completeSlider();
        View done = confirm.findViewById(R.id.connection_log_done_button);
        waitFor(done::isShown);
        done.performClick();
        waitFor(confirm::isFinishing);

        Intent steps = shadowOf(confirm).getNextStartedActivity();
        assertEquals(BookingStartedStepsActivity.class.getName(), steps.getComponent().getClassName());
        Booking booking = steps.getParcelableExtra("ARGUMENT_BOOKING");
        assertEquals(EnumBookingState.RUNNING, booking.state);
        assertEquals(Integer.valueOf(4), booking.car.id);
    }

    @Test
    public void aScannedStaticLinkSelectsItsScooterOnTheMap() throws Exception {
        FreeFloatingDashboardActivity dashboard = mDashboard.get();
        waitFor(() -> !spinner());
        assertEquals("[]", reservedCars()); // by this answer the map's own requests are done
        dashboard.findViewById(R.id.qr_code_frame).performClick();
        Intent scan = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(ImageCaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(dashboard).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(ImageCaptureActivity.ARGUMENT_SCANNED_QR_CODE, "https://app.example.com/qr/ride-scooter-4"));
        waitFor(() -> !spinner() && sheetLicense().equals("S-404"));
    }
}
