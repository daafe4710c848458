/*
 * Abstract base for dashboard screens that combines a navigation drawer holding a two-page
 * ViewPager (team selection and menu), location permission handling, a friends referral button and
 * team loading. Subclasses must call setupMenu before back presses or drawer callbacks arrive,
 * because those use mViewPager and mDrawerLayout. They must also call setupFriendsReferral before
 * the referral frame can be shown. Permission results are routed to the abstract granted and
 * denied hooks. refreshTeams caches the first page of teams offline and picks the first team when
 * none is selected.
 */
package de.torralix.fleetbutler.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.florent37.viewanimator.ViewAnimator;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler.fragments.NavigationFragment;
import de.torralix.fleetbutler.fragments.TeamSelectFragment;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.LocationManagerHelper;
import de.torralix.fleetbutler.helper.PrintHelper;
import de.torralix.fleetbutler.helper.PushHelper;
import de.torralix.fleetbutler.helper.TeamHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.Team;
import de.torralix.fleetbutler_sdk.models.TeamsResponse;
import de.torralix.fleetbutler_sdk.models.User;

import io.sentry.Sentry;

import me.relex.circleindicator.CircleIndicator;

public abstract class DashboardActivity extends BaseActivity implements NavigationFragment.DrawerActivity {

    /**
     * Request code that ties onRequestPermissionsResult back to checkForLocationPermission.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 2;

    /**
     * Pager positions; the adapter, back handling and analytics tracking all compare against them.
     */
    protected final int NAVIGATION_PAGE_TEAM_SELECTION = 0;
    protected final int NAVIGATION_PAGE_MENU = 1;
    private DrawerLayout mDrawerLayout;
    /**
     * getItem builds a fresh fragment only when the pager has none for a position, and
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes just the visible page. Any position other than
     * 0 yields the menu.
     */
    protected final FragmentPagerAdapter mNavigationAdapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        @Override
        public Fragment getItem(final int position) {
            if(position == NAVIGATION_PAGE_TEAM_SELECTION) {
                return new TeamSelectFragment();
            } else {
                return new NavigationFragment();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    };
    protected ViewPager mViewPager;
    /**
     * Last location from a one-shot request; it keeps its previous value when a request returns no
     * location.
     */
    protected Location mLastKnownLocation;
    private View mFriendsReferralFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrintHelper.setTransparentStatusBar(getWindow());
        PushHelper.registerDevice(this.getApplicationContext());
        // Attaches only the current user's id to error reports, and only when a user with an id is
        // signed in.
        setUserErrorData();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void setUserErrorData() {
        User user = Api.getInstance().getCurrentUser();
        if(user != null && user.id != null) {
            io.sentry.protocol.User sentryUser = new io.sentry.protocol.User();
            sentryUser.setId(user.id.toString());
            Sentry.setUser(sentryUser);
        }
    }

    abstract protected void handleBackgroundNotification();

    abstract protected void handleAppLinks(Uri url);

    abstract protected void onLocationPermissionDenied();

    abstract protected void onLocationPermissionGranted();

    protected void setupMenu() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(mNavigationAdapter);
        // Starts on the menu page, leaving team selection one swipe away.
        mViewPager.setCurrentItem(NAVIGATION_PAGE_MENU);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // Each page change is logged as its own analytics screen.
                if(position == NAVIGATION_PAGE_TEAM_SELECTION) {
                    AnalyticsHelper.trackCustomScreen(DashboardActivity.this, "team_selection");
                } else if(position == NAVIGATION_PAGE_MENU) {
                    AnalyticsHelper.trackCustomScreen(DashboardActivity.this, "menu");
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {

            }
        });

        CircleIndicator viewPagerIndicator = findViewById(R.id.view_pager_indicator);
        viewPagerIndicator.setViewPager(mViewPager);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves team selection, then closes an open drawer, and only then performs the
        // default back action.
        if(mViewPager.getCurrentItem() == NAVIGATION_PAGE_TEAM_SELECTION) {
            mViewPager.setCurrentItem(NAVIGATION_PAGE_MENU);
        } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    @Override
    public void onDrawerClosed() {
        // Resets to the menu, so the drawer reopens on the menu page rather than on team
        // selection.
        mViewPager.setCurrentItem(NAVIGATION_PAGE_MENU);
    }

    protected void setupFriendsReferral() {
        mFriendsReferralFrame = findViewById(R.id.friends_referral_frame);
        mFriendsReferralFrame.setOnClickListener(v -> showFriendsReferral());
        handleFriendsReferralVisibility();
    }

    protected void handleFriendsReferralVisibility() {
        // The reload is asynchronous. A failed reload, or a frame not yet set up by
        // setupFriendsReferral, leaves the visibility untouched.
        TeamHelper.reloadSelectedTeam(this, reloaded -> {
            if(!reloaded || mFriendsReferralFrame == null) {
                return;
            }

            Team team = Api.getInstance().getSelectedTeam();
            // The button appears only when the selected team has a non-empty referral message.
            if(team != null && !TextUtils.isEmpty(team.referralMessage)) {
                mFriendsReferralFrame.setVisibility(View.VISIBLE);
                animateFriendsReferralButton();
            } else {
                mFriendsReferralFrame.setVisibility(View.GONE);
            }
        });
    }

    protected void animateFriendsReferralButton() {
        if(mFriendsReferralFrame == null) {
            return;
        }

        // The helper decides whether the swing is still due; it runs for 1000 ms after a 200 ms
        // delay.
        if(mFriendsReferralFrame.getVisibility() == View.VISIBLE
                && TeamHelper.shouldShowFriendsReferralButtonAnimation(this)) {
            ViewAnimator.animate(mFriendsReferralFrame)
                    .swing()
                    .duration(1000)
                    .startDelay(200)
                    .start();
        }
    }

    protected void showFriendsReferral() {
        AnalyticsHelper.screenEvent(this, "dashboard_friends_referral_clicked", null, null);
        startActivity(new Intent(this, FriendsReferralActivity.class));
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
    }

    protected void readOneTimeCurrentLocation(OnLocationListener callback) {
        // The callback passes each new location to the listener after converting it from the SDK
        // model to an Android Location. A failed read calls nothing, so the listener may never
        // fire.
        Location lastKnownLocation = LocationManagerHelper.requestSingleUpdate(this, new LocationManagerHelper.LocationCallback() {
            @Override
            public void onNewLocationAvailable(de.torralix.fleetbutler_sdk.models.Location location) {
                if(callback != null) {
                    callback.onReceivedLocation(LocationManagerHelper.getAndroidLocationFromSdkLocation(location));
                }
            }

            @Override
            public void onReadLocationFailed() {

            }
        });

        if(lastKnownLocation != null) {
            mLastKnownLocation = lastKnownLocation;
        }
    }

    protected interface OnLocationListener {
        void onReceivedLocation(Location location);
    }

    protected void checkForLocationPermission() {
        // Runtime permission requests exist from API 23. On older versions, or when the permission
        // is already granted, nothing is requested and neither hook runs, so the caller has to
        // start the granted path itself in those cases.
        if (Build.VERSION.SDK_INT > 22) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // An empty result array means the request was interrupted, and then neither hook runs.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onLocationPermissionGranted();
                } else {
                    onLocationPermissionDenied();
                }
            }
        }
    }

    protected void refreshTeams() {
        Api.getInstance().getTeams(this, new BasicCallback<TeamsResponse>(this) {
            @Override
            public void success(TeamsResponse teamsResponse) {
                super.success(teamsResponse);

                // Only the first page is cached as offline teams; later pages are never passed to
                // the cache.
                if (teamsResponse.pagination != null
                        && teamsResponse.pagination.currentPage != null
                        && teamsResponse.pagination.currentPage == 1) {
                    TeamHelper.setOfflineTeams(DashboardActivity.this, teamsResponse);
                }

                if (teamsResponse.teams == null) {
                    return;
                }

                // Auto-selects the first team only when no team is selected yet and the list is
                // not empty.
                if (Api.getInstance().getSelectedTeam() == null && teamsResponse.teams.size() > 0) {
                    onTeamSelected(teamsResponse.teams.get(0));
                }
            }
        });
    }

    @Override
    public void showTeamSelection() {
        mViewPager.setCurrentItem(NAVIGATION_PAGE_TEAM_SELECTION);
    }

    @Override
    public void onTeamSelected(Team team) {
        // Stores the team and refreshes analytics user data, then returns to the menu page.
        Api.getInstance().setSelectedTeam(this, team);
        AnalyticsHelper.updateUserData(this);
        mViewPager.setCurrentItem(NAVIGATION_PAGE_MENU);
    }
}
