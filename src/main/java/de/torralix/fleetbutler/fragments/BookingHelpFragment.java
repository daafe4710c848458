/*
 * Shows the help part of a booking screen: a link to usage instructions, a link to the help center
 * and two FAQ rows whose visibility depends on the booking state. The booking comes either from
 * the arguments, read in onCreate, or later from setBooking. Both paths end in updateUI, which
 * rebuilds visibility and listeners from mBooking on the stored root view. updateUI does nothing
 * until onCreateView has stored that view, so a booking set earlier is applied when the view is
 * created. FAQ clicks reach the host only when it is a BookingActivity.
 */
package de.torralix.fleetbutler.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.activities.BookingActivity;
import de.torralix.fleetbutler.activities.FAQOverviewActivity;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.FAQHelper;
import de.torralix.fleetbutler.helper.StaticRedirectsHelper;
import de.torralix.fleetbutler.helper.WebRoutesHelper;
import de.torralix.fleetbutler.models.FAQItem;
import de.torralix.fleetbutler.models.VehicleFAQ;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.EnumBookingState;

import java.util.ArrayList;

public class BookingHelpFragment extends Fragment {

    private static final String ARGUMENT_BOOKING = "ARGUMENT_BOOKING";

    /**
     * Null until onCreateView runs; updateUI uses it to tell whether there is a view to update.
     */
    private View mRootView;
    private Booking mBooking;

    public BookingHelpFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the booking into the arguments so it survives the system recreating the fragment.
     */
    public static BookingHelpFragment newInstance(Booking booking) {
        BookingHelpFragment fragment = new BookingHelpFragment();
        applyArguments(fragment, booking);
        return fragment;
    }

    public void setBooking(Booking booking) {
        mBooking = booking;
        // Can be called before onCreateView, so public methods of fragments must be null tolerant/defensive.
        updateUI(mRootView);
    }

    private static void applyArguments(BookingHelpFragment fragment, Booking booking) {
        Bundle args = new Bundle();
        args.putParcelable(ARGUMENT_BOOKING, booking);
        fragment.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            return;
        }
        // Replaces any booking passed to setBooking before onCreate with the value from the
        // arguments.
        mBooking = getArguments().getParcelable(ARGUMENT_BOOKING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_booking_help, container, false);
        mRootView = view;
        updateUI(view);
        return view;
    }

    private void updateUI(View rootView) {
        if(rootView == null) {
            return;
        }

        View evFAQ = rootView.findViewById(R.id.how_to_drive_ev_faq);
        View showAllFAQ = rootView.findViewById(R.id.show_all_faq);
        View usageInstructionsRow = rootView.findViewById(R.id.usage_instructions_row_layout);

        // The row is visible only while the booking has a URL; otherwise it is hidden.
        // The listener opens the URL of the booking shown when the row was last updated.
        if (mBooking != null && mBooking.car != null && mBooking.car.vehicleUsageInstructionsUrl != null && !mBooking.car.vehicleUsageInstructionsUrl.isEmpty()) {
            String usageInstructionsUrl = mBooking.car.vehicleUsageInstructionsUrl;
            usageInstructionsRow.setVisibility(View.VISIBLE);
            usageInstructionsRow.setOnClickListener(v -> {
                WebRoutesHelper.openUrlInChromeTab(getActivity(), usageInstructionsUrl, false, false);
            });
        } else {
            usageInstructionsRow.setVisibility(View.GONE);
            usageInstructionsRow.setOnClickListener(null);
        }

        View contactInformation = rootView.findViewById(R.id.help_center_layout);
        // Set on every update, whatever the booking, so the help-center link always works.
        contactInformation.setOnClickListener(v -> StaticRedirectsHelper.openHelpCenter(getActivity()));

        // EV Help
        EnumBookingState evHelpState = mBooking != null && mBooking.state != null ? mBooking.state : EnumBookingState.CANCELLED;
        boolean displayEVHelper = false;
        boolean displayBookingFAQ = true;
        // NOT_YET_STARTED shows only the full-FAQ row, RUNNING shows both rows, and every other
        // state shows neither.
        switch (evHelpState) {
            case NOT_YET_STARTED:
                break;
            case RUNNING:
                displayEVHelper = true;
                break;
            default:
                displayBookingFAQ = false;
        }

        // When the vehicle FAQ is null, the block below is skipped and both FAQ rows keep the
        // visibility and listeners they already had.
        VehicleFAQ vehicleFAQ = mBooking != null ? FAQHelper.getVehicleFAQ(getContext(), mBooking.car) : null;
        // Show booking help only if there is anything to display
        if(vehicleFAQ != null) {
            // Only show ev hint if the user can actually drive the vehicle
            evFAQ.setVisibility(displayEVHelper ? View.VISIBLE : View.GONE);
            showAllFAQ.setVisibility(displayBookingFAQ ? View.VISIBLE : View.GONE);

            ((TextView) evFAQ.findViewById(R.id.faq_title)).setText(getString(R.string.faq_how_to_drive_ev_button_title));
            ((TextView) showAllFAQ.findViewById(R.id.faq_title)).setText(getString(R.string.booking_faq_show_all_button_title));

            evFAQ.setOnClickListener(v -> {
                // The cast needs faqItems to be an ArrayList at runtime; any other List type
                // throws ClassCastException here.
                ArrayList<FAQItem> list = (ArrayList<FAQItem>) vehicleFAQ.faqItems;
                FragmentActivity hostActivity = getActivity();
                // The host is looked up at click time, so a click while detached, or while hosted
                // by another Activity, does nothing.
                if(hostActivity instanceof BookingActivity) {
                    // The filter name is logged as the category, so analytics can tell this click
                    // apart from the full-overview click.
                    AnalyticsHelper.screenEvent(hostActivity, "click_faq_category", FAQOverviewActivity.EnumFAQListFilterState.DRIVE_VEHICLE.getFilterName(), null);
                    ((BookingActivity) hostActivity).showFAQList(list, FAQOverviewActivity.EnumFAQListFilterState.DRIVE_VEHICLE);
                }
            });
            showAllFAQ.setOnClickListener(v -> {
                ArrayList<FAQItem> list = (ArrayList<FAQItem>) vehicleFAQ.faqItems;
                FragmentActivity hostActivity = getActivity();
                if(hostActivity instanceof BookingActivity) {
                    AnalyticsHelper.screenEvent(hostActivity, "click_faq_overview", null, null);
                    ((BookingActivity) hostActivity).showFAQList(list, FAQOverviewActivity.EnumFAQListFilterState.ALL);
                }
            });
        }

        // Hide whole help component if both FAQ rows are hidden
        rootView.findViewById(R.id.contextual_help_layout).setVisibility(evFAQ.getVisibility() == View.VISIBLE || showAllFAQ.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }
}
