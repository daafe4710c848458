/*
 * Drives the app's screens under Robolectric against a local BackendServer, then checks each
 * outcome by reading it back through the same Api instance or through raw HTTP. A test signs in
 * with call, opens screens with start, feeds them clicks and text, and waits with waitUntil, which
 * alternates short sleeps with draining the main looper so callbacks posted there get delivered.
 * setUp points the Api at the server's port before any test body runs, and tearDown waits on
 * AppDriver before stopping the server. Several tests call signIn more than once, and the steps
 * after each call act as that user.
 */
package de.torralix.fleetbutler.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendServer;
import de.torralix.fleetbutler.AppDriver;
import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.adapter.CarpoolOptionsAdapter;
import de.torralix.fleetbutler.adapter.CarpoolsAdapter;
import de.torralix.fleetbutler.adapter.SimpleDamagesAdapter;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.*;
import devices.SimulatedCamera;

/**
 * The damage, payment, carpool and family jobs through their screens against the backend
 * stand-in: each screen sends its requests for real, the assertions read the server's state back.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityAndDamageScreensTest {

    /**
     * Created in setUp and stopped in tearDown.
     */
    private BackendServer mServer;
    private Context mContext;
    private Api mApi;
    /**
     * Kept apart from the Api so serverJson can build its own URLs to the same server.
     */
    private int mPort;

    @Before
    public void setUp() throws Exception {
        mServer = new BackendServer();
        // start returns the port the server listens on; both the Api's backend address and
        // serverJson's URLs use it.
        int port = mPort = mServer.start();
        mContext = RuntimeEnvironment.getApplication();
        // getInstance hands back the shared instance, so setBackend runs in every setUp to aim it
        // at this test's port before init.
        mApi = Api.getInstance();
        mApi.setBackend("http", "127.0.0.1:" + port);
        mApi.init(mContext, true, null, null);
    }

    @After
    public void tearDown() throws Exception {
        // Called before stop, so the server is still running while AppDriver waits.
        AppDriver.awaitAnswers();
        mServer.stop();
    }

    /**
     * Polls at most 500 times with a 10 ms sleep, about five seconds, idling the main looper after
     * each sleep. The final assertTrue checks once more, so a condition that turns true during the
     * last idle still passes, and a failure reports `what`. For example, a condition that becomes
     * true after the third idle returns after about 30 ms.
     */
    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** One API call, waited for; returns what it delivered. */
    private <T> T call(Consumer<Callback<T>> call) throws InterruptedException {
        // One-element arrays act as mutable holders, because the anonymous callback can only
        // capture effectively final locals.
        Object[] seen = new Object[1];
        boolean[] done = new boolean[1];
        // Only success stores a value. If the request fails, finished still sets done, so call
        // returns null; the carpool test's assertNull after a delete relies on this.
        call.accept(new Callback<T>() {
            @Override
            public void success(T result) {
                seen[0] = result;
            }

            @Override
            public void finished() {
                done[0] = true;
            }
        });
        // Waits on finished rather than success, so a failed request also ends the wait instead of
        // timing out.
        waitUntil("no answer", () -> done[0]);
        // The cast is unchecked, but seen only ever holds the T passed to success, or null.
        @SuppressWarnings("unchecked") T result = (T) seen[0];
        return result;
    }

    private void signIn(String name) throws InterruptedException {
        this.<SignInResponse>call(cb -> mApi.signIn(mContext, new Api.ParamsForSignInBuilder().setEmail(name + "@example.com").setPassword(name + "-secret"), cb));
    }

    private static <A extends Activity> A start(Class<A> screen, Intent intent) {
        // setup() takes the activity through create, start and resume with the given intent, so
        // its views exist when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private Intent intentFor(Class<?> screen) {
        return new Intent(mContext, screen);
    }

    /**
     * A RecyclerView has no child rows until it is measured and laid out. An exact 1080x1920 pass
     * lets findViewHolderForAdapterPosition return holders for the rows that fit in that height.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Photographs a red scene through the camera screen the report screen opens and hands the photo back. */
    private void takePhoto(Activity report) throws Exception {
        // The filmed scene is a 64x48 bitmap filled with solid red.
        Bitmap dent = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        dent.eraseColor(Color.RED);
        SimulatedCamera.film(dent);
        // The grant is made on the application before the frame is clicked and the capture screen
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        report.findViewById(R.id.image_frame).performClick();
        // Robolectric records the started intent instead of launching it, so the capture screen is
        // built from it by hand. The same intent object is passed to receiveResult at the end.
        Intent camera = shadowOf(report).getNextStartedActivity();
        ImageCaptureActivity shot = start(ImageCaptureActivity.class, camera);
        // the screen's camera is bound (its capture use case built) once the view finder shows the preview
        waitUntil("camera bound", () -> ((ViewGroup) shot.findViewById(R.id.view_finder)).getChildCount() > 0);
        shot.findViewById(R.id.camera_capture_button).performClick();
        // The accept button only exists once a capture has happened, so its lookup turning
        // non-null marks the photo as taken.
        waitUntil("photo taken", () -> shot.findViewById(R.id.accept_button) != null);
        shot.findViewById(R.id.accept_button).performClick();
        // The capture screen's result intent carries the photo as a File under
        // ARGUMENT_TAKEN_IMAGE.
        File photo = (File) shadowOf(shot).getResultIntent().getSerializableExtra("ARGUMENT_TAKEN_IMAGE");
        // The point (320, 240) lies outside the 64x48 filmed bitmap, so this read only works if
        // the saved file is at least 321x241 pixels.
        int pixel = BitmapFactory.decodeFile(photo.getPath()).getPixel(320, 240);
        // The thresholds allow for colour drift in the saved image while still requiring a
        // strongly red pixel.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
        // Hands the capture screen's result code and intent to the report screen as the answer to
        // its camera request.
        shadowOf(report).receiveResult(camera, shadowOf(shot).getResultCode(), shadowOf(shot).getResultIntent());
    }

    @Test
    public void aDamageIsReportedAndListedInTheOldFlow() throws Exception {
        // car 6 has no damage categories: its booking's damages row opens the old flow's flat list
        signIn("ben");
        // A private booking on car 6 that starts now and lasts two hours.
        Calendar from = Calendar.getInstance(), until = Calendar.getInstance();
        until.add(Calendar.HOUR, 2);
        Booking booking = call(cb -> mApi.createBooking(mContext, new Api.ParamsForCreateBookingBuilder().setCarId(6).setFrom(from).setUntil(until).setIsPrivate(true), cb));
        BookingActivity bookingScreen = start(BookingActivity.class, intentFor(BookingActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        assertTrue(bookingScreen.findViewById(R.id.top_damages_layout).isEnabled());
        bookingScreen.findViewById(R.id.top_damages_layout).performClick();
        // The click may start the damages screen only after other work has run, hence the wait
        // instead of an immediate getNextStartedActivity.
        waitUntil("damages opened", () -> shadowOf(bookingScreen).peekNextStartedActivity() != null);
        DamagesActivity damages = start(DamagesActivity.class, shadowOf(bookingScreen).getNextStartedActivity());
        RecyclerView list = damages.findViewById(R.id.recycler_view);
        SimpleDamagesAdapter listed = (SimpleDamagesAdapter) list.getAdapter();
        waitUntil("nothing listed", () -> listed.getItemCount() == 0);

        // a damage reported without a location shows in the list, one opens its details
        assertTrue(damages.findViewById(R.id.add).isEnabled());
        damages.findViewById(R.id.add).performClick();
        Intent add = shadowOf(damages).getNextStartedActivity();
        DeprecatedCreateDamageActivity report = start(DeprecatedCreateDamageActivity.class, add);
        report.findViewById(R.id.kind).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((EditText) report.findViewById(R.id.description)).setText("Dent in the door");
        takePhoto(report);
        assertTrue(report.findViewById(R.id.create).isEnabled());
        report.findViewById(R.id.create).performClick();
        // The report screen finishing is taken as the sign that the damage was sent.
        waitUntil("damage sent", report::isFinishing);
        // Robolectric does not return results on its own, so RESULT_OK is delivered for the add
        // intent by hand. The wait below expects the list to hold the new damage after this.
        shadowOf(damages).receiveResult(add, Activity.RESULT_OK, null);
        // Checks both the adapter's count and its entries, so the new damage must be in the data
        // and not only in the count.
        waitUntil("damage listed", () -> listed.getItemCount() == 1 && listed.getEntries().size() == 1);
        layOut(list);
        // Needs the layOut pass above, or row 0 has no view holder to click.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        DamageDetailsActivity detailsScreen = start(DamageDetailsActivity.class, shadowOf(damages).getNextStartedActivity());
        assertEquals("Dent in the door", ((TextView) detailsScreen.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void damagesAreReportedWithAPhotoInTheProtocol() throws Exception {
        signIn("ben");
        // Booking 2 is loaded from the server, so the screens get the booking exactly as the
        // server returns it.
        Booking booking = call(cb -> mApi.getBooking(mContext, 2, cb));

        // protocol flow: the protocol loads by category, a damage is reported at a location with a photo
        DamageProtocolActivity protocol = start(DamageProtocolActivity.class, intentFor(DamageProtocolActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        // contentEquals is used because getText returns a CharSequence, not a String.
        waitUntil("protocol shown", () -> "Exterior".contentEquals(((TextView) protocol.findViewById(R.id.damage_category_title)).getText()));
        // The protocol is fetched separately to obtain the first category's first DamageLocation,
        // which CreateDamageActivity takes as an extra.
        DamageProtocol loaded = call(cb -> mApi.getDamageProtocol(mContext, 2, cb));
        DamageLocation front = loaded.categories.get(0).locations.get(0);
        CreateDamageActivity create = start(CreateDamageActivity.class, intentFor(CreateDamageActivity.class)
                .putExtra("ARGUMENT_BOOKING", booking).putExtra("ARGUMENT_DAMAGE_LOCATION", front));
        // The kind is chosen by writing the screen's field directly instead of going through a
        // dialog.
        create.mSelectedKindIndex = 0;
        ((EditText) create.findViewById(R.id.description)).setText("Dent in the front bumper");
        // the camera films the dent; a photo is taken, accepted and handed back
        takePhoto(create);
        create.findViewById(R.id.create).performClick();
        waitUntil("damage sent", create::isFinishing);
        DamageProtocol after = call(cb -> mApi.getDamageProtocol(mContext, 2, cb));
        // The new damage is expected as the first damage of that same first location, with exactly
        // one image attached.
        Damage reported = after.categories.get(0).locations.get(0).damages.get(0);
        assertEquals("Dent in the front bumper", reported.description);
        assertEquals(1, reported.images.size());
    }

    /** The server's own JSON of one of the user's records, for what no model field shows. */
    private String serverJson(String path) throws Exception {
        okhttp3.Request request = new okhttp3.Request.Builder().url("http://127.0.0.1:" + mPort + "/api/v1" + path)
                .header("Authorization", "Bearer " + mApi.getAuthorization()).build();
        // try-with-resources closes the response once its body has been read into a string.
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void cleanlinessFeedbackAndCouponsReachTheServer() throws Exception {
        signIn("ben");
        Booking booking = call(cb -> mApi.getBooking(mContext, 2, cb));
        CleanlinessActivity cleanliness = start(CleanlinessActivity.class, intentFor(CleanlinessActivity.class).putExtra("ARGUMENT_BOOKING", booking));
        // rating before a card is chosen sends nothing and keeps the screen open
        assertTrue(cleanliness.findViewById(R.id.rate).isEnabled());
        cleanliness.findViewById(R.id.rate).performClick();
        // Fifty idles give any request a chance to go out; the screen still being open shows that
        // rating without a chosen card did not finish it.
        for (int i = 0; i < 50; i++) AppDriver.idle();
        assertFalse(cleanliness.isFinishing());
        cleanliness.findViewById(R.id.frame_clean).performClick();
        cleanliness.findViewById(R.id.rate).performClick();
        waitUntil("rated", cleanliness::isFinishing);
        // A substring match on the raw JSON, because the cleanliness value is checked through
        // serverJson rather than through a model field.
        assertTrue(serverJson("/bookings/2").contains("\"cleanness\":\"good\""));

        // a problem report closes only once the server took it
        SubmitProblemActivity problem = start(SubmitProblemActivity.class, intentFor(SubmitProblemActivity.class)
                .putExtra("ARGUMENT_SCOPE", "booking").putExtra("ARGUMENT_BOOKING_ID", 2));
        ((EditText) problem.findViewById(R.id.problem_text)).setText("The seat is wet");
        problem.findViewById(R.id.submit_problem).performClick();
        waitUntil("problem reported", problem::isFinishing);

        // a coupon code goes into the wallet
        AddCouponActivity addCoupon = start(AddCouponActivity.class, intentFor(AddCouponActivity.class));
        assertEquals("Add coupon", ((TextView) addCoupon.findViewById(R.id.title)).getText().toString());
        ((EditText) addCoupon.findViewById(R.id.coupon_code)).setText("WELCOME10");
        addCoupon.findViewById(R.id.done).performClick();
        waitUntil("coupon redeemed", addCoupon::isFinishing);
        // The redeemed code is expected as the first coupon in the wallet.
        CouponsResponse wallet = call(cb -> mApi.getCouponsInWallet(mContext, new Api.ParamsForGetCouponsInWalletBuilder(), cb));
        assertEquals("WELCOME10", wallet.coupons.get(0).code);
    }

    @Test
    public void aPaymentMethodIsAddedFromTheList() throws Exception {
        signIn("ben");
        PayInSourcesActivity sources = start(PayInSourcesActivity.class, intentFor(PayInSourcesActivity.class));
        sources.findViewById(R.id.add_pay_in_source).performClick();
        waitUntil("add screen opened", () -> shadowOf(sources).peekNextStartedActivity() != null);
        Intent add = shadowOf(sources).getNextStartedActivity();
        AddNewPayInSourceActivity addScreen = start(AddNewPayInSourceActivity.class, add);
        addScreen.findViewById(R.id.add).performClick();
        waitUntil("setup confirmed", addScreen::isFinishing);
        // The add screen reports success through RESULT_OK and returns the new source as a
        // parcelable extra.
        assertEquals(Activity.RESULT_OK, shadowOf(addScreen).getResultCode());
        PayinSource added = shadowOf(addScreen).getResultIntent().getParcelableExtra("RESULT_SELECTED_PAYIN_SOURCE");
        PayinSourceResponse all = call(cb -> mApi.getPayinSources(mContext, new Api.ParamsForGetPayinSourcesBuilder(), cb));
        // Two sources are expected, with the added one in second place, so the user already had
        // one before this test.
        assertEquals(2, all.payinSources.size());
        assertEquals(added.id, all.payinSources.get(1).id);
    }

    @Test
    public void carpoolingIsSetUpJoinedAndEdited() throws Exception {
        // enrol: the carpools screen opens the settings, switching carpooling on is saved
        signIn("anna");
        CarpoolsActivity carpools = start(CarpoolsActivity.class, intentFor(CarpoolsActivity.class));
        carpools.findViewById(R.id.main_action).performClick();
        waitUntil("settings opened", () -> shadowOf(carpools).peekNextStartedActivity() != null);
        CarpoolingSettingsActivity settings = start(CarpoolingSettingsActivity.class, shadowOf(carpools).getNextStartedActivity());
        settings.findViewById(R.id.use_carpooling_switch).performClick();
        boolean enrolled = false;
        // Enabling the switch saves asynchronously, so settings are re-read up to 50 times, each
        // read itself waited for. Boolean.TRUE.equals treats a null acceptedTerms as not yet
        // enrolled.
        for (int i = 0; i < 50 && !enrolled; i++) {
            enrolled = Boolean.TRUE.equals(this.<CarpoolSettings>call(cb -> mApi.getCarpoolSettings(mContext, cb)).acceptedTerms);
        }
        assertTrue("enrolled", enrolled);

        // join: the request reaches the driver as a pending member
        CarpoolJoinRequestActivity join = start(CarpoolJoinRequestActivity.class, intentFor(CarpoolJoinRequestActivity.class).putExtra("ARGUMENT_CARPOOL_ID", "1"));
        ((EditText) join.findViewById(R.id.join_request_text)).setText("May I join?");
        join.findViewById(R.id.join_request_action).performClick();
        waitUntil("request sent", join::isFinishing);

        // the enrolled user's carpools screen offers create and find, and lists the carpool once
        mApi.setSelectedTeam(mContext, this.<TeamsResponse>call(cb -> mApi.getTeams(mContext, cb)).teams.get(0));
        CarpoolsActivity enrolledScreen = start(CarpoolsActivity.class, intentFor(CarpoolsActivity.class));
        waitUntil("carpools listed", () -> enrolledScreen.findViewById(R.id.create_carpools).isShown());
        // Extra idling after create_carpools shows, so a late update to the second button or the
        // list is in place before the assertions.
        for (int i = 0; i < 50; i++) AppDriver.idle();
        assertTrue(enrolledScreen.findViewById(R.id.find_carpools).isShown());
        assertEquals(1, ((CarpoolsAdapter) ((RecyclerView) enrolledScreen.findViewById(R.id.recycler_view)).getAdapter()).getEntries().size());
        // Switches to ben, whose view of carpool "1" shows anna's request as pending.
        signIn("ben");
        Carpool carpool = call(cb -> mApi.getCarpool(mContext, "1", new Api.ParamsForGetCarpoolBuilder(), cb));
        assertEquals("May I join?", carpool.pendingUsers.get(0).message);

        // manage: the driver accepts the request, the passenger becomes a member
        CarpoolAnswerRequestActivity answer = start(CarpoolAnswerRequestActivity.class, intentFor(CarpoolAnswerRequestActivity.class)
                .putExtra("ARGUMENT_CARPOOL", carpool).putExtra("ARGUMENT_CARPOOL_USER", carpool.pendingUsers.get(0)));
        answer.findViewById(R.id.accept_request_action).performClick();
        waitUntil("request answered", answer::isFinishing);
        Carpool answered = call(cb -> mApi.getCarpool(mContext, "1", new Api.ParamsForGetCarpoolBuilder(), cb));
        // Accepts either a null or an empty pending list, so both count as no request left.
        assertTrue(answered.pendingUsers == null || answered.pendingUsers.isEmpty());
        assertEquals(2, answered.members.size());

        // edit: the driver's options show the carpool's home address, days and seats
        CarpoolOptionsActivity options = start(CarpoolOptionsActivity.class, intentFor(CarpoolOptionsActivity.class).putExtra("ARGUMENT_CARPOOL", carpool));
        RecyclerView rows = options.findViewById(R.id.recycler_view);
        layOut(rows);
        StringBuilder shown = new StringBuilder();
        // Collects the text of every laid-out row, so the asserts below search one joined string.
        for (int i = 0; i < rows.getChildCount(); i++) shown.append(texts(rows.getChildAt(i)));
        assertTrue(shown.toString(), shown.toString().contains("Hafenstraße 12, Riverside"));
        // A loose check that the seat count 3 appears anywhere in the joined row texts.
        assertTrue(shown.toString(), shown.toString().contains("3"));
        // friday ticked in the days dialog, which is then dismissed, is not saved
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            if (rows.getAdapter().getItemViewType(i) == CarpoolOptionsAdapter.EnumCarpoolOptionsRowTypes.WEEKDAYS_SELECTION_ROW.getTypeValue()) {
                rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_frame).performClick();
            }
        }
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticks list position 4, the entry that the later assert treats as Friday; cancel then
        // dismisses the dialog without confirming.
        days.getListView().performItemClick(null, 4, 4);
        days.cancel();
        ((CarpoolOptionsAdapter) rows.getAdapter()).setMSelectedNumberOfSeats("4");
        // Seats are set through the adapter's setter before saving. The saved carpool must then
        // show 4 seats and no Friday, so only the confirmed change is stored.
        shadowOf(options).clickMenuItem(R.id.save);
        waitUntil("saved", options::isFinishing);
        Carpool saved = call(cb -> mApi.getCarpool(mContext, "1", new Api.ParamsForGetCarpoolBuilder(), cb));
        assertEquals(4, (int) saved.totalSeats);
        assertFalse(saved.days.friday);

        // create from the empty screen, then delete from its edit screen, which closes the details with result 5
        CarpoolOptionsActivity create = start(CarpoolOptionsActivity.class, intentFor(CarpoolOptionsActivity.class));
        // A screen started without ARGUMENT_CARPOOL is the create case; its adapter fields are
        // filled in directly.
        CarpoolOptionsAdapter fresh = (CarpoolOptionsAdapter) ((RecyclerView) create.findViewById(R.id.recycler_view)).getAdapter();
        fresh.setMSelectedHomeAddress("Lindenweg 4, Riverside");
        fresh.setMSelectedTime("07:45");
        fresh.setMSelectedNumberOfSeats("2");
        shadowOf(create).clickMenuItem(R.id.save);
        waitUntil("created", create::isFinishing);
        // The new carpool is expected under id "3".
        Carpool created = call(cb -> mApi.getCarpool(mContext, "3", new Api.ParamsForGetCarpoolBuilder(), cb));
        assertEquals("Lindenweg 4, Riverside", created.originAddress.address);
        CarpoolOptionsActivity delete = start(CarpoolOptionsActivity.class, intentFor(CarpoolOptionsActivity.class).putExtra("ARGUMENT_CARPOOL", created));
        RecyclerView deleteRows = delete.findViewById(R.id.recycler_view);
        layOut(deleteRows);
        // Adapter position 8 is the row that asks for deletion; it must fall inside the 1920-pixel
        // layout to have a holder.
        deleteRows.findViewHolderForAdapterPosition(8).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("deleted", delete::isFinishing);
        // Result code 5 is what this flow returns when the carpool was deleted.
        assertEquals(5, shadowOf(delete).getResultCode());
        // After deletion the fetch fails, so call returns null.
        assertNull(this.<Carpool>call(cb -> mApi.getCarpool(mContext, "3", new Api.ParamsForGetCarpoolBuilder(), cb)));

        // leave: the passenger leaves the carpool from its details
        signIn("anna");
        Carpool joined = call(cb -> mApi.getCarpool(mContext, "1", new Api.ParamsForGetCarpoolBuilder(), cb));
        CarpoolDetailsActivity details = start(CarpoolDetailsActivity.class, intentFor(CarpoolDetailsActivity.class).putExtra("ARGUMENT_CARPOOL", joined));
        waitUntil("leave offered", () -> details.findViewById(R.id.leave_carpool).isShown());
        assertTrue(details.findViewById(R.id.leave_carpool).isEnabled());
        details.findViewById(R.id.leave_carpool).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The join action showing again on the details screen marks that anna has left.
        waitUntil("left", () -> details.findViewById(R.id.join_request_action).isShown());
        signIn("ben");
        // Back as ben, only one member remains.
        assertEquals(1, this.<Carpool>call(cb -> mApi.getCarpool(mContext, "1", new Api.ParamsForGetCarpoolBuilder(), cb)).members.size());
    }

    /**
     * Walks the view tree depth-first and returns every TextView's text followed by "|". For
     * example, a row holding TextViews "Seats" and "3" yields "Seats|3|". A TextView's children
     * are not visited, and other leaf views add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) all.append(texts(group.getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void theFamilyInvitationLinkIsShown() throws Exception {
        signIn("anna");
        FamilySharingActivity family = start(FamilySharingActivity.class, intentFor(FamilySharingActivity.class));
        // The invite button showing marks that anna's family has loaded.
        waitUntil("family loaded", () -> family.findViewById(R.id.invite_member).isShown());
        family.findViewById(R.id.invite_member).performClick();
        InviteFamilyMemberActivity invite = start(InviteFamilyMemberActivity.class, shadowOf(family).getNextStartedActivity());
        String link = ((TextView) invite.findViewById(R.id.copy_subtitle)).getText().toString();
        // anna's invitation link ends in family 1.
        assertTrue(link, link.endsWith("/families/1/invite"));
        assertNotNull(this.<Family>call(cb -> mApi.getFamily(mContext, cb)));

        // a user without a family gets the link to invite into a family of their own
        signIn("ben");
        FamilySharingActivity intro = start(FamilySharingActivity.class, intentFor(FamilySharingActivity.class));
        // ben has no family, so the screen shows its main action instead of an invite button.
        waitUntil("intro shown", () -> intro.findViewById(R.id.main_action).isShown());
        assertTrue(intro.findViewById(R.id.main_action).isEnabled());
        intro.findViewById(R.id.main_action).performClick();
        InviteFamilyMemberActivity own = start(InviteFamilyMemberActivity.class, shadowOf(intro).getNextStartedActivity());
        // ben's link points to a different family, 2.
        assertTrue(((TextView) own.findViewById(R.id.copy_subtitle)).getText().toString().endsWith("/families/2/invite"));
    }
}
