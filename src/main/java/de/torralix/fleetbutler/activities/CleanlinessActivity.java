/*
 * Shows the cleanliness step for a booking by placing StartBookingCleanlinessFragment, built from
 * the booking in the intent, into the frame container. Up navigation is enabled when an action bar
 * exists, and it closes the activity with its transition.
 */
package de.torralix.fleetbutler.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.fragments.StartBookingCleanlinessFragment;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler_sdk.models.Booking;

public class CleanlinessActivity extends IndividualBluetoothConnectionAwareActivity {

    public static final String ARGUMENT_BOOKING = "ARGUMENT_BOOKING";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cleanliness);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Booking booking = getIntent().getParcelableExtra(ARGUMENT_BOOKING);
        // replace removes any fragment already in the frame instead of stacking a second one on
        // top.
        StartBookingCleanlinessFragment fragment = StartBookingCleanlinessFragment.newInstance(booking);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
    }

    @Override
    void setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "cleanliness");
    }

    @Override
    public boolean onSupportNavigateUp() {
        overridePendingTransitionAndFinish();
        return false;
    }
}
