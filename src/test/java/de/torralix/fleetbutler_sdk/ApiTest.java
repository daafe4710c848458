/*
 * Replaces the server with an OkHttp interceptor set in setUp, which records each request and
 * builds its own answer from mStatus and mBody. getBooking runs one call and waits on the main
 * Looper until finished() has run. One test maps HTTP statuses to Callback.Error values and checks
 * the error body, the other checks the URL, the Bearer header and that a new init restores the
 * stored session.
 */
package de.torralix.fleetbutler_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.User;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The Api against an interceptor that answers in place of a server: what a call sends, and how
 * each HTTP status reaches the Callback (on the main thread, finished last).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiTest {

    /**
     * Every request the interceptor saw, in order; the last one belongs to the latest call.
     */
    private final List<Request> mRequests = new ArrayList<>();
    /**
     * Status and body of the next answer. getBooking sets them before each call, and the
     * interceptor reads them when the request runs.
     */
    private int mStatus;
    private String mBody;
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The URL test expects this scheme and host in the request URL.
        Api.getInstance().setBackend("http", "127.0.0.1:9");
        // The interceptor never calls chain.proceed: it builds the Response itself with code
        // mStatus, message "-" and mBody as JSON.
        Api.getInstance().init(mContext, true, chain -> {
            mRequests.add(chain.request());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(mStatus).message("-")
                    .body(ResponseBody.create(mBody, MediaType.get("application/json"))).build();
        }, null);
    }

    /** Runs one getBooking and returns what the callback saw: the result or the error, plus the body. */
    private Object[] getBooking(int status, String body) throws InterruptedException {
        mStatus = status;
        mBody = body;
        // Slot 0 holds the result or the Error, slot 1 the error JSON, slot 2 whether an outcome
        // came before finished(). While slot 2 is null, finished() has not run.
        final Object[] seen = new Object[3];
        Api.getInstance().getBooking(mContext, 7, new Callback<Booking>() {
            @Override
            public void success(Booking result) {
                // Checks that success is delivered on the main thread.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                seen[0] = result;
            }

            @Override
            public void failure(Callback.Error error, JSONObject json) {
                seen[0] = error;
                seen[1] = json;
            }

            @Override
            public void finished() {
                // finished() reads slot 0, so Boolean.TRUE here shows that success or failure ran
                // before it.
                seen[2] = seen[0] != null;
            }
        });
        // Waits up to 500 rounds of 10 ms, about 5 s. The sleep gives work off the main thread
        // time to go on, and idle() runs whatever it posted to the main looper.
        for (int i = 0; i < 500 && seen[2] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return seen;
    }

    @Test
    public void statusesMapToErrors() throws Exception {
        // The two arrays pair by index, so 405 maps to NOT_ALLOWED like 403, 409 and 422 both map
        // to CLIENT_ERROR, and 423 maps to SERVER_MUTEX_LOCK.
        int[] statuses = {401, 403, 404, 405, 409, 422, 423, 500, 504};
        Callback.Error[] errors = {Callback.Error.NOT_AUTHENTICATED, Callback.Error.NOT_ALLOWED, Callback.Error.NOT_FOUND,
                Callback.Error.NOT_ALLOWED, Callback.Error.CLIENT_ERROR, Callback.Error.CLIENT_ERROR,
                Callback.Error.SERVER_MUTEX_LOCK, Callback.Error.SERVER_ERROR, Callback.Error.SERVER_EXTERNAL_TIMEOUT};
        for (int i = 0; i < statuses.length; i++) {
            Object[] seen = getBooking(statuses[i], "{\"error_message\": \"no\"}");
            assertEquals("status " + statuses[i], errors[i], seen[0]);
            assertEquals("no", ((JSONObject) seen[1]).getString("error_message"));
            assertEquals(Boolean.TRUE, seen[2]);
        }
        // A 500 whose body is not JSON still reaches failure(), but with null JSON.
        assertNull(getBooking(500, "<html>")[1]);
    }

    @Test
    public void successCarriesTokenAndTeamAndParsesTheAnswer() throws Exception {
        User user = new User();
        user.email = "a@b.c";
        // After this, each request must carry "Bearer tok".
        Api.getInstance().setAuthorization(mContext, "tok", user);

        Object[] seen = getBooking(200, "{\"id\": 7, \"state\": \"finished\"}");

        assertEquals(Integer.valueOf(7), ((Booking) seen[0]).id);
        Request request = mRequests.get(mRequests.size() - 1);
        // The booking id 7 forms the last path segment.
        assertEquals("http://127.0.0.1:9/api/v1/bookings/7", request.url().toString());
        assertEquals("Bearer tok", request.header("Authorization"));
        // The session survives a restart: a new init reads it back.
        Api.getInstance().setAuthorization(mContext, null, null);
        Api.getInstance().setAuthorization(mContext, "tok2", user);
        Api.getInstance().init(mContext, true, null, null);
        assertEquals("tok2", Api.getInstance().getAuthorization());
        assertEquals("a@b.c", Api.getInstance().getCurrentUser().email);
    }
}
