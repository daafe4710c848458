package de.torralix.fleetbutler.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.AppLinksHelper
import de.torralix.fleetbutler.helper.LoginMethodsHelper
import de.torralix.fleetbutler.helper.OnBoardingHelper
import de.torralix.fleetbutler.helper.TeamHelper
import de.torralix.fleetbutler.helper.UserPinHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.TeamsResponse
import de.torralix.fleetbutler_sdk.models.User
import org.json.JSONObject

/**
 * The launcher and splash screen. It shows no choice of its own: from the session, the selected
 * team and an app link it picks the screen the user starts on, hands the link and team on to it and
 * finishes, so Back never returns here.
 */
class RoutingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_routing)

        // A link the app was opened with counts like one a dashboard hands back with the extra.
        val appLink: Uri? = intent.data
        if (AppLinksHelper.getAppLinksType(appLink) == AppLinksHelper.EnumAppLinksType.MAGIC_LINK) {
            signInWithMagicLink(appLink!!)
        } else {
            route(intent.getParcelableExtra<Uri>("ARGUMENT_STATIC_LINK") ?: appLink, intent.getStringExtra("ARGUMENT_TEAM"))
        }
    }

    /**
     * A magic link (/teams/<id>/login/<token>) carries a session token for the given team. The token
     * counts only once the backend returns the account for it; otherwise the user signs in anew.
     */
    private fun signInWithMagicLink(link: Uri) {
        val segments = link.pathSegments
        val teamId = segments.getOrNull(segments.indexOf("teams") + 1)
        val token = segments.getOrNull(segments.indexOf("login") + 1)
        Api.getInstance().setAuthorization(this, token, null)
        Api.getInstance().getAccount(this, object : Callback<User>() {
            override fun success(user: User) {
                Api.getInstance().setAuthorization(this@RoutingActivity, token, user)
                AnalyticsHelper.login(this@RoutingActivity)
                UserPinHelper.saveLastSuccessfulUserAuthenticationTimestamp(this@RoutingActivity)
                route(null, teamId)
            }

            override fun failure(error: Callback.Error, json: JSONObject?) {
                Api.getInstance().setAuthorization(this@RoutingActivity, null, null)
                route(null, null)
            }
        })
    }

    private fun route(staticLink: Uri?, teamId: String?) {
        val api = Api.getInstance()
        if (api.authorization == null || api.currentUser == null) {
            routeSignedOut(staticLink)
        } else if (api.selectedTeam == null) {
            // The dashboard follows the team, so a first team is chosen before it, as the drawer's
            // team refresh does.
            api.getTeams(this, object : Callback<TeamsResponse>() {
                override fun success(teams: TeamsResponse) {
                    if (teams.pagination?.currentPage == 1) TeamHelper.setOfflineTeams(this@RoutingActivity, teams)
                    (teams.suggestedTeam ?: teams.teams?.firstOrNull())?.let { api.setSelectedTeam(this@RoutingActivity, it) }
                    openDashboard(staticLink, teamId)
                }

                override fun failure(error: Callback.Error, json: JSONObject?) {
                    if (error == Callback.Error.NOT_AUTHENTICATED) {
                        api.setAuthorization(this@RoutingActivity, null, null)
                        routeSignedOut(staticLink)
                    } else {
                        openDashboard(staticLink, teamId)
                    }
                }
            })
        } else {
            openDashboard(staticLink, teamId)
        }
    }

    /**
     * The first start shows the intro; after a sign-out the user goes straight to the sign-in
     * ("show user where he has to log in again"), else to the welcome map with sign-in and sign-up.
     */
    private fun routeSignedOut(staticLink: Uri?) {
        val intent = when {
            IntroActivity.isIntroNeeded(this) -> Intent(this, IntroActivity::class.java)
            this.intent.getBooleanExtra("ARGUMENT_USER_HAS_BEEN_LOGGED_OUT", false) -> signInIntent()
            else -> Intent(this, WelcomeDashboardActivity::class.java)
        }
        // The extras (and a link, to follow after the sign-in) travel on until the sign-in is done.
        this.intent.extras?.let { intent.putExtras(it) }
        staticLink?.let { intent.putExtra("ARGUMENT_STATIC_LINK", it) }
        start(intent)
    }

    /**
     * The choice of sign-in methods when there is more than one, else the e-mail sign-in.
     */
    private fun signInIntent(): Intent {
        val loginMethods = LoginMethodsHelper.getLoginMethods(this)
        if (loginMethods != null && loginMethods.size > 1) {
            return Intent(this, LoginMethodsActivity::class.java).putParcelableArrayListExtra(LoginMethodsActivity.ARGUMENT_LOGIN_METHODS, loginMethods)
        }
        return Intent(this, LoginActivity::class.java)
    }

    /**
     * Free-floating teams get their map; every other team the station-based map, the one dashboard
     * that also serves teams with neither map feature. A team that asks for a PIN first shows the
     * intro's create-PIN page once, which comes back here. The launch extras (a tray push's data)
     * travel on.
     */
    private fun openDashboard(staticLink: Uri?, teamId: String?) {
        val dashboard = when {
            UserPinHelper.isPinCreationNeeded(this) && !OnBoardingHelper.isCreatePinViewShowed(this) -> IntroActivity::class.java
            TeamHelper.featureFreeFloating() -> FreeFloatingDashboardActivity::class.java
            else -> StationBasedMapDashboardActivity::class.java
        }
        val intent = Intent(this, dashboard)
        this.intent.extras?.let { intent.putExtras(it) }
        staticLink?.let { intent.putExtra("ARGUMENT_STATIC_LINK", it) }
        teamId?.let { intent.putExtra("ARGUMENT_TEAM", it) }
        start(intent)
    }

    private fun start(intent: Intent) {
        if (isFinishing) return
        startActivity(intent)
        finish()
        overridePendingTransitionExit()
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, AnalyticsHelper.SCREEN_NAME_SPLASHSCREEN)
    }

    override fun overridePendingTransitionExit() {
        overridePendingTransition(0, android.R.anim.fade_out)
    }
}
