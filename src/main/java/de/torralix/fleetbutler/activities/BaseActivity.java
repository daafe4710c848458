/*
 * Common base for the app's activities. onCreate calls the subclass's setScreenName for analytics,
 * then checks Google Play Services. A failed check records an event with the error code and shows
 * the system resolution dialog when the user can fix the problem. Each subclass supplies its own
 * exit transition, which runs after up navigation and after back presses. Dialog sizing helpers
 * are provided, and the interface carries validation errors from confirmation steps.
 */
package de.torralix.fleetbutler.activities;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler_sdk.models.ValidationError;

public abstract class BaseActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setScreenName();
    checkPlayServices();
  }

  /**
   * height is in pixels. The dialog's current attributes are copied first so only the height
   * changes. If the dialog has no window yet, nothing happens.
   */
  protected void setDialogHeight(@NonNull AlertDialog dialog, int height) {

    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    if (dialog.getWindow() != null) {
      layoutParams.copyFrom(dialog.getWindow().getAttributes());
      layoutParams.height = height;
      dialog.getWindow().setAttributes(layoutParams);
    }
  }

  /**
   * Sets this activity's window to the full display width in pixels. The height is left unchanged.
   */
  protected void setDialogActivityWidth() {

    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int width = displayMetrics.widthPixels;

    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
    layoutParams.width = width;
    getWindow().setAttributes(layoutParams);
  }

  abstract void setScreenName();

  abstract void overridePendingTransitionExit();

  private void checkPlayServices() {
    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
    int errorCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
    if (errorCode != ConnectionResult.SUCCESS) {
      AnalyticsHelper.screenEvent(this, "Play Services not available", "Reason", errorCode);
      if (googleApiAvailability.isUserResolvableError(errorCode)) {
        googleApiAvailability.getErrorDialog(this, errorCode, 12345).show();
      }
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    // The exit transition is applied after the super call, which may already have finished the
    // activity.
    super.onSupportNavigateUp();
    overridePendingTransitionExit();
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransitionExit();
  }

  public interface ConfirmationErrorListener {

    void onConfirmationError(ValidationError error);

  }

}
