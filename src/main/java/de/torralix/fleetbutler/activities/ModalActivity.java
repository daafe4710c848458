package de.torralix.fleetbutler.activities;

import de.torralix.fleetbutler.R;

/**
 * Base of the screens that come up from the bottom. Declares no finishActivity(): subclasses bring
 * their own.
 */
public abstract class ModalActivity extends BaseActivity {

  @Override
  void overridePendingTransitionExit() {
    overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
  }

}
