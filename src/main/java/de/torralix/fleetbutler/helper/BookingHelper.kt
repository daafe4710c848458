package de.torralix.fleetbutler.helper

import android.app.Activity
import android.content.Context
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import de.torralix.fleetbutler.workers.BookingFeedbackWorker
import de.torralix.fleetbutler.workers.BookingStatusCheckWorker
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.BookingNotification
import de.torralix.fleetbutler_sdk.models.BookingsResponse
import de.torralix.fleetbutler_sdk.models.EnumBookingState
import de.torralix.fleetbutler_sdk.models.EnumExchangeType
import de.torralix.fleetbutler_sdk.special_models.BaseModel
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * What a booking allows in its state and with its vehicle's hardware, the offline copy of the
 * active bookings, and the work that has to reach the server after a booking ends.
 */
object BookingHelper {

    private const val PREF_OFFLINE_BOOKINGS = "PREF_OFFLINE_BOOKINGS"
    private const val PREF_FINISHING_BOOKINGS = "PREF_FINISHING_BOOKINGS"
    private const val PREF_IN_APP_REVIEW_LAST_SHOWN = "PREF_IN_APP_REVIEW_LAST_SHOWN"
    private const val PREF_PUT_BACK_KEY_SCREEN_SHOWN = "PREF_PUT_BACK_KEY_SCREEN_SHOWN"

    /** The store review is asked for at most once in this many days. */
    private const val IN_APP_REVIEW_INTERVAL_DAYS = 90L

    // region State

    /** Finished, cancelled or expired: nothing can happen with the booking any more. */
    @JvmStatic
    fun isFinished(state: EnumBookingState?): Boolean =
        state == EnumBookingState.FINISHED || state == EnumBookingState.CANCELLED || state == EnumBookingState.EXPIRED

    @JvmStatic
    fun isRunning(booking: Booking?): Boolean = booking?.state == EnumBookingState.RUNNING

    @JvmStatic
    fun isNotYetStarted(booking: Booking?): Boolean = booking?.state == EnumBookingState.NOT_YET_STARTED

    /** Still ahead, running or waiting for approval. */
    @JvmStatic
    fun isActive(booking: Booking?): Boolean =
        isNotYetStarted(booking) || isRunning(booking) || booking?.state == EnumBookingState.NEEDS_APPROVAL

    /** Not yet started and its startable time (when given) has come. */
    @JvmStatic
    fun isStartable(booking: Booking?): Boolean =
        isNotYetStarted(booking) && (booking!!.startableAt == null || !Calendar.getInstance().before(booking.startableAt))

    /** Only a booking that has not started (or still awaits approval) can be cancelled. */
    @JvmStatic
    fun isCancellable(booking: Booking?): Boolean =
        isNotYetStarted(booking) || booking?.state == EnumBookingState.NEEDS_APPROVAL

    /** The time range can be changed until the booking ends. */
    @JvmStatic
    fun isExtendable(booking: Booking?): Boolean = isNotYetStarted(booking) || isRunning(booking)

    /** Over, and not being ended on this device: it needs no vehicle connection any more. */
    @JvmStatic
    fun isObsolete(context: Context, booking: Booking?): Boolean =
        booking == null || (isFinished(booking.state) && !isFinishing(context, booking.id))

    @JvmStatic
    fun isDemo(booking: Booking?): Boolean = booking?.deviceData?.demo != null

    /** Booked as a vehicle class: no concrete vehicle is assigned yet. */
    @JvmStatic
    fun isClassVehicle(booking: Booking?): Boolean = booking != null && booking.car?.id == null

    @JvmStatic
    fun isNoHardwareBooking(booking: Booking?): Boolean = booking?.deviceData?.noHardware != null

    /** Without hardware the driver reports the mileage, when the team uses it for pricing or the drivers log. */
    @JvmStatic
    fun isAskingMileageRequired(booking: Booking?): Boolean =
        booking?.deviceData?.noHardware?.driverMileageReportPurpose != null

    // endregion

    // region Capabilities

    /** The vehicle is reached over Bluetooth from the phone. */
    @JvmStatic
    fun supportsBleConnection(booking: Booking?): Boolean {
        val data = booking?.deviceData ?: return false
        return data.invers != null || data.movelo != null || data.iLockItV2 != null || data.omniBike != null ||
            data.axaLock != null || data.otaKeysCsm != null || data.landerel != null ||
            booking.car?.exchangeType == EnumExchangeType.EGO_MOVEMENT
    }

    /** The phone opens the vehicle itself: over Bluetooth, or the simulated demo vehicle. */
    @JvmStatic
    fun supportsClientUnlock(booking: Booking?): Boolean = supportsBleConnection(booking) || isDemo(booking)

    @JvmStatic
    fun supportsClientLock(booking: Booking?): Boolean = supportsClientUnlock(booking)

    /** The server opens the vehicle: through its cloud box, or there is no hardware to open. */
    @JvmStatic
    fun supportsRemoteUnlock(booking: Booking?): Boolean {
        val data = booking?.deviceData ?: return false
        return data.invers != null || data.landerel != null || data.noHardware != null
    }

    @JvmStatic
    fun supportsRemoteLock(booking: Booking?): Boolean = supportsRemoteUnlock(booking)

    @JvmStatic
    fun supportsRemote(booking: Booking?): Boolean = supportsRemoteUnlock(booking) || supportsRemoteLock(booking)

    /** Only the cloud box reports whether the key is in its holder. */
    @JvmStatic
    fun supportsKeyfob(booking: Booking?): Boolean = booking?.deviceData?.invers != null

    @JvmStatic
    fun supportsIntermediateLockUnlock(booking: Booking?): Boolean = booking?.deviceData?.supportsIntermediateLock == true

    /** The same vehicle can be booked again when the booking had a concrete one. */
    @JvmStatic
    fun supportsBookingAgain(booking: Booking?): Boolean = booking?.car?.id != null

    // endregion

    /** Errors before warnings before infos; the first of equal ones. */
    @JvmStatic
    fun getMostSevereNotification(notifications: List<BookingNotification>?): BookingNotification? =
        notifications?.maxByOrNull { it.severity?.ordinal ?: -1 }

    /** The running booking, else the one that starts next. */
    @JvmStatic
    fun getMostSignificantBooking(response: BookingsResponse?): Booking? {
        val bookings = response?.bookings ?: return null
        return bookings.firstOrNull { isRunning(it) }
            ?: bookings.filter { isNotYetStarted(it) }.minByOrNull { it.from?.timeInMillis ?: Long.MAX_VALUE }
    }

    // region Offline bookings

    @JvmStatic
    fun setOfflineBookings(context: Context, response: BookingsResponse) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_OFFLINE_BOOKINGS, response.toJSON()).apply()
    }

    private fun getOfflineBookings(context: Context): BookingsResponse? {
        val json = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_OFFLINE_BOOKINGS, null) ?: return null
        return try {
            BaseModel.getObjectMapper().readValue(json, BookingsResponse::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /** The stored bookings that are still active; null when none are stored. */
    @JvmStatic
    fun getActiveOfflineBookings(context: Context): BookingsResponse? {
        val response = getOfflineBookings(context) ?: return null
        response.bookings = response.bookings?.filter { isActive(it) }?.toMutableList()
        return response
    }

    /** Replaces the stored copy of the booking, or adds it. */
    @JvmStatic
    fun updateOfflineBooking(context: Context, booking: Booking?) {
        if (booking?.id == null) return
        val response = getOfflineBookings(context) ?: BookingsResponse()
        val bookings = response.bookings?.toMutableList() ?: mutableListOf()
        val index = bookings.indexOfFirst { it.id == booking.id }
        if (index >= 0) bookings[index] = booking else bookings.add(booking)
        response.bookings = bookings
        setOfflineBookings(context, response)
    }

    @JvmStatic
    fun clearOfflineBookings(activity: Activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(PREF_OFFLINE_BOOKINGS).apply()
    }

    // endregion

    // region Finishing

    private fun getFinishingIds(context: Context): Set<String> =
        PreferenceManager.getDefaultSharedPreferences(context).getStringSet(PREF_FINISHING_BOOKINGS, null) ?: emptySet()

    /** The booking was closed on this device and its ending is still being completed. */
    @JvmStatic
    fun isFinishing(context: Context, bookingId: Int?): Boolean = bookingId != null && getFinishingIds(context).contains(bookingId.toString())

    @JvmStatic
    fun setIsFinishingBookingState(context: Context, bookingId: Int?) {
        if (bookingId == null) return
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putStringSet(PREF_FINISHING_BOOKINGS, getFinishingIds(context) + bookingId.toString()).apply()
    }

    @JvmStatic
    fun removeIsFinishingBookingState(context: Context, bookingId: Int?) {
        if (bookingId == null) return
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putStringSet(PREF_FINISHING_BOOKINGS, getFinishingIds(context) - bookingId.toString()).apply()
    }

    // endregion

    // region Work after the booking

    @JvmStatic
    fun scheduleRateBooking(context: Context, bookingId: Int?, vehicleRating: Int, serviceRating: Int, comment: String?) {
        val message = "Vehicle: $vehicleRating/5\nService: $serviceRating/5" + (if (comment.isNullOrBlank()) "" else "\n$comment")
        scheduleFeedback(context, bookingId, BookingFeedbackWorker.SCOPE_RATING, message)
    }

    /**
     * Tells the operator why the return requirements were overridden. The photo stays on the
     * device: the feedback route takes text only.
     */
    @JvmStatic
    fun scheduleSendForceReturnReason(context: Context, bookingId: Int?, reasonIndex: Int, imagePath: String?,
                                      description: String?, missingSteps: List<*>?) {
        val message = "Reason: $reasonIndex\nMissing requirements: ${missingSteps?.size ?: 0}" +
            (if (description.isNullOrBlank()) "" else "\n$description") + (if (imagePath == null) "" else "\nPhoto taken")
        scheduleFeedback(context, bookingId, BookingFeedbackWorker.SCOPE_FORCE_RETURN, message)
    }

    @JvmStatic
    fun scheduleSendingParkingHint(context: Context, bookingId: Int?, parkingNumber: String) {
        scheduleFeedback(context, bookingId, BookingFeedbackWorker.SCOPE_PARKING_HINT, "Parking number: $parkingNumber")
    }

    private fun scheduleFeedback(context: Context, bookingId: Int?, scope: String, message: String) {
        val data = Data.Builder().putString(BookingFeedbackWorker.ARGUMENT_SCOPE, scope)
            .putString(BookingFeedbackWorker.ARGUMENT_MESSAGE, "$message\n----\nBooking: $bookingId").build()
        enqueue(context, OneTimeWorkRequest.Builder(BookingFeedbackWorker::class.java).setInputData(data), 0)
    }

    /** Asks the server until it reports the booking ended, then drops the finishing flag. */
    @JvmStatic
    fun scheduleBookingStatusCheckWorker(context: Context, bookingId: Int) {
        val data = Data.Builder().putInt(BookingStatusCheckWorker.ARGUMENT_BOOKING_ID_INTEGER, bookingId).build()
        enqueue(context, OneTimeWorkRequest.Builder(BookingStatusCheckWorker::class.java).setInputData(data), 10)
    }

    private fun enqueue(context: Context, builder: OneTimeWorkRequest.Builder, delaySeconds: Long) {
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        WorkManager.getInstance(context).enqueue(builder.setConstraints(constraints).setInitialDelay(delaySeconds, TimeUnit.SECONDS).build())
    }

    // endregion

    // region Screens shown once

    @JvmStatic
    fun shouldShowInAppReview(context: Context): Boolean {
        val lastShown = PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_IN_APP_REVIEW_LAST_SHOWN, 0L)
        return System.currentTimeMillis() - lastShown >= TimeUnit.DAYS.toMillis(IN_APP_REVIEW_INTERVAL_DAYS)
    }

    @JvmStatic
    fun setInAppReviewLastShownDate(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PREF_IN_APP_REVIEW_LAST_SHOWN, System.currentTimeMillis()).apply()
    }

    /** The put-back-key instruction appears once, for a vehicle whose key sits in a holder. */
    @JvmStatic
    fun shouldShowPutBackKeyScreen(context: Context, booking: Booking?): Boolean =
        CustomScreenOrderingProvider.shouldShowEndBookingPutKeyBackScreen(booking) &&
            !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PUT_BACK_KEY_SCREEN_SHOWN, false)

    @JvmStatic
    fun setPutBackKeyScreenShown(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_PUT_BACK_KEY_SCREEN_SHOWN, true).apply()
    }

    // endregion
}
