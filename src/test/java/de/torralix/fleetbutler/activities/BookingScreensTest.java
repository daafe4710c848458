/*
 * Drives the app's booking screens under Robolectric against a local BackendServer, which setUp
 * starts on a port, points the Api singleton at, and signs in to before every test. Each test
 * builds an activity, reads or clicks its views, then takes the intent that screen started from
 * its shadow, often building the next activity from that intent to follow a flow across several
 * screens. Asynchronous answers are awaited with waitFor, which polls a condition while idling the
 * main looper. call wraps a single Api request in a Seen callback and blocks until it finishes, so
 * tests can also check the server's state directly. tearDown calls AppDriver.awaitAnswers before
 * stopping the server.
 */
package de.torralix.fleetbutler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import backend.BackendServer;
import de.torralix.fleetbutler.AppDriver;
import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.Area;
import de.torralix.fleetbutler_sdk.models.AvailabilitySlot;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.BookingNotification;
import de.torralix.fleetbutler_sdk.models.BookingsResponse;
import de.torralix.fleetbutler_sdk.models.Car;
import de.torralix.fleetbutler_sdk.models.CarFeature;
import de.torralix.fleetbutler_sdk.models.DriversLogsResponse;
import de.torralix.fleetbutler_sdk.models.EnumDriversLogKind;
import de.torralix.fleetbutler_sdk.models.EnumBookingScope;
import de.torralix.fleetbutler_sdk.models.Location;
import de.torralix.fleetbutler_sdk.models.ReturnRequirements;
import de.torralix.fleetbutler_sdk.models.SignInResponse;
import de.torralix.fleetbutler_sdk.models.Team;
import de.torralix.fleetbutler_sdk.models.TeamsResponse;

/**
 * The booking screens against the backend stand-in: book a station-based car (also
 * "book again"), my bookings, search list, availability calendar,
 * drivers' logs, charging stations, the car's features in both extra forms and the booking's notices,
 * the free-floating stopover page, the details of a forced end, the station and live maps, the calendar
 * subscription and the navigation to the return area.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingScreensTest {

    /**
     * Created and started anew in setUp and stopped in tearDown, so every test gets its own server
     * on its own port.
     */
    private BackendServer mServer;
    /**
     * The Robolectric application, used as the context for every Api call and as the package for
     * every explicit intent.
     */
    private Context mContext;

    /** What one call's callback saw. */
    private static class Seen<T> extends Callback<T> {
        /**
         * Holds the value passed to success; it stays null when a call finishes without one, and
         * call then returns null.
         */
        T result;
        /**
         * call polls this flag rather than result, so a request that ends without success still
         * ends the wait instead of timing out.
         */
        boolean done;

        @Override
        public void success(T result) {
            this.result = result;
        }

        /**
         * Only finished ends the wait, so a call counts as answered however it ended.
         */
        @Override
        public void finished() {
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = new BackendServer();
        int port = mServer.start();
        mContext = RuntimeEnvironment.getApplication();
        Api.getInstance().setBackend("http", "127.0.0.1:" + port);
        call((Consumer<Callback<SignInResponse>>) cb -> Api.getInstance().signIn(mContext,
                new Api.ParamsForSignInBuilder().setEmail("anna@example.com").setPassword("anna-secret"), cb));
    }

    /**
     * The order matters: AppDriver.awaitAnswers runs while the server is still listening, and only
     * then is the server stopped.
     */
    @After
    public void tearDown() throws Exception {
        AppDriver.awaitAnswers();
        mServer.stop();
    }

    /**
     * Polls for at most 500 rounds of 10 ms plus one looper idle each, so roughly five seconds of
     * sleep. A condition that is already true skips the loop entirely. Robolectric runs
     * main-thread messages only when the looper is idled, so without idle() no callback posted
     * there would run and the condition could never change. The final check fails the test with
     * "no answer" on timeout.
     */
    private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer", condition.get());
    }

    /**
     * The lambda must hand the given Seen to exactly one Api method; the result is whatever
     * success received, or null.
     */
    private static <T> T call(Consumer<Callback<T>> call) throws InterruptedException {
        Seen<T> seen = new Seen<>();
        call.accept(seen);
        waitFor(() -> seen.done);
        return seen.result;
    }

    /** The answer of one call, or null when it did not come; for use inside waitFor. */
    private static <T> T callQuietly(Consumer<Callback<T>> call) {
        // Any Throwable is swallowed, including the AssertionError from an inner waitFor that
        // timed out. An outer waitFor therefore keeps polling instead of failing at once, though
        // each inner attempt can itself take up to about five seconds.
        try {
            return call(call);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Uses the default time zone and the current time; at 10:15, for example, inMinutes(60) gives
     * 11:15.
     */
    private static Calendar inMinutes(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return c;
    }

    /**
     * Follows a booking through two screens: the booking form opens the purchase confirmation for
     * a result, the test builds that screen from the same intent, and then hands its result back
     * to the form by hand. The booking the form returns must then be among the server's active
     * bookings.
     */
    @Test
    public void bookingACarWithAnExtraGoesThroughTheConfirmationAndReturnsTheBooking() throws Exception {
        Calendar from = inMinutes(60), until = inMinutes(180);
        // The window runs from 60 to 180 minutes ahead, and the same Calendar objects go into the
        // intent, so screen and request agree on the times.
        Car car = call(cb -> Api.getInstance().getCar(mContext, 1,
                new Api.ParamsForGetCarBuilder().setFrom(from).setUntil(until).setIsPrivate(true), cb));
        Intent start = new Intent(mContext, CreateBookingActivity.class)
                .putExtra("ARGUMENT_CAR", car).putExtra("ARGUMENT_FROM", from).putExtra("ARGUMENT_UNTIL", until)
                .putExtra("ARGUMENT_IS_PRIVATE", true);
        CreateBookingActivity create = Robolectric.buildActivity(CreateBookingActivity.class, start).setup().get();
        // The ID.3's child seat is one to opt out of: it is listed chosen.
        RecyclerView extras = create.findViewById(R.id.bookable_extras_recycler_view);
        // Position 0 has a view holder only once the extras list has been filled and laid out;
        // reading itemView any earlier would throw a NullPointerException.
        waitFor(() -> extras.findViewHolderForAdapterPosition(0) != null);
        View extra = extras.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Child seat", ((TextView) extra.findViewById(R.id.row_title)).getText().toString());
        assertTrue(((CompoundButton) extra.findViewById(R.id.row_switch)).isChecked());
        create.findViewById(R.id.book_button).performClick();

        // The book click starts the confirmation synchronously, so no wait is needed;
        // getNextStartedActivityForResult also removes the entry it returns.
        Intent confirmIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(ConfirmPurchaseActivity.EnumConfirmationContext.STATION_BASED_BOOKING,
                confirmIntent.getSerializableExtra("ARGUMENT_CONFIRMATION_CONTEXT"));
        ConfirmPurchaseActivity confirm = Robolectric.buildActivity(ConfirmPurchaseActivity.class, confirmIntent).setup().get();
        // The ID.3 asks no terms: once the payment source is shown, the button is enabled.
        waitFor(() -> confirm.findViewById(R.id.payin_source_owner).isShown());
        View confirmButton = confirm.findViewById(R.id.confirm);
        assertTrue(confirmButton.isEnabled());
        confirmButton.performClick();
        // The confirm click's work ends with finish(), which sets isFinishing; the result code is
        // read only after that.
        waitFor(confirm::isFinishing);

        ShadowActivity shadowConfirm = shadowOf(confirm);
        assertEquals(Activity.RESULT_OK, shadowConfirm.getResultCode());
        // Activities built separately are not wired together by Robolectric, so receiveResult
        // delivers the confirmation's result intent to the form's onActivityResult, matched by the
        // intent it started.
        shadowOf(create).receiveResult(confirmIntent, Activity.RESULT_OK, shadowConfirm.getResultIntent());
        Booking booked = shadowOf(create).getResultIntent().getParcelableExtra("RESULT_BOOKING");
        assertTrue(create.isFinishing());

        // ignoreTeamScope keeps the selected team from filtering the list. The match needs the
        // same id, car 1, and a first booked extra named "Child seat".
        BookingsResponse active = call(cb -> Api.getInstance().getBookings(mContext,
                new Api.ParamsForGetBookingsBuilder().setScope(EnumBookingScope.ACTIVE).setIgnoreTeamScope(true), cb));
        assertTrue(active.bookings.stream().anyMatch(b -> b.id.equals(booked.id) && b.car.id == 1
                && "Child seat".equals(b.bookedExtras.get(0).name)));
    }

    @Test
    public void myBookingsListsTheBookingsOfAllTeamsAndOpensOne() throws Exception {
        // The booking is made directly on the server, 30 to 90 minutes ahead, before the screen
        // loads its list.
        Booking booking = call(cb -> Api.getInstance().createBooking(mContext, new Api.ParamsForCreateBookingBuilder()
                .setCarId(3).setFrom(inMinutes(30)).setUntil(inMinutes(90)).setIsPrivate(true), cb));
        MyBookingsActivity activity = Robolectric.buildActivity(MyBookingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Each part of the condition guards the next one: adapter, items, laid-out children, and
        // finally a bound title view in row 0.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.getChildCount() > 0 && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title) != null);
        TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        assertTrue(title.getText().toString().startsWith(booking.car.label));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The click may start the detail screen asynchronously; peek leaves the intent in place,
        // and getNextStartedActivity then consumes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(booking.id, ((Booking) opened.getParcelableExtra("ARGUMENT_BOOKING")).id);
    }

    @Test
    public void searchListsTheFreeCarsAndOpensThePreBookingForOne() throws Exception {
        // The screen receives only the time window and the private flag; the list it shows comes
        // from the server.
        Intent start = new Intent(mContext, SearchActivity.class).putExtra("ARGUMENT_FROM", inMinutes(60))
                .putExtra("ARGUMENT_UNTIL", inMinutes(180)).putExtra("ARGUMENT_IS_PRIVATE", true);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, start).setup().get();
        RecyclerView list = search.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent create = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(CreateBookingActivity.class.getName(), create.getComponent().getClassName());
        Car car = create.getParcelableExtra("ARGUMENT_CAR");
        // Comparing with Boolean.TRUE means a car whose available field is null fails as well as
        // one that is unavailable.
        assertEquals(Boolean.TRUE, car.available);
    }

    @Test
    public void calendarShowsTheCarsSlotsAndOffersTheFreeOne() throws Exception {
        Intent start = new Intent(mContext, AvailabilityCalendarActivity.class).putExtra("ARGUMENT_CAR_ID", 3)
                .putExtra("ARGUMENT_IS_PRIVATE", true);
        AvailabilityCalendarActivity calendar = Robolectric.buildActivity(AvailabilityCalendarActivity.class, start).setup().get();
        // Car 3 has no bookings, so its one slot is free all week and opens by itself.
        waitFor(() -> shadowOf(calendar).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(calendar).getNextStartedActivityForResult().intent;
        assertEquals(ChooseTimeRangeActivity.class.getName(), chooser.getComponent().getClassName());
        // The slot travels as a Parcelable extra under ARGUMENT_AVAILABILITY_SLOT.
        assertEquals(Boolean.TRUE, ((AvailabilitySlot) chooser.getParcelableExtra("ARGUMENT_AVAILABILITY_SLOT")).available);
    }

    @Test
    public void driversLogOfABookingIsCompletedAsPrivateTrip() throws Exception {
        // Booking 1 is fetched from the server so that the screen gets a full booking, including
        // whatever makes the drivers' log row appear.
        Booking past = call(cb -> Api.getInstance().getBooking(mContext, 1, cb));
        BookingActivity screen = Robolectric.buildActivity(BookingActivity.class,
                new Intent(mContext, BookingActivity.class).putExtra("ARGUMENT_BOOKING", past)).setup().get();
        View logRow = screen.findViewById(R.id.layout_drivers_log);
        assertTrue(logRow.isShown());
        logRow.performClick();
        // The log screen is built from exactly the intent the booking screen started for a result.
        DriversLogsActivity activity = Robolectric.buildActivity(DriversLogsActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Compared with the app's own string resource, so the check holds in any locale
        // Robolectric runs with.
        assertEquals(mContext.getString(R.string.drivers_logs_kind_incomplete), ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.performClick();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        // The menu item goes straight to the fragment in R.id.frame, taking the place of a tap on
        // the context menu's entry.
        fragment.onContextItemSelected(new RoboMenuItem(R.id.action_set_kind_personal));
        // The change reaches the server asynchronously, so each round fetches booking 1's drivers'
        // logs anew. It stops once the first log is PERSONAL and no longer incomplete. callQuietly
        // turns a failed fetch into null, which just means another round.
        waitFor(() -> {
            DriversLogsResponse logs = callQuietly(cb -> Api.getInstance().getDriversLogs(mContext, 1, new Api.ParamsForGetDriversLogsBuilder(), cb));
            return logs != null && EnumDriversLogKind.PERSONAL == logs.driversLogs.get(0).kind && !logs.driversLogs.get(0).incomplete;
        });
    }

    @Test
    public void stationFinderListsTheChargingStations() throws Exception {
        // The permission is granted before the activity is built, so it is already in place when
        // the screen is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        StationFinderActivity finder = Robolectric.buildActivity(StationFinderActivity.class,
                new Intent(mContext, StationFinderActivity.class).putExtra("ARGUMENT_CAR_ID", 1)).setup().get();
        finder.findViewById(R.id.list_type).performClick();
        // recycler_view is looked up again every round and may be null until the list appears
        // after the list_type click; exactly 3 stations are expected for car 1.
        waitFor(() -> {
            RecyclerView list = finder.findViewById(R.id.recycler_view);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
        });
    }

    @Test
    public void bookingAgainWithoutATimeAsksTheCalendarFirst() {
        // A bare Car with only its id set and no time window, so the form cannot book at once.
        Car car = new Car();
        car.id = 3;
        // The cast to Boolean makes Java pick putExtra(String, Serializable) over the boolean
        // overload, so here the flag is a Serializable Boolean, unlike the primitive extra in the
        // first test.
        Intent start = new Intent(mContext, CreateBookingActivity.class).putExtra("ARGUMENT_CAR", car)
                .putExtra("ARGUMENT_IS_PRIVATE", (Boolean) true).putExtra("ARGUMENT_SHOULD_SHOW_CHECK_AVAILABILITY", true);
        CreateBookingActivity create = Robolectric.buildActivity(CreateBookingActivity.class, start).setup().get();
        create.findViewById(R.id.book_button).performClick();
        // The click starts the calendar synchronously; getIntExtra's default of -1 would make a
        // missing car id fail the check.
        Intent calendar = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(AvailabilityCalendarActivity.class.getName(), calendar.getComponent().getClassName());
        assertEquals(3, calendar.getIntExtra("ARGUMENT_CAR_ID", -1));
    }

    @Test
    public void carFeaturesInBothFormsTheCallersWriteAndTheBookingNotices() {
        CarFeature navigation = new CarFeature();
        navigation.name = "Navigation";
        ArrayList<CarFeature> features = new ArrayList<>();
        features.add(navigation);
        // The plain putExtra stores the ArrayList as a Serializable, while
        // putParcelableArrayListExtra stores it as a parcelable list. Both must produce the same
        // single row.
        Intent serializable = new Intent(mContext, CarFeaturesActivity.class).putExtra("ARGUMENT_CAR_FEATURES", features);
        Intent parcelable = new Intent(mContext, CarFeaturesActivity.class).putParcelableArrayListExtra("ARGUMENT_CAR_FEATURES", features);
        for (Intent intent : new Intent[]{serializable, parcelable}) {
            CarFeaturesActivity activity = Robolectric.buildActivity(CarFeaturesActivity.class, intent).setup().get();
            LinearLayout list = activity.findViewById(R.id.list_layout);
            assertEquals(1, list.getChildCount());
            assertEquals("Navigation", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        }

        BookingNotification notice = new BookingNotification();
        notice.message = "Fuel card missing";
        ArrayList<BookingNotification> notices = new ArrayList<>();
        notices.add(notice);
        // Notices accept only the parcelable list form here.
        BookingNotificationsActivity notifications = Robolectric.buildActivity(BookingNotificationsActivity.class,
                new Intent(mContext, BookingNotificationsActivity.class).putParcelableArrayListExtra("ARGUMENT_BOOKING_NOTIFICATIONS", notices)).setup().get();
        LinearLayout noticeList = notifications.findViewById(R.id.list_layout);
        assertEquals("Fuel card missing", ((TextView) noticeList.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void stopoverOpensTheBookingPageAndCloses() {
        String url = "http://127.0.0.1/bookings/direktanmietung/ABC123";
        IntermediateActionsLauncherActivity launcher = Robolectric.buildActivity(IntermediateActionsLauncherActivity.class,
                new Intent(mContext, IntermediateActionsLauncherActivity.class)
                        .putExtra(IntermediateActionsLauncherActivity.ARGUMENT_INTERMEDIATE_ACTION_URL, url)).setup().get();
        // The launcher starts the view intent during setup, so the intent is already recorded when
        // setup() returns, and the screen is finishing right away.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void forcedEndHandsBackTheReasonAndTheChosenReturnArea() {
        ReturnRequirements requirements = new ReturnRequirements();
        requirements.areas = new ArrayList<>();
        // Two areas are built in order, so "Old Town" is at index 1 and should come back as the
        // chosen area.
        for (String name : new String[]{"Central Station", "Old Town"}) {
            Area area = new Area();
            area.center = new Location();
            area.center.name = name;
            requirements.areas.add(area);
        }
        Intent start = new Intent(mContext, ForceEndDetailsActivity.class)
                .putExtra("ARGUMENT_NEEDS_MANUAL_LOCATION_SELECTION", true)
                .putExtra("ARGUMENT_NEEDS_FORCE_END_REASON_SELECTION", true)
                .putExtra("ARGUMENT_RETURN_REQUIREMENTS", requirements);
        ForceEndDetailsActivity details = Robolectric.buildActivity(ForceEndDetailsActivity.class, start).setup().get();
        View confirm = details.findViewById(R.id.confirm_button);
        // The first click comes with neither a reason nor an area checked, and the screen must
        // stay open.
        confirm.performClick();
        assertTrue("a reason is required", !details.isFinishing());

        RadioGroup reasons = details.findViewById(R.id.reasons);
        RadioGroup areas = details.findViewById(R.id.return_locations);
        // Checking works by view id, so the second RadioButton's id is used; index 1 is expected
        // back as ARGUMENT_FORCE_RETURN_REASON_INDEX.
        reasons.check(reasons.getChildAt(1).getId());
        areas.check(areas.getChildAt(1).getId());
        confirm.performClick();

        Intent result = shadowOf(details).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertEquals(1, result.getIntExtra("ARGUMENT_FORCE_RETURN_REASON_INDEX", -1));
        // The chosen area's center Location comes back as a Parcelable; its name proves the second
        // radio button mapped to the second area.
        Location chosen = result.getParcelableExtra("ARGUMENT_FORCE_RETURN_SELECTED_MANUAL_LOCATION");
        assertNotNull(chosen);
        assertEquals("Old Town", chosen.name);
    }

    /** Team 1 (station-based) selected, and the location permission granted before. */
    private void selectStationBasedTeam() throws InterruptedException {
        // Grants location access and selects the first team the server returns, which the doc
        // comment describes as team 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        TeamsResponse teams = call(cb -> Api.getInstance().getTeams(mContext, cb));
        Api.getInstance().setSelectedTeam(mContext, teams.teams.get(0));
    }

    @Test
    public void stationMapOpensThePreBookingOfATappedOrScannedVehicle() throws Exception {
        selectStationBasedTeam();
        StationBasedMapDashboardActivity map = Robolectric.buildActivity(StationBasedMapDashboardActivity.class).setup().get();
        RecyclerView list = map.findViewById(R.id.list_vehicle);
        // The vehicle cards come from the server for the selected team; the first card's license
        // is read to check that the tapped card is the one passed on.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(0) != null);
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        String license = ((TextView) card.findViewById(R.id.license)).getText().toString();
        card.findViewById(R.id.vehicle_details_small).performClick();
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent create = shadowOf(map).getNextStartedActivity();
        assertEquals(CreateBookingActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(license, ((Car) create.getParcelableExtra("ARGUMENT_CAR")).license);

        // the scanned code of a car opens its pre-booking too
        map.findViewById(R.id.qr_code_frame).performClick();
        // The scan screen's intent is taken and answered with receiveResult, just as the camera
        // screen would answer.
        Intent scan = shadowOf(map).getNextStartedActivity();
        assertEquals(ImageCaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(map).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(ImageCaptureActivity.ARGUMENT_SCANNED_QR_CODE, "https://app.example.com/qr/book-zoe"));
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        // The code handed back must lead to car 3; Integer.valueOf is used because the Car id is
        // compared as a boxed Integer.
        assertEquals(Integer.valueOf(3), ((Car) shadowOf(map).getNextStartedActivity().getParcelableExtra("ARGUMENT_CAR")).id);
    }

    @Test
    public void liveMapShowsTheTeamsVehiclesAndATappedOneOpensTheModalPreBooking() throws Exception {
        // Ben's Hillside Bikes has neither map: the drawer's map item leads to the live map of his teams' vehicles.
        call((Consumer<Callback<SignInResponse>>) cb -> Api.getInstance().signIn(mContext,
                new Api.ParamsForSignInBuilder().setEmail("ben@example.com").setPassword("ben-secret"), cb));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        TeamsResponse teams = call(cb -> Api.getInstance().getTeams(mContext, cb));
        // Selects the team whose id is 3 out of the list; get() throws if the server returns no
        // such team.
        Api.getInstance().setSelectedTeam(mContext, teams.teams.stream().filter(t -> t.id == 3).findFirst().get());
        StationBasedMapDashboardActivity dashboard = Robolectric.buildActivity(StationBasedMapDashboardActivity.class).setup().get();
        Menu drawer = ((NavigationView) dashboard.findViewById(R.id.navigation)).getMenu();
        assertTrue(drawer.findItem(R.id.action_map).isVisible());
        // performIdentifierAction runs the drawer item as if it were tapped; the live map is
        // started for a result.
        drawer.performIdentifierAction(R.id.action_map, 0);
        LiveMapActivity live = Robolectric.buildActivity(LiveMapActivity.class, shadowOf(dashboard).getNextStartedActivityForResult().intent).setup().get();
        MapView view = live.findViewById(R.id.map);
        // A one-element array, because the lambda can only write to an effectively final variable;
        // it holds null until the map is ready.
        GoogleMap[] map = {null};
        view.getMapAsync(m -> map[0] = m);
        // The Riverside cars lie within a few pixels at this zoom: a tap just above them hits a marker's pin.
        // No tap while the spinner shows, so that no car request outlives the test.
        waitFor(() -> {
            if (shadowOf(live).peekNextStartedActivityForResult() != null) return true;
            // && binds tighter than ||, so this waits while the map is missing or while a dialog
            // exists and is showing.
            if (map[0] == null || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) return false;
            // The point is projected again every round, since the camera may still be moving; the
            // touches land 10 pixels above it.
            Point at = map[0].getProjection().toScreenLocation(new LatLng(52.521, 13.385));
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // Down and up at the same spot make a tap; MotionEvent.obtain takes downTime,
                // eventTime, action, x, y and metaState, all times here being 0.
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.x, at.y - 10, 0));
            }
            return shadowOf(live).peekNextStartedActivityForResult() != null;
        });
        Intent modal = shadowOf(live).getNextStartedActivityForResult().intent;
        assertEquals(ModalCreateBookingActivity.class.getName(), modal.getComponent().getClassName());
        // The modal booking screen gets the car's own team, id 1, not the selected team 3,
        // together with a car that has a label.
        assertEquals(Integer.valueOf(1), ((Team) modal.getParcelableExtra("ARGUMENT_TEAM")).id);
        assertNotNull(((Car) modal.getParcelableExtra("ARGUMENT_CAR")).label);
    }

    @Test
    public void aBookingGoesIntoTheSystemCalendarAndMyBookingsCopiesTheSubscriptionLink() throws Exception {
        // FileProvider keeps the folders of the app that first asked it; each test's app has folders of its own.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        // get(null) works because the field is static; setAccessible lets reflection read it
        // whatever its access modifier.
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Booking booking = call(cb -> Api.getInstance().createBooking(mContext, new Api.ParamsForCreateBookingBuilder()
                .setCarId(3).setFrom(inMinutes(60)).setUntil(inMinutes(120)).setIsPrivate(true), cb));
        BookingActivity screen = Robolectric.buildActivity(BookingActivity.class,
                new Intent(mContext, BookingActivity.class).putExtra("ARGUMENT_BOOKING", booking)).setup().get();
        screen.findViewById(R.id.save_calendar_layout).performClick();
        // Android's download manager: it fetches the file with the request's headers and announces the end.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        for (Pair<String, String> header : request.getRequestHeaders()) connection.setRequestProperty(header.first, header.second);
        File file = new File(request.getDestination().getPath());
        // Files.copy fails if the target exists and needs the parent folder to exist, hence the
        // mkdirs.
        file.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, file.toPath());
        }
        // Download id 0 matches the index of the request read above; idling the looper lets the
        // receiver handle the broadcast and open the file.
        mContext.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("text/calendar", shadowOf(screen).getNextStartedActivity().getType());
        // The downloaded body must contain an iCalendar event block.
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("BEGIN:VEVENT"));

        MyBookingsActivity activity = Robolectric.buildActivity(MyBookingsActivity.class).setup().get();
        activity.findViewById(R.id.subscribe_calendar).performClick();
        ClipData clip = ((ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // The copied subscription link must end with the signed-in user's calendar path.
        assertTrue(clip.getItemAt(0).getText().toString().endsWith("/calendars/anna.ics"));
    }

    @Test
    public void navigationGoesToTheReturnAreaOrToTheOneChosenOfSeveral() throws Exception {
        Booking booking = call(cb -> Api.getInstance().createBooking(mContext, new Api.ParamsForCreateBookingBuilder()
                .setCarId(3).setFrom(inMinutes(60)).setUntil(inMinutes(120)).setIsPrivate(true), cb));
        BookingActivity screen = Robolectric.buildActivity(BookingActivity.class,
                new Intent(mContext, BookingActivity.class).putExtra("ARGUMENT_BOOKING", booking)).setup().get();
        screen.findViewById(R.id.layout_location).performClick();
        // The pick-up location opens a geo: URI, and the return area opens a navigation URI; only
        // the leading latitude digits are compared.
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith("geo:52.5"));
        screen.findViewById(R.id.layout_return_location).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith("google.navigation:q=52.52"));

        Area oldTown = new Area();
        oldTown.center = new Location();
        oldTown.center.lat = 52.517f;
        oldTown.center.lng = 13.401f;
        // The second area is added only to the local booking object and never sent to the server;
        // openReturnLocations is then called with that object directly.
        booking.returnRequirements.areas.add(oldTown);
        screen.openReturnLocations(booking);
        ReturnLocationsActivity areas = Robolectric.buildActivity(ReturnLocationsActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        RecyclerView list = areas.findViewById(R.id.recycler_view);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        // Position 1 is the added area, whose latitude 52.517 begins "52.51", unlike the first
        // area's "52.52", so the prefix shows which area was chosen.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.return_location_frame).performClick();
        assertTrue(shadowOf(areas).getNextStartedActivity().getDataString().startsWith("google.navigation:q=52.51"));
    }
}
