// Stand-in for SingleDateAndTimePicker (com.github.florent37:singledateandtimepicker, not served): day, hour and minute wheels.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Three wheels (day over the next year, hour, minute in steps) plus an AM/PM wheel in 12-hour
 * mode. A wheel turned by the user tells the listeners the new date; with mustBeOnFuture a date
 * before now moves up to the next step after now first. Dates set by the app (setDefaultDate,
 * selectDate) are shown without telling the listeners.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private static final int DAYS = 366;

    private final List<OnDateChangedListener> mListeners = new ArrayList<>();
    private final NumberPicker mDays;
    private final NumberPicker mHours;
    private final NumberPicker mMinutes;
    private final NumberPicker mAmPm;
    private Calendar mFirstDay;
    private int mStepMinutes = 1;
    private boolean mIsAmPm;
    private boolean mMustBeOnFuture;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        mDays = wheel(2f);
        mHours = wheel(1f);
        mMinutes = wheel(1f);
        mAmPm = wheel(1f);
        mAmPm.setMinValue(0);
        mAmPm.setMaxValue(1);
        mAmPm.setDisplayedValues(new String[]{"AM", "PM"});
        mDays.setMinValue(0);
        mDays.setMaxValue(DAYS - 1);
        mFirstDay = startOfDay(Calendar.getInstance());
        labelDays();
        configureTimeWheels();
        show(Calendar.getInstance());
    }

    private void labelDays() {
        long today = startOfDay(Calendar.getInstance()).getTimeInMillis();
        String[] days = new String[DAYS];
        for (int i = 0; i < DAYS; i++) {
            long day = dayAt(i).getTimeInMillis();
            days[i] = day == today ? "Today" : DateUtils.formatDateTime(getContext(), day,
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }
        mDays.setDisplayedValues(days);
    }

    private NumberPicker wheel(float weight) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener((p, oldValue, newValue) -> onUserChange());
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return picker;
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        mListeners.add(listener);
    }

    public void setStepMinutes(int stepMinutes) {
        Date date = getDate();
        mStepMinutes = Math.max(1, Math.min(60, stepMinutes));
        configureTimeWheels();
        show(calendarOf(date));
    }

    public void setIsAmPm(boolean isAmPm) {
        Date date = getDate();
        mIsAmPm = isAmPm;
        configureTimeWheels();
        show(calendarOf(date));
    }

    public void setMustBeOnFuture(boolean mustBeOnFuture) {
        mMustBeOnFuture = mustBeOnFuture;
    }

    public void setDefaultDate(Date date) {
        show(calendarOf(date));
    }

    public void selectDate(Calendar calendar) {
        show((Calendar) calendar.clone());
    }

    /** The date the wheels show. */
    public Date getDate() {
        Calendar calendar = dayAt(mDays.getValue());
        int hour = mHours.getValue();
        if (mIsAmPm) {
            hour = hour % 12 + (mAmPm.getValue() == 1 ? 12 : 0);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, mMinutes.getValue() * mStepMinutes);
        return calendar.getTime();
    }

    private void onUserChange() {
        Calendar date = calendarOf(getDate());
        if (mMustBeOnFuture && date.before(Calendar.getInstance())) {
            date = roundUp(Calendar.getInstance());
            show(date);
        }
        Date selected = date.getTime();
        String displayed = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(selected);
        for (OnDateChangedListener listener : new ArrayList<>(mListeners)) {
            listener.onDateChanged(displayed, selected);
        }
    }

    private void configureTimeWheels() {
        mHours.setDisplayedValues(null);
        mHours.setMinValue(mIsAmPm ? 1 : 0);
        mHours.setMaxValue(mIsAmPm ? 12 : 23);
        mAmPm.setVisibility(mIsAmPm ? VISIBLE : GONE);
        int count = (60 + mStepMinutes - 1) / mStepMinutes;
        String[] minutes = new String[count];
        for (int i = 0; i < count; i++) {
            minutes[i] = String.format(Locale.ROOT, "%02d", i * mStepMinutes);
        }
        mMinutes.setDisplayedValues(null);
        mMinutes.setMinValue(0);
        mMinutes.setMaxValue(count - 1);
        mMinutes.setDisplayedValues(minutes);
    }

    /** Shows the date, minutes rounded down to the step; the day range starts earlier if needed. */
    private void show(Calendar date) {
        Calendar day = startOfDay((Calendar) date.clone());
        if (day.before(mFirstDay)) {
            mFirstDay = day;
            labelDays();
        }
        int dayIndex = (int) Math.round((day.getTimeInMillis() - mFirstDay.getTimeInMillis()) / (double) DateUtils.DAY_IN_MILLIS);
        mDays.setValue(Math.max(0, Math.min(DAYS - 1, dayIndex)));
        int hour = date.get(Calendar.HOUR_OF_DAY);
        if (mIsAmPm) {
            mHours.setValue(hour % 12 == 0 ? 12 : hour % 12);
            mAmPm.setValue(hour >= 12 ? 1 : 0);
        } else {
            mHours.setValue(hour);
        }
        mMinutes.setValue(date.get(Calendar.MINUTE) / mStepMinutes);
    }

    private Calendar roundUp(Calendar now) {
        int minute = now.get(Calendar.MINUTE);
        int rounded = (minute / mStepMinutes + 1) * mStepMinutes;
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        now.add(Calendar.MINUTE, rounded - minute);
        return now;
    }

    private Calendar dayAt(int index) {
        Calendar day = (Calendar) mFirstDay.clone();
        day.add(Calendar.DAY_OF_YEAR, index);
        return day;
    }

    private static Calendar calendarOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static Calendar startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
