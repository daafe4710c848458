/*
 * Runs on WorkManager's background thread and blocks on a latch until the asynchronous getBooking
 * reports finished or 60 seconds pass. If the server reports the booking finished, the local
 * finishing mark is cleared, the stored offline booking is updated and the work succeeds. A 404
 * clears the mark and fails the work; any other outcome keeps the initial retry.
 */
package de.torralix.fleetbutler.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import de.torralix.fleetbutler.helper.BookingHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Booking
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Asks the server for a booking closed on this device until it reports it ended; then the local
 * "finishing" flag goes and the offline copy takes the final state.
 */
class BookingStatusCheckWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        const val ARGUMENT_BOOKING_ID_INTEGER = "ARGUMENT_BOOKING_ID_INTEGER"
    }

    override fun doWork(): Result {
        val bookingId = inputData.getInt(ARGUMENT_BOOKING_ID_INTEGER, -1)
        // A missing id reads as -1, and a retry cannot supply one, so the work ends at once.
        if (bookingId < 0) return Result.failure()
        val done = CountDownLatch(1)
        var result = Result.retry()
        Api.getInstance().getBooking(applicationContext, bookingId, object : Callback<Booking>() {
            override fun success(booking: Booking?) {
                if (booking != null && BookingHelper.isFinished(booking.state)) {
                    BookingHelper.removeIsFinishingBookingState(applicationContext, bookingId)
                    BookingHelper.updateOfflineBooking(applicationContext, booking)
                    result = Result.success()
                }
            }

            override fun failure(error: Error?, json: JSONObject?) {
                if (error == Error.NOT_FOUND) {
                    BookingHelper.removeIsFinishingBookingState(applicationContext, bookingId)
                    result = Result.failure()
                }
            }

            override fun finished() {
                done.countDown()
            }
        })
        // The callbacks write result on the main thread; after a timeout the still-unchanged retry
        // is returned.
        done.await(60, TimeUnit.SECONDS)
        return result
    }
}
