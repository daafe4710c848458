/*
 * Renders one booking as a scrollable detail screen: times, booking actions, notifications, car
 * and fuel info, a small map, return areas, drivers log, booked extras, pricing and vehicle
 * documents. The booking arrives as a parcelable argument, and onCreateView calls updateUI.
 * updateUI runs a fixed chain of handle methods that fill fields later steps depend on, then
 * setActiveMode dims or hides sections for inactive bookings. Live car state arrives through the
 * VehicleConnectionListener callbacks, registered in onResume and unregistered in onStop, and
 * updates mileage, fuel, card labels and the map. The MapView belongs to the hosting
 * BookingActivity, and most taps are forwarded to that activity when it is the host.
 */
package de.torralix.fleetbutler.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.activities.BaseActivity;
import de.torralix.fleetbutler.activities.BookingActivity;
import de.torralix.fleetbutler.activities.BookingNotificationsActivity;
import de.torralix.fleetbutler.activities.CarFeaturesActivity;
import de.torralix.fleetbutler.activities.CleanlinessActivity;
import de.torralix.fleetbutler.activities.InsuranceDetailsActivity;
import de.torralix.fleetbutler.activities.LegalDocumentsActivity;
import de.torralix.fleetbutler.activities.SubmitProblemActivity;
import de.torralix.fleetbutler.adapter.BookableExtrasAdapter;
import de.torralix.fleetbutler.adapter.PricingSlotsAdapter;
import de.torralix.fleetbutler.helper.AcknowledgementHelper;
import de.torralix.fleetbutler.helper.BookingHelper;
import de.torralix.fleetbutler.helper.CarFeaturesHelper;
import de.torralix.fleetbutler.helper.CarHelper;
import de.torralix.fleetbutler.helper.CustomGraphicsProvider;
import de.torralix.fleetbutler.helper.CustomTextProvider;
import de.torralix.fleetbutler.helper.DamageHelper;
import de.torralix.fleetbutler.helper.LocationManagerHelper;
import de.torralix.fleetbutler.helper.MapHelper;
import de.torralix.fleetbutler.helper.OnBoardCardsHelper;
import de.torralix.fleetbutler.helper.PrintHelper;
import de.torralix.fleetbutler.helper.VehicleConnectionHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.Attachment;
import de.torralix.fleetbutler_sdk.models.BookableExtra;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.BookingAction;
import de.torralix.fleetbutler_sdk.models.BookingNotification;
import de.torralix.fleetbutler_sdk.models.Car;
import de.torralix.fleetbutler_sdk.models.CarFeature;
import de.torralix.fleetbutler_sdk.models.CarState;
import de.torralix.fleetbutler_sdk.models.EnumBookingState;
import de.torralix.fleetbutler_sdk.models.EnumInOutState;
import de.torralix.fleetbutler_sdk.models.EnumInsuranceKind;
import de.torralix.fleetbutler_sdk.models.EnumLocationKind;
import de.torralix.fleetbutler_sdk.models.EnumOnOffState;
import de.torralix.fleetbutler_sdk.models.EnumRfidSlotKind;
import de.torralix.fleetbutler_sdk.models.EnumVehicleType;
import de.torralix.fleetbutler_sdk.models.Image;
import de.torralix.fleetbutler_sdk.models.Insurance;
import de.torralix.fleetbutler_sdk.models.Location;
import de.torralix.fleetbutler_sdk.models.PricingSlot;
import de.torralix.fleetbutler_sdk.models.RfidSlot;
import de.torralix.fleetbutler_sdk.models.Team;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the car-connection listener, taking state updates, and as the listener for truncated
 * extra descriptions shown by the booked-extras list.
 */
public class BookingFragment extends Fragment implements VehicleConnectionHelper.VehicleConnectionListener, BookableExtrasAdapter.BookableExtraListener
{
	/**
	 * Bundle key under which newInstance stores the booking and onCreate reads it back.
	 */
	public static final String ARGUMENT_BOOKING = "ARGUMENT_BOOKING";
	/**
	 * Tag of the child help fragment, so updateUI can find an existing instance on a later call
	 * and update it instead of adding a second one.
	 */
	private static final String BOOKING_HELP_FRAGMENT_TAG = "BOOKING_HELP_FRAGMENT_TAG";

	/**
	 * Booking currently shown. onCreate sets it from the arguments and resetFragment replaces it.
	 * Click lambdas read this field when tapped, so they act on the latest booking, not the one
	 * bound when the listener was set.
	 */
	private Booking mBooking;
	private View mRootView;
	/**
	 * Map view borrowed from BookingActivity, or null under any other host. Lifecycle callbacks
	 * below are forwarded to it only when it is non-null.
	 */
	private MapView mMapView;
	/**
	 * Created once on the first finished-pricing render and reused; each render gives it a fresh
	 * adapter.
	 */
	private RecyclerView mFinalCostsRecyclerView;

	/**
	 * Last connection status from onCarConnectionChanged, passed to the onboard-card dialogs so
	 * they know whether the car can be reached.
	 */
	private boolean mIsConnectedToCar;

	//Map
	private GoogleMap mGoogleMap;
	/**
	 * Map overlays are kept so updateMap can move or remove them on the next call instead of
	 * stacking duplicates on the map.
	 */
	private Marker mLocationMarker;
	private Circle mParkingLocationCircle;
	private Polygon mParkingLocationPolygon;
	/**
	 * Last car position taken from a live state update. It starts null, so the first position
	 * always redraws the map, and equal positions later skip the redraw.
	 */
	private LatLng mCurrentPosition;
	/**
	 * configureMap clears these map targets and then the location-mode helpers fill them;
	 * updateMap draws whichever combination is set.
	 */
	private LatLng mCarLocation;
	private LatLng mParkingSpotLocation;
	/**
	 * A grayed-out map is centred either on this point at zoom 11 or on mGrayedOutBound; the
	 * fallback chain in setUnknownLocationMode sets at most one of the two.
	 */
	private LatLng mGrayedOutLocation;
	private LatLngBounds mGrayedOutBound;
	/**
	 * Target opened when the map or location card is tapped; when it is null the map action button
	 * is hidden.
	 */
	private LatLng mNavigationLocation;
	private Float mRadius;

	//CarInfo
	private TextView mFuelLevel;
	private TextView mFuelReturnRequirement;
	private TextView mDistanceDriven;
	/**
	 * Most recent mileage from car state; it stays null until an update carries a mileage and is
	 * passed to the card dialogs.
	 */
	private Float mLatestMileage;
	private ProgressBar mDistanceDrivenProgress;
	private TextView mTextFrom;
	private TextView mTextFromTitle;
	private TextView mTextUntil;
	private TextView mTextUntilTitle;
	private TextView mLocationTitle;
	private TextView mCard1;
	private TextView mCard2;
	private TextView mRefuelButton;

	//Layouts
	private View mLocationLayout;
	private View mHandoverLayout;
	private View mMessageLayout;
	private View mReturnLocationLayout;
	private View mDriversLogsLayout;
	private View mNotificationsLayout;
	private View mFuelStatusLayout;
	private View mSaveCalendarLayout;
	private View mLocationLayoutBottomSeparator;
	private View mReturnLocationLayoutBottomSeparator;
	private View mNotificationsLayoutSeparator;
	private View mCarSpecificationsLayout;
	private View mCarFeaturesLayout;
	private View mCarInsurancesLayout;
	private View mDistanceDrivenLayout;
	private View mDriversLogsBadgeLayout;
	private View mCancelBookingButton;
	private View mVehicleRelatedInfoLayout;
	private View mVehicleRelatedInfoSeparator;
	private View mBookedExtrasLayout;

	/**
	 * Becomes true on the first car-state update after the booking is finished; from the next
	 * update on, the mileage progress bar is hidden, so it stays visible for exactly one
	 * post-finish event.
	 */
	private boolean mGotEventAfterBookingFinished;

	/**
	 * Builds the fragment with the booking stored in its arguments, so the system can recreate it
	 * from the bundle.
	 */
	public static BookingFragment newInstance(Booking booking)
	{
		BookingFragment fragment = new BookingFragment();
		applyArguments(fragment, booking);
		return fragment;
	}

	/**
	 * Swaps in a new booking and redraws. If the view has not been created yet, updateUI returns
	 * at once and onCreateView draws the new booking later.
	 */
	public void resetFragment(Booking booking) {
		mBooking =  booking;
		updateUI(mRootView);
	}

	/**
	 * Wraps the booking as a parcelable under ARGUMENT_BOOKING, which onCreate reads back.
	 */
	private static void applyArguments(BookingFragment fragment, Booking booking)
	{
		Bundle args = new Bundle();
		args.putParcelable(ARGUMENT_BOOKING, booking);
		fragment.setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without arguments mBooking stays as it was, which is null for a freshly constructed
		// fragment.
		if (getArguments() != null)
		{
			mBooking = getArguments().getParcelable(ARGUMENT_BOOKING);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mRootView = inflater.inflate(R.layout.fragment_booking, container, false);

		// The MapView must receive onCreate with the saved state before its map is requested in
		// configureMap; the later lifecycle steps are forwarded in onResume, onPause, onDestroy,
		// onLowMemory and onSaveInstanceState.
		mMapView = getMapView();
		if (mMapView != null) {
			mMapView.onCreate(savedInstanceState);
		}

		// These views are looked up once per view creation; most other views are looked up again
		// on every updateUI call.
		mTextFrom = mRootView.findViewById(R.id.from);
		mTextFromTitle = mRootView.findViewById(R.id.from_title);
		mTextUntil = mRootView.findViewById(R.id.until);
		mTextUntilTitle = mRootView.findViewById(R.id.until_title);
		mLocationLayoutBottomSeparator = mRootView.findViewById(R.id.map_separator);
		mReturnLocationLayoutBottomSeparator = mRootView.findViewById(R.id.return_location_layout_separator);
		mCancelBookingButton = mRootView.findViewById(R.id.cancel_booking_button);
		mHandoverLayout = mRootView.findViewById(R.id.handover_layout);

		// updateUI needs the views found above, so it must run after them and before the view is
		// returned.
		updateUI(mRootView);

		// Runs once per view creation, after the first render, with the booking from the
		// arguments.
		DamageHelper.setOfflineDamageProtocolFromRemote(getContext(), mBooking);

		return mRootView;
	}

	/**
	 * Returns the host's map view only when the host is a BookingActivity, otherwise null, which
	 * callers treat as having no map.
	 */
	private MapView getMapView() {
		FragmentActivity activity = getActivity();
		if (activity instanceof BookingActivity) {
			return ((BookingActivity) activity).getMapView();
		}
		return null;
	}

	/**
	 * Same host check as getMapView; updateMap shows or hides this overlay for the grayed-out map
	 * state.
	 */
	private View getNoLocationAvailableOverlay() {
		FragmentActivity activity = getActivity();
		if (activity instanceof BookingActivity) {
			return ((BookingActivity) activity).getNoLocationAvailableOverlay();
		}
		return null;
	}

	/**
	 * Redraws the whole screen from mBooking. Order matters: mMessageLayout and
	 * mSaveCalendarLayout are set before handleCarInfoLayout, which assigns mFuelStatusLayout,
	 * mLocationLayout, mRefuelButton and mDistanceDrivenLayout; handleVehicleRelatedInfoLayout
	 * assigns mVehicleRelatedInfoSeparator. The state switch and setActiveMode read all of these
	 * afterwards.
	 */
	private void updateUI(View rootView)
	{
		// A null root means resetFragment ran before onCreateView, so there is nothing to draw
		// yet.
		if (rootView == null) return;

		// Each time cell shows the date on one line and the time on the next.
		mTextFrom.setText(String.format("%s\n%s", PrintHelper.getDateString(mBooking.from), PrintHelper.getTimeString(mBooking.from)));
		mTextUntil.setText(String.format("%s\n%s", PrintHelper.getDateString(mBooking.until), PrintHelper.getTimeString(mBooking.until)));

		// Tapping the start cell asks the host to change the start (false); tapping the end cell
		// asks it to change the end (true).
		rootView.findViewById(R.id.from_frame).setOnClickListener(v -> extendBooking(false));

		rootView.findViewById(R.id.until_frame).setOnClickListener(v -> extendBooking(true));

		// Assigned here because setActiveMode and showMessage use this field later in the same
		// pass.
		mMessageLayout = rootView.findViewById(R.id.layout_message);
		View closeMeButton = mMessageLayout.findViewById(R.id.close);
		closeMeButton.setOnClickListener(v -> closeMessage());

		handleBookingActionLayout(rootView);

		View topExtendLayout = rootView.findViewById(R.id.top_adjust_time_layout);
		topExtendLayout.setOnClickListener(v -> {
			FragmentActivity activity = getActivity();
			if (activity instanceof BookingActivity) {
				((BookingActivity) activity).extendBooking(false);
			}
		});
		// The top adjust-time entry is offered only while the booking has not started or is
		// running.
		topExtendLayout.setVisibility(BookingHelper.isNotYetStarted(mBooking) || BookingHelper.isRunning(mBooking) ? View.VISIBLE : View.GONE);

		View topSwitchModeLayout = rootView.findViewById(R.id.switch_mode_layout);
		topSwitchModeLayout.setOnClickListener(v -> {
			FragmentActivity activity = getActivity();
			if (activity instanceof BookingActivity) {
				((BookingActivity) activity).switchBookingMode();
			}
		});
		// Switching mode needs a running booking on a car that allows both private and commercial
		// bookings; a null Boolean counts as not allowed.
		topSwitchModeLayout.setVisibility(mBooking != null && mBooking.car != null &&
				mBooking.car.privateBookingsAllowed != null && mBooking.car.privateBookingsAllowed &&
				mBooking.car.commercialBookingsAllowed != null && mBooking.car.commercialBookingsAllowed &&
				BookingHelper.isRunning(mBooking) ?
				View.VISIBLE : View.GONE);

		View topProblemsLayout = rootView.findViewById(R.id.problems_layout);
		// Problem reporting uses the same not-started-or-running rule as the adjust-time entry.
		topProblemsLayout.setVisibility(BookingHelper.isNotYetStarted(mBooking) || BookingHelper.isRunning(mBooking) ? View.VISIBLE : View.GONE);

		View topDamagesLayout = rootView.findViewById(R.id.top_damages_layout);
		topDamagesLayout.setOnClickListener(v -> openReportDamages());
		View topRateCleanlinessLayout = rootView.findViewById(R.id.top_rate_cleanliness_layout);
		topRateCleanlinessLayout.setOnClickListener(v -> openRateCleanliness());

		mSaveCalendarLayout = rootView.findViewById(R.id.save_calendar_layout);
		mSaveCalendarLayout.setOnClickListener(v -> {
			FragmentActivity activity = getActivity();
			if (activity instanceof BookingActivity) {
				((BookingActivity) activity).saveInCalendar();
			}
		});
		mSaveCalendarLayout.setVisibility(BookingHelper.isNotYetStarted(mBooking) || BookingHelper.isRunning(mBooking) ? View.VISIBLE : View.GONE);

		// Must run before setActiveMode, which hides the notifications again for inactive
		// bookings.
		handleBookingNotificationsLayout(rootView);
		handleCarInfoLayout(rootView);
		handleReturnLocationLayout(rootView);
		// Passing isRunning selects the return description while the booking runs and the pickup
		// description otherwise.
		handleHandoverDescription(BookingHelper.isRunning(mBooking));
		// Runs after the return location handler because its separator logic reads
		// mReturnLocationLayout's visibility.
		handleDriversLogsLayout(rootView);
		handleBookingDetailsLayout(rootView);
		handleBookedExtrasLayout(rootView);
		handlePricingLayout(rootView);
		handleVehicleRelatedInfoLayout(rootView);

		// The help fragment is added only once; later redraws hand the existing instance the new
		// booking.
		BookingHelpFragment bookingHelpFragment = (BookingHelpFragment) getChildFragmentManager().findFragmentByTag(BOOKING_HELP_FRAGMENT_TAG);
		if (bookingHelpFragment == null) {
			bookingHelpFragment = BookingHelpFragment.newInstance(mBooking);
			getChildFragmentManager().beginTransaction()
					.replace(R.id.help_frame, bookingHelpFragment, BOOKING_HELP_FRAGMENT_TAG)
					.commit();
		} else {
			bookingHelpFragment.setBooking(mBooking);
		}

		// The listener is set on every pass, but it only acts when the host is a BookingActivity.
		mCancelBookingButton.setVisibility(BookingHelper.isCancellable(mBooking) ? View.VISIBLE : View.GONE);
		mCancelBookingButton.setOnClickListener(v -> {
			FragmentActivity activity = getActivity();
			if (activity instanceof BookingActivity) {
				((BookingActivity) activity).cancelBooking();
			}
		});

		// A car state in the booking is fed through the same path as live updates. A fresh
		// CarState stands in as the old state, which onUpdateCarState does not read.
		if (mBooking.carState != null) {
			onUpdateCarState(mBooking.carState, new CarState());
		}

		// A booking without a state falls into the CANCELLED branch.
		EnumBookingState state = mBooking.state != null ? mBooking.state : EnumBookingState.CANCELLED;
		String messageTitle = "";
		String message = "";

		// Get availability message only if the activity exists
		FragmentActivity activity = getActivity();
		// The default message says the vehicle is available again and needs an attached activity;
		// when detached, the message stays empty.
		if (activity != null) {
			message = CustomTextProvider.vehicleIsNowAvailableStatusMessage(activity,
					mBooking.car != null ? mBooking.car.vehicleType : EnumVehicleType.CAR);
		}

		// Needs mRefuelButton, which handleCarInfoLayout assigned above.
		changeRefuelButtonTitle(state);

		switch (state)
		{
			// Bookings that have not started never show the drivers log.
			case NOT_YET_STARTED:
				changeDriversLogsLayoutVisibility(false);
				mVehicleRelatedInfoSeparator.setVisibility(View.GONE); // Don't show for starting bookings
				break;
			case RUNNING:
				break;
			case CANCELLED:
				// A cancelled booking stops receiving car-state updates and never shows the
				// drivers log or the distance driven.
				unregisterCarConnectionHelper();
				changeDriversLogsLayoutVisibility(false);
				mDistanceDrivenLayout.setVisibility(View.GONE);
				messageTitle = getString(R.string.booking_state_cancelled);
				break;
			case EXPIRED:
				messageTitle = getString(R.string.booking_state_expired);
				break;
			case FINISHED:
				messageTitle = getString(R.string.booking_state_finished);
				break;
			// Bookings awaiting approval show only the title, so the availability message is
			// cleared.
			case NEEDS_APPROVAL:
				messageTitle = getString(R.string.booking_state_needs_approval);
				message = "";
				break;
		}

		// setActiveMode runs last so it can hide sections that the handlers above made visible.
		setActiveMode(BookingHelper.isActive(mBooking), messageTitle, message);
	}

	/**
	 * For inactive bookings, the time fields drop to 30% opacity and each section currently shown
	 * is hidden. Sections already hidden stay hidden, so this method never shows a section a
	 * handler chose to hide. Example: inactive, fuel layout VISIBLE, location layout GONE: both
	 * end up GONE.
	 */
	private void setActiveMode(boolean isActive, String messageTitle, String message) {
		int visibility = isActive ? View.VISIBLE : View.GONE;
		float alpha = isActive ? 1 : 0.3f;

		mTextFromTitle.setAlpha(alpha);
		mTextFrom.setAlpha(alpha);
		mTextUntilTitle.setAlpha(alpha);
		mTextUntil.setAlpha(alpha);
		//Rather than setting alpha for the below layout, hide the views

		if (!BookingHelper.isRunning(mBooking)) {
			changeReturnLocationLayoutVisibility(false);
		}
		if (mFuelStatusLayout.getVisibility() == View.VISIBLE) {
			mFuelStatusLayout.setVisibility(visibility);
		}
		if (mLocationLayout.getVisibility() == View.VISIBLE) {
			mLocationLayout.setVisibility(visibility);
		}
		if (mMapView != null && mMapView.getVisibility() == View.VISIBLE) {
			mMapView.setVisibility(visibility);
		}
		if (mVehicleRelatedInfoLayout.getVisibility() == View.VISIBLE) {
			mVehicleRelatedInfoLayout.setVisibility(visibility);
			// The separator follows its section only when the section was visible; otherwise it
			// keeps whatever state it had.
			mVehicleRelatedInfoSeparator.setVisibility(visibility);
		}
		if (mBookedExtrasLayout.getVisibility() == View.VISIBLE) {
			mBookedExtrasLayout.setVisibility(visibility);
		}
		if (mHandoverLayout.getVisibility() == View.VISIBLE) {
			mHandoverLayout.setVisibility(visibility);
		}
		// Active bookings hide the state message. Inactive ones hide notifications and show the
		// title chosen in updateUI's switch.
		if (isActive) {
			mMessageLayout.setVisibility(View.GONE);
		} else {
			mNotificationsLayout.setVisibility(View.GONE);
			mNotificationsLayoutSeparator.setVisibility(View.GONE);
			showMessage(messageTitle, message);
		}

		// Runs last so the bike rules override the visibility set above.
		if (CarHelper.isBike(mBooking.car != null ? mBooking.car.vehicleType : null)) {
			setBikeModeUI();
		}
	}

	/**
	 * Bikes without fuel data hide the fuel card, and bikes without a location hide the location
	 * card and map. The fuel card's bottom separator then copies the location card's visibility,
	 * so no separator is left above a hidden card.
	 */
	private void setBikeModeUI() {
		if (mBooking.car != null) {
			if (mBooking.car.fuel == null) {
				mFuelStatusLayout.setVisibility(View.GONE);
			}
			if (mBooking.car.location == null) {
				mLocationLayout.setVisibility(View.GONE);
				if (mMapView != null) {
					mMapView.setVisibility(View.GONE);
				}
			}
			View bottomSeparator = mFuelStatusLayout.findViewById(R.id.bottom_separator);
			bottomSeparator.setVisibility(mLocationLayout.getVisibility());
		}
	}

	/**
	 * Every view starts hidden because updateUI may run again for a booking that has fewer actions
	 * or none.
	 */
	private void handleBookingActionLayout(View rootView) {
		View bookingActionLayout = rootView.findViewById(R.id.booking_action_layout);
		View iconBookingAction = bookingActionLayout.findViewById(R.id.image_booking_action);
		TextView iconBookingActionNoIcon = bookingActionLayout.findViewById(R.id.booking_action_no_icon);
		TextView titleBookingAction = bookingActionLayout.findViewById(R.id.booking_action_name);

		// Reset views
		iconBookingAction.setVisibility(View.GONE);
		iconBookingActionNoIcon.setVisibility(View.GONE);
		bookingActionLayout.setVisibility(View.GONE);

		if (mBooking.bookingActions == null || mBooking.bookingActions.size() == 0) {
			return;
		}

		// Zero actions returned above, so this is true only for a list of exactly one action.
		boolean exactlyOneOption = !(mBooking.bookingActions.size() > 1);
		// Actions exist but are still offered only before start or while running.
		bookingActionLayout.setVisibility(BookingHelper.isNotYetStarted(mBooking) || BookingHelper.isRunning(mBooking) ? View.VISIBLE : View.GONE);

		if (exactlyOneOption) {
			BookingAction action = mBooking.bookingActions.get(0);
			titleBookingAction.setText(action.name);
			// A lone action that requires a QR code shows the scan icon, and a tap opens the
			// reader with the action's name; otherwise the letter badge shows and a tap performs
			// the action by id.
			if (action.enforceQrCode != null && action.enforceQrCode) {
				iconBookingAction.setVisibility(View.VISIBLE);
				bookingActionLayout.setOnClickListener(getShowQrCodeReaderOnClickListener(action.name));
			} else {
				iconBookingActionNoIcon.setVisibility(View.VISIBLE);
				bookingActionLayout.setOnClickListener(getPerformBookingActionOnClickListener(action.id));
			}
		} else {
			// Several actions share one entry with a generic title; a tap opens the list so the
			// user can pick one.
			iconBookingActionNoIcon.setVisibility(View.VISIBLE);
			titleBookingAction.setText(getString(R.string.booking_booking_actions_multiple_title));
			bookingActionLayout.setOnClickListener(getShowBookingActionsListOnClickListener(mBooking.bookingActions));
		}

		// Use the first letter of the title in place of an icon
		if (iconBookingActionNoIcon.getVisibility() == View.VISIBLE) {
			CharSequence title = titleBookingAction.getText();
			if (title != null && title.length() > 0) {
				iconBookingActionNoIcon.setText(String.valueOf(title.charAt(0)));
			}
		}
	}

	/**
	 * The name is captured when the listener is built; the host is looked up at tap time, so a tap
	 * after detaching does nothing.
	 */
	@NonNull
	private View.OnClickListener getShowQrCodeReaderOnClickListener(String name) {
		return v -> {
			FragmentActivity activity = getActivity();
			if (activity instanceof BookingActivity) {
				((BookingActivity) activity).showQrCodeReader(name);
			}
		};
	}

	/**
	 * Captures the action id; the action itself is run by BookingActivity.
	 */
	@NonNull
	private View.OnClickListener getPerformBookingActionOnClickListener(Integer actionId) {
		return v -> {
			FragmentActivity activity = getActivity();
			if (activity instanceof BookingActivity) {
				((BookingActivity) activity).performBookingAction(actionId);
			}
		};
	}

	/**
	 * Captures the list as it was at binding time, not the booking's list at tap time.
	 */
	@NonNull
	private View.OnClickListener getShowBookingActionsListOnClickListener(List<BookingAction> bookingActions) {
		return v -> {
			FragmentActivity activity = getActivity();
			if (activity instanceof BookingActivity) {
				((BookingActivity) activity).showBookingActionsList(bookingActions);
			}
		};
	}

	/**
	 * Everything starts hidden; the card appears only when the booking has at least one
	 * notification.
	 */
	private void handleBookingNotificationsLayout(View rootView)
	{
		//Notifications
		mNotificationsLayout = rootView.findViewById(R.id.notifications_frame);
		mNotificationsLayoutSeparator = rootView.findViewById(R.id.notifications_separator);
		mNotificationsLayout.setVisibility(View.GONE);
		mNotificationsLayoutSeparator.setVisibility(View.GONE);
		TextView moreNotifications = rootView.findViewById(R.id.more);
		moreNotifications.setVisibility(View.GONE);
		TextView lastNotification = rootView.findViewById(R.id.notification_message);
		if (mBooking.notifications != null && mBooking.notifications.size() > 0)
		{
			mNotificationsLayout.setVisibility(View.VISIBLE);
			mNotificationsLayoutSeparator.setVisibility(View.VISIBLE);

			// Only the most severe notification is shown; if the helper returns none, the message
			// text is left as it was.
			BookingNotification mostSevereNotification = BookingHelper.getMostSevereNotification(mBooking.notifications);
			if (mostSevereNotification != null)
			{
				lastNotification.setText(mostSevereNotification.message);
				// The severity icon needs a context and is skipped when detached.
				if (getContext() != null)
					lastNotification.setCompoundDrawablesWithIntrinsicBounds(PrintHelper.getBookingNotificationDrawable(getContext(), mostSevereNotification.severity),null, null,null);
			}

			// The more hint and the tap to open the full list appear only for two or more
			// notifications.
			if (mBooking.notifications.size() > 1)
			{
				moreNotifications.setVisibility(View.VISIBLE);
				mNotificationsLayout.setOnClickListener(v -> showAllNotifications(mBooking.notifications));
			}
		}
	}

	/**
	 * Assigns the fuel, distance, location and refuel fields that the rest of updateUI and
	 * onUpdateCarState use. With no car, only the distance layout's visibility is set here.
	 */
	private void handleCarInfoLayout(View rootView)
	{
		mFuelLevel = rootView.findViewById(R.id.fuel_level);
		mFuelReturnRequirement = rootView.findViewById(R.id.return_fuel_requirement);
		mDistanceDriven = rootView.findViewById(R.id.distance_driven);
		mDistanceDrivenProgress = rootView.findViewById(R.id.distance_driven_progress);
		mFuelStatusLayout = rootView.findViewById(R.id.fuel_layout);
		mDistanceDrivenLayout = rootView.findViewById(R.id.layout_distance_driven);
		mLocationLayout = rootView.findViewById(R.id.layout_location);
		mLocationTitle = rootView.findViewById(R.id.location);
		mRefuelButton = rootView.findViewById(R.id.refuel_button);

		if (mBooking.car != null)
		{
			handleFuelStatusLayout(rootView);

			TextView model = rootView.findViewById(R.id.model);
			model.setText(mBooking.car.label);

			TextView licenseNumber = rootView.findViewById(R.id.license_number);
			// A null or empty licence hides the licence line and clears any text from an earlier
			// booking.
			if (TextUtils.isEmpty(mBooking.car.license))
			{
				licenseNumber.setVisibility(View.GONE);
				licenseNumber.setText("");
			}
			else
			{
				licenseNumber.setVisibility(View.VISIBLE);
				licenseNumber.setText(mBooking.car.license);
			}

			// The map is configured only when the booking has a car.
			configureMap(rootView);
		}

		// Distance is shown for running or finished bookings; onUpdateCarState later shows or
		// hides it again depending on whether the state carries a mileage.
		mDistanceDrivenLayout.setVisibility(BookingHelper.isRunning(mBooking) || BookingHelper.isFinished(mBooking.state) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns early when the layout lacks the return-location card.
	 */
	private void handleReturnLocationLayout(View rootView) {
		mReturnLocationLayout = rootView.findViewById(R.id.layout_return_location);
		if (mReturnLocationLayout == null) {
			return;
		}

		// Requesting visibility has effect only for running bookings;
		// changeReturnLocationLayoutVisibility ignores it otherwise.
		if (mBooking.returnRequirements != null && mBooking.returnRequirements.areas != null && mBooking.returnRequirements.areas.size() > 0) {
			changeReturnLocationLayoutVisibility(true);

			TextView returnLocationInfo = rootView.findViewById(R.id.return_location_info);
			TextView returnLocationTitle = rootView.findViewById(R.id.return_location_title);
			TextView returnLocationButton = rootView.findViewById(R.id.return_location_action);

			// Show return area details only for a single area
			if (mBooking.returnRequirements.areas.size() > 1) {
				returnLocationInfo.setVisibility(View.GONE);
				returnLocationTitle.setText(getString(R.string.booking_return_areas_title));
				returnLocationButton.setText(getString(R.string.common_show));
			} else {
				returnLocationInfo.setVisibility(View.VISIBLE);
				// A single area shows its centre as name and address; the centre may be null,
				// which skips the name and leaves the address to PrintHelper.
				Location location = mBooking.returnRequirements.areas.get(0).center;
				StringBuilder locationName = new StringBuilder();
				if (location != null && !TextUtils.isEmpty(location.name)) {
					locationName.append(location.name);
				}
				// The newline is added only after a name, e.g. "Station A" plus address gives two
				// lines, while no name gives the address alone.
				locationName.append(locationName.length() > 0 ? "\n" : "");
				locationName.append(PrintHelper.getAddressString(location));
				returnLocationInfo.setText(locationName.toString());

				returnLocationTitle.setText(getString(R.string.booking_return_area_title));
				returnLocationButton.setText(getString(R.string.booking_navigate_to_station_location_button));
			}


			// Works for one or many areas; the host opens the return locations for the whole
			// booking.
			mReturnLocationLayout.setOnClickListener(v -> {
				FragmentActivity activity = getActivity();
				if (activity instanceof BookingActivity) {
					((BookingActivity) activity).openReturnLocations(mBooking);
				}
			});
		} else {
			changeReturnLocationLayoutVisibility(false);
		}
	}

	/**
	 * Returns early when there is no car location or no description for the chosen direction,
	 * leaving the handover card as it was.
	 */
	private void handleHandoverDescription(boolean isReturn) {
		if (mBooking.car == null || mBooking.car.location == null ||
				(isReturn ? mBooking.car.location.returnDescription : mBooking.car.location.pickupDescription) == null) return;

		TextView mHandoverDescription = mHandoverLayout.findViewById(R.id.handover_description);
		TextView mHandoverTitle = mHandoverLayout.findViewById(R.id.handover_title);

		mHandoverLayout.findViewById(R.id.handover_content_separator).setVisibility(View.GONE);

		// The description and title are final so the tap listener below can capture them.
		final String description = isReturn ? mBooking.car.location.returnDescription : mBooking.car.location.pickupDescription;
		final String title = getString(isReturn ? R.string.location_return_title : R.string.location_pickup_title);

		mHandoverLayout.setVisibility(View.VISIBLE);
		mHandoverDescription.setText(description);
		mHandoverTitle.setText(title);
		// The symbol shows only for cars that CarHelper.isNoHardware reports as such.
		handlePickupReturnHandoverSymbol(mHandoverLayout.findViewById(R.id.image_handover_symbol));

		mHandoverLayout.setClickable(true);
		// A tap shows the full description in a dialog, since the card may not fit all of it.
		mHandoverLayout.setOnClickListener(view -> AcknowledgementHelper.showAlertDialog(getActivity(), title, description));
	}

	private void handlePickupReturnHandoverSymbol(ImageView taskImageView) {
		if (taskImageView == null) return;

		if (CarHelper.isNoHardware(mBooking.car)) {
			taskImageView.setVisibility(View.VISIBLE);
		} else {
			taskImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * While running, the return card takes the place of the location card, and the map separator
	 * stays visible. Otherwise the map separator shows only if the drivers log or handover card
	 * below is visible.
	 */
	private void changeReturnLocationLayoutVisibility(boolean returnLocationVisible) {
		if (mReturnLocationLayout == null) return;

		if (returnLocationVisible && BookingHelper.isRunning(mBooking)) {
			mReturnLocationLayout.setVisibility(View.VISIBLE);
			mLocationLayout.setVisibility(View.GONE);
			mLocationLayoutBottomSeparator.setVisibility(View.VISIBLE);
		} else {
			mReturnLocationLayout.setVisibility(View.GONE);
			mLocationLayoutBottomSeparator.setVisibility((mDriversLogsLayout != null && mDriversLogsLayout.getVisibility() == View.VISIBLE) || (mHandoverLayout != null && mHandoverLayout.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns early when the layout lacks the drivers-log card.
	 */
	private void handleDriversLogsLayout(View rootView) {
		mDriversLogsLayout = rootView.findViewById(R.id.layout_drivers_log);
		if (mDriversLogsLayout == null) {
			return;
		}

		// The map separator is looked up again here, on each pass.
		mLocationLayoutBottomSeparator = rootView.findViewById(R.id.map_separator);
		mDriversLogsBadgeLayout = rootView.findViewById(R.id.drivers_log_badge_frame);

		// A null driversLogActive counts as inactive.
		if (mBooking.driversLogActive != null && mBooking.driversLogActive) {
			changeDriversLogsLayoutVisibility(true);

			mDriversLogsLayout.setOnClickListener(v -> {
				FragmentActivity activity = getActivity();
				if (activity instanceof BookingActivity) {
					((BookingActivity) activity).openDriversLogs(mBooking);
				}
			});
			// Updates the count badge only when the log is shown.
			refreshDriversLogsBadge();
		} else {
			changeDriversLogsLayoutVisibility(false);
		}
	}

	/**
	 * When shown, the map separator appears, and the return separator follows the return card.
	 * When hidden, the map separator shows only if the return or handover card sits below, and the
	 * return separator is hidden.
	 */
	private void changeDriversLogsLayoutVisibility(boolean driversLogsVisible) {
		if (mDriversLogsLayout == null) return;

		if (driversLogsVisible) {
			mDriversLogsLayout.setVisibility(View.VISIBLE);
			mLocationLayoutBottomSeparator.setVisibility(View.VISIBLE);
			mReturnLocationLayoutBottomSeparator.setVisibility(mReturnLocationLayout == null || mReturnLocationLayout.getVisibility() != View.VISIBLE ? View.GONE : View.VISIBLE);
		} else {
			mDriversLogsLayout.setVisibility(View.GONE);
			mLocationLayoutBottomSeparator.setVisibility((mReturnLocationLayout != null && mReturnLocationLayout.getVisibility() == View.VISIBLE) || (mHandoverLayout != null && mHandoverLayout.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
			mReturnLocationLayoutBottomSeparator.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses how the car's location is presented (current position, parking spot or grayed-out
	 * area), fills the map fields, then draws them now or once the map is ready. Without a car
	 * location, the location card and map are hidden.
	 */
	private void configureMap(View rootView)
	{
		if (mBooking.car == null || mBooking.car.location == null)
		{
			mLocationLayout.setVisibility(View.GONE);
			if (mMapView != null) {
				mMapView.setVisibility(View.GONE);
			}
			return;
		}

		mLocationLayout.setVisibility(View.VISIBLE);

		View mapActionButton = rootView.findViewById(R.id.map_action);

		// The label and description start hidden, with the title pinned to the image bottom; the
		// mode helpers show them and unpin the title when they have text.
		View mapStatus = rootView.findViewById(R.id.location_status);
		mapStatus.setVisibility(View.GONE);
		updateMapTitleBottomConstraint(true, rootView);

		TextView mapDescription = rootView.findViewById(R.id.pickup_location_description);
		mapDescription.setVisibility(View.GONE);

		//Init values
		mCarLocation = null;
		mParkingSpotLocation = null;
		mGrayedOutLocation = null;
		mGrayedOutBound = null;
		mNavigationLocation = null;
		mRadius = null;

		// Coordinates go through floatValue before LatLng widens them to double, keeping float
		// precision: near 52 degrees a float step is 2^-18 degree, about 0.4 m.
		if (mBooking.car.location.navigationalLat != null && mBooking.car.location.navigationalLng != null) {
			//Set navigation location
			mNavigationLocation = new LatLng(mBooking.car.location.navigationalLat.floatValue(), mBooking.car.location.navigationalLng.floatValue());
		}

		// Only a LAST_KNOWN location with coordinates counts as the car's position; any other
		// kind, or missing coordinates, goes to the unknown mode, which may still show a parking
		// spot.
		if (mBooking.car.location.lat != null && mBooking.car.location.lng != null)
		{
			if (mBooking.car.location.kind == EnumLocationKind.LAST_KNOWN) {
				//Set current location
				setCurrentLocationMode(mBooking.car.location, rootView);
			} else {
				setUnknownLocationMode(mBooking.car.location, rootView);
			}
		} else {
			setUnknownLocationMode(mBooking.car.location, rootView);
		}

		// The map is created asynchronously. The targets are copied into finals so the callback
		// draws this call's values even if a later configureMap has reset the fields by then.
		if (mGoogleMap == null)
		{
			final LatLng tmpCarLocation = mCarLocation;
			final LatLng tmpParkingSpotLocation = mParkingSpotLocation;
			final Float tmpRadius = mRadius;
			final LatLng tmpGrayLocation = mGrayedOutLocation;
			final LatLngBounds tmpGrayedOutLocation = mGrayedOutBound;
			if (mMapView != null) {
				mMapView.getMapAsync(googleMap -> {
					mGoogleMap = googleMap;

					FragmentActivity activity = getActivity();
					// Top padding keeps map content clear of the host's overlapping top area;
					// without a BookingActivity it defaults to 24dp.
					Integer calculatedMarginBottom = activity instanceof BookingActivity ? ((BookingActivity) activity).getCalculatedMarginTop() : null;
					mGoogleMap.setPadding(0, calculatedMarginBottom != null ? calculatedMarginBottom : PrintHelper.dpToPx(24), 0, 0);

					// The map is a static preview; taps reach it only through the click listeners
					// set in updateMap.
					mGoogleMap.getUiSettings().setAllGesturesEnabled(false);
					mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

					MapHelper.setStyleOnMap(getContext(), mGoogleMap, R.raw.map_style_json_colored);

					updateMap(tmpCarLocation, tmpParkingSpotLocation, tmpRadius, tmpGrayLocation, tmpGrayedOutLocation, rootView);
				});
			}
		} else
		{
			// Once the map exists, later redraws go straight to updateMap with the current fields.
			updateMap(mCarLocation, mParkingSpotLocation, mRadius, mGrayedOutLocation, mGrayedOutBound, rootView);
		}

		//Enable or disable car tap handling
		if (mNavigationLocation != null)
		{
			mapActionButton.setVisibility(View.VISIBLE);
			mLocationLayout.setClickable(true);
		}
		else
		{
			mapActionButton.setVisibility(View.GONE);
			mLocationLayout.setClickable(false);
		}
	}

	/**
	 * Show current location title and parking spot if available
	 */
	private void setCurrentLocationMode(Location location, View rootView) {
		// Sets the title and additional info, records the car position, then lets the parking-spot
		// mode overwrite the title and label if the location also has a centre.
		if (location.lat == null || location.lng == null) return;

		setMapTitle(getString(R.string.create_booking_map_location_title), rootView);

		// Show the entered parking hint, if available
		if (mBooking.car != null && !TextUtils.isEmpty(mBooking.car.currentParkingHint)) {
			setMapLabel(getString(R.string.end_booking_entered_parking_number_text, mBooking.car.currentParkingHint), rootView);
		}

		setMapAdditionalInfo(getString(R.string.create_booking_map_car_and_parking_additional_information), rootView);
		mCarLocation = new LatLng(location.lat.floatValue(), location.lng.floatValue());
		// When the parking-spot mode also sets mParkingSpotLocation, updateMap still draws only
		// the car, because a car position takes precedence there.
		setParkingLocationMode(location, rootView, true /*is car*/);
	}

	/**
	 * Show parking spot if available or grayed out location
	 */
	private void setUnknownLocationMode(Location location, View rootView) {
		// A location with a centre is shown as a parking spot instead of as unknown.
		if (location.centerLat != null && location.centerLng != null) {
			setParkingLocationMode(location, rootView, false /*not car*/);
			return;
		}

		// Show unknown location
		setMapTitle(getString(R.string.create_booking_map_location_title), rootView);
		setMapLabel(getString(R.string.create_booking_unknown_location_title), rootView);

		// The grayed-out hint appears only before the booking runs; while running, the description
		// stays hidden.
		if (!BookingHelper.isRunning(mBooking)) {
			setMapAdditionalInfo(getString(R.string.create_booking_map_grayed_out_additional_info_text), rootView);
		} else {
			TextView mapDescription = rootView.findViewById(R.id.pickup_location_description);
			mapDescription.setVisibility(View.GONE);
		}

		// Use the expected pickup location if available
		if (location.lat != null && location.lng != null && location.kind == EnumLocationKind.EXPECTED_PICKUP) {
			mGrayedOutLocation = new LatLng(location.lat.floatValue(), location.lng.floatValue());
		} else {
			// Fallback: Try get device location
			android.location.Location deviceLocation = LocationManagerHelper.requestLastKnownLocation(getContext());
			// Extra fallback if device location is not found: Show the default map bound
			if (deviceLocation != null) {
				mGrayedOutLocation = new LatLng(deviceLocation.getLatitude(), deviceLocation.getLongitude());
			} else {
				mGrayedOutBound = MapHelper.getDefaultMapBound(getContext());
			}
		}
	}

	/**
	 * Show parking spot label and location
	 */
	private void setParkingLocationMode(Location location, View rootView, boolean isCarLocation) {
		// Needs a centre; without one, nothing is shown and mParkingSpotLocation stays null.
		if (location.centerLat == null || location.centerLng == null) return;

		setMapTitle(getString(R.string.common_parking_spot), rootView);

		StringBuilder locationText = new StringBuilder();

		if (!TextUtils.isEmpty(location.name)) {
			locationText.append(location.name);
		}
		locationText.append(locationText.length() > 0 ? "\n" : "");
		locationText.append(PrintHelper.getAddressString(location));

		// The radius is written only when no polygon will be drawn; Math.round gives e.g. 49.6 →
		// "50m" on its own line after the address.
		if (location.radius != null && (mBooking == null || mBooking.car == null || mBooking.car.location == null || mBooking.car.location.polygon == null || (mBooking.car.location.polygon.isEmpty()))) {
			locationText.append(String.format(Locale.getDefault(), "\n%s: %dm", getString(R.string.common_radius), Math.round(location.radius.floatValue())));
		}

		// Show the entered parking hint, if available
		if (mBooking.car != null && !TextUtils.isEmpty(mBooking.car.currentParkingHint)) {
			// The parking hint is set apart from the address by a blank line.
			locationText.append(locationText.length() > 0 ? "\n\n" : "");
			locationText.append(getString(R.string.end_booking_entered_parking_number_text, mBooking.car.currentParkingHint));
		}

		setMapLabel(locationText.toString(), rootView);

		TextView mapDescription = rootView.findViewById(R.id.pickup_location_description);
		// The parking additional info appears only for a plain parking spot before the booking
		// runs.
		if (isCarLocation || BookingHelper.isRunning(mBooking)) {
			mapDescription.setVisibility(View.GONE);
		} else {
			setMapAdditionalInfo(getString(R.string.create_booking_map_parking_additional_info_text), rootView);
		}

		// updateMap draws a circle from these two values when the car location has no polygon.
		mParkingSpotLocation = new LatLng(location.centerLat.floatValue(), location.centerLng.floatValue());
		mRadius = location.radius;
	}

	/**
	 * Update the Map Title Bottom Constraint
	 *
	 * @param showMapTitle if show map title
	 * @param rootView     root view
	 */
	private void updateMapTitleBottomConstraint(boolean showMapTitle, View rootView) {
		ConstraintLayout constraintLayout = rootView.findViewById(R.id.layout_location);
		ConstraintSet constraintSet = new ConstraintSet();
		constraintSet.clone(constraintLayout);
		if (showMapTitle) {
			constraintSet.connect(R.id.location, ConstraintSet.BOTTOM, R.id.image_location_frame, ConstraintSet.BOTTOM);
		} else {
			constraintSet.clear(R.id.location, ConstraintSet.BOTTOM);
		}
		constraintSet.applyTo(constraintLayout);
	}

	/**
	 * Set a title for the map section
	 */
	private void setMapTitle(String title, View rootView) {
		// Writes the location card's title; callers may overwrite it later in the same pass.
		TextView mapTitle = rootView.findViewById(R.id.location);
		mapTitle.setText(title);
	}

	/**
	 * Set a label for the map section
	 */
	private void setMapLabel(String title, View rootView) {
		// Showing a label always unpins the title's bottom so both lines fit.
		TextView mapLabel = rootView.findViewById(R.id.location_status);
		mapLabel.setText(title);
		mapLabel.setVisibility(View.VISIBLE);
		updateMapTitleBottomConstraint(false, rootView);
	}

	/**
	 * Set additional info for the map section
	 */
	private void setMapAdditionalInfo(String info, View rootView) {
		// Callers that want no description hide the view themselves instead of calling this with
		// empty text.
		TextView mapDescription = rootView.findViewById(R.id.pickup_location_description);
		mapDescription.setText(info);
		mapDescription.setVisibility(View.VISIBLE);
	}

	/**
	 * Joins the specifications into one line of "✓ title" items separated by four spaces. Spaces
	 * inside each item become non-breaking, so text wraps only between items, e.g. "✓ A B    ✓ C"
	 * can break before "✓ C" but never between A and B.
	 */
	private void handleCarSpecificationsLayout(View rootView, Car car)
	{
		Context context = getContext();
		if (context == null || car == null) return;

		ArrayList<CarFeaturesHelper.CarSpecification> characteristics = CarFeaturesHelper.getCarSpecificationsList(context, car);

		// Assigned before the size check because handleVehicleRelatedInfoLayout reads its
		// visibility.
		mCarSpecificationsLayout = rootView.findViewById(R.id.specifications_layout);

		if (characteristics.size() > 0)
		{
			mCarSpecificationsLayout.setVisibility(View.VISIBLE);

			StringBuilder text = new StringBuilder();
			TextView carSpecifications = rootView.findViewById(R.id.specifications_text);
			for (CarFeaturesHelper.CarSpecification characteristic : characteristics)
			{
				if (text.length() > 0) {
					text.append("    ");
				}
				text.append(PrintHelper.replaceSpaceWithNonBreakableSpace(String.format(Locale.getDefault(),"\u2713 %s", characteristic.title)));
			}

			carSpecifications.setText(text.toString());
		}
		else
		{
			mCarSpecificationsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Handle the UI for vehicle features
	 * @param rootView booking fragment view
	 * @param car current car information
	 */
	private void handleCarFeaturesLayout(View rootView, Car car) {
		// car is non-null here because handleVehicleRelatedInfoLayout returns early without a car.
		if (getContext() == null) return;

		mCarFeaturesLayout = rootView.findViewById(R.id.features_layout);
		if (car.carFeatures != null && car.carFeatures.size() > 0) {
			mCarFeaturesLayout.setVisibility(View.VISIBLE);
			handleVehicleFeaturesHighlight(rootView, car.carFeatures);

			// The tap reads the booking's car when tapped, copies the features into an ArrayList
			// for the extra, and opens the list sliding in from the right.
			rootView.findViewById(R.id.vehicle_features_layout).setOnClickListener(view -> {
				if (mBooking.car == null || mBooking.car.carFeatures == null) {
					return;
				}

				Intent intent = new Intent(getContext(), CarFeaturesActivity.class);
				intent.putExtra("ARGUMENT_CAR_FEATURES", new ArrayList<>(mBooking.car.carFeatures));
				BaseActivity activity = (BaseActivity)getActivity();
				if (activity != null)
				{
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
				}
			});
		} else {
			mCarFeaturesLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Choose which all car features should be shown
	 */
	private void handleVehicleFeaturesHighlight(View rootView, List<CarFeature> carFeatures) {
		// Update Title
		TextView carFeaturesTitle = rootView.findViewById(R.id.car_features_title);
		carFeaturesTitle.setText(getString(R.string.pre_booking_car_features_text, carFeatures.size()));
		carFeaturesTitle.setVisibility(carFeatures.size() > 1 ? View.VISIBLE : View.GONE);

		// Show Car features highlights
		int maxVisibleHighlights = CarFeaturesHelper.getNumberOfVisibleCarFeatureHighlights(getContext());
		for (CarFeature carFeature : carFeatures) {
			// Only show the allowed number of highlights
			if (carFeatures.indexOf(carFeature) == maxVisibleHighlights) {
				return;
			}
			showCarFeatureHighlight(rootView, carFeature, carFeatures.indexOf(carFeature));
		}
	}

	/**
	 * Show a vehicle feature in the highlights
	 *
	 * @param rootView
	 * @param carFeature
	 * @param index
	 */
	private void showCarFeatureHighlight(View rootView, CarFeature carFeature, int index) {
		// Only turns slots on; a slot not reached keeps its previous visibility, and indexes above
		// 2 are ignored.
		switch (index) {
			case 0:
				TextView featureOneTitle = rootView.findViewById(R.id.feature_one_title);
				featureOneTitle.setText(carFeature.name);
				ImageView featureOneImage = rootView.findViewById(R.id.feature_one_image);
				setCarFeatureIcon(carFeature.icon, featureOneImage);
				rootView.findViewById(R.id.feature_one).setVisibility(View.VISIBLE);
				break;
			case 1:
				TextView featureTwoTitle = rootView.findViewById(R.id.feature_two_title);
				featureTwoTitle.setText(carFeature.name);
				ImageView featureTwoImage = rootView.findViewById(R.id.feature_two_image);
				setCarFeatureIcon(carFeature.icon, featureTwoImage);
				rootView.findViewById(R.id.feature_two).setVisibility(View.VISIBLE);
				break;
			case 2:
				TextView featureThreeTitle = rootView.findViewById(R.id.feature_three_title);
				featureThreeTitle.setText(carFeature.name);
				ImageView featureThreeImage = rootView.findViewById(R.id.feature_three_image);
				setCarFeatureIcon(carFeature.icon, featureThreeImage);
				rootView.findViewById(R.id.feature_three).setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Set the car feature icon
	 */
	private void setCarFeatureIcon(Image image, ImageView imageView) {
		// Without an icon URL, the image view keeps whatever it showed before.
		if (image == null || image.mediumUrl == null || imageView == null) {
			return; // No icon available
		}

		// The check drawable is PrintHelper's fallback image for this load.
		PrintHelper.picture(getContext(), image.mediumUrl, imageView, R.drawable.ic_check_white, false);
	}

	/**
	 * The tap builds the sorted insurance list at click time and passes the title on screen and
	 * the car's minimum age; the age check is always marked as fulfilled.
	 */
	private void handleCarInsurancesLayout(View rootView, Car car)
	{
		Context context = getContext();
		if (context == null) return;

		mCarInsurancesLayout = rootView.findViewById(R.id.insurance_layout);
		TextView insuranceTitle = rootView.findViewById(R.id.insurance_title);
		mCarInsurancesLayout.setOnClickListener(v -> {
			ArrayList<CarHelper.ComparableInsurance> insurances = CarHelper.getSortedInsurancesList(context, car.insurances);
			if (insurances != null) {
				Intent intent = new Intent(context, InsuranceDetailsActivity.class);
				intent.putParcelableArrayListExtra("ARGUMENT_INSURANCES_LIST", insurances);
				intent.putExtra("ARGUMENT_IS_MINIMUM_AGE_FULFILLED", true);
				intent.putExtra("ARGUMENT_REQUIRED_MINIMUM_AGE", car.minimumAgeInsuranceRequirement);
				intent.putExtra("ARGUMENT_INSURANCE_TITLE", insuranceTitle.getText());
				BaseActivity activity = (BaseActivity)getActivity();
				if (activity != null)
				{
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
				}
			}
		});
		// The title says basic coverage unless any insurance is fully comprehensive; a later basic
		// entry never resets it, since only the comprehensive case writes again.
		if (car.insurances != null && car.insurances.size() > 0)
		{
			insuranceTitle.setText(getString(R.string.insurance_summary_basic_coverage));
			for (Insurance insurance : car.insurances) {
				if (insurance.kind == EnumInsuranceKind.FULLY_COMPREHENSIVE) {
					insuranceTitle.setText(getString(R.string.insurance_summary_full_coverage));
				}
			}

			mCarInsurancesLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			mCarInsurancesLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * A car without fuel data hides the fuel card and the calendar separator above it.
	 * mSaveCalendarLayout must already be set, which updateUI does before handleCarInfoLayout.
	 */
	private void handleFuelStatusLayout(View rootView)
	{
		if (getContext() == null || mBooking.car == null) return;

		if (mBooking.car.fuel == null) {
			mFuelStatusLayout.setVisibility(View.GONE);
			mSaveCalendarLayout.findViewById(R.id.calendar_bottom_separator).setVisibility(View.GONE);
		} else {
			mFuelStatusLayout.setVisibility(View.VISIBLE);
			mSaveCalendarLayout.findViewById(R.id.calendar_bottom_separator).setVisibility(View.VISIBLE);
		}

		TextView fuelStatusTitle = rootView.findViewById(R.id.fuel_status);
		fuelStatusTitle.setText(PrintHelper.getFuelStatusTitle(getContext(), mBooking.car.fuelType));

		ImageView fuelTypeImage = rootView.findViewById(R.id.image_fuel);
		// The icon depends on the fuel type and on whether EV charging is currently ON.
		fuelTypeImage.setImageDrawable(PrintHelper.getFuelTypeDrawable(getContext(), mBooking.car.fuelType, false, mBooking.car.evCharging == EnumOnOffState.ON));

		ImageView includedFuelCard = rootView.findViewById(R.id.included_card);

		// A null hasFuelChargeCard counts as no card.
		if (mBooking.car.hasFuelChargeCard != null && mBooking.car.hasFuelChargeCard)
		{
			PrintHelper.setIncludedFuelCardIcon(getContext(), mBooking.car.fuelType, includedFuelCard, true);
			includedFuelCard.setVisibility(View.VISIBLE);
		}
		else
		{
			includedFuelCard.setVisibility(View.GONE);
		}

		mRefuelButton = rootView.findViewById(R.id.refuel_button);

		// Fuel cards are read once at binding time. A tap with several cards opens the selection,
		// with one card shows that card, and with none shows generic card information with no slot
		// or booking id.
		final List<RfidSlot> allCards = CarHelper.getFuelCards(mBooking.car);

		mFuelStatusLayout.setOnClickListener(v -> {
			if (allCards.size() > 1) {
				showOnboardCardsSelectionView(allCards);
			} else if (allCards.size() == 1) {
				showCardInformation(allCards.get(0));
			} else {
				OnBoardCardsHelper.showCardInformation(getActivity(), null, null, mBooking.car,
						null, false, false);
			}
		});
	}

	/**
	 * Running bookings get the refuel title for the car's fuel type and all other states the
	 * fuel-status info title. Without a context or car, a fixed string is used.
	 */
	private void changeRefuelButtonTitle(EnumBookingState state) {
		if (getContext() != null && mBooking.car != null) {
			if (state == EnumBookingState.RUNNING) {
				mRefuelButton.setText(PrintHelper.getRefuelTitle(getContext(), mBooking.car.fuelType));
			} else {
				mRefuelButton.setText(PrintHelper.getFuelStatusInfoButtonTitle(getContext(), mBooking.car.fuelType));
			}
		} else {
			mRefuelButton.setText(R.string.booking_refuel_info_button);
		}
	}

	//region Message
	public void showMessage(String title, String message) {
		mMessageLayout.setVisibility(View.VISIBLE);
		TextView titleTextView = mMessageLayout.findViewById(R.id.title);
		if (!TextUtils.isEmpty(title)) {
			titleTextView.setText(title);
			titleTextView.setVisibility(View.VISIBLE);
		} else {
			titleTextView.setVisibility(View.GONE);
		}

		TextView messageTextView = mMessageLayout.findViewById(R.id.message);
		if (!TextUtils.isEmpty(message)) {
			messageTextView.setText(message);
			messageTextView.setVisibility(View.VISIBLE);
		} else {
			messageTextView.setVisibility(View.GONE);
		}

		// Modify UI only if the booking is finished already
		if (BookingHelper.isFinished(mBooking.state)) {
			View closeMeButton = mMessageLayout.findViewById(R.id.close);
			closeMeButton.setVisibility(View.GONE);
			messageTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			titleTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		}
	}

	/**
	 * Hides the message until the next updateUI or showMessage call shows it again.
	 */
	private void closeMessage()
	{
		mMessageLayout.setVisibility(View.GONE);
	}
	//endregion

	private void handleBookingDetailsLayout(View rootView) {
		// Booking Details
		boolean hasCostCenter = mBooking.costCenter != null;
		TextView costCenter = rootView.findViewById(R.id.cost_center);
		if (hasCostCenter) {
			costCenter.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.booking_cost_center_label), mBooking.costCenter.name));
		}
		costCenter.setVisibility(hasCostCenter ? View.VISIBLE : View.GONE);
		boolean hasCustomerReference = mBooking.customerReference != null;
		TextView customerReference = rootView.findViewById(R.id.customer_reference);
		customerReference.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.booking_customer_reference_label), mBooking.customerReference));
		customerReference.setVisibility(hasCustomerReference ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.layout_booking_details).setVisibility(mBooking.isPrivate == null || mBooking.isPrivate || (!hasCostCenter && !hasCustomerReference) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Show the layout with all booked extras (if any)
	 *
	 * @param rootView
	 */
	private void handleBookedExtrasLayout(View rootView) {
		// Get recyclerView if it was already initialized
		mBookedExtrasLayout = rootView.findViewById(R.id.layout_booked_extras);
		RecyclerView recyclerView = mBookedExtrasLayout.findViewById(R.id.booked_extras_recycler_view);
		BookableExtrasAdapter adapter = recyclerView.getAdapter() instanceof BookableExtrasAdapter ? (BookableExtrasAdapter) recyclerView.getAdapter() : null;
		// Otherwise initialize recyclerView
		if (adapter == null) {
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
			recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));
			recyclerView.setLayoutManager(linearLayoutManager);
			adapter = new BookableExtrasAdapter(false, true, this);
			recyclerView.setAdapter(adapter);
		}

		// Modify UI
		mBookedExtrasLayout.setVisibility(mBooking.bookedExtras != null && mBooking.bookedExtras.size() > 0 ? View.VISIBLE : View.GONE);
		adapter.setEntries(mBooking.bookedExtras);
		if (getContext() != null) {
			adapter.reload(getContext(), false);
		}
	}

	/**
	 * Shows the full text of an extra in a dialog; nothing happens if the name or description is
	 * missing.
	 */
	@Override
	public void onTruncatedBookableExtraDescriptionClicked(BookableExtra bookableExtra) {
		String title = bookableExtra.name;
		String message = bookableExtra.description;
		if (title != null && message != null) {
			AcknowledgementHelper.showAlertDialog(getActivity(), title, message);
		}
	}

	//region BookingPricing
	private void handlePricingLayout(View rootView) {
		View layoutCosts = rootView.findViewById(R.id.layout_running_costs);
		View layoutFinalCosts = rootView.findViewById(R.id.layout_final_costs);
		View layoutLoadingCosts = rootView.findViewById(R.id.layout_loading_costs);
		View pricingLayoutSeparator = rootView.findViewById(R.id.price_layout_separator);

		//Handle no pricing information
		if (mBooking.pricing == null || mBooking.pricing.totalToPay == null || mBooking.pricing.toPayPerKm == null) {
			layoutCosts.setVisibility(View.GONE);
			layoutFinalCosts.setVisibility(View.GONE);
			pricingLayoutSeparator.setVisibility(View.GONE);
			if (BookingHelper.isFinished(mBooking.state) && (mDriversLogsLayout != null && mDriversLogsLayout.getVisibility() == View.GONE)) {
				rootView.findViewById(R.id.distance_driven_separator).setVisibility(View.GONE);
			}
			return;
		}

		//Handle final pricing
		if (BookingHelper.isFinished(mBooking.state))
		{
			FragmentActivity activity = getActivity();
			//Show loading indicator until final pricing is set
			if (activity instanceof BookingActivity && !((BookingActivity) activity).isFinalPricingSet()) {
				layoutCosts.setVisibility(View.GONE);
				layoutLoadingCosts.setVisibility(View.VISIBLE);
				return;
			}

			//Update all cost slots
			List<PricingSlot> slots = new ArrayList<>();

			//Show base fee only if there is one
			if (mBooking.pricing.baseFee != null && mBooking.pricing.baseFee.cents != null && mBooking.pricing.baseFee.cents > 0) {
				PricingSlot baseFeeSlot = new PricingSlot();
				baseFeeSlot.title = getString(R.string.tariff_slot_base_fee);
				baseFeeSlot.toPayPerUnit = mBooking.pricing.baseFee;
				baseFeeSlot.kmIncludedPerUnit = 0;
				slots.add(baseFeeSlot);
			}

			//Show applied slots like base rate or time
			if (mBooking.pricing.details != null) {
				// Detail slots are listed only when used and charged, e.g. count 3 at 500 cents is
				// kept, while count 0 or a zero unit price is dropped.
				for (PricingSlot slot : mBooking.pricing.details) {
					if (slot.count != null && slot.count != 0 && slot.toPayPerUnit != null && slot.toPayPerUnit.cents != null && slot.toPayPerUnit.cents > 0) {
						slots.add(slot);
					}
				}
			}

			//Setup recyclerview
			if (mFinalCostsRecyclerView == null) {
				mFinalCostsRecyclerView = rootView.findViewById(R.id.recycler_view);
				mFinalCostsRecyclerView.setItemAnimator(new DefaultItemAnimator());
				LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
				mFinalCostsRecyclerView.addItemDecoration(new DividerItemDecoration(mFinalCostsRecyclerView.getContext(), linearLayoutManager.getOrientation()));
				mFinalCostsRecyclerView.setLayoutManager(linearLayoutManager);
			}

			// A new adapter is set each time so the list always reflects the slots built above.
			PricingSlotsAdapter adapter = new PricingSlotsAdapter();
			mFinalCostsRecyclerView.setAdapter(adapter);
			adapter.setEntries(slots);
			if (getContext() != null) {
				adapter.reload(getContext(), false);
			}

			//More km very special, set initially
			((TextView) rootView.findViewById(R.id.more_km_subtitle)).setText(String.format(Locale.getDefault(), "%d %s", mBooking.pricing.kmToCharge, getString(R.string.pricing_kilometer_short_label)));
			((TextView) rootView.findViewById(R.id.more_km_price)).setText(String.format(Locale.getDefault(), "%s %s", mBooking.pricing.toPayPerKm.formatted, getString(R.string.pricing_per_km_label)));

			//Only show extra km slot if there were any
			if (mBooking.pricing.kmCharge != null && mBooking.pricing.kmCharge.cents != null && mBooking.pricing.kmCharge.cents > 0)
			{
				((TextView) rootView.findViewById(R.id.more_km)).setText(mBooking.pricing.kmCharge.formatted);
			} else {
				rootView.findViewById(R.id.layout_more_km).setVisibility(View.GONE);
			}

			//Coupon
			if (mBooking.pricing.coupon != null && mBooking.pricing.coupon.value != null && mBooking.pricing.coupon.value.cents != null && mBooking.pricing.coupon.value.cents > 0) {
				//Show code if there with value, if not don't show it
				if (mBooking.pricing.coupon.code != null) {
					TextView couponCodeTextView = rootView.findViewById(R.id.coupon_code);
					couponCodeTextView.setText(getString(R.string.booking_coupon_redeemed_code, mBooking.pricing.coupon.code));
					couponCodeTextView.setVisibility(View.VISIBLE);
				}

				//Redeemed Value
				TextView couponValueTextView = rootView.findViewById(R.id.coupon_value);
				couponValueTextView.setText(getString(R.string.booking_coupon_redeemed_value, mBooking.pricing.coupon.value.formatted));
				couponValueTextView.setVisibility(View.VISIBLE);

				//Coupon Leftover
				if (mBooking.pricing.coupon.leftoverValue != null) {
					TextView restValueView = rootView.findViewById(R.id.coupon_rest_value);
					restValueView.setText(getString(R.string.booking_coupon_redeemed_rest_value, mBooking.pricing.coupon.leftoverValue.formatted));
					restValueView.setVisibility(View.VISIBLE);
				}

				//Valid until
				if (mBooking.pricing.coupon.validUntil != null) {
					TextView validUntilTextView = rootView.findViewById(R.id.coupon_valid_until);
					validUntilTextView.setText(getString(R.string.booking_coupon_redeemed_valid_until, PrintHelper.getDateString(mBooking.pricing.coupon.validUntil)));
					validUntilTextView.setVisibility(View.VISIBLE);
				}

				//Applied Value
				((TextView) rootView.findViewById(R.id.coupon_applied_value)).setText(String.format(Locale.getDefault(),"- %s", mBooking.pricing.coupon.value.formatted));
			} else {
				//Don't show the coupon section if it should be zero
				rootView.findViewById(R.id.layout_coupon).setVisibility(View.GONE);
			}

			//Minimum Value
			if (mBooking.pricing.minimalValueAdjustmentCharge != null && mBooking.pricing.minimalValueAdjustmentCharge.cents != null && mBooking.pricing.minimalValueAdjustmentCharge.cents > 0) {
				rootView.findViewById(R.id.layout_minimum_charge).setVisibility(View.VISIBLE);
				((TextView) rootView.findViewById(R.id.minimum_charge_applied_value)).setText(String.format(Locale.getDefault(),"+ %s", mBooking.pricing.minimalValueAdjustmentCharge.formatted));
			} else {
				//Don't show the minimum charge section if it should be zero
				rootView.findViewById(R.id.layout_minimum_charge).setVisibility(View.GONE);
			}

			//(Corrected) Sum
			((TextView) rootView.findViewById(R.id.sum)).setText(mBooking.pricing.totalToPay.formatted);

			layoutCosts.setVisibility(View.GONE);
			layoutLoadingCosts.setVisibility(View.GONE);
			layoutFinalCosts.setVisibility(View.VISIBLE);

			// Without a visible drivers log below, the separator under the distance section is
			// dropped.
			if (mDriversLogsLayout != null && mDriversLogsLayout.getVisibility() == View.GONE) {
				rootView.findViewById(R.id.distance_driven_separator).setVisibility(View.GONE);
			}
		}
		//Handle running pricing
		else {
			// Builds "label: total, N km inkl.*" with N from PrintHelper.getIncludedKm, e.g. total
			// "12,00" and 100 km gives "label: 12,00, 100 km inkl.*". The asterisk points to the
			// footnote set below.
			TextView expectedCosts = rootView.findViewById(R.id.expected_costs_title);
			TextView expectedCostsMoreKmTitle = rootView.findViewById(R.id.more_km_costs_title);
			expectedCostsMoreKmTitle.setVisibility(View.VISIBLE);

			//Create pricing string for general overview
			String expectedCostsMessage = String.format(Locale.getDefault(), "%s: %s, %d km inkl.*", getString(R.string.booking_expected_costs_label), mBooking.pricing.totalToPay.formatted, PrintHelper.getIncludedKm(mBooking.pricing));

			// A null or zero price per km means unlimited km: the message names unlimited km and
			// the extra-km line is hidden.
			if (mBooking.pricing.toPayPerKm.cents == null || mBooking.pricing.toPayPerKm.cents == 0)
			{
				//Case of unlimited km
				expectedCostsMessage = String.format(Locale.getDefault(), "%s: %s, %s.*", getString(R.string.booking_expected_costs_label), mBooking.pricing.totalToPay.formatted, getString(R.string.pricing_unlimited_km));
				expectedCostsMoreKmTitle.setVisibility(View.GONE);
			}
			expectedCosts.setText(expectedCostsMessage);

			//Sub information about more km price
			expectedCostsMoreKmTitle.setText(String.format(Locale.getDefault(), "%s: %s",getString(R.string.pricing_more_km_slot_label), mBooking.pricing.toPayPerKm.formatted));

			//Coupon
			if (mBooking.pricing.coupon != null) {
				//Code
				if (mBooking.pricing.coupon.code != null) {
					TextView runningCouponCodeTextView = rootView.findViewById(R.id.running_coupon_title);
					runningCouponCodeTextView.setText(getString(R.string.booking_coupon_redeemed_code, mBooking.pricing.coupon.code));
					runningCouponCodeTextView.setVisibility(View.VISIBLE);
				}

				//Redeemed Value
				if (mBooking.pricing.coupon.value != null) {
					TextView runningCouponValueView = rootView.findViewById(R.id.running_coupon_value_title);
					runningCouponValueView.setText(getString(R.string.booking_coupon_redeemed_value, mBooking.pricing.coupon.value.formatted));
					runningCouponValueView.setVisibility(View.VISIBLE);
				}

				//Coupon Leftover
				if (mBooking.pricing.coupon.leftoverValue != null) {
					TextView runningRestValueView = rootView.findViewById(R.id.running_coupon_rest_value_title);
					runningRestValueView.setText(getString(R.string.booking_coupon_redeemed_rest_value, mBooking.pricing.coupon.leftoverValue.formatted));
					runningRestValueView.setVisibility(View.VISIBLE);
				}

				//Valid until
				if (mBooking.pricing.coupon.validUntil != null) {
					TextView validUntilCouponView = rootView.findViewById(R.id.running_coupon_valid_until_title);
					validUntilCouponView.setText(getString(R.string.booking_coupon_redeemed_valid_until, PrintHelper.getDateString(mBooking.pricing.coupon.validUntil)));
					validUntilCouponView.setVisibility(View.VISIBLE);
				}
			}


			layoutCosts.setVisibility(View.VISIBLE);
			layoutFinalCosts.setVisibility(View.GONE);

			//Create footnote for intro message
			TextView footNote = rootView.findViewById(R.id.costs_footnote);
			// Private bookings get the private disclaimer. Other bookings get the commercial one
			// with the selected team's name, and without a selected team the footnote is left
			// unchanged.
			if (mBooking.isPrivate != null && mBooking.isPrivate) {
				String footnote = String.format(Locale.getDefault(),"*%s", getString(R.string.booking_costs_private_disclaimer_text));
				footNote.setText(footnote);
			} else {
				Team team = Api.getInstance().getSelectedTeam();
				if (team != null) {
					String footNoteText = String.format(Locale.getDefault(),"*%s", getString(R.string.booking_costs_commercial_disclaimer_text, team.name));
					footNote.setText(footNoteText);
				}
			}
		}
	}
	//endregion

	private void handleVehicleRelatedInfoLayout(View rootView)
	{
		if (mBooking.car == null) return;

		//RFID Cards
		final boolean bookingIsRunning = BookingHelper.isRunning(mBooking);
		mCard1 = rootView.findViewById(R.id.card1);
		mCard2 = rootView.findViewById(R.id.card2);

		View card1Layout = rootView.findViewById(R.id.card1_layout);
		View card2Layout = rootView.findViewById(R.id.card2_layout);

		// The taps read the slots from the booking's car when tapped, not when bound.
		card1Layout.setOnClickListener(v -> showCardInformation(mBooking.car.rfidSlot1));
		card2Layout.setOnClickListener(v -> showCardInformation(mBooking.car.rfidSlot2));

		card1Layout.setVisibility(View.GONE);
		card2Layout.setVisibility(View.GONE);

		// A slot shows only when it holds a card and the booking is running; the label text is set
		// whenever a card is present.
		if (mBooking.car.rfidSlot1 != null && mBooking.car.rfidSlot1.kind != EnumRfidSlotKind.NO_CARD)
		{
			card1Layout.setVisibility(bookingIsRunning ? View.VISIBLE : View.GONE);

			mCard1.setText(PrintHelper.cardName(getContext(), mBooking.car.rfidSlot1));
		}
		if (mBooking.car.rfidSlot2 != null && mBooking.car.rfidSlot2.kind != EnumRfidSlotKind.NO_CARD)
		{
			card2Layout.setVisibility(bookingIsRunning ? View.VISIBLE : View.GONE);

			mCard2.setText(PrintHelper.cardName(getContext(), mBooking.car.rfidSlot2));
		}

		//Car Specifications | Car Features | Car Insurances
		handleCarSpecificationsLayout(rootView, mBooking.car);
		handleCarFeaturesLayout(rootView, mBooking.car);
		handleCarInsurancesLayout(rootView, mBooking.car);

		//Attachments
		boolean attachmentsViewVisible = mBooking.car.legalDocuments != null && mBooking.car.legalDocuments.size() > 0;

		View attachments = rootView.findViewById(R.id.attachments_layout);
		attachments.setVisibility(attachmentsViewVisible ? View.VISIBLE : View.GONE);
		if (attachmentsViewVisible) {
			// The tap merges legal documents and insurance attachments into one list for the
			// documents screen.
			attachments.setOnClickListener(view -> {
				ArrayList<Attachment> allAttachments = CarHelper.getAttachmentsList(getContext(), mBooking.car.legalDocuments, mBooking.car.insurances);
				Intent intent = new Intent(getContext(), LegalDocumentsActivity.class);
				intent.putParcelableArrayListExtra("ARGUMENT_LEGAL_DOCUMENTS", allAttachments);
				BaseActivity activity = (BaseActivity)getActivity();
				if (activity != null)
				{
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
				}
			});
		}

		//Submit a problem
		View submitProblemLayout = rootView.findViewById(R.id.submit_problem_layout);
		submitProblemLayout.setOnClickListener(view -> {
			Intent intent = new Intent(getContext(), SubmitProblemActivity.class);
			// The problem screen is told the scope is a booking and which booking id.
			intent.putExtra("ARGUMENT_SCOPE", "booking");
			intent.putExtra("ARGUMENT_BOOKING_ID", mBooking.id);
			BaseActivity activity = (BaseActivity)getActivity();
			if (activity != null)
			{
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
			}
		});
		submitProblemLayout.setVisibility(bookingIsRunning ? View.VISIBLE : View.GONE);

		mVehicleRelatedInfoLayout = rootView.findViewById(R.id.layout_vehicle_related);
		//Set title for vehicle related information screen
		FragmentActivity activity = getActivity();
		if (activity != null) {
			TextView titleTextView = rootView.findViewById(R.id.vehicle_related_title);
			titleTextView.setText(CustomTextProvider.bookingVehicleRelatedInfoTitle(activity,
					mBooking.car != null ? mBooking.car.vehicleType : EnumVehicleType.CAR));
		}
		mVehicleRelatedInfoSeparator = rootView.findViewById(R.id.vehicle_related_layout_separator);
		// The container is shown if any card slot, specifications, features, insurances or
		// attachments are visible, and its separator follows.
		mVehicleRelatedInfoLayout.setVisibility(card1Layout.getVisibility() == View.VISIBLE || card2Layout.getVisibility() == View.VISIBLE || mCarSpecificationsLayout.getVisibility() == View.VISIBLE || mCarFeaturesLayout.getVisibility() == View.VISIBLE || mCarInsurancesLayout.getVisibility() == View.VISIBLE || attachments.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
		mVehicleRelatedInfoSeparator.setVisibility(mVehicleRelatedInfoLayout.getVisibility());
	}

	/**
	 * Damage reporting is left to the host activity and does nothing under any other host.
	 */
	private void openReportDamages() {
		FragmentActivity activity = getActivity();
		if (activity instanceof BookingActivity) {
			((BookingActivity) activity).openReportDamages();
		}
	}

	/**
	 * Passes the whole booking to the cleanliness screen, which slides in from the right.
	 */
	private void openRateCleanliness() {
		Intent intent = new Intent(getContext(), CleanlinessActivity.class);
		intent.putExtra("ARGUMENT_BOOKING", mBooking);
		BaseActivity activity = (BaseActivity)getActivity();
		if (activity != null)
		{
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
		}
	}

	/**
	 * The badge shows the count of incomplete entries and hides for null or zero.
	 */
	private void refreshDriversLogsBadge() {
		if (mBooking.incompleteDriversLogCount != null && mBooking.incompleteDriversLogCount > 0) {
			mDriversLogsBadgeLayout.setVisibility(View.VISIBLE);
			TextView driversLogsBadge = mDriversLogsBadgeLayout.findViewById(R.id.drivers_log_badge);
			driversLogsBadge.setText(String.format(Locale.getDefault(), "%d", mBooking.incompleteDriversLogCount));
		} else {
			mDriversLogsBadgeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns null when the location or either coordinate is missing, which onUpdateCarState
	 * treats as no new position.
	 */
	private LatLng getPosition(Location location)
	{
		if (location == null || location.lat == null || location.lng == null)
			return null;

		return new LatLng(location.lat.floatValue(), location.lng.floatValue());
	}

	/**
	 * Copies into an ArrayList because the parcelable list extra needs one.
	 */
	private void showAllNotifications(List<BookingNotification> bookingNotifications)
	{
		ArrayList<BookingNotification> notificationsList = new ArrayList<>(bookingNotifications);
		Intent intent = new Intent(getContext(), BookingNotificationsActivity.class);
		intent.putParcelableArrayListExtra("ARGUMENT_BOOKING_NOTIFICATIONS", notificationsList);
		BaseActivity activity = (BaseActivity)getActivity();
		if (activity != null)
		{
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
		}
	}

	/**
	 * true extends the end and false the start; nothing happens under a host other than
	 * BookingActivity.
	 */
	private void extendBooking(boolean extendEnd)
	{
		FragmentActivity activity = getActivity();
		if (activity instanceof BookingActivity)
		{
			((BookingActivity) activity).extendBooking(extendEnd);
		}
	}

	/**
	 * Registration is paired with the unregister in onStop, so updates flow only while the
	 * fragment is at least started.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		registerCarConnectionHelper();
		if (mMapView != null) {
			mMapView.onResume();
		}
	}

	/**
	 * The map is paused before the fragment's own pause.
	 */
	@Override
	public void onPause()
	{
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		unregisterCarConnectionHelper();
	}

	/**
	 * Registers only for bookings that are startable or running and only while attached; other
	 * bookings never get live car state.
	 */
	public void registerCarConnectionHelper() {
		if (mBooking != null && (BookingHelper.isStartable(mBooking) || BookingHelper.isRunning(mBooking)) && getContext() != null) {
			VehicleConnectionHelper carConnectionHelper = VehicleConnectionHelper.getInstance(getContext(), mBooking);
			carConnectionHelper.register(getContext(), this, true);
		}
	}

	/**
	 * Unregisters whatever the booking's state, so calling it for a booking that never registered
	 * is expected, as in updateUI's CANCELLED branch.
	 */
	public void unregisterCarConnectionHelper() {
		if (getContext() != null) {
			VehicleConnectionHelper carConnectionHelper = VehicleConnectionHelper.getInstance(getContext(), mBooking);
			carConnectionHelper.unregister(getContext(), this);
		}
	}

	/**
	 * A NullPointerException from the map's teardown is logged and ignored so the fragment's own
	 * destroy still runs.
	 */
	@Override
	public void onDestroy()
	{
		if (mMapView != null) {
			try {
				mMapView.onDestroy();
			} catch (NullPointerException e) {
				Log.e(getClass().getSimpleName(), "Error while attempting MapView.onDestroy(), ignoring exception", e);
			}
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if (mMapView != null) {
			mMapView.onLowMemory();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	/**
	 * Update mileage, fuel, cards and map from the car state
	 *
	 * @param newCarState current car state
	 */
	@Override
	public void onUpdateCarState(CarState newCarState, CarState oldState) {
		if (!isAdded()) return;

		//Hide mileage progress bar
		if (mGotEventAfterBookingFinished) {
			mDistanceDrivenProgress.setVisibility(View.GONE);
		}
		if (BookingHelper.isFinished(mBooking.state)) {
			mGotEventAfterBookingFinished = true;
		}

		//Distance Driven
		float mileageStart = 0F;
		float distanceDriven = 0F;
		if (newCarState.mileage != null) {
			mDistanceDrivenLayout.setVisibility(View.VISIBLE);
			mLatestMileage = newCarState.mileage;
			if (mBooking.startMileage != null) {
				mileageStart = mBooking.startMileage;
				distanceDriven = Math.max(newCarState.mileage - mileageStart, 0);
			}
		} else {
			mDistanceDrivenLayout.setVisibility(View.GONE);
		}

		// The calendar separator is turned on here but never turned off by this method.
		if (mDistanceDrivenLayout.getVisibility() == View.VISIBLE) {
			mSaveCalendarLayout.findViewById(R.id.calendar_bottom_separator).setVisibility(View.VISIBLE);
		}

		//Update mileage title
		mDistanceDriven.setText(PrintHelper.mileage(getContext(), distanceDriven));

		//Fuel State
		if (newCarState.fuel != null && mBooking.car != null)
		{
			mFuelLevel.setText(PrintHelper.fuelLevel(getContext(), newCarState.fuel, mBooking.car.fuelType, false));
			if (mBooking.returnRequirements != null)
			{
				if (mBooking.returnRequirements.mustBeCharging != null && mBooking.returnRequirements.mustBeCharging)
				{
					mFuelReturnRequirement.setText(getString(R.string.booking_charging_return_requirement_enforce_connected));
					mFuelReturnRequirement.setVisibility(View.VISIBLE);
				}
				else if (mBooking.returnRequirements.fuel != null)
				{
					mFuelReturnRequirement.setText(PrintHelper.getFuelReturnRequirementText(getContext(), mBooking.car.fuelType, mBooking.returnRequirements.fuel));
					mFuelReturnRequirement.setVisibility(View.VISIBLE);
				}
			}
			else //null means no returnRequirements are set
			{
				mFuelReturnRequirement.setVisibility(View.GONE);
			}
		}

		// Each label is compared with its previous in or out state; see updateCardLabel.
		if (mBooking.car != null)
		{
			updateCardLabel(mCard1, newCarState.card1, mBooking.car.rfidSlot1);
			updateCardLabel(mCard2, newCarState.card2, mBooking.car.rfidSlot2);
		}

		//Update map
		if (BookingHelper.isRunning(mBooking))
		{
			//Show car icon at last known position after started
			mLocationTitle.setText(getString(R.string.location_kind_last_known));

			LatLng position = getPosition(newCarState.location);
			if (position != null)
			{
				if (!position.equals(mCurrentPosition))
				{
					//Update location
					mCurrentPosition = position;
					// Only the car position is passed, so updateMap removes any parking circle or
					// polygon and centres on the car.
					updateMap(mCurrentPosition, null, null, null, null, getView());
				}
			}
		}
	}

	/**
	 * Draws one mode at a time. A car position gets a reused marker at zoom 16 and removes the
	 * parking shapes. Otherwise the marker goes, and a parking spot is drawn as the car location's
	 * polygon or, failing that, a circle. Grayed-out targets then add the overlay and camera move.
	 */
	public void updateMap(LatLng carLoc, LatLng parkingSpotLoc, Float radius, LatLng grayedOutLoc, LatLngBounds grayedOutBound, View rootView)
	{
		// Before the async map is ready this does nothing; configureMap's callback calls it again
		// once the map exists.
		if (rootView == null || getContext() == null || mGoogleMap == null) return;

		// Returns when there is nothing at all to draw and no polygon on the car location.
		if (carLoc == null && parkingSpotLoc == null && grayedOutLoc == null && grayedOutBound == null &&
				(mBooking == null || mBooking.car == null || mBooking.car.location == null || mBooking.car.location.polygon == null)) return;

		if (carLoc != null) //Show the car's current location
		{
			if (mParkingLocationCircle != null)
			{
				mParkingLocationCircle.remove();
				mParkingLocationCircle = null;
			}
			if (mParkingLocationPolygon != null) {
				mParkingLocationPolygon.remove();
				mParkingLocationPolygon = null;
			}

			if (mLocationMarker == null)
			{
				mLocationMarker = mGoogleMap.addMarker(new MarkerOptions().position(carLoc));

			}
			else
			{
				mLocationMarker.setPosition(carLoc);
			}

			// The marker icon comes from the vehicle type and is set only under a BaseActivity
			// host.
			FragmentActivity activity = getActivity();
			if (activity instanceof BaseActivity) {
				mLocationMarker.setIcon(CustomGraphicsProvider.legacyVehicleMapMarker(activity, mBooking.car != null ? mBooking.car.vehicleType : EnumVehicleType.CAR));
			}

			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(carLoc, 16));
			// A map tap opens the car's position for active bookings and the navigation location
			// otherwise.
			mGoogleMap.setOnMapClickListener(v -> showLocationOnGoogleMaps(BookingHelper.isActive(mBooking) ? carLoc : mNavigationLocation));
		}
		else //We don't have a car's current location, so remove the marker
		{
			if (mLocationMarker != null)
			{
				mLocationMarker.remove();
				mLocationMarker = null;
			}
			// Cleared first so a map without a parking spot has no tap action.
			mGoogleMap.setOnMapClickListener(null);


			if (parkingSpotLoc != null) //Show the parking spot as a circle or polygon
			{
				mGoogleMap.setOnMapClickListener(v -> showLocationOnGoogleMaps(mNavigationLocation));

				// A non-empty polygon on the car location wins over the radius circle.
				if (mBooking.car != null &&
					mBooking.car.location != null &&
					mBooking.car.location.polygon != null &&
					(!mBooking.car.location.polygon.isEmpty()))
				{
					PolygonOptions polygonOptions = new PolygonOptions();
					//Add every point of the polygon
					for (de.torralix.fleetbutler_sdk.models.LatLng poly : mBooking.car.location.polygon) {
						if (poly.lat != null && poly.lng != null) {
							polygonOptions.add(new LatLng(poly.lat.floatValue(), poly.lng.floatValue()));
						}
					}
					polygonOptions
							.strokeWidth(2)
							.strokeColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
							.fillColor(ContextCompat.getColor(getContext(), R.color.twentyAlphaAccentColor));

					// The previous polygon is removed before the new one is added, so only one
					// stays on the map.
					if (mParkingLocationPolygon != null) {
						mParkingLocationPolygon.remove();
					}
					//Draw polygon
					mParkingLocationPolygon = mGoogleMap.addPolygon(polygonOptions);

					//Move map
					int cardsWidth = PrintHelper.dpToPx(PrintHelper.getDisplayWidth(getContext(), true) - 32);
					MapHelper.moveMapToPolygon(getContext(), mParkingLocationPolygon, mGoogleMap, false,
							cardsWidth, PrintHelper.dpToPx(170), PrintHelper.dpToPx(16));
				} else if (radius != null) //Fill circle with radius at location instead of polygon
				{
					CircleOptions circleOptions = new CircleOptions()
							.center(parkingSpotLoc)
							.radius(radius)
							.strokeWidth(2)
							.strokeColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
							.fillColor(ContextCompat.getColor(getContext(), R.color.twentyAlphaAccentColor));

					// The circle is reused across calls; only its centre and radius change.
					if (mParkingLocationCircle == null)
					{
						mParkingLocationCircle = mGoogleMap.addCircle(circleOptions);
					}
					else
					{
						mParkingLocationCircle.setCenter(circleOptions.getCenter());
						mParkingLocationCircle.setRadius(radius);
					}
					// The zoom is derived from the circle's size so the whole radius fits.
					mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(circleOptions.getCenter(),
							MapHelper.getZoomLevelFromCircle(mParkingLocationCircle, true)));
				}
			}
		}

		// Tapping the location card always opens the navigation location, whatever the map shows.
		if (mLocationLayout != null) {
			mLocationLayout.setOnClickListener(v -> showLocationOnGoogleMaps(mNavigationLocation));
		}

		View noLocationAvailableOverlay = getNoLocationAvailableOverlay();
		// The grayed-out state removes the marker and circle, disables map taps and shows the
		// no-location overlay. It zooms to 11 on a point, or fits the bounds into the display
		// width by 200dp with no padding.
		if (grayedOutLoc != null || grayedOutBound != null) //Show the grayed out map if available
		{
			if (mParkingLocationCircle != null)
			{
				mParkingLocationCircle.remove();
				mParkingLocationCircle = null;
			}
			if (mLocationMarker != null)
			{
				mLocationMarker.remove();
				mLocationMarker = null;
			}

			mGoogleMap.setOnMapClickListener(null);

			if (noLocationAvailableOverlay != null) {
				noLocationAvailableOverlay.setVisibility(View.VISIBLE);
			}

			if (grayedOutLoc != null) {
				mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(grayedOutLoc, 11));
			} else {
				Context context = getContext();
				if (context != null) {
					mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(grayedOutBound, PrintHelper.getDisplayWidth(context, false), PrintHelper.dpToPx(200), 0));
				}
			}
		} else {
			// Any state with a real target hides the overlay again.
			if (noLocationAvailableOverlay != null) {
				noLocationAvailableOverlay.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Opens the car's last position when it is known and the booking is active, otherwise the
	 * navigation location, which may be null.
	 */
	public void showCurrentCarLocationOnGoogleMaps() {
		LatLng loc = mCarLocation != null && BookingHelper.isActive(mBooking) ? mCarLocation : mNavigationLocation;
		showLocationOnGoogleMaps(loc);
	}

	/**
	 * Ignored when detached, since an activity is needed to open the external map.
	 */
	private void showLocationOnGoogleMaps(LatLng loc) {
		if (getActivity() == null || !isAdded()) return;

		MapHelper.openGoogleMapsIntent(getActivity(), loc, getString(R.string.location_kind_last_known));
	}

	//Car connection listener
	@Override
	public void onCarConnectionChanged(VehicleConnectionHelper.ConnectionStatus status)
	{
		// Only CONNECTED counts as connected; every other status clears the flag.
		mIsConnectedToCar = status.equals(VehicleConnectionHelper.ConnectionStatus.CONNECTED);
	}

	@Override
	public void onBleActionError(VehicleConnectionHelper.EnumBleActionError enumBleActionError) {

	}

	@Override
	public void onClientAuthenticationError() {

	}

	@Override
	public void onUpdateBikeLockState(VehicleConnectionHelper.BikeLockState bikeLockState) {
		// Not needed here
	}

	@Override
	public void onUpdateBikeLockBatteryState(int batteryState) {
		// Not needed here
	}

	/**
	 * Bold means the card is in its slot, bold italic means it was taken out. The tag holds the
	 * last state, so only an IN→OUT change opens a dialog: the selection when the car has several
	 * cards, otherwise this slot's information. A null inOutState leaves everything unchanged, and
	 * the first update (no tag) only records the state.
	 */
	private void updateCardLabel(TextView cardLabel, EnumInOutState inOutState, RfidSlot rfidSlot)
	{
		if (inOutState == null) return;

		boolean cardIn = inOutState == EnumInOutState.IN;

		cardLabel.setTypeface(null, cardIn ? Typeface.BOLD : Typeface.BOLD_ITALIC);

		if (!cardIn && "IN".equals(cardLabel.getTag()) && mBooking.car != null)
		{
			final List<RfidSlot> allCards = CarHelper.getAllCards(mBooking.car);

			if (allCards.size() > 1) { //If more than one card exists show cards dialog
				showOnboardCardsSelectionView(allCards);
			} else { //Only one card
				showCardInformation(rfidSlot);
			}
		}

		cardLabel.setTag(cardIn ? "IN" : "OUT");
	}

	/**
	 * Running is taken directly from the state here; the dialog also receives the latest mileage
	 * and connection status.
	 */
	private void showOnboardCardsSelectionView(List<RfidSlot> cards) {
		if (mBooking.car == null) {
			return;
		}

		boolean isRunning = mBooking.state != null && mBooking.state == EnumBookingState.RUNNING;
		OnBoardCardsHelper.showOnboardCardsSelectionView(getActivity(), cards, mBooking.id, mBooking.car, mLatestMileage, mIsConnectedToCar, isRunning);
	}

	/**
	 * Does nothing without a car; rfidSlot may be null, which OnBoardCardsHelper receives
	 * unchanged.
	 */
	private void showCardInformation(RfidSlot rfidSlot) {
		if (mBooking.car == null) {
			return;
		}

		boolean isRunning = mBooking.state != null && mBooking.state == EnumBookingState.RUNNING;
		OnBoardCardsHelper.showCardInformation(getActivity(), rfidSlot, mBooking.id, mBooking.car, mLatestMileage, mIsConnectedToCar, isRunning);
	}

	//Getter
	public View getRootView() {
		return mRootView;
	}
}
