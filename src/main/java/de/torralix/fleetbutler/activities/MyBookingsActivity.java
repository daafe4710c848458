/*
 * Shows a list of bookings filtered by a scope picked from a toolbar spinner, plus a button that
 * copies a calendar subscription link. The activity turns the spinner's label into an
 * EnumBookingScope. On the first selection it creates the nested BookingsFragment; after that it
 * passes each new scope to that fragment, which reloads its adapter. Tapping a booking first
 * switches the API's selected team to the booking's team, then fetches the booking and opens
 * BookingActivity. When that returns, the activity re-applies the current spinner label to reload.
 * The team selected when the screen was created is put back on resume, back and up.
 */
package de.torralix.fleetbutler.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.kaopiz.kprogresshud.KProgressHUD;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.adapter.MyBookingsAdapter;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler.helper.AccountHelper;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.BookingHelper;
import de.torralix.fleetbutler.helper.TeamHelper;
import de.torralix.fleetbutler.ui.DynamicWidthSpinner;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.EnumBookingScope;
import de.torralix.fleetbutler_sdk.models.Team;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyBookingsActivity extends IndividualActivity {

    /**
     * Boolean intent extra; when true the spinner preselects its last entry, the incomplete
     * drivers' logs scope.
     */
    public static final String ARGUMENT_SHOW_OPEN_DRIVERS_LOGS = "argument_show_open_drivers_logs";

    /**
     * Null until the first spinner selection creates the fragment through setBookingScope; later
     * selections reuse it.
     */
    public BookingsFragment mFragment;
    private DynamicWidthSpinner mBookingScopeSpinner;

    private static final String STATE_ORIGINAL_SELECTED_TEAM = "state_original_selected_team";

    /**
     * Team to restore after a booking's team was selected; null disables restoring.
     */
    private Team mOriginalSelectedTeam;

    @Override
    void setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "my_bookings");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bookings);

        // Remembered so the team switch done when a booking is opened can be undone on return,
        // back or up; a null team means nothing is restored. Kept across recreation of this screen.
        Team savedTeam = savedInstanceState != null ? savedInstanceState.getParcelable(STATE_ORIGINAL_SELECTED_TEAM) : null;
        mOriginalSelectedTeam = savedTeam != null ? savedTeam : Api.getInstance().getSelectedTeam();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        View subscribeCalendar = findViewById(R.id.subscribe_calendar);
        // The confirmation dialog appears only when AccountHelper reports that the link was
        // copied.
        subscribeCalendar.setOnClickListener(v -> {
            if (AccountHelper.copyCalendarLinkToClipboard(this)) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MyBookingsActivity.this,
                        R.style.WhiteLabelAlertDialog);
                builder.setMessage(R.string.calendar_subscription_copy_link_message_android);
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                builder.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_bookings_filter_spinner, menu);
        // The menu item's action view must be a DynamicWidthSpinner or this cast throws.
        mBookingScopeSpinner = (DynamicWidthSpinner) menu.findItem(R.id.spinner).getActionView();

        String[] items = getResources().getStringArray(R.array.my_bookings_booking_scope_filter_items_both_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new ArrayList<String>(Arrays.asList(items)));
        // The labels were copied into an ArrayList above because Arrays.asList is fixed-size, and
        // this add would otherwise throw UnsupportedOperationException.
        adapter.add(getString(R.string.booking_scope_incomplete_drivers_logs));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBookingScopeSpinner.setAdapter(adapter);

        // Spinner reports its initial selection once laid out, so this listener is also what first
        // creates the fragment, with the first scope or the preselected last one.
        mBookingScopeSpinner.setOnItemSelectedListener(getFilteringOnItemSelectedListener());

        if (getIntent().getBooleanExtra(ARGUMENT_SHOW_OPEN_DRIVERS_LOGS, false)) {
            // The INCOMPLETE_DRIVERS_LOGS scope is always the last one
            mBookingScopeSpinner.setSelection(adapter.getCount() - 1);
        }
        return true;
    }

    private AdapterView.OnItemSelectedListener getFilteringOnItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the same label list as the adapter so a position maps to the same text;
                // both places must change together. For example, position count-1 yields the
                // incomplete drivers' logs label.
                List<String> items = new ArrayList<>(Arrays.asList(getResources().
                        getStringArray(R.array.my_bookings_booking_scope_filter_items_both_array)));
                items.add(getString(R.string.booking_scope_incomplete_drivers_logs));

                // Guards against a position outside the rebuilt list, which simply changes
                // nothing.
                if (position < items.size()) {
                    String selection = items.get(position);
                    changeFilter(selection);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /**
     * Matches the visible label against the string resources. The array entries must equal these
     * strings exactly; an unmatched label leaves the scope unchanged.
     */
    private void changeFilter(String selection) {
        if (selection.equals(getString(R.string.booking_scope_all))) {
            setBookingScope(EnumBookingScope.ALL);
        } else if (selection.equals(getString(R.string.booking_scope_commercial))) {
            setBookingScope(EnumBookingScope.COMMERCIAL);
        } else if (selection.equals(getString(R.string.booking_scope_private))) {
            setBookingScope(EnumBookingScope.PRIVATE);
        } else if (selection.equals(getString(R.string.booking_scope_active))) {
            setBookingScope(EnumBookingScope.ACTIVE);
        } else if (selection.equals(getString(R.string.booking_scope_incomplete_drivers_logs))) {
            setBookingScope(EnumBookingScope.INCOMPLETE_DRIVERS_LOGS);
        }
    }

    /**
     * Returns early while finishing. The first call adds the fragment to the frame; later calls
     * update the existing one in place.
     */
    private void setBookingScope(EnumBookingScope scope) {
        if (isFinishing()) {
            return;
        }

        if (mFragment != null) {
            mFragment.setBookingScope(scope);
        } else if (!isFinishing()) {
            mFragment = BookingsFragment.newInstance(scope);
            // commitAllowingStateLoss lets a selection arriving after state was saved still
            // commit, at the risk of that transaction not being restored.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame, mFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Reapplies the spinner's current label to reload the list. It is called from the fragment
     * when BookingActivity returns, and does nothing before the options menu exists.
     */
    public void reloadBookings() {
        if (mBookingScopeSpinner == null) {
            return;
        }
        String currentItem = mBookingScopeSpinner.getSelectedItem().toString();
        changeFilter(currentItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the original team keeps a recreated screen from treating a booking's team,
        // selected meanwhile, as the one to restore.
        outState.putParcelable(STATE_ORIGINAL_SELECTED_TEAM, mOriginalSelectedTeam);
    }

    private void resetOriginalTeam() {
        if (mOriginalSelectedTeam == null) {
            return;
        }
        Api.getInstance().setSelectedTeam(this, mOriginalSelectedTeam);
    }

    @Override
    public boolean onSupportNavigateUp() {
        resetOriginalTeam();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        resetOriginalTeam();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // Also runs on first resume, where it re-selects the current team; after BookingActivity
        // returns, it undoes the team switch made in onBookingClicked.
        resetOriginalTeam();
        super.onResume();
    }

    /**
     * Lists bookings for one scope through MyBookingsAdapter and opens a tapped booking after
     * switching to its team.
     */
    public static class BookingsFragment extends Fragment {

        private static final String ARGUMENT_BOOKING_SCOPE = "ARGUMENT_BOOKING_SCOPE";

        /* State */
        private MyBookingsAdapter mAdapter;
        private EnumBookingScope mBookingScope;

        private KProgressHUD mProgressHUD;

        /**
         * Registered in a field initializer because registerForActivityResult must be called
         * before the fragment is created. The result code is ignored; any return triggers a
         * reload.
         */
        private final ActivityResultLauncher<Intent> mBookingActivityResultLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            FragmentActivity activity = getActivity();
                            if (activity instanceof MyBookingsActivity) {
                                ((MyBookingsActivity) activity).reloadBookings();
                            }
                        });

        /**
         * The scope travels in the arguments bundle so a fragment re-created by the fragment
         * manager gets it back in onCreate.
         */
        public static BookingsFragment newInstance(EnumBookingScope bookingScope) {
            BookingsFragment fragment = new BookingsFragment();
            Bundle args = new Bundle();
            args.putSerializable(ARGUMENT_BOOKING_SCOPE, bookingScope);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (getArguments() != null) {
                // Without arguments mBookingScope stays null and the adapter is built with a null
                // scope.
                mBookingScope = ((EnumBookingScope) getArguments().getSerializable(ARGUMENT_BOOKING_SCOPE));
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View circuitsView = inflater.inflate(R.layout.layout_recycler_view_and_empty_state, container, false);

            // Set up RecyclerView
            RecyclerView recyclerView = circuitsView.findViewById(R.id.recycler_view);
            mAdapter = new MyBookingsAdapter(getContext(), mBookingScope);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);

            LinearLayoutManager layoutMan = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutMan);

            mAdapter.setOnItemClickListener((view, booking) -> {
                onBookingClicked(booking.teamId, booking.id);
            });
            // The adapter attaches its own scroll handling to the list and layout manager; the
            // empty view comes from the same layout.
            mAdapter.applyScrollListener(recyclerView, layoutMan);

            mAdapter.applyEmptyState(recyclerView, circuitsView.findViewById(R.id.empty));

            // The HUD exists only if the fragment is attached here; otherwise
            // changeProgressVisibility does nothing.
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                // Prepare progress bar
                ProgressBar progressBar = new ProgressBar(activity);
                mProgressHUD = KProgressHUD.create(activity)
                        .setCustomView(progressBar)
                        .setDimAmount(0.5f);
            }

            return circuitsView;
        }

        /**
         * Two steps chained by callbacks: show the HUD, change the selected team, then open the
         * booking only once the change succeeds. A failed change just hides the HUD.
         */
        private void onBookingClicked(Integer teamId, Integer bookingId) {
            changeProgressVisibility(true);
            // 1. Change the selected team to the team of the booking
            TeamHelper.changeSelectedTeam(getContext(), teamId,
                    new TeamHelper.TeamChangeListener() {
                        @Override
                        public void teamChanged(Team newTeam) {
                            showBooking(bookingId);
                        }

                        @Override
                        public void teamChangeFailed() {
                            changeProgressVisibility(false);
                        }
                    }, true, false);
        }

        private void showBooking(Integer bookingId) {
            // 2. Open the booking
            BaseActivity activity = (BaseActivity) getActivity();
            // A detached fragment or a missing booking id skips the request and hides the HUD
            // straight away.
            if (activity != null && bookingId != null) {
                Api.getInstance().getBooking(activity, bookingId, new BasicCallback<Booking>(activity) {
                    @Override
                    public void success(Booking booking) {
                        super.success(booking);
                        // Switch to BookingActivity
                        Intent intent = new Intent(activity, BookingActivity.class);
                        intent.putExtra("ARGUMENT_BOOKING", booking);
                        // The booking screen offers booking again only when BookingHelper says the
                        // booking's state is finished.
                        intent.putExtra("ARGUMENT_ALLOW_BOOKING_AGAIN", BookingHelper.isFinished(booking.state));
                        mBookingActivityResultLauncher.launch(intent);
                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
                    }

                    @Override
                    public void finished() {
                        super.finished();
                        // Hiding the HUD here rather than in success keeps it from being left open
                        // by a request that does not reach success.
                        changeProgressVisibility(false);
                    }
                });
            } else {
                changeProgressVisibility(false);
            }
        }

        /**
         * Returns when detached. Otherwise it expects onCreateView to have run already, since
         * mAdapter is used without a null check.
         */
        void setBookingScope(EnumBookingScope bookingScope) {
            if (getContext() == null) {
                return;
            }

            mBookingScope = bookingScope;
            mAdapter.setBookingScope(bookingScope);
            mAdapter.reload(getContext(), false);
        }

        /**
         * Shows or hides a progress bar
         *
         * @param visible Whether the progress should be shown
         */
        private void changeProgressVisibility(boolean visible) {
            // The isShowing checks make repeated show or hide calls harmless.
            if (mProgressHUD == null) {
                return;
            }

            if (visible) {
                if (!mProgressHUD.isShowing()) {
                    mProgressHUD.show();
                }
            } else {
                if (mProgressHUD.isShowing()) {
                    mProgressHUD.dismiss();
                }
            }
        }

    }

}
