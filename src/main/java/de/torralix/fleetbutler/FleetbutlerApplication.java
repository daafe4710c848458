/*
 * Entry point for the whole app process: onCreate sets up notification channels, the backend SDK,
 * Places, analytics, file logging and crash reporting, then uploads pending logs. If the install
 * lacks required splits, onCreate stops before any of this, including super.onCreate. The class is
 * also its own activity lifecycle listener and counts started activities. A 0 to 1 change of that
 * count records a session start and logs the user agent, and a 1 to 0 change records a session
 * end. WorkManager is given a default configuration.
 */
package de.torralix.fleetbutler;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

import com.google.android.libraries.places.api.Places;
import com.google.android.play.core.missingsplits.MissingSplitsManager;
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;
import com.hypertrack.hyperlog.HyperLog;

import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.ApiHelper;
import de.torralix.fleetbutler.helper.CustomHyperLogMessageFormat;
import de.torralix.fleetbutler.helper.MemoryLeakFixesHelper;
import de.torralix.fleetbutler.helper.NotificationsHelper;
import de.torralix.fleetbutler.helper.RemoteLogHelper;
import de.torralix.fleetbutler_sdk.Api;

import io.sentry.android.core.SentryAndroid;

public class FleetbutlerApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, Configuration.Provider {

  /**
   * Number of activities that have had onStart but not yet onStop. The foreground and background
   * checks compare against it before changing it.
   */
  private int mActivityReferences = 0;

  static {
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  /**
   * WorkManager starts on first use with the default configuration (the replay and booking workers).
   */
  @NonNull
  @Override
  public Configuration getWorkManagerConfiguration() {
    return new Configuration.Builder().build();
  }

  @Override
  public void onCreate() {

    MissingSplitsManager installManager = MissingSplitsManagerFactory.create(this);
    // When required splits are missing, the manager disables the app and this returns before
    // super.onCreate, so none of the services below get set up.
    if (installManager.disableAppIfMissingRequiredSplits()) {
      // Skip application initialization.
      return;
    }

    super.onCreate();

    registerActivityLifecycleCallbacks(this);

    MemoryLeakFixesHelper.fixUserManager(this);

    NotificationsHelper.createNotificationChannels(this);

    ApiHelper.loadCustomBackend(this);
    // The SDK singleton is initialized here, before the user agent and device fingerprint are set
    // on it.
    Api.getInstance().init(this, BuildConfig.USE_PRODUCTION_BACKEND, null, null);

    // Example result: "Android 13; v2.6.7; Build 723; citycar; <manufacturer> <model>", built from
    // the OS release, the version name and code, and the customer flavor.
    Api.getInstance().setUserAgent("Android " + Build.VERSION.RELEASE + "; v" + BuildConfig.VERSION_NAME + "; Build " + BuildConfig.VERSION_CODE + "; " + BuildConfig.FLAVOR_customer + "; " + Build.MANUFACTURER + " " + Build.MODEL);
    // ANDROID_ID from secure settings is sent as the device fingerprint.
    Api.getInstance().setDeviceFingerprint(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

    Places.initialize(getApplicationContext(), getString(R.string.google_api_key));

    AnalyticsHelper.initialize(this);

    // HyperLog is initialized before its format and level are set, and before appEnteredForeground
    // first logs through it. Only INFO and higher are kept.
    HyperLog.initialize(this);
    HyperLog.setLogFormat(new CustomHyperLogMessageFormat(this));
    HyperLog.setLogLevel(Log.INFO);

    SentryAndroid.init(this);

    // Runs last, after logging is configured.
    RemoteLogHelper.uploadPendingLogs(this);
  }

  @Override
  public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

  }

  @Override
  public void onActivityStarted(Activity activity) {
    // The first activity to start while none are started means the app came to the foreground.
    if (mActivityReferences == 0) {
      appEnteredForeground();
    }

    mActivityReferences++;
  }

  @Override
  public void onActivityResumed(@NonNull Activity activity) {

  }

  @Override
  public void onActivityPaused(@NonNull Activity activity) {

  }

  @Override
  public void onActivityStopped(Activity activity) {
    // Checked before the decrement, so only the last started activity stopping counts as going to
    // the background. When activity A opens B, B starts (1 to 2) before A stops (2 to 1), so no
    // background event fires.
    if (mActivityReferences == 1) {
      appEnteredBackground();
    }
    mActivityReferences--;
  }

  public boolean isApplicationInForeground() {
    // True while at least one activity is between onStart and onStop.
    return mActivityReferences > 0;
  }

  @Override
  public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(@NonNull Activity activity) {

  }

  private void appEnteredForeground() {
    AnalyticsHelper.sessionEvent(this, "session_start", "app to foreground", null);
    // Logs the user agent on every foreground entry, tagged with the class name and this
    // instance's hash code.
    HyperLog.i(getClass().getSimpleName() + "#" + hashCode(), "\uD83D\uDCF1 User Agent: " + Api.getInstance().getUserAgent());
  }

  private void appEnteredBackground() {
    AnalyticsHelper.sessionEvent(this, "session_complete", "app to background", null);
  }
}
