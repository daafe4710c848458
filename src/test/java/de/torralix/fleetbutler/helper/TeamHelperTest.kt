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
 * The selected team's switches as the server sends them, and the defaults without a team.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TeamHelperTest {

    private fun select(json: String?) =
        Api.getInstance().setSelectedTeam(RuntimeEnvironment.getApplication(), json?.let { Team.fromJSON(it) })

    @Test
    fun featureSwitchesFollowTheSelectedTeam() {
        select(null)
        assertFalse(TeamHelper.featureFreeFloating() || TeamHelper.featureEnablePinSecurity() || TeamHelper.isDefaultModePrivate())
        assertEquals(3600, TeamHelper.getSuggestedBookingDuration())
        assertEquals("", TeamHelper.getTeamUrlExtension())

        select("{\"id\": 5, \"features\": {\"station_based_map\": true, \"private_bookings\": true, \"commercial_bookings\": false,"
                + " \"cost_centers\": true, \"carpooling\": true, \"user_enrolled_for_carpooling\": true,"
                + " \"suggested_booking_duration\": 7200, \"team_url_extension\": \"?team=5\", \"subscriptions_management_url\": \"\"}}")
        assertTrue(TeamHelper.featureStationBasedMap() && TeamHelper.featureCostCenters() && TeamHelper.isUserEnrolledForCarpooling())
        assertFalse(TeamHelper.featureFreeFloating())
        assertTrue(TeamHelper.onlyPrivateBookingsPossible())
        assertEquals(7200, TeamHelper.getSuggestedBookingDuration())
        assertEquals("?team=5", TeamHelper.getTeamUrlExtension())
        assertNull(TeamHelper.getSubscriptionsManagementUrl())

        select("{\"id\": 6, \"features\": {\"private_bookings\": true, \"commercial_bookings\": true, \"user_enrolled_for_carpooling\": true}}")
        assertFalse(TeamHelper.onlyPrivateBookingsPossible() || TeamHelper.isUserEnrolledForCarpooling())
    }
}
