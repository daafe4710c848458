/*
 * Lists charging stations near either a filter place or the device's last known location, filtered
 * by an optional car id, and passes taps on a station to a listener registered by the host. The
 * car id arrives as an argument in onCreate, and the initial place is read from a
 * StationFinderActivity host when the view is built. refreshStationList creates and attaches the
 * adapter on its first call and afterwards only moves its location and reloads. Swiping to refresh
 * repeats the last place.
 */
package de.torralix.fleetbutler.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.activities.StationFinderActivity;
import de.torralix.fleetbutler.adapter.StationsAdapter;
import de.torralix.fleetbutler.helper.LocationManagerHelper;
import de.torralix.fleetbutler_sdk.models.ChargingStation;

public class StationsListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String ARGUMENT_CAR_ID = "ARGUMENT_CAR_ID";

    private StationClickListener mStationClickListener;
    /**
     * Stays null when there are no arguments; otherwise it holds the unboxed value stored by
     * newInstance.
     */
    private Integer mCarId;
    /**
     * Last place passed to refreshStationList; null means searching around the device's location.
     */
    private Place mFilterPlace;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mStationsRecyclerView;
    private View mEmptyStateView;

    public static StationsListFragment newInstance(Integer carId){
        StationsListFragment stationsListFragment = new StationsListFragment();

        Bundle args = new Bundle();
        // putInt unboxes carId, so passing a null Integer throws NullPointerException.
        args.putInt(ARGUMENT_CAR_ID, carId);
        stationsListFragment.setArguments(args);

        return stationsListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            mCarId = args.getInt(ARGUMENT_CAR_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_stations_list, container, false);
        mStationsRecyclerView = view.findViewById(R.id.recycler_view);
        mEmptyStateView = view.findViewById(R.id.empty);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        mStationsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mStationsRecyclerView.addItemDecoration(new DividerItemDecoration(mStationsRecyclerView.getContext(), linearLayoutManager.getOrientation()));

        // The initial filter comes from the host only when it is a StationFinderActivity;
        // otherwise the list starts at the device's location.
        if (getActivity() instanceof StationFinderActivity){
            mFilterPlace = ((StationFinderActivity) getActivity()).getFilteredPlace();
        }
        refreshStationList(mFilterPlace);
        return view;
    }

    /**
     * Can be called by the host when its filter changes, but only after onCreateView, since it
     * uses the recycler view and swipe layout assigned there.
     */
    public void refreshStationList(Place place){
        mFilterPlace = place;
        LatLng latLng = null;

        if (place == null){
            // If no last known location is available, latLng stays null and is handed to the
            // adapter as is.
            Location l = LocationManagerHelper.requestLastKnownLocation(getContext());
            if(l != null) latLng = new LatLng(l.getLatitude(), l.getLongitude());
        } else {
            latLng = place.getLatLng();
        }

        StationsAdapter stationsAdapter = (StationsAdapter) mStationsRecyclerView.getAdapter();
        // A missing adapter marks the first call, which creates and configures one; later calls
        // reuse it so the listeners are not added again.
        if (stationsAdapter == null){
            stationsAdapter = new StationsAdapter(latLng, mCarId, mSwipeRefreshLayout);
            mStationsRecyclerView.setAdapter(stationsAdapter);
            stationsAdapter.applyScrollListener(mStationsRecyclerView, new LinearLayoutManager(getContext()));
            stationsAdapter.applyEmptyState(mStationsRecyclerView, mEmptyStateView);
            stationsAdapter.setOnItemClickListener((view, station) -> {
                // The listener is read at tap time, so setting it before or after the view is
                // built both work.
                if (mStationClickListener != null) {
                    mStationClickListener.onStationClicked(station);
                }
            });
        } else {
            if (getContext() != null) {
                stationsAdapter.setLocation(latLng);
                stationsAdapter.reload(getContext(), false);
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    public void setStationClickListener(StationClickListener stationClickListener) {
        mStationClickListener = stationClickListener;
    }

    @Override
    public void onRefresh() {
        refreshStationList(mFilterPlace);
    }

    public interface StationClickListener {
        void onStationClicked(ChargingStation chargingStation);
    }
}
