/*
 * Builds bookings from JSON text through booking() and checks BookingHelper's verdicts: what a
 * booking's state allows, what its device_data says about opening the vehicle, and how offline
 * copies and the finishing flag behave. The offline test stores through the application Context,
 * so later reads in the same test see what earlier calls wrote.
 */
package de.torralix.fleetbutler.helper

import org.robolectric.RuntimeEnvironment
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.BookingNotification
import de.torralix.fleetbutler_sdk.models.BookingsResponse
import de.torralix.fleetbutler_sdk.models.EnumBookingNotificationSeverity
import de.torralix.fleetbutler_sdk.models.EnumBookingState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar

/**
 * The start, cancel, extend and end rules the booking screens rest on, what a vehicle's hardware
 * allows, and the offline copy the dashboard falls back to.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BookingHelperTest {

    /**
     * deviceData goes into the JSON raw, so callers pass object text; the default "{}" carries no
     * hardware keys. A null startableInMinutes leaves startable_at out; otherwise it is now plus
     * that many minutes in ISO 8601, so 10 means ten minutes ahead and -1 one minute ago. Every
     * booking gets car id 3.
     */
    private fun booking(id: Int, state: EnumBookingState, deviceData: String = "{}", startableInMinutes: Int? = null): Booking {
        val startable = startableInMinutes?.let { ", \"startable_at\": \"" + CalendarHelper.getISO8601String(
            Calendar.getInstance().apply { add(Calendar.MINUTE, it) }) + "\"" } ?: ""
        // The state's toString is written as the JSON string for state, so it has to be the form
        // Booking.fromJSON reads back.
        return Booking.fromJSON("{\"id\": $id, \"state\": \"$state\", \"car\": {\"id\": 3}, \"device_data\": $deviceData$startable}")
    }

    @Test
    fun stateDecidesWhatABookingAllows() {
        // startable_at ten minutes ahead is expected to be not yet startable and one minute ago
        // startable; a running booking without startable_at is not startable.
        assertFalse(BookingHelper.isStartable(booking(1, EnumBookingState.NOT_YET_STARTED, startableInMinutes = 10)))
        assertTrue(BookingHelper.isStartable(booking(1, EnumBookingState.NOT_YET_STARTED, startableInMinutes = -1)))
        assertFalse(BookingHelper.isStartable(booking(1, EnumBookingState.RUNNING)))

        val running = booking(1, EnumBookingState.RUNNING)
        // A running booking is expected to be extendable and active but not cancellable, while one
        // that needs approval can still be cancelled.
        assertTrue(BookingHelper.isExtendable(running) && !BookingHelper.isCancellable(running) && BookingHelper.isActive(running))
        assertTrue(BookingHelper.isCancellable(booking(1, EnumBookingState.NEEDS_APPROVAL)))
        // Each of the three ended states counts as finished and allows neither extending nor
        // cancelling, and is not active.
        for (state in listOf(EnumBookingState.FINISHED, EnumBookingState.CANCELLED, EnumBookingState.EXPIRED)) {
            val over = booking(1, state)
            assertTrue(BookingHelper.isFinished(state))
            assertFalse(BookingHelper.isExtendable(over) || BookingHelper.isCancellable(over) || BookingHelper.isActive(over))
        }
        assertFalse(BookingHelper.isFinished(EnumBookingState.RUNNING))

        // The notifications are warning, error, info in that order, each with its severity's
        // toString as message; expecting "error" means ERROR wins although it sits in the middle,
        // not first or last.
        val notifications = listOf(EnumBookingNotificationSeverity.WARNING, EnumBookingNotificationSeverity.ERROR, EnumBookingNotificationSeverity.INFO)
            .map { BookingNotification().apply { severity = it; message = it.toString() } }
        assertEquals("error", BookingHelper.getMostSevereNotification(notifications)?.message)
    }

    @Test
    fun hardwareDecidesHowTheVehicleOpens() {
        // A device_data holding only an invers key is expected to allow client unlock, remote
        // unlock and keyfob together.
        val cloudBox = booking(1, EnumBookingState.RUNNING, "{\"invers\": {}}")
        assertTrue(BookingHelper.supportsClientUnlock(cloudBox) && BookingHelper.supportsRemoteUnlock(cloudBox) && BookingHelper.supportsKeyfob(cloudBox))

        // An omni_bike key with supports_intermediate_lock true is expected to mean BLE and
        // intermediate lock, but neither remote nor keyfob.
        val bikeLock = booking(1, EnumBookingState.RUNNING, "{\"omni_bike\": {}, \"supports_intermediate_lock\": true}")
        assertTrue(BookingHelper.supportsBleConnection(bikeLock) && BookingHelper.supportsIntermediateLockUnlock(bikeLock))
        assertFalse(BookingHelper.supportsRemote(bikeLock) || BookingHelper.supportsKeyfob(bikeLock))

        // no_hardware with a driver_mileage_report_purpose of "pricing" is expected to allow
        // remote unlock and ask for mileage, yet not allow client unlock.
        val noHardware = booking(1, EnumBookingState.NOT_YET_STARTED, "{\"no_hardware\": {\"driver_mileage_report_purpose\": \"pricing\"}}")
        assertTrue(BookingHelper.isNoHardwareBooking(noHardware) && BookingHelper.supportsRemoteUnlock(noHardware) && BookingHelper.isAskingMileageRequired(noHardware))
        assertFalse(BookingHelper.supportsClientUnlock(noHardware))

        // A demo key alone is enough for client unlock.
        assertTrue(BookingHelper.supportsClientUnlock(booking(1, EnumBookingState.RUNNING, "{\"demo\": {}}")))
    }

    @Test
    fun offlineBookingsAndFinishingFlagSurviveWithoutServer() {
        val context = RuntimeEnvironment.getApplication()
        // Stores two bookings: id 1 not yet started and id 2 finished.
        BookingHelper.setOfflineBookings(context, BookingsResponse().apply {
            bookings = listOf(booking(1, EnumBookingState.NOT_YET_STARTED), booking(2, EnumBookingState.FINISHED))
        })
        // The update carries id 1 in state RUNNING; the active list is expected to keep only id 1,
        // dropping the finished id 2, with the stored copy now RUNNING, which
        // getMostSignificantBooking returns.
        BookingHelper.updateOfflineBooking(context, booking(1, EnumBookingState.RUNNING))
        val active = BookingHelper.getActiveOfflineBookings(context)!!
        assertEquals(listOf(1), active.bookings.map { it.id })
        assertEquals(EnumBookingState.RUNNING, BookingHelper.getMostSignificantBooking(active)?.state)

        val ended = booking(2, EnumBookingState.FINISHED)
        // The finishing flag is keyed by booking id: while it is set for id 2 the finished booking
        // is not obsolete, and once removed the same booking counts as obsolete.
        BookingHelper.setIsFinishingBookingState(context, 2)
        assertTrue(BookingHelper.isFinishing(context, 2) && !BookingHelper.isObsolete(context, ended))
        BookingHelper.removeIsFinishingBookingState(context, 2)
        assertTrue(!BookingHelper.isFinishing(context, 2) && BookingHelper.isObsolete(context, ended))
    }
}
