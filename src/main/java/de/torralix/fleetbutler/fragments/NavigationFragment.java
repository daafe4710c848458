/*
 * Builds the side navigation drawer that hosts the app's main menu. The host activity is expected
 * to implement DrawerActivity; onAttach stores it, and drawer setup, header taps and menu handling
 * call through it. The header shows the selected team's image and name plus the provider logo,
 * refreshed on view creation, on resume and each time the drawer opens. Menu taps go through
 * onOptionsItemSelected, which records an analytics event and opens the matching screen or web
 * page. Item handling also casts the host to DriverDashboardActivity. onResume shows or hides
 * items according to the team's enabled features.
 */
package de.torralix.fleetbutler.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.github.florent37.tutoshowcase.TutoShowcase;
import com.google.android.material.navigation.NavigationView;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.activities.AccountActivity;
import de.torralix.fleetbutler.activities.CarpoolsActivity;
import de.torralix.fleetbutler.activities.DriverDashboardActivity;
import de.torralix.fleetbutler.activities.FamilySharingActivity;
import de.torralix.fleetbutler.activities.LiveMapActivity;
import de.torralix.fleetbutler.activities.MyBookingsActivity;
import de.torralix.fleetbutler.activities.SupportActivity;
import de.torralix.fleetbutler.extensions.ActivityExtensionKt;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.PrintHelper;
import de.torralix.fleetbutler.helper.StaticRedirectsHelper;
import de.torralix.fleetbutler.helper.TeamHelper;
import de.torralix.fleetbutler.helper.WebRoutesHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.Provider;
import de.torralix.fleetbutler_sdk.models.Team;

public class NavigationFragment extends Fragment {

    /**
     * Contract the host activity must fulfil: it provides the drawer layout and toolbar, and
     * receives drawer-closed and team-selection callbacks.
     */
    public interface DrawerActivity {
        DrawerLayout getDrawerLayout();
        void onDrawerClosed();
        Toolbar getToolbar();
        void onTeamSelected(Team team);
        void showTeamSelection();
    }

    /**
     * Key under which the tutorial library records the team-switch hint, passed to showOnce.
     */
    private static final String SHOWCASE_TEAM_SWITCH_TUTORIAL = "SHOWCASE_TEAM_SWITCH_TUTORIAL";

    private NavigationView mNavigationView;
    private ActionBarDrawerToggle mActionBarDrawerToggle;

    private TextView mHeaderTitle;
    private ImageView mHeaderImage;
    private View mHeaderDummyHintView;

    private ImageView mProviderImageView;

    /**
     * Assigned in onAttach only when the context implements DrawerActivity; otherwise it stays
     * null.
     */
    public DrawerActivity mDrawerActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);
        mNavigationView = view.findViewById(R.id.navigation);
        // Drawer taps reuse onOptionsItemSelected. The drawer is closed here only on true, which
        // happens only when the toggle consumed the event; normal items close the drawer
        // themselves and return false.
        mNavigationView.setNavigationItemSelectedListener(
                menuItem -> {
                    if (onOptionsItemSelected(menuItem)) {
                        mDrawerActivity.getDrawerLayout().closeDrawer(GravityCompat.START);
                        return true;
                    }
                    return false;
                });
        mProviderImageView = view.findViewById(R.id.provider);

        // The first header view may be missing. The header fields then stay null, which updateTeam
        // handles by checking mHeaderImage.
        View headerView = mNavigationView.getHeaderView(0);
        if (headerView != null) {
            mHeaderImage = headerView.findViewById(R.id.image);
            mHeaderDummyHintView = headerView.findViewById(R.id.dummy_frame);
            mHeaderTitle = headerView.findViewById(R.id.title);
            // Tapping the header asks the host to show its team selection.
            headerView.setOnClickListener(view1 -> mDrawerActivity.showTeamSelection());
        }

        // setupDrawer relies on mDrawerActivity, which onAttach sets before onCreateView runs.
        setupDrawer();
        updateTeam();

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(context instanceof DrawerActivity) {
            mDrawerActivity = (DrawerActivity) context;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getActivity() != null) {
            // Passes the window and header image to the notch margin helper once the view
            // hierarchy exists.
            ActivityExtensionKt.adjustToolbarMarginForNotch(getActivity().getWindow(), mHeaderImage);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume, because the selected team may have changed while another
        // screen was open.
        updateTeam();
        mNavigationView.getMenu().findItem(R.id.action_carpools).setVisible(TeamHelper.featureCarpooling());
        mNavigationView.getMenu().findItem(R.id.action_family_sharing).setVisible(TeamHelper.featureFamilySharing());
        // The live map item shows only when neither free-floating nor the station-based map is
        // enabled. For example, if either feature is on, the item is hidden.
        mNavigationView.getMenu().findItem(R.id.action_map).setVisible(!TeamHelper.featureFreeFloating() && !TeamHelper.featureStationBasedMap());
        // The service instructions item depends on a resource flag, not on team features.
        mNavigationView.getMenu().findItem(R.id.action_service_instructions).setVisible(getResources().getBoolean(R.bool.has_generic_service_instructions_url));
    }

    private void setupDrawer() {
        // The two zeros are the open and close content description resources passed to the toggle.
        mActionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(),
                mDrawerActivity.getDrawerLayout(), mDrawerActivity.getToolbar(), 0, 0) {

            @Override
            public void onDrawerOpened(View drawer) {
                super.onDrawerOpened(drawer);
                // The header is refreshed on every open so it reflects the current team.
                updateTeam();
                if (getActivity() != null) {
                    AnalyticsHelper.screenEvent(getActivity(), "click_menu", null, null);
                    AnalyticsHelper.trackCustomScreen(getActivity(), "menu");
                }

                // The team-switch tutorial is attempted only when the resource flag is set.
                if(getResources().getBoolean(R.bool.show_add_sharing_offers)) {
                    showTeamSwitcherTutorial();
                }
            }

            @Override
            public void onDrawerClosed(View drawer) {
                super.onDrawerClosed(drawer);

                // Closing is forwarded to the host after the toggle has updated its own state.
                mDrawerActivity.onDrawerClosed();
            }
        };
        // syncState aligns the toolbar's drawer icon with the layout's current open or closed
        // state.
        mActionBarDrawerToggle.syncState();

        // The toggle only reacts to drawer movement if it is registered here as a listener.
        if (mDrawerActivity.getDrawerLayout() != null) {
            mDrawerActivity.getDrawerLayout().addDrawerListener(mActionBarDrawerToggle);
        }
    }

    private void showTeamSwitcherTutorial() {
        if (getActivity() == null) {
            return;
        }
        final TutoShowcase tutoShowcaseTeamSwitch = TutoShowcase.from(getActivity());
        // Highlights the header's dummy hint view with a circle; tapping the overlay dismisses it.
        tutoShowcaseTeamSwitch.setContentView(R.layout.layout_tutorial_team_switcher)
                .on(mHeaderDummyHintView)
                .addCircle()
                .onClick(view -> tutoShowcaseTeamSwitch.dismiss());
        tutoShowcaseTeamSwitch.showOnce(SHOWCASE_TEAM_SWITCH_TUTORIAL, true);
    }

    private void updateTeam() {
        Team team = Api.getInstance().getSelectedTeam();
        // With no selected team, the header and provider logo keep whatever they showed before.
        if(team == null) {
            return;
        }
        if(mHeaderImage != null) {
            // The team image loads only when a medium URL exists, with a group icon as
            // placeholder. The title is set whenever the header exists.
            if(team.image != null && team.image.mediumUrl != null) {
                PrintHelper.picture(getContext(), team.image.mediumUrl, mHeaderImage, R.drawable.ic_group_black_24dp, false);
            }
            mHeaderTitle.setText(team.name);
        }

        // Now do the same for the provider
        Provider provider = team.provider;

        // The provider logo needs the provider, its image and a medium URL; otherwise the view is
        // left unchanged.
        if(provider != null && provider.image != null && provider.image.mediumUrl != null) {
            PrintHelper.picture(getContext(), provider.image.mediumUrl, mProviderImageView, R.drawable.ic_business_black_24dp, false);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards configuration changes so the toggle's icon matches the new configuration.
        if (mActionBarDrawerToggle != null) {
            mActionBarDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mActionBarDrawerToggle != null && mActionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Precondition: the host must be a DriverDashboardActivity or null, since any other
        // activity makes this cast throw.
        DriverDashboardActivity dashboardActivity = (DriverDashboardActivity) getActivity();

        int itemId = item.getItemId();
        // Home only records the click and then falls through to closing the drawer.
        if (itemId == R.id.action_overview) { //Home
            trackMenuClicked(getContext(), "menu_item_home_button");
        } else if (itemId == R.id.action_map) {
            trackMenuClicked(getContext(), "menu_item_map_button");
            Intent intent = new Intent(getContext(), LiveMapActivity.class);
            if (dashboardActivity != null) {
                // The live map opens through the dashboard's result launcher, so the dashboard
                // receives its result.
                dashboardActivity.mLiveMapActivityResultLauncher.launch(intent);
                dashboardActivity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
            }
        } else if (itemId == R.id.action_bookings) {
            trackMenuClicked(getContext(), "menu_item_bookings_button");
            Intent intentMyBooking = new Intent(getContext(), MyBookingsActivity.class);
            if (dashboardActivity != null) {
                startActivity(intentMyBooking);
                // Each screen opens with the slide-from-right transition while the dashboard holds
                // still.
                dashboardActivity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
            }
        } else if (itemId == R.id.action_carpools) {
            trackMenuClicked(getContext(), "menu_item_carpools_button");
            Intent intentCarpools = new Intent(getContext(), CarpoolsActivity.class);
            if (dashboardActivity != null) {
                startActivity(intentCarpools);
                dashboardActivity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
            }
        } else if (itemId == R.id.action_family_sharing) {
            trackMenuClicked(getContext(), "menu_item_family_sharing_button");
            Intent intentFamilySharing = new Intent(getContext(), FamilySharingActivity.class);
            if (dashboardActivity != null) {
                startActivity(intentFamilySharing);
                dashboardActivity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
            }
        } else if (itemId == R.id.action_help) {
            trackMenuClicked(getContext(), "menu_item_help_button");
            Intent intentSupport = new Intent(getContext(), SupportActivity.class);
            if (dashboardActivity != null) {
                startActivity(intentSupport);
                dashboardActivity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
            }
        } else if (itemId == R.id.action_account) {
            trackMenuClicked(getContext(), "menu_item_account_button");
            Intent intentAccount = new Intent(getContext(), AccountActivity.class);
            if (dashboardActivity != null) {
                dashboardActivity.startActivity(intentAccount);
                dashboardActivity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
            }
        } else if (itemId == R.id.action_service_instructions) {
            trackMenuClicked(getContext(), "menu_item_service_instructions_button");
            // Service instructions open through the redirect helper; the analytics screen is
            // tracked only with an activity.
            StaticRedirectsHelper.openServiceInstructions(getContext());
            if(getActivity() != null) {
                AnalyticsHelper.trackCustomScreen(getActivity(), "service_instructions");
            }
        } else if (itemId == R.id.action_privacy) {
            trackMenuClicked(getContext(), "menu_item_dataprivacy_button");
            String policyUrl = "https://portal.example/redirect/privacy-policy";
            // The team-specific extension is appended so the page matches the selected team.
            policyUrl += TeamHelper.getTeamUrlExtension();
            WebRoutesHelper.openUrlInChromeTab(getActivity(), policyUrl, true, false);
            if(getActivity() != null) {
                AnalyticsHelper.trackCustomScreen(getActivity(), "privacy");
            }
        } else if (itemId == R.id.action_imprint) {
            trackMenuClicked(getContext(), "menu_item_imprint_button");
            String imprintUrl = "https://portal.example/redirect/site-notice";
            imprintUrl += TeamHelper.getTeamUrlExtension();
            // The imprint page follows the same pattern as privacy: fixed address plus team
            // extension, opened in a Chrome custom tab.
            WebRoutesHelper.openUrlInChromeTab(getActivity(), imprintUrl, true, false);
            if(getActivity() != null) {
                AnalyticsHelper.trackCustomScreen(getActivity(), "imprint");
            }
        } else {
            // Unknown item ids fall through to the default handling and skip closing the drawer.
            return super.onOptionsItemSelected(item);
        }

        // Every matched item closes the drawer and returns false, so the navigation listener also
        // returns false and the item is not shown as selected.
        mDrawerActivity.getDrawerLayout().closeDrawer(GravityCompat.START);
        return false;
    }

    /**
     * With a null context the click is not tracked. Otherwise a click_menu_item event is sent with
     * the item label.
     */
    private void trackMenuClicked(Context context, String selectedMenuItem) {
        if(context == null) {
            return;
        }
        AnalyticsHelper.screenEvent(context, "click_menu_item", selectedMenuItem, null);
    }
}
