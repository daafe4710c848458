/*
 * Shows the cars that match a set of search criteria and starts booking whichever car is tapped.
 * newInstance packs the criteria into the argument bundle, onCreate reads them back into fields,
 * and onCreateView hands all of them to a CarsAdapter that fills the RecyclerView. A tap calls
 * bookCar, which opens CreateBookingActivity through a result launcher. When that activity returns
 * RESULT_OK with a booking, onBooked opens BookingActivity for it and finishes the host activity
 * with RESULT_BOOKED_SUCCESSFULLY.
 */
package de.torralix.fleetbutler.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.places.api.model.Place;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.activities.BaseActivity;
import de.torralix.fleetbutler.activities.BookingActivity;
import de.torralix.fleetbutler.activities.CreateBookingActivity;
import de.torralix.fleetbutler.adapter.CarsAdapter;
import de.torralix.fleetbutler.adapter.VehicleFilterSettingsAdapter;
import de.torralix.fleetbutler.helper.CalendarHelper;
import de.torralix.fleetbutler.helper.TeamHelper;
import de.torralix.fleetbutler.models.GraphitiParking;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.Car;
import de.torralix.fleetbutler_sdk.models.EnumCarsOrder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class SearchFragment extends Fragment {

    /**
     * Bundle keys that newInstance writes and onCreate reads. Both sides must use the same
     * constant, or the value comes back missing and its field keeps its default.
     */
    public static final String ARGUMENT_FROM = "ARGUMENT_FROM";
    public static final String ARGUMENT_UNTIL = "ARGUMENT_UNTIL";
    public static final String ARGUMENT_IS_PRIVATE = "ARGUMENT_IS_PRIVATE";
    public static final String ARGUMENT_PLANNED_DISTANCE = "ARGUMENT_PLANNED_DISTANCE";
    private static final String ARGUMENT_CURRENT_LAST_KNOWN_LOCATION = "ARGUMENT_CURRENT_LAST_KNOWN_LOCATION";
    public static final String ARGUMENT_CUSTOM_LOCATION = "ARGUMENT_CUSTOM_LOCATION";
    public static final String ARGUMENT_PARKING = "ARGUMENT_PARKING";
    public static final String ARGUMENT_VEHICLE_CATEGORIES_SELECTED = "ARGUMENT_VEHICLE_CATEGORIES_SELECTED";
    public static final String ARGUMENT_CAR_FEATURES_SELECTED = "ARGUMENT_CAR_FEATURES_SELECTED";
    public static final String ARGUMENT_IS_INCLUDING_UNAVAILABLE_CARS = "ARGUMENT_IS_INCLUDING_UNAVAILABLE_CARS";
    public static final String ARGUMENT_ORDER_LIST_BY = "ARGUMENT_ORDER_LIST_BY";

    private Calendar mFrom;
    private Calendar mUntil;
    private boolean mIsPrivate;
    private int mPlannedDistance;
    private Location mLastKnownLocation;
    private Place mFilteredPlace;
    private GraphitiParking mParking;
    private ArrayList<VehicleFilterSettingsAdapter.VehicleFilterSettingsItem> mVehicleCategoriesSelected;
    private ArrayList<VehicleFilterSettingsAdapter.VehicleFilterSettingsItem> mCarFeaturesSelected;
    private boolean mIsIncludingUnavailableCars;
    /**
     * AVAILABILITY stays in place when the arguments hold no order string or one that matches none
     * of the mapped constants.
     */
    private EnumCarsOrder mOrderListBy = EnumCarsOrder.AVAILABILITY;

    /**
     * Result code set on the host activity after a booking is made, so whoever opened the search
     * can tell a finished booking from a plain back press.
     */
    public static final int RESULT_BOOKED_SUCCESSFULLY = 1;

    public SearchFragment() {
    }

    /**
     * orderListBy must be non-null because toString is called on it. Any other object argument may
     * be null and is then read back as null in onCreate.
     */
    public static SearchFragment newInstance(Calendar from, Calendar until, boolean isPrivate,
            int plannedDistance, Location LastKnownLocation, Place filteredPlace, GraphitiParking parking,
            ArrayList<VehicleFilterSettingsAdapter.VehicleFilterSettingsItem> vehicleCategories,
            ArrayList<VehicleFilterSettingsAdapter.VehicleFilterSettingsItem> carFeatures,
            boolean isIncludingUnavailableCars, EnumCarsOrder orderListBy) {

        SearchFragment fragment = new SearchFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_FROM, from);
        args.putSerializable(ARGUMENT_UNTIL, until);
        args.putBoolean(ARGUMENT_IS_PRIVATE, isPrivate);
        args.putInt(ARGUMENT_PLANNED_DISTANCE, plannedDistance);
        args.putParcelable(ARGUMENT_CURRENT_LAST_KNOWN_LOCATION, LastKnownLocation);
        args.putParcelable(ARGUMENT_CUSTOM_LOCATION, filteredPlace);
        args.putParcelable(ARGUMENT_PARKING, parking);
        args.putParcelableArrayList(ARGUMENT_VEHICLE_CATEGORIES_SELECTED, vehicleCategories);
        args.putParcelableArrayList(ARGUMENT_CAR_FEATURES_SELECTED, carFeatures);
        args.putBoolean(ARGUMENT_IS_INCLUDING_UNAVAILABLE_CARS, isIncludingUnavailableCars);
        // The order is stored as its string form, and onCreate maps it back by comparing it with
        // each constant's toString.
        args.putString(ARGUMENT_ORDER_LIST_BY, orderListBy.toString());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field keeps its default: null references, false flags, 0
        // distance and AVAILABILITY order.
        if(getArguments() == null) return;

        // The instanceof check leaves mFrom null when the key is absent or holds something other
        // than a Calendar, rather than failing on the cast.
        Serializable fromAsSerializable = getArguments().getSerializable(ARGUMENT_FROM);
        if(fromAsSerializable instanceof Calendar) {
            this.mFrom = (Calendar) fromAsSerializable;
        }

        Serializable untilAsSerializable = getArguments().getSerializable(ARGUMENT_UNTIL);
        if(untilAsSerializable instanceof Calendar) {
            this.mUntil = (Calendar) untilAsSerializable;
        }

        mIsPrivate = getArguments().getBoolean(ARGUMENT_IS_PRIVATE, false);
        // getInt yields 0 when the key is absent.
        mPlannedDistance = getArguments().getInt(ARGUMENT_PLANNED_DISTANCE);
        mLastKnownLocation = getArguments().getParcelable(ARGUMENT_CURRENT_LAST_KNOWN_LOCATION);
        mFilteredPlace = getArguments().getParcelable(ARGUMENT_CUSTOM_LOCATION);
        mParking = getArguments().getParcelable(ARGUMENT_PARKING);
        mVehicleCategoriesSelected = getArguments()
                .getParcelableArrayList(ARGUMENT_VEHICLE_CATEGORIES_SELECTED);
        mCarFeaturesSelected = getArguments().getParcelableArrayList(ARGUMENT_CAR_FEATURES_SELECTED);
        mIsIncludingUnavailableCars =  getArguments()
                .getBoolean(ARGUMENT_IS_INCLUDING_UNAVAILABLE_CARS, false);
        String orderBy = getArguments().getString(ARGUMENT_ORDER_LIST_BY);
        // DEFAULT is folded into AVAILABILITY. For example, a stored "DISTANCE" string selects
        // DISTANCE, while a string that matches no branch leaves the field at AVAILABILITY.
        if (!TextUtils.isEmpty(orderBy)) {
            if (orderBy.equals(EnumCarsOrder.AVAILABILITY.toString()) || orderBy.equals(EnumCarsOrder.DEFAULT.toString())) {
                mOrderListBy = EnumCarsOrder.AVAILABILITY;
            } else if (orderBy.equals(EnumCarsOrder.DISTANCE.toString())) {
                mOrderListBy = EnumCarsOrder.DISTANCE;
            } else if (orderBy.equals(EnumCarsOrder.RANGE.toString())) {
                mOrderListBy = EnumCarsOrder.RANGE;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        // This layout manager is read here only for its orientation when building the divider.
        // applyScrollListener later receives a separate instance.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);

        CarsAdapter adapter = new CarsAdapter(
                mFrom,
                mUntil,
                mIsPrivate,
                mPlannedDistance,
                mLastKnownLocation,
                mFilteredPlace,
                mParking,
                mVehicleCategoriesSelected,
                mCarFeaturesSelected,
                mIsIncludingUnavailableCars,
                mOrderListBy);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        Drawable drawable = ContextCompat.getDrawable(recyclerView.getContext(),
                R.drawable.list_divider_horizontal);
        // If the drawable cannot be loaded, the divider keeps its default drawable.
        if (drawable != null) {
            dividerItemDecoration.setDrawable(drawable);
        }
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter.applyScrollListener(recyclerView, new LinearLayoutManager(getContext()));
        adapter.applyEmptyState(recyclerView, rootView.findViewById(R.id.empty));

        // Each tapped vehicle goes straight into the booking flow in bookCar.
        adapter.setOnItemClickListener((view, vehicle) -> bookCar(vehicle));

        return rootView;
    }

    /**
     * The launcher is registered in a field initializer, so registration happens before the
     * fragment is created, as registerForActivityResult requires. Only RESULT_OK with a data
     * intent leads to onBooked. Any other outcome, such as the user backing out, leaves the list
     * as it is.
     */
    private final ActivityResultLauncher<Intent> mCreateBookingActivityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent resultIntent = result.getData();
                    if (resultIntent != null) {
                        onBooked(resultIntent.getParcelableExtra("RESULT_BOOKING"));
                    }
                }
            });

    /**
     * Only a car whose available flag is Boolean.TRUE keeps the searched window, and a null flag
     * counts as unavailable. For any other car the window starts at car.availableFrom, and its end
     * is derived from that start by CalendarHelper.
     */
    private void bookCar(Car car) {

        boolean isDefaultCar = (car.available != null && car.available);

        Intent intentCreateBooking = new Intent(getContext(), CreateBookingActivity.class);
        intentCreateBooking.putExtra("ARGUMENT_CAR", car);
        if (isDefaultCar) {
            intentCreateBooking.putExtra("ARGUMENT_FROM", mFrom);
            intentCreateBooking.putExtra("ARGUMENT_UNTIL", mUntil);
        } else {
            intentCreateBooking.putExtra("ARGUMENT_FROM", car.availableFrom);
            intentCreateBooking.putExtra("ARGUMENT_UNTIL",
                    CalendarHelper.getSuitableRecommendedCarAvailableUntil(car.availableFrom));
        }
        intentCreateBooking.putExtra("ARGUMENT_IS_PRIVATE", mIsPrivate);
        intentCreateBooking.putExtra("ARGUMENT_PLANNED_DISTANCE", mPlannedDistance);
        // Cost center and customer reference entry are requested only for business trips, meaning
        // not private ones, and only when the team feature check returns true.
        intentCreateBooking.putExtra("ARGUMENT_WITH_COST_CENTER",
                !mIsPrivate && TeamHelper.featureCostCenters());
        intentCreateBooking.putExtra("ARGUMENT_WITH_CUSTOMER_REFERENCE",
                !mIsPrivate && TeamHelper.featureCustomerReference());
        BaseActivity activity = ((BaseActivity) getActivity());
        // The launch and the right-to-left slide run only while the fragment is attached to an
        // activity. The transition override is applied right after the launch so that it affects
        // the screen just opened.
        if (activity != null) {
            mCreateBookingActivityResultLauncher.launch(intentCreateBooking);
            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
        }
    }

    /**
     * The booking detail screen is started first, then the host activity is finished with
     * RESULT_BOOKED_SUCCESSFULLY. This way the user lands on the new booking and the search screen
     * leaves the back stack.
     */
    private void onBooked(Booking booking) {
        Intent intent = new Intent(getContext(), BookingActivity.class);
        intent.putExtra("ARGUMENT_BOOKING", booking);
        BaseActivity activity = ((BaseActivity) getActivity());
        if (activity != null) {
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
        }

        if (isAdded() && getActivity() != null) {
            getActivity().setResult(RESULT_BOOKED_SUCCESSFULLY);
            getActivity().finish();
        }
    }
}
