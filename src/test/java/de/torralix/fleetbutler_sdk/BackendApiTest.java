package de.torralix.fleetbutler_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.function.Consumer;

import backend.BackendServer;
import de.torralix.fleetbutler_sdk.models.*;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The real client against the backend stand-in, in-process: the rules the sign-in, booking,
 * coupon, payment, carpool and damage jobs rest on, each as the app reads the answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackendApiTest {

    private BackendServer mServer;
    private Context mContext;
    private Api mApi;

    /** What one call's callback saw. */
    private static class Seen<T> extends Callback<T> {
        T result;
        Callback.Error error;
        JSONObject json;
        boolean done;

        @Override
        public void success(T result) {
            this.result = result;
        }

        @Override
        public void failure(Callback.Error error, JSONObject json) {
            this.error = error;
            this.json = json;
        }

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
        mApi = Api.getInstance();
        mApi.setBackend("http", "127.0.0.1:" + port);
        mApi.init(mContext, true, null, null);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Runs one call and waits on the main looper until its callback has finished. */
    private <T> Seen<T> call(Consumer<Callback<T>> call) throws InterruptedException {
        Seen<T> seen = new Seen<>();
        call.accept(seen);
        for (int i = 0; i < 500 && !seen.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer", seen.done);
        return seen;
    }

    private Seen<SignInResponse> signIn(String email, String password) throws InterruptedException {
        return call(cb -> mApi.signIn(mContext, new Api.ParamsForSignInBuilder().setEmail(email).setPassword(password), cb));
    }

    private static Calendar inMinutes(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return c;
    }

    /** The first reason of a refusal, as the app's BasicCallback reads it. */
    private static String reasonOf(JSONObject json) {
        return ValidationError.fromJSON(json.toString()).errors.get(0).reasons.get(0);
    }

    @Test
    public void signInChecksThePasswordAndTheTokenOpensTheAccount() throws Exception {
        assertEquals(Callback.Error.NOT_FOUND, signIn("anna@example.com", "wrong").error);
        assertNull(mApi.getAuthorization());

        Seen<SignInResponse> in = signIn("anna@example.com", "anna-secret");
        assertNotNull(mApi.getAuthorization());
        assertEquals(in.result.token, mApi.getAuthorization());
        assertEquals("anna@example.com", mApi.getCurrentUser().email);
        Seen<User> account = call(cb -> mApi.getAccount(mContext, cb));
        assertEquals("Anna", account.result.firstName);

        // Signed out, the old token opens nothing; neither does a made-up one.
        String old = mApi.getAuthorization();
        Seen<EmptyHash> out = call(cb -> mApi.signOut(mContext, cb));
        assertNull(out.error);
        assertNull(mApi.getAuthorization());
        for (String token : new String[]{old, "made-up"}) {
            mApi.setAuthorization(mContext, token, null);
            assertEquals(Callback.Error.NOT_AUTHENTICATED, call((Consumer<Callback<User>>) cb -> mApi.getAccount(mContext, cb)).error);
        }
    }

    @Test
    public void bookingIsExclusiveAndMovesFromOpenToFinished() throws Exception {
        signIn("anna@example.com", "anna-secret");
        // Car 6 has a door open: its return needs it locked.
        Api.ParamsForCreateBookingBuilder params = new Api.ParamsForCreateBookingBuilder()
                .setCarId(6).setFrom(inMinutes(5)).setUntil(inMinutes(125)).setIsPrivate(true);
        Booking booking = call((Consumer<Callback<Booking>>) cb -> mApi.createBooking(mContext, params, cb)).result;
        assertEquals(EnumBookingState.NOT_YET_STARTED, booking.state);

        params.setFrom(inMinutes(60)).setUntil(inMinutes(180));
        Seen<Booking> overlap = call(cb -> mApi.createBooking(mContext, params, cb));
        assertEquals(Callback.Error.CLIENT_ERROR, overlap.error);
        assertEquals("not_available", reasonOf(overlap.json));

        Seen<Booking> open = call(cb -> mApi.openCar(mContext, booking.id, new Api.ParamsForOpenCarBuilder(), cb));
        assertEquals(EnumBookingState.RUNNING, open.result.state);

        Seen<Booking> refused = call(cb -> mApi.closeCar(mContext, booking.id, new Api.ParamsForCloseCarBuilder(), cb));
        assertEquals(Callback.Error.CLIENT_ERROR, refused.error);
        assertTrue(Booking.fromJSON(refused.json.toString()).missingReturnRequirements.contains("locked"));
        Seen<Booking> forced = call(cb -> mApi.closeCar(mContext, booking.id,
                new Api.ParamsForCloseCarBuilder().setIgnoreReturnRequirements(true), cb));
        assertEquals(EnumBookingState.FINISHED, forced.result.state);
    }

    @Test
    public void cancelNeedsConfirmationUntilTheBookingHasStarted() throws Exception {
        signIn("anna@example.com", "anna-secret");
        int[] ids = new int[2];
        for (int i = 0; i < 2; i++) {
            Api.ParamsForCreateBookingBuilder params = new Api.ParamsForCreateBookingBuilder()
                    .setCarId(3).setFrom(inMinutes(10 + 300 * i)).setUntil(inMinutes(70 + 300 * i)).setIsPrivate(true);
            ids[i] = call((Consumer<Callback<Booking>>) cb -> mApi.createBooking(mContext, params, cb)).result.id;
        }

        Seen<Booking> unconfirmed = call(cb -> mApi.cancelBooking(mContext, ids[1], new Api.ParamsForCancelBookingBuilder().setConfirmation(false), cb));
        assertEquals(EnumValidationErrorReason.CONFIRMATION_ERROR, ValidationError.fromJSON(unconfirmed.json.toString()).reason);
        Seen<Booking> confirmed = call(cb -> mApi.cancelBooking(mContext, ids[1], new Api.ParamsForCancelBookingBuilder().setConfirmation(true), cb));
        assertEquals(EnumBookingState.CANCELLED, confirmed.result.state);

        call((Consumer<Callback<Booking>>) cb -> mApi.openCar(mContext, ids[0], new Api.ParamsForOpenCarBuilder(), cb));
        Seen<Booking> late = call(cb -> mApi.cancelBooking(mContext, ids[0], new Api.ParamsForCancelBookingBuilder().setConfirmation(true), cb));
        assertEquals(Callback.Error.NOT_ALLOWED, late.error);
    }

    @Test
    public void couponsRedeemOnceAndOnePaymentSourceIsPrimary() throws Exception {
        signIn("anna@example.com", "anna-secret");
        String[] codes = {"NOPE", "SCOOT3", "WELCOME10", "WELCOME10"};
        Callback.Error[] errors = {Callback.Error.NOT_FOUND, Callback.Error.CLIENT_ERROR, null, Callback.Error.CLIENT_ERROR};
        for (int i = 0; i < codes.length; i++) {
            Api.ParamsForAddCouponToWalletBuilder params = new Api.ParamsForAddCouponToWalletBuilder().setCode(codes[i]);
            Seen<EmptyHash> added = call(cb -> mApi.addCouponToWallet(mContext, params, cb));
            assertEquals(codes[i], errors[i], added.error);
            if (i == 1 || i == 3) assertEquals("already_used", reasonOf(added.json));
        }
        Seen<CouponsResponse> wallet = call(cb -> mApi.getCouponsInWallet(mContext, new Api.ParamsForGetCouponsInWalletBuilder(), cb));
        assertTrue(wallet.result.coupons.stream().anyMatch(c -> "WELCOME10".equals(c.code)));

        Seen<PayinSource> primary = call(cb -> mApi.updatePayinSource(mContext, 2, new Api.ParamsForUpdatePayinSourceBuilder().setIsPrimary(true), cb));
        assertEquals(Boolean.TRUE, primary.result.primary);
        Api.ParamsForGetPayinSourcesBuilder all = new Api.ParamsForGetPayinSourcesBuilder();
        all.setIncludeUnavailable(true);
        Seen<PayinSourceResponse> sources = call(cb -> mApi.getPayinSources(mContext, all, cb));
        assertEquals(3, sources.result.payinSources.size());
        for (PayinSource source : sources.result.payinSources) {
            assertEquals("source " + source.id, source.id == 2, Boolean.TRUE.equals(source.primary));
        }
    }

    @Test
    public void carpoolDriverAcceptsMembersWhoThenSkipTrips() throws Exception {
        signIn("anna@example.com", "anna-secret");
        Seen<CarpoolUser> request = call(cb -> mApi.requestCarpoolAccess(mContext, "1",
                new Api.ParamsForRequestCarpoolAccessBuilder().setMessage("Hi Ben"), cb));
        assertEquals(EnumCarpoolUserRole.PENDING, request.result.userRole);
        Api.ParamsForUpdateCarpoolMembershipBuilder member = new Api.ParamsForUpdateCarpoolMembershipBuilder().setRole(EnumCarpoolUserRole.MEMBER);
        assertEquals(Callback.Error.NOT_ALLOWED, call((Consumer<Callback<CarpoolUser>>) cb -> mApi.updateCarpoolMembership(mContext, "1", "1", member, cb)).error);

        signIn("ben@example.com", "ben-secret");
        Seen<CarpoolUser> accepted = call(cb -> mApi.updateCarpoolMembership(mContext, "1", "1", member, cb));
        assertEquals(EnumCarpoolUserRole.MEMBER, accepted.result.userRole);
        Seen<Carpool> carpool = call(cb -> mApi.getCarpool(mContext, "1", new Api.ParamsForGetCarpoolBuilder(), cb));
        assertEquals(Integer.valueOf(1), carpool.result.availableSeats);

        signIn("anna@example.com", "anna-secret");
        Seen<CarpoolTrip> skipped = call(cb -> mApi.updateCarpoolTrip(mContext, "1", "1", new Api.ParamsForUpdateCarpoolTripBuilder().setParticipate(false), cb));
        assertEquals(EnumCarpoolTripParticipation.CANCELLED, skipped.result.userParticipation);
        Seen<CarpoolTrip> notDriver = call(cb -> mApi.updateCarpoolTrip(mContext, "1", "1",
                new Api.ParamsForUpdateCarpoolTripBuilder().setState(EnumCarpoolTripState.CANCELLED), cb));
        assertEquals(Callback.Error.NOT_ALLOWED, notDriver.error);
    }

    @Test
    public void damageImageIsStoredWithTheDamage() throws Exception {
        signIn("anna@example.com", "anna-secret");
        Seen<Damage> damage = call(cb -> mApi.createDamagesForBooking(mContext, "1", new Api.ParamsForCreateDamagesForBookingBuilder()
                .setKind(EnumDamageKind.DENT).setLocationId(1).setDescription("Dent in the hood"), cb));
        File photo = new File(mContext.getCacheDir(), "dent.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 0, 13, 10, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), bytes);
        Api.ParamsForAddImageToDamageBuilder image = new Api.ParamsForAddImageToDamageBuilder().setFile(photo);

        Seen<Damage> withImage = call(cb -> mApi.addImageToDamage(mContext, String.valueOf(damage.result.id), image, cb));
        assertEquals(1, withImage.result.images.size());
        try (okhttp3.Response stored = new OkHttpClient().newCall(new Request.Builder().url(withImage.result.images.get(0).url).build()).execute()) {
            assertArrayEquals(bytes, stored.body().bytes());
        }
        Seen<DamageProtocol> protocol = call(cb -> mApi.getDamageProtocol(mContext, 1, cb));
        DamageLocation front = protocol.result.categories.get(0).locations.get(0);
        assertEquals("Dent in the hood", front.damages.get(0).description);
    }
}
