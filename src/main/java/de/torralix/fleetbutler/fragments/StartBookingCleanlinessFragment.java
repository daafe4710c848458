/*
 * Lets the user rate a booking's cleanliness by tapping one of three cards, then sends the rating
 * to the API. A card tap maps the view to an EnumCleanness, stores it in mSelectedCleanliness and
 * restyles all three cards so that only the chosen one is highlighted. The choice is saved in
 * onSaveInstanceState, read back in onCreateView, and reapplied in onResume by clicking the
 * matching card. The Rate button shows a progress overlay, calls updateCleanness, and closes the
 * activity in the callback's finished().
 */
package de.torralix.fleetbutler.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.EmptyHash;
import de.torralix.fleetbutler_sdk.models.EnumCleanness;

public class StartBookingCleanlinessFragment extends Fragment {

    private static final String ARGUMENT_BOOKING = "ARGUMENT_BOOKING";
    private static final String SELECTED_CLEANLINESS_KEY = "SELECTED_CLEANLINESS_KEY";

    /**
     * Null when the fragment had no arguments. The Rate button then does nothing.
     */
    private Booking mBooking;
    private EnumCleanness mSelectedCleanliness;
    /**
     * Both colors are resolved in onAttach. mBackgroundColor (primary) is the background of the
     * unselected cards. mDeselectedViewColor (accent) is the background of the selected card and
     * the icon and text color of the other two.
     */
    private int mBackgroundColor;
    private int mDeselectedViewColor;

    /**
     * The three frames double as selection keys in getCleanlinessForView and are cast to CardView
     * when restyled, so the layout must declare them as CardViews.
     */
    private View mDirtyFrame;
    private View mNormalFrame;
    private View mCleanFrame;

    private ImageView mDirtyImage;
    private ImageView mNormalImage;
    private ImageView mCleanImage;

    private TextView mDirtyText;
    private TextView mNormalText;
    private TextView mCleanText;

    public StartBookingCleanlinessFragment() {}

    public static StartBookingCleanlinessFragment newInstance(Booking booking) {

        StartBookingCleanlinessFragment fragment = new StartBookingCleanlinessFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARGUMENT_BOOKING, booking);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() == null) return;

        this.mBooking = getArguments().getParcelable(ARGUMENT_BOOKING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_start_booking_cleanliness, container, false);

        // Only the field is restored here. The cards are restyled later in onResume, once all
        // views have been looked up.
        if (savedInstanceState != null) {
            mSelectedCleanliness = (EnumCleanness) savedInstanceState.getSerializable(SELECTED_CLEANLINESS_KEY);
        }

        mDirtyFrame = rootView.findViewById(R.id.frame_dirty);
        // All three cards use the same kind of listener, which tells them apart by comparing the
        // clicked view with the stored frame fields.
        mDirtyFrame.setOnClickListener(getOnCleanlinessClickListener());

        mNormalFrame = rootView.findViewById(R.id.frame_normal);
        mNormalFrame.setOnClickListener(getOnCleanlinessClickListener());

        mCleanFrame = rootView.findViewById(R.id.frame_clean);
        mCleanFrame.setOnClickListener(getOnCleanlinessClickListener());

        mDirtyImage = rootView.findViewById(R.id.dirty);
        mNormalImage = rootView.findViewById(R.id.normal);
        mCleanImage = rootView.findViewById(R.id.clean);

        mDirtyText = rootView.findViewById(R.id.dirty_text);
        mNormalText = rootView.findViewById(R.id.normal_text);
        mCleanText = rootView.findViewById(R.id.clean_text);

        View btnRate = rootView.findViewById(R.id.rate);
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                // Nothing is sent until the fragment has a context, the booking has an id and a
                // card was tapped.
                if(context == null || mBooking == null || mBooking.id == null || mSelectedCleanliness == null) return;

                // The overlay dims the screen by half while the request runs.
                ProgressBar progressBar = new android.widget.ProgressBar(context);
                final KProgressHUD progressHUD = KProgressHUD.create(context)
                        .setCustomView(progressBar)
                        .setDimAmount(0.5f);
                progressHUD.show();

                // In finished(), the overlay is dismissed and the host activity is closed if it is
                // still attached.
                Api.getInstance().updateCleanness(
                        context,
                        mBooking.id,
                        new Api.ParamsForUpdateCleannessBuilder().setCleanness(mSelectedCleanliness),
                        new BasicCallback<EmptyHash>(context) {
                            @Override
                            public void finished() {
                                super.finished();
                                progressHUD.dismiss();
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        }
                );
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Colors are read when the fragment attaches, so they are ready before onCreateView and
        // before any restyle in onResume.
        mDeselectedViewColor = ContextCompat.getColor(context, R.color.colorAccent);
        mBackgroundColor = ContextCompat.getColor(context, R.color.colorPrimary);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the restored choice through the normal click path. For example, a saved NORMAL
        // clicks mNormalFrame, which calls selectCleanliness(NORMAL) and highlights the middle
        // card.
        if (mSelectedCleanliness != null) {
            View selectedView = getViewForCleanliness(mSelectedCleanliness);
            if (selectedView != null) {
                selectedView.performClick();
            }
        }
    }

    private View.OnClickListener getOnCleanlinessClickListener() {
        return (view) -> {
            EnumCleanness cleanness = getCleanlinessForView(view);
            selectCleanliness(cleanness);
        };
    }

    private void selectCleanliness(EnumCleanness cleanness) {
        this.mSelectedCleanliness = cleanness;
        updateCleanlinessUI(cleanness);
    }

    @Nullable
    private EnumCleanness getCleanlinessForView(View view) {
        // Maps the dirty card to BAD, the normal card to NORMAL and the clean card to GOOD. Any
        // other view yields null.
        if(view.equals(mDirtyFrame)) {
            return EnumCleanness.BAD;
        }
        else if(view.equals(mNormalFrame)) {
            return EnumCleanness.NORMAL;
        }
        else if(view.equals(mCleanFrame)) {
            return EnumCleanness.GOOD;
        }
        else {
            return null;
        }
    }

    @Nullable
    private View getViewForCleanliness(EnumCleanness cleanliness) {
        // Inverse of getCleanlinessForView. The argument must be non-null because equals is called
        // on it.
        if(cleanliness.equals(EnumCleanness.BAD)) {
            return mDirtyFrame;
        }
        else if(cleanliness.equals(EnumCleanness.NORMAL)) {
            return mNormalFrame;
        }
        else if(cleanliness.equals(EnumCleanness.GOOD)) {
            return mCleanFrame;
        }
        else {
            return null;
        }
    }

    private void updateCleanlinessUI(EnumCleanness cleanness) {

        View view = getViewForCleanliness(cleanness);

        if(view == null) return;

        // Switches on the card's id, so each frame field must hold the view with the matching id.
        // In each case the chosen card gets a white icon, white text and an accent background, and
        // the other two get accent icons and accent text on the primary background.
        switch (view.getId()) {

            case R.id.frame_dirty:

                mDirtyImage.setImageResource(R.drawable.ic_dirty_white_24dp);
                mDirtyText.setTextColor(Color.WHITE);
                ((CardView) mDirtyFrame).setCardBackgroundColor(mDeselectedViewColor);

                mNormalImage.setImageResource(R.drawable.ic_clean_accent_24dp);
                mCleanImage.setImageResource(R.drawable.ic_superclean_accent_24dp);
                mNormalText.setTextColor(mDeselectedViewColor);
                mCleanText.setTextColor(mDeselectedViewColor);
                ((CardView) mNormalFrame).setCardBackgroundColor(mBackgroundColor);
                ((CardView) mCleanFrame).setCardBackgroundColor(mBackgroundColor);

                break;

            case R.id.frame_normal:

                mNormalImage.setImageResource(R.drawable.ic_clean_white_24dp);
                mNormalText.setTextColor(Color.WHITE);
                ((CardView) mNormalFrame).setCardBackgroundColor(mDeselectedViewColor);

                mDirtyImage.setImageResource(R.drawable.ic_dirty_accent_24dp);
                mCleanImage.setImageResource(R.drawable.ic_superclean_accent_24dp);
                mDirtyText.setTextColor(mDeselectedViewColor);
                mCleanText.setTextColor(mDeselectedViewColor);
                ((CardView) mDirtyFrame).setCardBackgroundColor(mBackgroundColor);
                ((CardView) mCleanFrame).setCardBackgroundColor(mBackgroundColor);

                break;

            case R.id.frame_clean:

                mCleanImage.setImageResource(R.drawable.ic_superclean_white_24dp);
                mCleanText.setTextColor(Color.WHITE);
                ((CardView) mCleanFrame).setCardBackgroundColor(mDeselectedViewColor);

                mDirtyImage.setImageResource(R.drawable.ic_dirty_accent_24dp);
                mNormalImage.setImageResource(R.drawable.ic_clean_accent_24dp);
                mDirtyText.setTextColor(mDeselectedViewColor);
                mNormalText.setTextColor(mDeselectedViewColor);
                ((CardView) mDirtyFrame).setCardBackgroundColor(mBackgroundColor);
                ((CardView) mNormalFrame).setCardBackgroundColor(mBackgroundColor);

                break;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null when nothing was chosen. onResume then skips the replay after the fragment
        // is restored.
        outState.putSerializable(SELECTED_CLEANLINESS_KEY, mSelectedCleanliness);
    }
}
