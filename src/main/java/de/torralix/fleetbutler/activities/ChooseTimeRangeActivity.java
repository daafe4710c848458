/*
 * Lets the user pick a start and end time for a booking with one date-time picker, which edits
 * whichever of the two parts is highlighted. onCreate reads the initial range and mode flags from
 * the launching intent. onResume loads the availability window, either from intent extras or from
 * the booking-availability API. onDateChanged writes each picker change into the highlighted
 * calendar. On confirm, from must not be after until; the range is then returned at once, or only
 * after a car lookup for that range succeeds. Results are RESULT_OK with both calendars,
 * CHANGE_SLOT_RESULT when the availability block is tapped, or SPECIFIC_CANCEL_RESULT when an
 * automatically opened dialog is cancelled.
 */
package de.torralix.fleetbutler.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.github.florent37.viewanimator.ViewAnimator;
import com.kaopiz.kprogresshud.KProgressHUD;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler.extensions.CalendarExtensionKt;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.CalendarHelper;
import de.torralix.fleetbutler.helper.ErrorHelper;
import de.torralix.fleetbutler.helper.PrintHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.AvailabilitySlot;
import de.torralix.fleetbutler_sdk.models.Car;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class ChooseTimeRangeActivity extends DialogActivity implements SingleDateAndTimePicker.OnDateChangedListener {

    /**
     * Intent extra keys. Several string values differ from their constant names, so callers must
     * use the constants and not literal strings.
     */
    public static final String ARGUMENT_BOOKING_FROM_DATE = "ARGUMENT_FROM_DATE";
    public static final String ARGUMENT_BOOKING_UNTIL_DATE = "ARGUMENT_UNTIL_DATE";
    public static final String ARGUMENT_DISABLE_FROM_PART_MODE = "ARGUMENT_JUST_FROM_PART_MODE";
    public static final String ARGUMENT_DEFAULT_ON_UNTIL_MODE = "ARGUMENT_DEFAULT_ON_UNTIL_MODE";
    public static final String ARGUMENT_BOOKING_ID = "ARGUMENT_BOOKING_ID";
    public static final String ARGUMENT_CAR_ID = "ARGUMENT_CAR_ID";
    public static final String ARGUMENT_IS_PRIVATE = "ARGUMENT_IS_PRIVATE";
    public static final String ARGUMENT_AVAILABILITY_SLOT = "ARGUMENT_AVAILABILITY_SLOT";
    public static final String ARGUMENT_STATIC_RANGE = "ARGUMENT_STATIC_RANGE";
    public static final String ARGUMENT_OPENED_AUTOMATICALLY = "ARGUMENT_OPENED_AUTOMATICALLY";
    public static final String ARGUMENT_OPENED_WITHOUT_CALENDAR = "ARGUMENT_OPENED_WITHOUT_CALENDAR";
    public static final String ARGUMENT_IS_VEHICLE_CLASS = "ARGUMENT_IS_VEHICLE_CLASS";
    /**
     * Result extra keys under which setResultsAndFinish returns the chosen calendars.
     */
    public static final String ARGUMENT_SELECTED_FROM = "ARGUMENT_SELECTED_FROM";
    public static final String ARGUMENT_SELECTED_UNTIL = "ARGUMENT_SELECTED_UNTIL";

    /**
     * Custom result codes: CHANGE_SLOT_RESULT is sent when the availability block is tapped, and
     * SPECIFIC_CANCEL_RESULT when an automatically opened dialog is closed by the cancel button or
     * by back.
     */
    public static final int CHANGE_SLOT_RESULT = 1;
    public static final int SPECIFIC_CANCEL_RESULT = 2;

    /**
     * The range being edited; onDateChanged changes these calendar objects in place rather than
     * replacing them.
     */
    private Calendar mSelectedFromCalendar;
    private Calendar mSelectedUntilCalendar;

    /**
     * Bounds of the availability window, cloned from the slot in onAvailabilityRequestSuccess; the
     * until bound is only assigned when the slot has an end.
     */
    private Calendar mAvailableFromCalendar;
    private Calendar mAvailableUntilCalendar;
    private SingleDateAndTimePicker mDateTimePicker;

    private TextView mSelectedFromView;
    private TextView mSelectedUntilView;
    private View mHighlightFrame;

    private View mUntilFrame;
    private View mFromFrame;

    /**
     * Left margin of the highlight view. The highlight shifts by its width plus twice this value
     * to move between the from half and the until half.
     */
    private int mHighlightFrameMargin;

    /**
     * True while the picker edits the until part. selectUntilPart and selectFromPart both check
     * it, so tapping the already active part does nothing.
     */
    private boolean mIsHighlightOnUntil = false;
    private boolean mDisableFromMode;
    private boolean mDefaultOnUntilMode;
    private int mBookingId;
    private int mCarId;

    private boolean mIsPrivate;
    /**
     * Set when no until date exists, either in the intent or in the availability slot.
     */
    private boolean mIsOpenEnded;
    /**
     * Track which parts the user has changed, so onDateChanged can report all_dates once both
     * sides have been touched.
     */
    private boolean mIsFromChanged;
    private boolean mIsUntilChanged;
    private AvailabilitySlot mAvailableSlot;

    private KProgressHUD mProgressHUD;
    private TextView mMinAvailableDateView;
    private TextView mMaxAvailableDateView;

    private TextView mChangeTimeSlot;
    private boolean mIsOpenedWithoutCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_time_range);
        // Sizes the dialog window to the full screen width and 85% of the screen height; for
        // example, 2000 px tall gives 1700 px.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = (int) (displayMetrics.heightPixels * 0.85);

        getWindow().setLayout(width, height);


        ProgressBar progressBar = new ProgressBar(this);

        mProgressHUD = KProgressHUD.create(this)
                .setCustomView(progressBar)
                .setDimAmount(0.5f);

        // Seconds are stripped from the incoming start. Without a start there is nothing to edit,
        // so the activity closes and returns before any view is bound.
        mSelectedFromCalendar = (Calendar) getIntent().getSerializableExtra(ARGUMENT_BOOKING_FROM_DATE);
        mSelectedFromCalendar = mSelectedFromCalendar != null ? CalendarExtensionKt.removeSeconds(mSelectedFromCalendar) : null;
        if(mSelectedFromCalendar == null) {
            finish();
            return;
        }
        mSelectedUntilCalendar = (Calendar) getIntent().getSerializableExtra(ARGUMENT_BOOKING_UNTIL_DATE);
        mSelectedUntilCalendar = mSelectedUntilCalendar != null ? CalendarExtensionKt.removeSeconds(mSelectedUntilCalendar) : null;
        mDisableFromMode = getIntent().getBooleanExtra(ARGUMENT_DISABLE_FROM_PART_MODE, false);
        mDefaultOnUntilMode = getIntent().getBooleanExtra(ARGUMENT_DEFAULT_ON_UNTIL_MODE, false);
        mBookingId = getIntent().getIntExtra(ARGUMENT_BOOKING_ID, 0);
        // -1 marks a missing car id; the done button only runs its car lookup when an id was
        // passed.
        mCarId = getIntent().getIntExtra(ARGUMENT_CAR_ID, -1);
        mIsPrivate = getIntent().getBooleanExtra(ARGUMENT_IS_PRIVATE, false);
        mAvailableSlot = getIntent().getParcelableExtra(ARGUMENT_AVAILABILITY_SLOT);
        mIsOpenedWithoutCalendar = getIntent().getBooleanExtra(ARGUMENT_OPENED_WITHOUT_CALENDAR, false);
        boolean isVehicleClassEditing = getIntent().getBooleanExtra(ARGUMENT_IS_VEHICLE_CLASS, false);

        mSelectedFromView = findViewById(R.id.from);
        mSelectedUntilView = findViewById(R.id.until);
        mFromFrame = findViewById(R.id.from_frame);
        mUntilFrame = findViewById(R.id.until_frame);
        mHighlightFrame = findViewById(R.id.highlight);
        mDateTimePicker = findViewById(R.id.picker);
        Button doneButton = findViewById(R.id.take);

        mMinAvailableDateView = findViewById(R.id.min);
        mMaxAvailableDateView = findViewById(R.id.max);

        mDateTimePicker.addOnDateChangedListener(this);
        // The picker moves in 5-minute steps on a 24-hour clock and starts on the from time,
        // because the from part is highlighted first.
        mDateTimePicker.setStepMinutes(5);
        mDateTimePicker.setIsAmPm(false);
        mDateTimePicker.setDefaultDate(mSelectedFromCalendar.getTime());

        // With no end given, the range is treated as open-ended, and an end is derived from the
        // start so both labels and validation have a value.
        if(mSelectedUntilCalendar == null) {
            mIsOpenEnded = true;
            mSelectedUntilCalendar = CalendarHelper.getSuitableRecommendedCarAvailableUntil(mSelectedFromCalendar);
        }

        mSelectedFromView.setText(String.format("%s\n%s", PrintHelper.getDateString(mSelectedFromCalendar), PrintHelper.getTimeString(mSelectedFromCalendar)));
        mSelectedUntilView.setText(String.format("%s\n%s", PrintHelper.getDateString(mSelectedUntilCalendar), PrintHelper.getTimeString(mSelectedUntilCalendar)));

        // The animations in selectUntilPart and selectFromPart compute their slide distance from
        // this margin.
        mHighlightFrameMargin = ((ViewGroup.MarginLayoutParams) mHighlightFrame.getLayoutParams()).leftMargin;

        // Running-booking mode and default-until mode open on the until part without animation.
        // That path moves the highlight through constraints and does not use getWidth, which
        // returns 0 before the first layout pass.
        if(mDisableFromMode) {
            setRunningBookingMode();
        } else if(mDefaultOnUntilMode) {
            selectUntilPart(false);
        }

        mUntilFrame.setOnClickListener(v -> selectUntilPart(true));
        mFromFrame.setOnClickListener(v -> selectFromPart());

        Button cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> {

            // Only an automatically opened dialog sets a result here; otherwise the caller
            // receives the default cancelled result.
            if (getIntent().getBooleanExtra(ARGUMENT_OPENED_AUTOMATICALLY, false)) {
                //Report a specific cancel to the caller when this dialog was opened automatically
                setResult(SPECIFIC_CANCEL_RESULT);
            }

            finish();
            overridePendingTransitionExit();
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a calendar context, a valid range is returned at once and no car lookup
                // is made.
                if(mIsOpenedWithoutCalendar) {
                    if (validateSelectedDates()) {
                        setResultsAndFinish();
                    }
                    return;
                }

                // Otherwise the range is checked against the car with getCar, excluding
                // unavailable cars. The range is returned only if that request succeeds. On
                // failure the progress HUD is dismissed, so the user can adjust the range and
                // confirm again.
                if (validateSelectedDates() && mCarId != -1) {
                    if (!mProgressHUD.isShowing()) {
                        mProgressHUD.show();
                    }

                    Api.ParamsForGetCarBuilder params = new Api.ParamsForGetCarBuilder()
                            .setFrom(mSelectedFromCalendar)
                            .setUntil(mSelectedUntilCalendar)
                            .setIsPrivate(mIsPrivate)
                            .setIncludeUnavailableCars(false);

                    Api.getInstance().getCar(ChooseTimeRangeActivity.this, mCarId, params, new BasicCallback<Car>(ChooseTimeRangeActivity.this) {

                        @Override
                        public void success(Car result) {
                            super.success(result);
                            setResultsAndFinish();
                        }

                        @Override
                        public void failure(Callback.Error error, JSONObject errorBody) {
                            super.failure(error, errorBody);
                            if (mProgressHUD.isShowing()) {
                                mProgressHUD.dismiss();
                            }
                        }
                    });
                }
            }
        });

        View availableBlock = findViewById(R.id.available_block);

        // Tapping the availability block asks the caller to choose a different slot instead of
        // returning a range.
        availableBlock.setOnClickListener(v -> {
            setResult(CHANGE_SLOT_RESULT);
            finish();
            overridePendingTransitionExit();
        });

        mChangeTimeSlot = findViewById(R.id.change_time_slot);

        // Without a calendar there is no slot to change, so the block stops reacting to taps and
        // its change hint is hidden.
        if(mIsOpenedWithoutCalendar) {
            availableBlock.setClickable(false);
            availableBlock.setOnClickListener(null);
            mChangeTimeSlot.setVisibility(View.GONE);
        }

        // For vehicle-class editing, taps outside the window no longer dismiss the dialog, and the
        // availability block and title are hidden.
        if(isVehicleClassEditing) {
            setFinishOnTouchOutside(false);
            availableBlock.setVisibility(View.GONE);
            findViewById(R.id.title).setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the direct path and the getCar success callback: dismisses the HUD, strips seconds
     * from both calendars again, and returns them with RESULT_OK.
     */
    private void setResultsAndFinish() {
        if (mProgressHUD.isShowing()) {
            mProgressHUD.dismiss();
        }

        Intent returnIntent = new Intent();

        mSelectedFromCalendar = CalendarExtensionKt.removeSeconds(mSelectedFromCalendar);
        mSelectedUntilCalendar = CalendarExtensionKt.removeSeconds(mSelectedUntilCalendar);

        returnIntent.putExtra(ARGUMENT_SELECTED_FROM, mSelectedFromCalendar);
        returnIntent.putExtra(ARGUMENT_SELECTED_UNTIL, mSelectedUntilCalendar);
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransitionExit();
    }

    /**
     * Verify that date selection is correct, i.e. the "From" date is not after the "Until" date.
     *
     * @return false if dates are invalid and true in all other cases.
     */
    private boolean validateSelectedDates() {
        // Equal from and until pass; only a start strictly after the end fails. The message and
        // the pulsed label depend on which part is highlighted, so the user is pointed at the
        // field being edited.
        if (mSelectedFromCalendar.compareTo(mSelectedUntilCalendar) > 0) {
            if(mIsHighlightOnUntil) {
                showFailureReason(getString(R.string.date_range_picker_return_time_before_pickup_time_error));
                animateWithPulseEffect(mSelectedUntilView);
            } else {
                showFailureReason(getString(R.string.date_range_picker_pickup_time_after_return_time_error));
                animateWithPulseEffect(mSelectedFromView);
            }
            return false;
        }
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so a booking's availability is requested again each time the
        // activity returns to the foreground.
        if (getIntent().getBooleanExtra(ARGUMENT_STATIC_RANGE, false)) {
            // For a static range, the slot is built from the selected start and the raw until
            // extra, unless an availability slot was passed in the intent. A null until extra
            // makes the slot open-ended.
            AvailabilitySlot slot = new AvailabilitySlot();
            slot.from = mSelectedFromCalendar;
            slot.until = (Calendar) getIntent().getSerializableExtra(ARGUMENT_BOOKING_UNTIL_DATE);
            onAvailabilityRequestSuccess(mAvailableSlot != null ? mAvailableSlot : slot);
        } else if (mBookingId != 0) {
            findAvailableRange(mBookingId);
        }
    }

    @Override
    void setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "date_range_picker");
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        overridePendingTransitionExit();
        return false;
    }

    /**
     * Set edit until mode; the "From" part can't be selected while this mode is active.
     */
    private void setRunningBookingMode() {
        // The from part stays locked because selectFromPart refuses to switch while
        // mDisableFromMode is set.
        selectUntilPart(false);
    }


    /**
     * Switches the picker to edit the until part; does nothing if that part is already active.
     */
    private void selectUntilPart(boolean animate) {
        if(!mIsHighlightOnUntil) {
            mIsHighlightOnUntil = true;

            if(animate) {
                // Animated move: the highlight slides right by its width plus both margins; for
                // example, 300 px wide with an 8 px margin gives 316 px. In default-until mode the
                // highlight is already constrained to the right half, so it slides from the
                // negative offset left by selectFromPart back to 0.
                int highlightWidth = mHighlightFrame.getWidth();
                float startX = 0;
                float endX = highlightWidth + 2 * mHighlightFrameMargin;
                if (mDefaultOnUntilMode) {
                    startX = -highlightWidth - 2 * mHighlightFrameMargin;
                    endX = 0;
                }

                ViewAnimator
                        .animate(mHighlightFrame)
                        .translationX(startX, endX)
                        .duration(300)
                        .andAnimate(mFromFrame)
                        .alpha(1, 0.5f)
                        .duration(300)
                        .andAnimate(mUntilFrame)
                        .alpha(0.5f, 1)
                        .duration(300)
                        .start();
            } else {
                // Non-animated move: the highlight is reconstrained between the center guideline
                // and the right edge of the time frame, with a 2 dp margin (6 px at density 3).
                float DPH = getResources().getDisplayMetrics().density;

                ConstraintLayout mainLayout = findViewById(R.id.inner_layout);
                ConstraintSet set = new ConstraintSet();
                set.clone(mainLayout);
                int margin = (int) (2 * DPH);
                set.connect(R.id.highlight, ConstraintSet.LEFT, R.id.guideline_center, ConstraintSet.RIGHT, margin);
                set.connect(R.id.highlight, ConstraintSet.RIGHT, R.id.time_frame, ConstraintSet.RIGHT, margin);
                set.connect(R.id.highlight, ConstraintSet.TOP, R.id.time_frame, ConstraintSet.TOP, margin);
                set.connect(R.id.highlight, ConstraintSet.BOTTOM, R.id.time_frame, ConstraintSet.BOTTOM, margin);
                set.applyTo(mainLayout);

                mFromFrame.setAlpha(0.5f);
                mUntilFrame.setAlpha(1f);
            }

            // The picker jumps to the until time. The default date is only updated on the
            // non-animated path, which is reached only from onCreate.
            if(mSelectedUntilCalendar != null) {
                mDateTimePicker.selectDate(mSelectedUntilCalendar);
                if(!animate) {
                    mDateTimePicker.setDefaultDate(mSelectedUntilCalendar.getTime());
                }
            }

        }
    }

    /**
     * Only switches back when the until part is highlighted and running-booking mode has not
     * locked the from part.
     */
    private void selectFromPart() {
        if(mIsHighlightOnUntil && !mDisableFromMode) {
            mIsHighlightOnUntil = false;

            // Mirror of the animated path in selectUntilPart: slides the highlight left by the
            // same distance, either back to 0 or, in default-until mode, from its constrained
            // right-half position to the negative offset.
            float startX = mHighlightFrame.getWidth() + 2 * mHighlightFrameMargin;
            float endX = 0;

            if (mDefaultOnUntilMode) {
                startX = 0;
                endX = -mHighlightFrame.getWidth() - 2 * mHighlightFrameMargin;
            }

            ViewAnimator
                    .animate(mHighlightFrame)
                    .translationX(startX, endX)
                    .duration(300)
                    .andAnimate(mUntilFrame)
                    .alpha(1, 0.5f)
                    .duration(300)
                    .andAnimate(mFromFrame)
                    .alpha(0.5f, 1)
                    .duration(300)
                    .start();

            // Moves the picker to the start time; unlike the until path, the picker's default date
            // is left unchanged.
            if(mSelectedFromCalendar != null) {
                mDateTimePicker.selectDate(mSelectedFromCalendar);
            }
        }
    }

    @Override
    public void onDateChanged(String displayed, Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if(mIsHighlightOnUntil) {
            if(mIsFromChanged) {
                AnalyticsHelper.screenEvent(this, "changed_date", "all_dates", null);
            } else {
                AnalyticsHelper.screenEvent(this, "changed_date", "end_date", null);
            }
            mIsUntilChanged = true;
            mSelectedUntilCalendar.setTime(calendar.getTime());
            mSelectedUntilView.setText(String.format("%s\n%s", PrintHelper.getDateString(calendar), PrintHelper.getTimeString(calendar)));
        } else {
            if(mIsUntilChanged) {
                AnalyticsHelper.screenEvent(this, "changed_date", "all_dates", null);
            } else {
                AnalyticsHelper.screenEvent(this, "changed_date", "start_date", null);
            }
            mIsFromChanged = true;
            // setTime changes the existing calendar, so every holder of the same object sees the
            // new value; for a static range that includes the stored slot's from.
            mSelectedFromCalendar.setTime(calendar.getTime());
            mSelectedFromView.setText(String.format("%s\n%s", PrintHelper.getDateString(calendar), PrintHelper.getTimeString(calendar)));
        }
    }

    /**
     * Scales the view up by 30% and back within 500 ms to draw attention to an invalid field.
     */
    private void animateWithPulseEffect(View view) {
        ViewAnimator
                .animate(view)
                .scaleY(1.0f, 1.3f, 1.0f)
                .scaleX(1.0f, 1.3f, 1.0f)
                .duration(500)
                .start();
    }

    private void showFailureReason(String errorMessage) {
        ErrorHelper.onApiError(this, errorMessage);
    }

    /**
     * Loads the booking's availability window. Success fills the slot labels; failure shows an
     * empty state and hides the slot views. Both paths hide the loading view.
     */
    private void findAvailableRange(int bookingId) {
        Api.getInstance().getBookingAvailability(this, bookingId, new BasicCallback<AvailabilitySlot>(this) {

            @Override
            public void success(AvailabilitySlot result) {
                super.success(result);
                onAvailabilityRequestSuccess(result);
            }

            @Override
            public void failure(Callback.Error error, JSONObject errorBody) {
                super.failure(error, errorBody);
                onAvailabilityRequestFailed();
            }
        });
    }

    /**
     * Stores the slot and shows its bounds and duration. A missing until marks the slot open-ended
     * and shows the open-ended label in place of an end time. Otherwise, seconds are stripped from
     * the end before it is cloned and shown.
     */
    private void onAvailabilityRequestSuccess(AvailabilitySlot availabilitySlot) {
        if (availabilitySlot.until != null) {
            mIsOpenEnded = false;
            availabilitySlot.until = CalendarExtensionKt.removeSeconds(availabilitySlot.until);
        } else {
            mIsOpenEnded = true;
        }

        if (availabilitySlot.from != null) {
            // Clones keep the shown bounds independent of later changes to the slot's calendar
            // objects.
            mAvailableFromCalendar = (Calendar) availabilitySlot.from.clone();
        }

        if (availabilitySlot.until != null) {
            mAvailableUntilCalendar = (Calendar) availabilitySlot.until.clone();
        }
        mAvailableSlot = availabilitySlot;

        mMinAvailableDateView.setText(String.format("%s\n%s", PrintHelper.getShortDateString(mAvailableFromCalendar), PrintHelper.getTimeString(mAvailableFromCalendar)));

        if (mAvailableUntilCalendar != null) {
            mMaxAvailableDateView.setText(String.format("%s\n%s", PrintHelper.getShortDateString(mAvailableUntilCalendar), PrintHelper.getTimeString(mAvailableUntilCalendar)));
        } else {
            mMaxAvailableDateView.setText(getString(R.string.date_range_picker_open_ended_slot_label));
        }

        mMinAvailableDateView.setVisibility(View.VISIBLE);
        mMaxAvailableDateView.setVisibility(View.VISIBLE);

        TextView availabilitySlotSubtitle = findViewById(R.id.availability_slot_subtitle);

        if (mIsOpenEnded) {
            availabilitySlotSubtitle.setText(getString(R.string.availability_calendar_open_ended_slot_label));
        } else {
            // For a bounded slot, the subtitle shows the duration between from and until.
            availabilitySlotSubtitle.setText(PrintHelper.getTimeDifferenceString(this,
                    availabilitySlot.from,
                    availabilitySlot.until));
        }

        hideLoading();
    }

    /**
     * Shows a generic error text in the empty state and removes every slot detail view, including
     * the change-slot hint.
     */
    private void onAvailabilityRequestFailed() {
        hideLoading();
        TextView emptyState = findViewById(R.id.empty_state);
        emptyState.setVisibility(View.VISIBLE);
        emptyState.setText(getString(R.string.common_error_empty_state_text));

        hideAvailableSlot();
    }

    private void hideLoading() {
        findViewById(R.id.layout_loading).setVisibility(View.GONE);
    }

    private void hideAvailableSlot() {
        mMinAvailableDateView.setVisibility(View.GONE);
        mMaxAvailableDateView.setVisibility(View.GONE);
        mChangeTimeSlot.setVisibility(View.GONE);
        findViewById(R.id.status_available).setVisibility(View.GONE);
        findViewById(R.id.slot_info).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed finishes the activity, so the result must be set before calling it.
        if (getIntent().getBooleanExtra(ARGUMENT_OPENED_AUTOMATICALLY, false)) {
            //Report a specific cancel to the caller when this dialog was opened automatically
            setResult(SPECIFIC_CANCEL_RESULT);
        }

        super.onBackPressed();
    }

}
