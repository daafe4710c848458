package de.torralix.fleetbutler.activities;

import de.torralix.fleetbutler.R;

/**
 * Full screen that listens to the vehicle connection; slides out to the right like IndividualActivity.
 */
public abstract class IndividualBluetoothConnectionAwareActivity extends BluetoothConnectionAwareActivity {

  @Override
  void overridePendingTransitionExit() {
    overridePendingTransition(R.anim.hold, android.R.anim.slide_out_right);
  }

  public void overridePendingTransitionAndFinish() {
    finish();
    overridePendingTransitionExit();
  }

}
