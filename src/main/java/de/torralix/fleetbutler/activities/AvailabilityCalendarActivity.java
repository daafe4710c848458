/*
 * Lists a car's availability slots in a paged list with sticky headers and hands the chosen slot
 * to ChooseTimeRangeActivity. The car id, an optional selected range and the private and
 * vehicle-class flags arrive as intent extras and are passed on. Each loaded page can open a slot
 * by itself. A user tap reaches the same onChooseTimeClicked through the adapter's listener. The
 * time-range screen's result decides this screen's result. RESULT_OK is forwarded with its data,
 * and code 2 becomes RESULT_CANCELED. In both cases this screen finishes.
 */
package de.torralix.fleetbutler.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.adapter.AvailabilityCalendarSlotsAdapter;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.CalendarHelper;
import de.torralix.fleetbutler.helper.TeamHelper;
import de.torralix.fleetbutler_sdk.models.AvailabilitySlot;

import java.util.Calendar;

public class AvailabilityCalendarActivity extends IndividualActivity implements AvailabilityCalendarSlotsAdapter.OnChooseTimeClickListener {

  public static final String ARGUMENT_CAR_ID = "ARGUMENT_CAR_ID";
  public static final String ARGUMENT_SELECTED_FROM = "ARGUMENT_SELECTED_FROM";
  public static final String ARGUMENT_SELECTED_UNTIL = "ARGUMENT_SELECTED_UNTIL";
  public static final String ARGUMENT_IS_PRIVATE = "ARGUMENT_IS_PRIVATE";
  public static final String ARGUMENT_IS_VEHICLE_CLASS = "ARGUMENT_IS_VEHICLE_CLASS";
  /**
   * Read once from TeamHelper when the class loads. It caps the range picked by default when a
   * slot is opened without a given range.
   */
  public static final int DEFAULT_SELECTED_TIME_SLOT_IN_SECONDS = TeamHelper.getSuggestedBookingDuration();

  /**
   * Either bound can be null when the caller passes no range. Then a page opens a slot by itself
   * only when it has exactly one available slot.
   */
  private Calendar mSelectedFromCalendar;
  private Calendar mSelectedUntilCalendar;

  private boolean mIsPrivate;
  private boolean mIsVehicleClass;

  private ActivityResultLauncher<Intent> mChooseTimeRangeActivityResultLauncher;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_availability_calendar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    RecyclerView recyclerView = findViewById(R.id.recycler_view);

    mSelectedFromCalendar = (Calendar) getIntent().getSerializableExtra(ARGUMENT_SELECTED_FROM);
    mSelectedUntilCalendar = (Calendar) getIntent().getSerializableExtra(ARGUMENT_SELECTED_UNTIL);
    mIsPrivate = getIntent().getBooleanExtra(ARGUMENT_IS_PRIVATE, false);
    mIsVehicleClass = getIntent().getBooleanExtra(ARGUMENT_IS_VEHICLE_CLASS, false);
    boolean isDefaultOnUntilMode = getIntent().getBooleanExtra(ChooseTimeRangeActivity.ARGUMENT_DEFAULT_ON_UNTIL_MODE, false);
    // -1 when the extra is missing.
    int carId = getIntent().getIntExtra(ARGUMENT_CAR_ID, -1);

    AvailabilityCalendarSlotsAdapter adapter = new AvailabilityCalendarSlotsAdapter(this, carId, mIsPrivate);
    adapter.setOnChooseTimeClickListener(this);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(adapter);

    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
    recyclerView.addItemDecoration(decoration);

    StickyRecyclerHeadersDecoration stickyHeaderDecoration = new StickyRecyclerHeadersDecoration(adapter);
    recyclerView.addItemDecoration(stickyHeaderDecoration);

    View emptyView = findViewById(R.id.empty);
    adapter.applyEmptyState(recyclerView, emptyView);

    // Runs for each loaded page with that page's slots. A null page is ignored.
    adapter.setOnPageLoadedListener((response, index) -> {

      if (response == null) {
        return;
      }

      // Open the first available slot, or the last one that contains the selected range
      int availableSlotsCount = 0;
      // This placeholder is never passed on: both open branches need at least one available slot,
      // and the first available slot always replaces it.
      AvailabilitySlot availableSlotToOpen = new AvailabilitySlot();
      for (AvailabilitySlot slot : response) {
        if (slot.available != null && slot.available) {
          availableSlotsCount++;

          // && binds tighter than ||, so a slot is taken if it is the first available one, or if
          // it holds both selected ends. Example: available A, B and C, where only B holds the
          // range. A is taken at count 1, then B replaces it, and C does not, so B opens. If no
          // slot holds the range, the first available slot stays.
          if (availableSlotsCount == 1
              || CalendarHelper.isWithinRange(mSelectedFromCalendar, slot.from, slot.until) && CalendarHelper.isWithinRange(mSelectedUntilCalendar, slot.from, slot.until)) {
            availableSlotToOpen = slot;
          }
        }
      }

      // A single available slot opens even without a selected range. With several, a slot opens
      // only when both selected ends are known.
      if (availableSlotsCount == 1) {
        AvailabilitySlot availableSlot = availableSlotToOpen;
        onChooseTimeClicked(mSelectedFromCalendar, mSelectedUntilCalendar, availableSlot, isDefaultOnUntilMode, carId);
      } else if (availableSlotsCount > 1 && mSelectedFromCalendar != null && mSelectedUntilCalendar != null) {
        AvailabilitySlot availableSlot = availableSlotToOpen;
        onChooseTimeClicked(mSelectedFromCalendar, mSelectedUntilCalendar, availableSlot, isDefaultOnUntilMode, carId);
      }
    });

    // Registered during onCreate, before the activity starts, as the Activity Result API requires.
    mChooseTimeRangeActivityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {

          if (result.getResultCode() == RESULT_OK) {

            Intent intent = result.getData();
            setResult(Activity.RESULT_OK, intent);

            // Result codes other than RESULT_OK and 2 leave this screen open.
            overridePendingTransitionAndFinish();
          } else if (result.getResultCode() == 2) {
            // the user wants to search for different slots
            setResult(Activity.RESULT_CANCELED);
            overridePendingTransitionAndFinish();
          }
        });
  }

  @Override
  void setScreenName() {
    AnalyticsHelper.trackCustomScreen(this, "availability_calendar");
  }

  @Override
  public boolean onSupportNavigateUp() {
    overridePendingTransitionAndFinish();
    return false;
  }

  @Override
  public void onChooseTimeClicked(Calendar from, Calendar until, AvailabilitySlot slot, boolean isDefaultOnUntilMode, int carId) {

    Intent intent = new Intent(this, ChooseTimeRangeActivity.class);

    intent.putExtra(ChooseTimeRangeActivity.ARGUMENT_STATIC_RANGE, true);
    intent.putExtra(ChooseTimeRangeActivity.ARGUMENT_AVAILABILITY_SLOT, slot);

    Calendar fromTime;
    Calendar untilTime;

    // If either bound was given, both are passed as they are, one possibly null, and the screen is
    // flagged as opened automatically. Otherwise the range comes from the slot.
    if (from != null || until != null) {
      fromTime = from;
      untilTime = until;

      intent.putExtra(ChooseTimeRangeActivity.ARGUMENT_OPENED_AUTOMATICALLY, true);
    } else {
      fromTime = slot.from;
      // Example with a default of 7200 s: for a slot from 10:00 to 18:00 the gap is 8 h, more than
      // 2 h, so the range is 10:00 to 12:00. For a 1 h slot the range ends at the slot's end. If
      // from is null, until is the slot's own until.
      if (slot.until != null && (slot.from != null && slot.until.getTimeInMillis() - slot.from.getTimeInMillis() > (DEFAULT_SELECTED_TIME_SLOT_IN_SECONDS * 1000L))) {
        // Cloned so that adding seconds does not move the slot's own start time.
        untilTime = (Calendar) slot.from.clone();
        untilTime.add(Calendar.SECOND, DEFAULT_SELECTED_TIME_SLOT_IN_SECONDS);

      } else {
        untilTime = slot.until;
      }
    }

    intent.putExtra(ChooseTimeRangeActivity.ARGUMENT_BOOKING_FROM_DATE, fromTime);
    intent.putExtra(ChooseTimeRangeActivity.ARGUMENT_BOOKING_UNTIL_DATE, untilTime);
    intent.putExtra(ChooseTimeRangeActivity.ARGUMENT_DEFAULT_ON_UNTIL_MODE, isDefaultOnUntilMode);
    intent.putExtra(ChooseTimeRangeActivity.ARGUMENT_CAR_ID, carId);
    intent.putExtra(ARGUMENT_IS_PRIVATE, mIsPrivate);
    intent.putExtra(ARGUMENT_IS_VEHICLE_CLASS, mIsVehicleClass);
    // Brings an existing ChooseTimeRangeActivity forward instead of stacking a new one.
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

    if (mChooseTimeRangeActivityResultLauncher != null) {
      mChooseTimeRangeActivityResultLauncher.launch(intent);
    }

    // The new screen fades in while this one holds still.
    overridePendingTransition(android.R.anim.fade_in, R.anim.hold);
  }

}
