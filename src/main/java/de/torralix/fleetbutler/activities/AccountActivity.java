/*
 * Shows the account screen by putting an AccountFragment into the layout's frame. The fragment is
 * told to open license number entry when the intent extra asks for it, which defaults to false. A
 * static helper fetches the payment configuration URL from the API and opens it in a Chrome custom
 * tab.
 */
package de.torralix.fleetbutler.activities;

import android.app.Activity;
import android.os.Bundle;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler.fragments.AccountFragment;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.WebRoutesHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.PaymentConfiguration;

public class AccountActivity extends IndividualActivity {

  public static final String ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY = "ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_account);

    boolean shouldOpenLicenseNumberEntry =
        getIntent().getBooleanExtra(ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY, false);

    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.frame, AccountFragment.newInstance(shouldOpenLicenseNumberEntry))
        .commit();
  }

  @Override
  void setScreenName() {
    AnalyticsHelper.trackCustomScreen(this, "account");
  }

  public static void openPaymentConfiguration(Activity activity) {
    // Fetches the URL anew on every call. On success, BasicCallback's own handling runs first,
    // then the returned href opens in a custom tab and a screen view is tracked. Failures are left
    // to BasicCallback.
    Api.getInstance().getPaymentConfigurationUrl(activity, new BasicCallback<PaymentConfiguration>(activity) {
      @Override
      public void success(PaymentConfiguration response) {
        super.success(response);
        WebRoutesHelper.openUrlInChromeTab(activity, response.href, true, true);
        AnalyticsHelper.trackCustomScreen(activity, "payment_configuration");
      }
    });
  }
}
