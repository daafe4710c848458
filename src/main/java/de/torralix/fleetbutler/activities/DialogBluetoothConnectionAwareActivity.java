package de.torralix.fleetbutler.activities;

/**
 * Dialog-style screen that listens to the vehicle connection; fades out like DialogActivity.
 */
public abstract class DialogBluetoothConnectionAwareActivity extends BluetoothConnectionAwareActivity {

  @Override
  void overridePendingTransitionExit() {
    overridePendingTransition(0, android.R.anim.fade_out);
  }

}
