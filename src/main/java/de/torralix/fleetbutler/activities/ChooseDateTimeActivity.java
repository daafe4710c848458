/*
 * Dialog-styled screen for picking one date and time. It starts from the ARGUMENT_DATE extra with
 * seconds removed and returns ARGUMENT_SELECTED_DATE with RESULT_OK. The picker uses 5-minute
 * steps and 24-hour time, and only future times are allowed. The picker keeps mCalendar updated,
 * and Select returns it. The quick buttons replace it with now plus 30 minutes, now plus one hour,
 * or now, and return at once. Only "now" sets ARGUMENT_SELECTED_DATE_IS_NOW to true. Cancel
 * finishes without a result, so the caller gets RESULT_CANCELED.
 */
package de.torralix.fleetbutler.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.extensions.CalendarExtensionKt;
import de.torralix.fleetbutler.helper.AnalyticsHelper;

import java.util.Calendar;
import java.util.Date;

public class ChooseDateTimeActivity extends DialogActivity implements SingleDateAndTimePicker.OnDateChangedListener {

  public static final String ARGUMENT_TITLE = "ARGUMENT_TITLE";
  public static final String ARGUMENT_DATE = "ARGUMENT_DATE";
  public static final String ARGUMENT_SELECTED_DATE = "ARGUMENT_SELECTED_DATE";
  public static final String ARGUMENT_SELECTED_DATE_IS_NOW = "ARGUMENT_SELECTED_DATE_IS_NOW";
  public static final String ARGUMENT_ADVANCED_VIEW = "ARGUMENT_ADVANCED_VIEW";

  /**
   * True only when the title equals the from-date search label. It selects the start_date or
   * end_date analytics label.
   */
  private boolean mIsFromDate;

  private Calendar mCalendar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_choose_date_time);

    int activityWidth = getResources().getDisplayMetrics().widthPixels;
    // Full screen width, with the height fitted to the content.
    getWindow().setLayout(activityWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

    mCalendar = (Calendar) getIntent().getSerializableExtra(ARGUMENT_DATE);
    // Callers must pass ARGUMENT_DATE, since mCalendar is dereferenced when the picker's default
    // date is set.
    mCalendar = mCalendar != null ? CalendarExtensionKt.removeSeconds(mCalendar) : null;
    String title = getIntent().getStringExtra(ARGUMENT_TITLE);
    if (getIntent().getBooleanExtra(ARGUMENT_ADVANCED_VIEW, false)) {
      findViewById(R.id.advanced_controls).setVisibility(View.VISIBLE);
    }

    if ((title != null && !title.isEmpty())) {
      ((TextView) findViewById(R.id.title)).setText(title);
      if (title.equals(getString(R.string.search_from_date_label))) {
        mIsFromDate = true;
      }
    }

    SingleDateAndTimePicker picker = findViewById(R.id.picker);
    picker.addOnDateChangedListener(this);
    picker.setStepMinutes(5);
    picker.setIsAmPm(false);
    picker.setDefaultDate(mCalendar.getTime());
    picker.setMustBeOnFuture(true);

    findViewById(R.id.cancel).setOnClickListener(v -> {
      finish();
      overridePendingTransitionExit();
    });

    findViewById(R.id.select).setOnClickListener(v -> selectDateAndFinish(false));
    findViewById(R.id.date_in_thirty_minutes).setOnClickListener(v -> {
      // The quick options ignore the picker and replace mCalendar with a fresh time.
      Calendar inThirtyMinutes = Calendar.getInstance();
      inThirtyMinutes.add(Calendar.MINUTE, 30);
      mCalendar = inThirtyMinutes;
      selectDateAndFinish(false);
    });
    findViewById(R.id.date_in_one_hour).setOnClickListener(v -> {
      Calendar inOneHour = Calendar.getInstance();
      inOneHour.add(Calendar.HOUR, 1);
      mCalendar = inOneHour;
      selectDateAndFinish(false);
    });
    findViewById(R.id.date_now).setOnClickListener(v -> {
      // Flagged as "now" so the caller can tell it apart from a picked time.
      mCalendar = Calendar.getInstance();
      selectDateAndFinish(true);
    });
  }

  private void selectDateAndFinish(boolean selectedDateIsNow) {
    Intent intent = new Intent();
    // Seconds are removed again because the quick options build fresh times that still carry
    // seconds.
    mCalendar = (mCalendar != null) ? CalendarExtensionKt.removeSeconds(mCalendar) : null;
    intent.putExtra(ARGUMENT_SELECTED_DATE, mCalendar);
    intent.putExtra(ARGUMENT_SELECTED_DATE_IS_NOW, selectedDateIsNow);
    setResult(Activity.RESULT_OK, intent);
    finish();
    overridePendingTransitionExit();
  }

  @Override
  void setScreenName() {
    AnalyticsHelper.trackCustomScreen(this, "date_time_picker");
  }

  @Override
  public void onDateChanged(String displayed, Date date) {
    if (mIsFromDate) {
      AnalyticsHelper.screenEvent(this, "changed_date", "start_date", null);
    } else {
      AnalyticsHelper.screenEvent(this, "changed_date", "end_date", null);
    }

    // Keeps mCalendar in step with the picker, so Select returns the last picked value.
    mCalendar.setTime(date);
  }

}
