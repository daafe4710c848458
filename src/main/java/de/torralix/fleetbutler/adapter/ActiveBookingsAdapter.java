/*
 * Shows the user's active bookings as a paged list of cards. For page 1, loadPage first shows the
 * bookings cached offline, then asks the API for active bookings. In the response it swaps in any
 * cached booking whose car state is newer, saves the result offline, and copies damage data for
 * the most significant booking. It then clears the entries and passes the list to the base
 * adapter's onSuccess. Binding picks the card's date text and button label from the booking state.
 * Each action button click goes to the start or show callback, depending on
 * BookingHelper.isStartable.
 */
package de.torralix.fleetbutler.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.helper.BookingHelper;
import de.torralix.fleetbutler.helper.DamageHelper;
import de.torralix.fleetbutler.helper.DeprecatedDamageHelper;
import de.torralix.fleetbutler.helper.PrintHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.BookingsResponse;
import de.torralix.fleetbutler_sdk.models.EnumBookingScope;

import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Adapter to show active bookings as entries in a list.
 */
public class ActiveBookingsAdapter extends PaginatedAdapter<Booking, ActiveBookingsAdapter.ViewHolder> {

    /**
     * Callbacks for the card's action button. onBookingClicked picks one of the two from
     * BookingHelper.isStartable alone, not from the label shown on the button.
     */
    public interface OnBookingActionButtonClickListener {
        void onStartBookingClicked(Booking booking);

        void onShowBookingClicked(Booking booking);
    }

    /**
     * Card width in pixels. It is written into each holder's layout params the first time that
     * holder is bound.
     */
    private final int mItemWidth;
    /**
     * Header shown above the list. It is hidden along with the empty-state view, and shown once
     * cached bookings are displayed, but only outside the map dashboard.
     */
    private final TextView mTitle;
    /**
     * Chooses the card layout, what goes into title and subtitle, and whether the header is shown.
     */
    private boolean mIsMapDashboard;
    /**
     * Optional. Its refresh indicator is only switched off, in the request's finished callback.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private OnBookingActionButtonClickListener mOnBookingActionButtonClickListener;

    public ActiveBookingsAdapter(int itemWidth, TextView title, boolean isMapDashboard) {
        mItemWidth = itemWidth;
        mTitle = title;
        mIsMapDashboard = isMapDashboard;
    }

    public void setOnBookingActionButtonClickListener(OnBookingActionButtonClickListener listener) {
        mOnBookingActionButtonClickListener = listener;
    }

    @Override
    protected ViewHolder onCreateEntryViewHolder(ViewGroup parent) {
        // The map dashboard and the plain list inflate different layouts. Both must contain the
        // view ids that ViewHolder looks up.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mIsMapDashboard ? R.layout.list_entry_map_based_dashboard_active_booking : R.layout.list_entry_active_booking, parent, false);
        return new ViewHolder(view);
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        mSwipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    protected ViewHolder onCreateLoadingViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_entry_loading, parent, false);
        return new ViewHolder(view);
    }

    @Override
    protected void onBindEntryViewHolder(ViewHolder holder, int position) {
        Booking booking = mEntries.get(position);

        final Context context = holder.image.getContext();

        // Holders are recycled, so the width is applied once per holder and remembered in
        // isSizeSet rather than reset on every bind.
        if (!holder.isSizeSet) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.parentView.getLayoutParams();
            params.width = mItemWidth;
            holder.parentView.setLayoutParams(params);
            holder.isSizeSet = true;
        }

        holder.parentView.setOnClickListener(view -> {
            if (booking == null) return;

            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(view, booking);
            }
        });

        // The label reads "show" when the booking is being finished locally or cannot be started,
        // and "start" otherwise.
        holder.actionButton.setText(BookingHelper.isFinishing(context, booking.id) || !BookingHelper.isStartable(booking) ? R.string.booking_show_booking_button : R.string.booking_start_booking_button);

        // The date text falls through in order: return date first; if not yet started, the pickup
        // date; if that pickup time has already passed, the upcoming title. Being finished locally
        // overrides all of these. For example, a booking not yet started whose from time is one
        // hour ago shows the upcoming title.
        String until = PrintHelper.getReturnDateString(context, booking.until);

        if (BookingHelper.isNotYetStarted(booking)) {
            until = PrintHelper.getPickupDateString(context, booking.from);
            if (booking.from != null && Calendar.getInstance().after(booking.from)) {
                until = context.getString(R.string.upcoming_booking_title);
            }
        }

        // A local finishing marker takes precedence over every date text chosen above.
        if (BookingHelper.isFinishing(context, booking.id)) {
            until = context.getString(R.string.dashboard_is_finishing_booking_title);
        }

        holder.date.setText(until);

        // Image, title and subtitle are only written when the booking has a car.
        if (booking.car != null) {
            if (booking.car.image != null && booking.car.image.url != null) {
                PrintHelper.picture(context, booking.car.image.url, holder.image,
                        0,
                        false);
            } else {
                // Clearing the image keeps a recycled holder from showing the previous booking's
                // car.
                holder.image.setImageDrawable(null);
            }
            // On the map dashboard the license plate becomes the title and the date text is
            // repeated as the subtitle. Elsewhere the card shows the car label and the plate.
            if (mIsMapDashboard) {
                holder.title.setText(booking.car.license);
                holder.subtitle.setText(until);
            } else {
                holder.title.setText(booking.car.label);
                holder.subtitle.setText(booking.car.license);
            }
        }

        holder.actionButton.setOnClickListener(v -> onBookingClicked(booking));
    }

    /**
     * Does nothing when there is no booking or no listener. Otherwise it starts a startable
     * booking and shows any other booking.
     */
    private void onBookingClicked(Booking booking) {
        if (booking == null || mOnBookingActionButtonClickListener == null) return;

        if (BookingHelper.isStartable(booking)) {
            mOnBookingActionButtonClickListener.onStartBookingClicked(booking);
        } else {
            mOnBookingActionButtonClickListener.onShowBookingClicked(booking);
        }
    }

    @Override
    protected void onAfterEmptyState(View vEmptyState) {
        if (vEmptyState.getVisibility() == View.VISIBLE) {
            vEmptyState.setVisibility(View.GONE);
            mTitle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void loadPage(Context context, int page) {
        // On the first page the cached bookings are shown right away, so the list is not empty
        // while the request runs.
        if (page == 1) {
            showActiveOfflineBookings(context);
        }

        final Api.ParamsForGetBookingsBuilder args = new Api.ParamsForGetBookingsBuilder();
        // Asks for active bookings across teams, one page at a time.
        args.setScope(EnumBookingScope.ACTIVE);
        args.setIgnoreTeamScope(true);
        args.setPage(page);

        Api.getInstance().getBookings(context, args, new Callback<BookingsResponse>() {
            @Override
            public void success(BookingsResponse response) {
                // Merging and caching happen only for page 1. Later pages are passed on unchanged.
                if (page == 1) {
                    // Replace remote bookings by their offline version if that has a more recent car state.
                    BookingsResponse offlineResponse = BookingHelper.getActiveOfflineBookings(context);
                    List<Booking> bookings = response.bookings;

                    if (bookings != null)
                        for (Booking booking : bookings) {
                            // Finds the booking's position so that a newer cached copy can replace
                            // it in place in the response list.
                            int indexBooking = bookings.indexOf(booking);

                            // Once the server reports a booking as finished, its local finishing
                            // marker is removed.
                            if (BookingHelper.isFinished(booking.state))
                                BookingHelper.removeIsFinishingBookingState(context, booking.id);

                            if (offlineResponse != null && offlineResponse.bookings != null)
                                for (Booking offlineBooking : offlineResponse.bookings) {
                                    // The cached copy wins only if it has the same id and a car
                                    // state timestamp, and the remote copy has none or an older
                                    // one. Example: remote updatedAt at 10:00 and cached at 10:05
                                    // gives the cached copy; equal times keep the remote one.
                                    if (Objects.equals(offlineBooking.id, booking.id) &&
                                            offlineBooking.carState != null && offlineBooking.carState.updatedAt != null &&
                                            (booking.carState == null || booking.carState.updatedAt == null ||
                                                    offlineBooking.carState.updatedAt.getTimeInMillis() > booking.carState.updatedAt.getTimeInMillis())) {
                                        bookings.set(indexBooking, offlineBooking);
                                    }
                                }
                        }

                    // bookings is the response's own list, so the merged version is what gets
                    // saved offline.
                    BookingHelper.setOfflineBookings(context, response);
                    Booking booking = BookingHelper.getMostSignificantBooking(response);
                    if (booking != null) {
                        DamageHelper.setOfflineDamageProtocolFromRemote(context, booking);
                        DeprecatedDamageHelper.setOfflineDamagesFromRemote(context, booking);
                    }

                    // Removes the cached entries added by showActiveOfflineBookings, so page 1 is
                    // not listed twice.
                    mEntries.clear();
                }

                onSuccess(response.bookings, response.pagination);
            }

            @Override
            public void failure(Error error, JSONObject errorResponse) {
                // For NO_CONNECTION the base callback's failure handling is skipped, and the
                // cached bookings already shown stay in place. onFailure runs for every error.
                if (!error.equals(Error.NO_CONNECTION)) {
                    super.failure(error, errorResponse);
                }

                onFailure(context, error, errorResponse);
            }

            @Override
            public void finished() {
                // Runs after success or failure and stops the pull-to-refresh spinner if one is
                // attached.
                super.finished();
                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void showActiveOfflineBookings(Context context) {
        if (context == null) {
            return;
        }
        // Resets the paging state of the base adapter before the cached list is handed to
        // onSuccess.
        mEntries.clear();
        mIsLoading = false;
        mHasMorePages = false;
        notifyDataSetChanged();

        BookingsResponse response = BookingHelper.getActiveOfflineBookings(context);
        // The header is shown only when at least one cached booking exists and this is not the map
        // dashboard.
        if (response != null && response.bookings != null && response.bookings.size() > 0) {
            onSuccess(response.bookings, response.pagination);
            mTitle.setVisibility(mIsMapDashboard ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Holds the card's views. isSizeSet records whether the fixed width has already been applied
     * to this recycled holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CardView parentView;
        final TextView date;
        final ImageView image;
        final TextView title;
        final TextView subtitle;
        final Button actionButton;
        boolean isSizeSet;

        ViewHolder(View view) {
            super(view);
            parentView = view.findViewById(R.id.active_booking_layout);
            date = view.findViewById(R.id.date);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            actionButton = view.findViewById(R.id.action_button);
        }
    }
}
