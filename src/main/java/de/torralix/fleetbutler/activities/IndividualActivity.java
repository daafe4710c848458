package de.torralix.fleetbutler.activities;

import de.torralix.fleetbutler.R;

/**
 * Base of the full screens that slide in from the right; they slide out to the right again.
 */
public abstract class IndividualActivity extends BaseActivity {

  @Override
  void overridePendingTransitionExit() {
    overridePendingTransition(R.anim.hold, android.R.anim.slide_out_right);
  }

  /**
   * The exit transition is set right after finish(), the point at which Android applies it.
   */
  public void overridePendingTransitionAndFinish() {
    finish();
    overridePendingTransitionExit();
  }

}
