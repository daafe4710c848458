package de.torralix.fleetbutler.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import de.torralix.fleetbutler.BuildConfig
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.EmptyHash
import de.torralix.fleetbutler_sdk.models.EnumOperatingSystem
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Sends what the user entered after a booking (rating, reason for a forced return, parking number)
 * as feedback, so it reaches the operator even when the network was gone at the end of the booking.
 */
class BookingFeedbackWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        const val ARGUMENT_SCOPE = "ARGUMENT_SCOPE"
        const val ARGUMENT_MESSAGE = "ARGUMENT_MESSAGE"
        const val SCOPE_RATING = "booking_rating"
        const val SCOPE_FORCE_RETURN = "force_return_reason"
        const val SCOPE_PARKING_HINT = "parking_hint"
    }

    override fun doWork(): Result {
        val params = Api.ParamsForCreateFeedbackBuilder().setAppVersion(BuildConfig.VERSION_NAME)
            .setOs(EnumOperatingSystem.ANDROID).setScope(inputData.getString(ARGUMENT_SCOPE))
            .setMessage(inputData.getString(ARGUMENT_MESSAGE))
        val done = CountDownLatch(1)
        var result = Result.retry()
        Api.getInstance().createFeedback(applicationContext, params, object : Callback<EmptyHash>() {
            override fun success(response: EmptyHash?) {
                result = Result.success()
            }

            override fun failure(error: Error?, json: JSONObject?) {
                // Only a missing connection is worth another try; the server refused anything else.
                if (error != Error.NO_CONNECTION) result = Result.failure()
            }

            override fun finished() {
                done.countDown()
            }
        })
        done.await(60, TimeUnit.SECONDS)
        return result
    }
}
