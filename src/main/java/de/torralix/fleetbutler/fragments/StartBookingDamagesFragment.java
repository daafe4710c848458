/*
 * Shows the damages recorded for one booking in a list that can be refreshed by swiping, and lets
 * the user open a damage's details or create a new damage. The booking arrives as a Parcelable
 * fragment argument in onCreate and is handed to the adapter and to both launched activities. A
 * new damage is created through an activity-result launcher, and only a successful result reloads
 * the list. The list's page-loaded callback stops the swipe spinner.
 */
package de.torralix.fleetbutler.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.activities.BaseActivity;
import de.torralix.fleetbutler.activities.DamageDetailsActivity;
import de.torralix.fleetbutler.activities.DeprecatedCreateDamageActivity;
import de.torralix.fleetbutler.adapter.SimpleDamagesAdapter;
import de.torralix.fleetbutler_sdk.models.Booking;

public class StartBookingDamagesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Serves as the key both for this fragment's argument bundle and for the booking extra given
     * to the details and create activities.
     */
    private static final String ARGUMENT_BOOKING = "ARGUMENT_BOOKING";

    private SimpleDamagesAdapter mSimpleDamagesAdapter;
    private Booking mBooking;

    /**
     * Stays null when the fragment has no arguments, because onCreate returns before registering
     * it; the add button's click handler checks for this.
     */
    private ActivityResultLauncher<Intent> mCreateDamageActivityResultLauncher;

    public static StartBookingDamagesFragment newInstance(Booking booking){
        StartBookingDamagesFragment startBookingDamagesFragment = new StartBookingDamagesFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARGUMENT_BOOKING, booking);
        startBookingDamagesFragment.setArguments(args);

        return startBookingDamagesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mBooking stays null and no launcher is registered, so the list is
        // built for a null booking and the add button does nothing.
        if (getArguments() == null){
            return;
        }
        mBooking = getArguments().getParcelable(ARGUMENT_BOOKING);
        // AndroidX only allows registerForActivityResult before the fragment reaches the CREATED
        // state, which is why it is done here and not when the add button is clicked.
        this.mCreateDamageActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A cancelled or failed creation leaves the list as it is.
            if (result.getResultCode() == Activity.RESULT_OK) {
                //refresh list after a damage was created
                refreshList();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_booking_damages, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        // A new adapter is built each time the view is created, so the list state does not outlive
        // the view.
        mSimpleDamagesAdapter = new SimpleDamagesAdapter(mBooking);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mSimpleDamagesAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // This layout manager only supplies the divider's orientation; applyScrollListener below
        // receives a separate instance.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));

        mSimpleDamagesAdapter.setOnItemClickListener((view1, damage) -> {
            Intent intent = new Intent(getContext(), DamageDetailsActivity.class);
            intent.putExtra("ARGUMENT_DAMAGE", damage);
            intent.putExtra(ARGUMENT_BOOKING, mBooking);
            // The host activity must be a BaseActivity, otherwise this cast throws
            // ClassCastException.
            BaseActivity activity = (BaseActivity) getActivity();
            if(activity != null) {
                activity.startActivity(intent);
                // Called straight after starting the activity so the slide-in animation replaces
                // the default transition.
                activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
            }
        });


        TextView emptyStateText = view.findViewById(R.id.empty);
        mSimpleDamagesAdapter.applyScrollListener(recyclerView, new LinearLayoutManager(getContext()));
        mSimpleDamagesAdapter.applyEmptyState(recyclerView, emptyStateText);

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Runs for the first page and for later pages alike, so any finished load hides the
        // refresh spinner.
        mSimpleDamagesAdapter.setOnPageLoadedListener((genericResponse, isFirstPage) -> swipeRefreshLayout.setRefreshing(false));

        TextView addText = view.findViewById(R.id.add);
        if (getContext() != null) {
            addText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_add_accent_circular), null, null, null);
        }
        addText.setOnClickListener(view1 -> {
            Intent intent = new Intent(getContext(), DeprecatedCreateDamageActivity.class);
            intent.putExtra(ARGUMENT_BOOKING, mBooking);
            BaseActivity activity = (BaseActivity) getActivity();
            if(activity != null && mCreateDamageActivityResultLauncher != null) {
                mCreateDamageActivityResultLauncher.launch(intent);
                activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
            }
        });

        return view;
    }

    /**
     * Skips the reload once the fragment is detached and has no context.
     */
    private void refreshList(){
        if (getContext() != null) {
            mSimpleDamagesAdapter.reload(getContext(), false);
        }
    }

    @Override
    public void onRefresh() {
        refreshList();
    }
}
