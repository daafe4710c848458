/*
 * Drives the app's start-up path under Robolectric and checks which screen each step hands over
 * to. Each test launches an activity through AppDriver, reads the intent it started next, and
 * either compares that intent's class name or launches it in turn, so one screen's output becomes
 * the next screen's input. State left by earlier steps (the location grant, the sign-in, the team
 * held by the Api singleton) decides where later routing goes, so the order of calls inside a test
 * matters. A fresh backend is started in setUp and stopped in tearDown for every test.
 */
package de.torralix.fleetbutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import de.torralix.fleetbutler.activities.AccountActivity;
import de.torralix.fleetbutler.activities.FreeFloatingDashboardActivity;
import de.torralix.fleetbutler.activities.FriendsReferralActivity;
import de.torralix.fleetbutler.activities.IntroActivity;
import de.torralix.fleetbutler.activities.LoginActivity;
import de.torralix.fleetbutler.activities.LoginMethodsActivity;
import de.torralix.fleetbutler.activities.MyBookingsActivity;
import de.torralix.fleetbutler.activities.RoutingActivity;
import de.torralix.fleetbutler.activities.StationBasedMapDashboardActivity;
import de.torralix.fleetbutler.activities.WelcomeDashboardActivity;
import de.torralix.fleetbutler.fragments.IntroUserPinFragment;
import de.torralix.fleetbutler.fragments.TeamSelectFragment;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.Team;
import de.torralix.fleetbutler_sdk.models.TeamsResponse;

/**
 * The start: RoutingActivity routes by session and team, the e-mail sign-in, the team
 * switch in the drawer; each against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Backend for the current test only; setUp creates it and tearDown stops it, so no state
     * carries from one test to the next.
     */
    private BackendServer mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = AppDriver.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        // Runs before the server stops, so anything AppDriver still waits on can reach a live
        // backend.
        AppDriver.awaitAnswers();
        mBackend.stop();
    }

    /**
     * Replays an intent through RoutingActivity and returns the class name of the activity it
     * started next. The tests compare that value with getName() of the expected screen. Because
     * only the intent's extras steer the route, an intent forwarded by another screen can be
     * passed straight in here.
     */
    private static String routeFrom(Intent intent) {
        AppDriver.launch(RoutingActivity.class, intent);
        return AppDriver.nextStartedClass();
    }

    @Test
    public void startRoutesBySessionAndTeam() {
        // Signed out: the intro on the first start, then the welcome map; after a sign-out the sign-in.
        assertEquals(IntroActivity.class.getName(), routeFrom(new Intent()));
        // Granted between two starts with the same empty intent: the first start is expected to
        // reach the intro and the second the welcome map.
        AppDriver.grantLocation();
        assertEquals(WelcomeDashboardActivity.class.getName(), routeFrom(new Intent()));
        // Only the logged-out extra differs from the start before it, and it alone turns the
        // signed-out route toward LoginMethodsActivity.
        assertEquals(LoginMethodsActivity.class.getName(), routeFrom(new Intent().putExtra("ARGUMENT_USER_HAS_BEEN_LOGGED_OUT", true)));

        // Signed in without a team: the first team (station-based) is chosen and its map shown.
        AppDriver.signIn("anna@example.com", "anna-secret");
        // No team was chosen before this start, so routing must pick one; the next line checks
        // that it picked id 1 and stored it in the Api singleton.
        assertEquals(StationBasedMapDashboardActivity.class.getName(), routeFrom(new Intent()));
        assertEquals(Integer.valueOf(1), Api.getInstance().getSelectedTeam().id);
    }

    @Test
    public void signInRefusesWrongPasswordAndReachesDashboard() {
        AppDriver.grantLocation();
        LoginActivity login = AppDriver.launch(LoginActivity.class, new Intent());
        ((TextView) login.findViewById(R.id.email)).setText("anna@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("wrong");
        // A refused password starts no activity and sets no current user, so both checks below
        // expect null.
        login.findViewById(R.id.login_button).performClick();
        assertNull(AppDriver.nextStarted());
        assertNull(Api.getInstance().getCurrentUser());

        ((TextView) login.findViewById(R.id.password)).setText("anna-secret");
        login.findViewById(R.id.login_button).performClick();
        // A successful sign-in starts RoutingActivity, not a dashboard; replaying its intent shows
        // where the route leads.
        Intent routing = AppDriver.nextStarted();
        assertEquals(RoutingActivity.class.getName(), routing.getComponent().getClassName());
        assertEquals(StationBasedMapDashboardActivity.class.getName(), routeFrom(routing));
    }

    @Test
    public void teamSwitchInDrawerRoutesToTheTeamsDashboard() {
        AppDriver.grantLocation();
        AppDriver.signIn("anna@example.com", "anna-secret");
        assertEquals(StationBasedMapDashboardActivity.class.getName(), routeFrom(new Intent()));
        StationBasedMapDashboardActivity dashboard = AppDriver.launch(StationBasedMapDashboardActivity.class, new Intent());
        dashboard.showTeamSelection();
        ListView teams = null;
        // Polls up to 200 idle rounds, because the team list fills in asynchronously. It stops
        // once TeamSelectFragment has a view whose list holds at least two rows. If that never
        // happens, teams stays null or short and the click below throws.
        for (int i = 0; i < 200 && (teams == null || teams.getCount() < 2); i++) {
            AppDriver.idle();
            for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof TeamSelectFragment && fragment.getView() != null) {
                    teams = fragment.getView().findViewById(R.id.list);
                }
            }
        }
        // Position 1 is the second row; the assertion after it expects that row to be team id 2.
        teams.performItemClick(null, 1, 1);

        // The scooter team is free-floating: the station map hands over to the routing.
        assertEquals(Integer.valueOf(2), Api.getInstance().getSelectedTeam().id);
        Intent routing = AppDriver.nextStarted();
        assertEquals(RoutingActivity.class.getName(), routing.getComponent().getClassName());
        assertEquals(FreeFloatingDashboardActivity.class.getName(), routeFrom(routing));
    }

    /** Selects one of the user's teams, as the user did on an earlier start. */
    private static void selectTeam(int id) {
        // A one-element array lets the anonymous callback raise a flag that the poll below reads.
        boolean[] done = {false};
        Api.getInstance().getTeams(RuntimeEnvironment.getApplication(), new Callback<TeamsResponse>() {
            @Override
            public void success(TeamsResponse teams) {
                for (Team team : teams.teams) {
                    // Ids not among the returned teams select nothing, so the earlier selection
                    // stays.
                    if (team.id == id) Api.getInstance().setSelectedTeam(RuntimeEnvironment.getApplication(), team);
                }
            }

            @Override
            public void finished() {
                // The wait below keys on finished, not on success, so it ends whatever the call
                // delivered.
                done[0] = true;
            }
        });
        // At most 200 idle rounds; if no answer comes, the method returns silently with no team
        // selected.
        for (int i = 0; i < 200 && !done[0]; i++) {
            AppDriver.idle();
        }
    }

    @Test
    public void aSignedInUserOfAPinTeamGetsTheCreatePinPageOnce() {
        AppDriver.grantLocation();
        AppDriver.signIn("ben@example.com", "ben-secret");
        // Team 3 is selected before routing; with it the route goes to IntroActivity, whose frame
        // the next lines expect to hold IntroUserPinFragment.
        selectTeam(3);
        AppDriver.launch(RoutingActivity.class, new Intent());
        Intent intro = AppDriver.nextStarted();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        IntroActivity pinPage = AppDriver.launch(IntroActivity.class, intro);
        AppDriver.idle();
        assertTrue(pinPage.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof IntroUserPinFragment);
        // seen once, the next start goes to the team's map
        assertEquals(StationBasedMapDashboardActivity.class.getName(), routeFrom(new Intent()));
    }

    @Test
    public void aTrayPushHandsItsDataToTheDashboard() {
        AppDriver.grantLocation();
        AppDriver.signIn("carla@example.com", "carla-secret");
        // Each push name is checked against the screen the dashboard opens and the boolean extra
        // that screen is given.
        Intent account = openPush("no_license_number");
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        assertTrue(account.getBooleanExtra(AccountActivity.ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY, false));
        Intent logs = openPush("incomplete_drivers_logs");
        assertEquals(MyBookingsActivity.class.getName(), logs.getComponent().getClassName());
        assertTrue(logs.getBooleanExtra(MyBookingsActivity.ARGUMENT_SHOW_OPEN_DRIVERS_LOGS, false));
    }

    /** Taps a push in the tray: the launcher starts with its data, the dashboard it leads to acts on it. */
    private static Intent openPush(String name) {
        // Carries the name, title and team_id extras as a tray tap would; team_id is passed as a
        // string.
        AppDriver.launch(RoutingActivity.class, new Intent().putExtra("name", name).putExtra("title", "Push").putExtra("team_id", "1"));
        // The intent routing started is launched as the dashboard, so the push extras reach it;
        // the dashboard's own next intent is returned.
        AppDriver.launch(StationBasedMapDashboardActivity.class, AppDriver.nextStarted());
        return AppDriver.nextStarted();
    }

    @Test
    public void theReferralButtonShowsForATeamWithAReferralMessage() throws Exception {
        AppDriver.grantLocation();
        AppDriver.signIn("anna@example.com", "anna-secret");
        Activity dashboard = AppDriver.follow(AppDriver.launch(RoutingActivity.class, new Intent()));
        View referral = dashboard.findViewById(R.id.friends_referral_frame);
        // Polls up to 200 idle rounds, since the referral frame may be shown only after launch.
        for (int i = 0; i < 200 && !referral.isShown(); i++) {
            AppDriver.idle();
        }
        assertTrue(referral.isShown() && referral.isEnabled());
        referral.performClick();
        assertEquals(FriendsReferralActivity.class.getName(), AppDriver.nextStartedClass());
    }
}
