/*
 * Reads the feature switches of the team that Api holds as selected, and changes or refreshes that
 * selection from the team list on the server. changeSelectedTeam and reloadSelectedTeam both fetch
 * the list through Api.getTeams, store each list they get in the default shared preferences as
 * JSON, and only then set the selected team on Api and tell their listener. The stored copy stands
 * in for the server list when changeSelectedTeam gets a connection failure. Because every feature
 * getter reads Api's selection at call time, a team change shows in the switches without any
 * further call. The referral flag uses the same preferences.
 */
package de.torralix.fleetbutler.helper

import android.app.Activity
import android.content.Context
import androidx.preference.PreferenceManager
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Team
import de.torralix.fleetbutler_sdk.models.TeamFeatures
import de.torralix.fleetbutler_sdk.models.TeamsResponse
import de.torralix.fleetbutler_sdk.special_models.BaseModel
import org.json.JSONObject

/**
 * The selected team's feature switches, the team switch and the offline copy of the user's teams.
 */
object TeamHelper {

    /**
     * Holds the last team list as the JSON from TeamsResponse.toJSON. setOfflineTeams writes it,
     * getOfflineTeams reads it with the SDK's object mapper, and clearOfflineTeams removes it.
     */
    private const val PREF_OFFLINE_TEAMS = "PREF_OFFLINE_TEAMS"
    private const val PREF_FRIENDS_REFERRAL_SCREEN_SHOWN = "PREF_FRIENDS_REFERRAL_SCREEN_SHOWN"

    /** One hour, for teams that suggest no duration. */
    private const val DEFAULT_SUGGESTED_BOOKING_DURATION = 3600

    /**
     * Each path through changeSelectedTeam ends in a call to one of these two methods, on whatever
     * thread the Api callback delivers on.
     */
    interface TeamChangeListener {
        fun teamChanged(team: Team)
        fun teamChangeFailed()
    }

    fun interface TeamReloadListener {
        fun onTeamReloaded(success: Boolean)
    }

    /**
     * Re-read on every access. With no selected team, or a team without features, this is null,
     * and each feature getter below then returns false because of the == true comparison.
     */
    private val features: TeamFeatures?
        get() = Api.getInstance().selectedTeam?.features

    @JvmStatic fun featureFreeFloating() = features?.freeFloating == true
    @JvmStatic fun featureStationBasedMap() = features?.stationBasedMap == true
    @JvmStatic fun featureStationBasedMapShowsParkings() = features?.stationBasedMapShowsParkings == true
    @JvmStatic fun featureStationBasedMapShowsVehicles() = features?.stationBasedMapShowsVehicles == true
    @JvmStatic fun featurePrivateBookings() = features?.privateBookings == true
    @JvmStatic fun featureCommercialBookings() = features?.commercialBookings == true
    @JvmStatic fun featureCostCenters() = features?.costCenters == true
    @JvmStatic fun featureCustomerReference() = features?.customerReference == true
    @JvmStatic fun featureEnablePinSecurity() = features?.enablePinSecurity == true
    @JvmStatic fun featureFamilySharing() = features?.familySharing == true
    @JvmStatic fun featureCarpooling() = features?.carpooling == true
    @JvmStatic fun featureAdvertiseDamageAssessment() = features?.advertiseDamageAssessment == true
    @JvmStatic fun featureRequiresClientProximityForRemoteUnlock() = features?.requiresClientProximityForRemoteUnlock == true
    @JvmStatic fun isDefaultModePrivate() = features?.defaultModePrivate == true
    /**
     * Enrolment counts only while the team has carpooling switched on. A stale enrolled flag on a
     * team without carpooling gives false.
     */
    @JvmStatic fun isUserEnrolledForCarpooling() = featureCarpooling() && features?.userEnrolledForCarpooling == true

    /** Private bookings without commercial ones: cost centers and customer references don't apply. */
    @JvmStatic fun onlyPrivateBookingsPossible() = featurePrivateBookings() && !featureCommercialBookings()

    @JvmStatic fun getCarpoolingAddress(): String? = features?.carpoolingAddress
    /**
     * A blank URL counts as no URL, so callers get null rather than an empty or whitespace string.
     */
    @JvmStatic fun getSubscriptionsManagementUrl(): String? = features?.subscriptionsManagementUrl?.takeIf { it.isNotBlank() }

    /** In seconds. */
    @JvmStatic fun getSuggestedBookingDuration(): Int = features?.suggestedBookingDuration?.takeIf { it > 0 } ?: DEFAULT_SUGGESTED_BOOKING_DURATION

    /**
     * Never null. It is empty when there is no team or the team sets no extension.
     */
    @JvmStatic fun getTeamUrlExtension(): String = features?.teamUrlExtension ?: ""

    /**
     * Makes the team with teamId the selected one, with the teams from the server. reuseSelectedTeam
     * skips the request when that team is selected already; fallBackToOfflineTeams takes the
     * offline copy when the server can't be reached.
     */
    @JvmStatic
    @JvmOverloads
    fun changeSelectedTeam(context: Context?, teamId: Int?, listener: TeamChangeListener,
                           reuseSelectedTeam: Boolean = false, fallBackToOfflineTeams: Boolean = true) {
        // Fails at once without a request, so the listener hears back even when there is nothing
        // to look up.
        if (context == null || teamId == null) {
            listener.teamChangeFailed()
            return
        }
        val selected = Api.getInstance().selectedTeam
        // The request is skipped only when the ids match. With no selection, selected?.id is null
        // and never equals the non-null teamId, so the list is fetched.
        if (reuseSelectedTeam && selected?.id == teamId) {
            listener.teamChanged(selected)
            return
        }
        // Only the application context reaches the asynchronous callback, so the stored selection
        // and the offline copy do not depend on the calling screen.
        val appContext = context.applicationContext
        // teams is null when the load failed and no offline copy applied. An id that is not in the
        // list fails the same way as a failed load.
        loadTeams(appContext, fallBackToOfflineTeams) { teams ->
            val team = teams?.teams?.firstOrNull { it.id == teamId }
            if (team == null) {
                listener.teamChangeFailed()
            } else {
                // The selection is stored before the listener runs, so the listener already sees
                // the new team's features.
                Api.getInstance().setSelectedTeam(appContext, team)
                listener.teamChanged(team)
            }
        }
    }

    /**
     * Fetches the selected team again so its features are current; false when there is no selected
     * team or it can't be fetched.
     */
    @JvmStatic
    fun reloadSelectedTeam(context: Context?, listener: TeamReloadListener) {
        // The id is taken before the request and matched against the fresh list afterwards. A
        // selection made while the request is running is replaced by the team with this id.
        val selectedId = Api.getInstance().selectedTeam?.id
        if (context == null || selectedId == null) {
            listener.onTeamReloaded(false)
            return
        }
        val appContext = context.applicationContext
        Api.getInstance().getTeams(appContext, object : Callback<TeamsResponse>() {
            override fun success(result: TeamsResponse?) {
                val team = result?.teams?.firstOrNull { it.id == selectedId }
                // The offline copy is refreshed whenever the server answers, even when the
                // selected team has left the list. In that case the selection stays as it was and
                // the result is false.
                if (result != null) setOfflineTeams(appContext, result)
                if (team != null) Api.getInstance().setSelectedTeam(appContext, team)
                listener.onTeamReloaded(team != null)
            }

            // No offline fallback here. Any failure reports false and leaves the current selection
            // and its features untouched.
            override fun failure(error: Error?, json: JSONObject?) {
                listener.onTeamReloaded(false)
            }
        })
    }

    /**
     * On success the list is cached and passed on. On failure, only Error.NO_CONNECTION with
     * offlineFallback set yields the cached copy. Every other error, or a missing copy, yields
     * null. For example, a server error with fallback set still gives null.
     */
    private fun loadTeams(context: Context, offlineFallback: Boolean, onLoaded: (TeamsResponse?) -> Unit) {
        Api.getInstance().getTeams(context, object : Callback<TeamsResponse>() {
            override fun success(result: TeamsResponse?) {
                if (result != null) setOfflineTeams(context, result)
                onLoaded(result)
            }

            override fun failure(error: Error?, json: JSONObject?) {
                onLoaded(if (offlineFallback && error == Error.NO_CONNECTION) getOfflineTeams(context) else null)
            }
        })
    }

    @JvmStatic
    fun setOfflineTeams(context: Context, teams: TeamsResponse) {
        // apply writes asynchronously, so a read right after this call in the same process still
        // sees the new value through the shared preferences instance.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_OFFLINE_TEAMS, teams.toJSON()).apply()
    }

    private fun getOfflineTeams(context: Context): TeamsResponse? {
        // Without a stored copy the result is null. JSON that no longer maps onto TeamsResponse is
        // also swallowed into null by the catch below.
        val json = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_OFFLINE_TEAMS, null) ?: return null
        return try {
            BaseModel.getObjectMapper().readValue(json, TeamsResponse::class.java)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun clearOfflineTeams(activity: Activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(PREF_OFFLINE_TEAMS).apply()
    }

    @JvmStatic
    fun setFriendsReferralScreenShown(context: Context) {
        // Nothing in this object sets the flag back to false. Once set, the button animation stays
        // off until the preferences are cleared.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_FRIENDS_REFERRAL_SCREEN_SHOWN, true).apply()
    }

    /** The referral button draws attention until its screen has been opened once. */
    @JvmStatic
    fun shouldShowFriendsReferralButtonAnimation(context: Context): Boolean =
        !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_FRIENDS_REFERRAL_SCREEN_SHOWN, false)
}
