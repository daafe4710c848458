/*
 * Selects teams through Api and checks the booking, carpooling and subscription rules that
 * TeamHelper derives from them.
 */
package de.torralix.fleetbutler.helper

import org.robolectric.RuntimeEnvironment
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.Team
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The rules the selected team's switches combine into, and the defaults without a team.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TeamHelperTest {

    /**
     * A null json clears the selected team.
     */
    private fun select(json: String?) =
        Api.getInstance().setSelectedTeam(RuntimeEnvironment.getApplication(), json?.let { Team.fromJSON(it) })

    @Test
    fun rulesFollowTheSelectedTeam() {
        select(null)
        assertEquals(3600, TeamHelper.getSuggestedBookingDuration())

        select("{\"id\": 5, \"features\": {\"private_bookings\": true, \"commercial_bookings\": false,"
                + " \"carpooling\": true, \"user_enrolled_for_carpooling\": true, \"suggested_booking_duration\": 0,"
                + " \"subscriptions_management_url\": \"\"}}")
        assertTrue(TeamHelper.onlyPrivateBookingsPossible() && TeamHelper.isUserEnrolledForCarpooling())
        // A suggested duration of 0 falls back to the same 3600 as no team, and an empty URL reads
        // as null.
        assertEquals(3600, TeamHelper.getSuggestedBookingDuration())
        assertNull(TeamHelper.getSubscriptionsManagementUrl())

        select("{\"id\": 6, \"features\": {\"private_bookings\": true, \"commercial_bookings\": true, \"user_enrolled_for_carpooling\": true}}")
        // With commercial bookings allowed, bookings are not private only. Without the carpooling
        // switch, the user's enrolment does not count.
        assertFalse(TeamHelper.onlyPrivateBookingsPossible() || TeamHelper.isUserEnrolledForCarpooling())
    }
}
