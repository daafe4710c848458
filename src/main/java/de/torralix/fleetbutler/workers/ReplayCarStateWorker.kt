/*
 * Builds the replay parameters from the input data and posts them through Api.replayCarState. The
 * returned future is completed from the callback, so no thread is blocked. A missing connection or
 * an error whose name starts with SERVER leads to a retry; every other error ends the work as
 * failed.
 */
package de.torralix.fleetbutler.workers

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.CarState
import de.torralix.fleetbutler_sdk.models.EmptyHash
import de.torralix.fleetbutler_sdk.models.EnumReplayReason
import org.json.JSONObject
import java.util.Calendar

/**
 * Uploads a car state the app read over Bluetooth, with the time it was read, once a network is
 * there. The connection helpers schedule it; a failed upload is retried by WorkManager, a refused
 * one (wrong secret, unknown car) is dropped.
 */
class ReplayCarStateWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {

    override fun startWork(): ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer ->
        val timestamp = Calendar.getInstance()
        // Without a stored read time, the time of this run is sent instead.
        timestamp.timeInMillis = inputData.getLong("ARGUMENT_TIMESTAMP", System.currentTimeMillis())
        // A value of -1 means no booking and is sent as a null booking_id.
        val bookingId = inputData.getInt("ARGUMENT_BOOKING_ID_INTEGER", -1)
        // The reason is matched by its toString wire text; an unknown or absent string leaves it
        // null.
        val params = Api.ParamsForReplayCarStateBuilder()
            .setBookingId(if (bookingId == -1) null else bookingId)
            .setTimestamp(timestamp)
            .setReplayReason(EnumReplayReason.values().firstOrNull { it.toString() == inputData.getString("ARGUMENT_REPLAY_REASON_STRING") })
            .setReplaySecret(inputData.getString("ARGUMENT_REPLAY_SECRET"))
            .setCarState(CarState.fromJSON(inputData.getString("ARGUMENT_CAR_STATE_JSON")))
        Api.getInstance().replayCarState(applicationContext, inputData.getInt("ARGUMENT_CAR_ID_INTEGER", -1), params, object : Callback<EmptyHash>() {
            override fun success(result: EmptyHash?) {
                completer.set(Result.success())
            }

            override fun failure(error: Callback.Error, json: JSONObject?) {
                // For example, SERVER_MUTEX_LOCK and SERVER_EXTERNAL_TIMEOUT lead to a retry,
                // while NOT_FOUND and NOT_ALLOWED end the work.
                val retry = error == Callback.Error.NO_CONNECTION || error.name.startsWith("SERVER")
                completer.set(if (retry) Result.retry() else Result.failure())
            }
        })
        "replay car state"
    }
}
