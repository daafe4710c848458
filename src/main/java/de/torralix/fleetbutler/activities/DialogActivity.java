package de.torralix.fleetbutler.activities;

/**
 * Base of the screens shown as a dialog; they fade out.
 */
public abstract class DialogActivity extends BaseActivity {

  @Override
  void overridePendingTransitionExit() {
    overridePendingTransition(0, android.R.anim.fade_out);
  }

}
