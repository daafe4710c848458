/*
 * Enqueues ReplayCarStateWorker twice against a backend started for the test, once with a wrong
 * secret and once with the right one, and drives WorkManager until each run ends. It then reads
 * car 1 straight from the backend over HTTP to see that the replayed lock state arrived.
 */
package de.torralix.fleetbutler.workers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import de.torralix.fleetbutler.AppDriver;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.CarState;
import de.torralix.fleetbutler_sdk.models.EnumLockState;
import de.torralix.fleetbutler_sdk.models.EnumReplayReason;

/**
 * A car state read over Bluetooth reaches the backend through the worker the connection helpers
 * schedule; a wrong replay secret is refused and not retried.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayCarStateWorkerTest {

    /**
     * Builds a one-time request whose input Data holds car id 1, the current time, the
     * CENTRAL_LOCK_CHANGED reason, the given secret and an UNLOCKED car state as JSON. It returns
     * the last WorkInfo state it saw.
     */
    private WorkInfo.State replay(Context context, String secret) throws Exception {
        CarState state = new CarState();
        state.centralLock = EnumLockState.UNLOCKED;
        Data data = new Data.Builder()
                .putInt("ARGUMENT_CAR_ID_INTEGER", 1)
                .putLong("ARGUMENT_TIMESTAMP", System.currentTimeMillis())
                .putString("ARGUMENT_REPLAY_REASON_STRING", EnumReplayReason.CENTRAL_LOCK_CHANGED.toString())
                .putString("ARGUMENT_REPLAY_SECRET", secret)
                .putString("ARGUMENT_CAR_STATE_JSON", state.toJSON())
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ReplayCarStateWorker.class).setInputData(data).build();
        WorkManager.getInstance(context).enqueue(request);
        WorkInfo.State seen = null;
        // Polls at most 200 times and stops once the state is finished (SUCCEEDED, FAILED or
        // CANCELLED). If the work never finishes, the unfinished state is returned, so the
        // assertion fails instead of the test hanging.
        for (int i = 0; i < 200 && (seen == null || !seen.isFinished()); i++) {
            AppDriver.idle();
            // getWorkInfoById gives a future; get() blocks until the WorkInfo is there.
            seen = WorkManager.getInstance(context).getWorkInfoById(request.getId()).get().getState();
        }
        return seen;
    }

    @Test
    public void sendsTheStateWithTheCarsSecret() throws Exception {
        BackendServer backend = AppDriver.startBackend();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The car lookup below sends Api.getInstance().getAuthorization() as its Bearer token,
            // so a session has to exist before it.
            AppDriver.signIn("anna@example.com", "anna-secret");

            assertEquals(WorkInfo.State.FAILED, replay(context, "not-the-secret"));
            assertEquals(WorkInfo.State.SUCCEEDED, replay(context, "replay-1"));

            // The backend's car now shows the replayed lock state.
            okhttp3.Response car = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                    .url(backend.getBaseUrl() + "/api/v1/cars/1?include_unavailable_cars=true")
                    .header("Authorization", "Bearer " + Api.getInstance().getAuthorization()).build()).execute();
            assertEquals("unlocked", new org.json.JSONObject(car.body().string()).getJSONObject("car_state").getString("central_lock"));
        } finally {
            // Stopping the backend in finally frees its server even when an assertion above
            // throws.
            backend.stop();
        }
    }
}
