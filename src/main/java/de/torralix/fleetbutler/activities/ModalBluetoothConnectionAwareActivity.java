package de.torralix.fleetbutler.activities;

import de.torralix.fleetbutler.R;

/**
 * Modal screen that listens to the vehicle connection. Declares neither finishActivity() nor
 * overridePendingTransitionAndFinish(): subclasses declare their own.
 */
public abstract class ModalBluetoothConnectionAwareActivity extends BluetoothConnectionAwareActivity {

  @Override
  void overridePendingTransitionExit() {
    overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
  }

}
