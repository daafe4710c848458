/*
 * Account settings screen built on a preference fragment. On every resume it loads the signed-in
 * user from the Api, and onLoaded binds each preference to that user: profile fields, license
 * check, biometric unlock, newsletter, private-ride customer data, payment, coupons, team
 * subscription, analytics and calendar link. Edits go back through updateUser or updateCustomer.
 * Each successful response replaces mUser and runs onLoaded again, so onLoaded is the one place
 * that brings the screen in line with server state. Biometric opt-in goes from the checkbox
 * through an optional PIN screen (mUserPinActivityResultLauncher) to a BiometricPrompt, and
 * setBiometricAllowed finally checks the box.
 */
package de.torralix.fleetbutler.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.activities.BaseActivity;
import de.torralix.fleetbutler.activities.CouponsActivity;
import de.torralix.fleetbutler.activities.PayInSourcesActivity;
import de.torralix.fleetbutler.activities.RoutingActivity;
import de.torralix.fleetbutler.activities.UserPinActivity;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler.helper.AccountHelper;
import de.torralix.fleetbutler.helper.AcknowledgementHelper;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.AppUserNotificationsActionsHelper;
import de.torralix.fleetbutler.helper.BiometricHelper;
import de.torralix.fleetbutler.helper.LicenseCheckHelper;
import de.torralix.fleetbutler.helper.PrintHelper;
import de.torralix.fleetbutler.helper.TeamHelper;
import de.torralix.fleetbutler.helper.UserPinHelper;
import de.torralix.fleetbutler.helper.WebRoutesHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.Customer;
import de.torralix.fleetbutler_sdk.models.EnumLicenseCheckStatus;
import de.torralix.fleetbutler_sdk.models.EnumNewsletterSubscriptionState;
import de.torralix.fleetbutler_sdk.models.Team;
import de.torralix.fleetbutler_sdk.models.TeamsResponse;
import de.torralix.fleetbutler_sdk.models.User;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class AccountFragment extends PreferenceFragmentCompat {

    /**
     * Argument key for the license-number flag; newInstance writes it and onCreate reads it into
     * mShouldOpenLicenseNumberEntry.
     */
    private static final String ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY = "ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY";

    /**
     * Null until the first getAccount success, and onLoaded does nothing while it is null. Every
     * successful account update replaces it with the server's copy.
     */
    private User mUser;
    /**
     * One-shot flag: onLoaded opens the license-number dialog once and then clears it, so later
     * reloads do not reopen the dialog.
     */
    private boolean mShouldOpenLicenseNumberEntry;
    /**
     * Root view kept so setUnconfirmedEmailView can find the resend button and address text inside
     * the custom unconfirmed-email layout.
     */
    private View mParentView;
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is started. A result code of 1 from the PIN screen continues
     * into the biometric prompt, and any other code is ignored.
     */
    private final ActivityResultLauncher<Intent> mUserPinActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == 1) {
            // BiometricPrompt is only used from API 23 upward here, matching the version checks in
            // the checkbox listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showBiometricPrompt();
            }
        }
    });
    /**
     * Tri-state payment snapshot: null means not yet known. It is set when the payment screen
     * opens and after each updatePaymentConfiguration, so that a change from false to true can be
     * detected once.
     */
    private Boolean mPaymentWasConfigured = null;

    /**
     * Stores the flag in the fragment arguments so that it survives fragment recreation.
     */
    public static AccountFragment newInstance(boolean shouldOpenLicenseNumberEntry) {
        AccountFragment instance = new AccountFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY, shouldOpenLicenseNumberEntry);
        instance.setArguments(args);

        return instance;
    }

    /**
     * Shows the value as the preference's summary and reports changed values
     * to the given listener.
     */
    private static void bindPreferenceSummaryToValue(Preference preference, Object initialValue, OnUpdatePreferenceListener onUpdatePreferenceListener) {
        // Set the listener to watch for value changes.
        Preference.OnPreferenceChangeListener listener = (changedPreference, newValue) -> {
            // Compares against the value captured at bind time, not the latest input. For example,
            // bound with "Anna": entering "Anna" again sends nothing, while entering "Ann" sets
            // the summary to "Ann" and passes "Ann" to the update listener.
            if (newValue != null && !newValue.equals(initialValue)) {
                setSummary(changedPreference, newValue);

                if (onUpdatePreferenceListener != null) {
                    onUpdatePreferenceListener.onUpdatePreference(newValue);
                }
            }
            // Rejecting the change keeps the preference from storing newValue itself; the summary
            // set above shows the edit until the server reply rebinds everything.
            return false;
        };

        // Bound values are never written to SharedPreferences; the server user is their only
        // source.
        preference.setPersistent(false);

        // Trigger the listener immediately with the preference's
        // current value.
        setSummary(preference, initialValue);
        preference.setOnPreferenceChangeListener(listener);
        listener.onPreferenceChange(preference, initialValue);
    }

    /**
     * A null value clears the summary. For a ListPreference the stored value is mapped to its
     * display label: a value found at index 2 of the entry values shows entry 2. A value that is
     * not found falls back to the raw string. An EditTextPreference also gets the text, so its
     * dialog opens prefilled.
     */
    private static void setSummary(Preference preference, Object value) {
        String stringValue = null;
        if (value != null)
            stringValue = String.valueOf(value);

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue returns -1 for null or unknown values, which keeps the raw string.
            int index = listPreference.findIndexOfValue(stringValue);

            if (index >= 0)
                stringValue = String.valueOf(listPreference.getEntries()[index]);
        }

        if (preference instanceof EditTextPreference)
            ((EditTextPreference) preference).setText(stringValue);

        preference.setSummary(stringValue);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With readAgain false, the XML defaults are applied only the first time and never
        // overwrite values that are already stored.
        if (getContext() != null)
            PreferenceManager.setDefaultValues(getContext(), R.xml.pref_general, false);

        // Without arguments the country list stays unpopulated and the license flag stays false.
        if (getArguments() == null)
            return;

        mShouldOpenLicenseNumberEntry = getArguments().getBoolean(ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY, false);

        // PreferenceFragmentCompat calls onCreatePreferences from its own onCreate, so the
        // preference tree already exists here. Map values become the visible labels and keys
        // become the stored values, in the map's iteration order.
        Map<String, String> locationData = AccountHelper.getLocalizedListOfCountries();
        ListPreference countries = findPreference("private_country");
        assert countries != null;
        countries.setEntries(locationData.values().toArray(new CharSequence[0]));
        countries.setEntryValues(locationData.keySet().toArray(new CharSequence[0]));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // On first creation mUser is still null, so onLoaded returns at once and nothing is bound
        // until getAccount answers in onResume.
        addPreferencesFromResource(R.xml.pref_general);

        onLoaded();
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity == null)
            return;

        // The account is refetched on every resume, so changes made in screens opened from here,
        // such as payment sources, appear on return and feed the payment-change check.
        Api.getInstance().getAccount(activity, new BasicCallback<User>(getActivity()) {
            @Override
            public void success(User account) {
                // The reply can arrive after the fragment was detached; touching preferences or
                // resources then would fail.
                if (!isAdded())
                    return;

                mUser = account;
                onLoaded();
            }

            @Override
            public void finished() {
                super.finished();
                // The logout click handler is attached once the account request has finished.
                Preference logoutPreference = findPreference("logout");
                assert logoutPreference != null;
                logoutPreference.setOnPreferenceClickListener(preference -> {
                    onLogout();
                    return false;
                });
            }
        });

        // Team suggestions are only checked when a subscription management URL exists.
        if (TeamHelper.getSubscriptionsManagementUrl() == null) {
            return;
        }

        Api.getInstance().getTeams(activity, new BasicCallback<TeamsResponse>(activity) {
            @Override
            public void success(TeamsResponse result) {
                super.success(result);

                // With no suggested team, the current selection stays.
                if (result.suggestedTeam == null) {
                    return;
                }

                Team selectedTeam = Api.getInstance().getSelectedTeam();
                // If the suggested team is already selected nothing happens. Otherwise, for
                // example with selected id 3 and suggested id 5, team 5 is selected and the app
                // restarts through RoutingActivity, finishing this activity.
                if (selectedTeam != null && Objects.equals(result.suggestedTeam.id, selectedTeam.id)) {
                    return;
                }
                Api.getInstance().setSelectedTeam(activity, result.suggestedTeam);

                activity.startActivity(new Intent(activity, RoutingActivity.class));
                activity.finish();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for setUnconfirmedEmailView, which runs later as list rows are added.
        mParentView = view;
    }

    /**
     * Runs after every account or customer response and rebinds every preference, replacing the
     * earlier listeners, so it can be called any number of times.
     */
    private void onLoaded() {
        if (mUser == null)
            return;

        // Stores the current authorization again together with the fresh user object.
        Api.getInstance().setAuthorization(getContext(), Api.getInstance().getAuthorization(), mUser);

        // Each profile listener builds a User that carries only the edited field and hands it to
        // updateUser.
        bindPreferenceSummaryToValue(findPreference("first_name"), mUser.firstName, newValue -> {
            User update = new User();
            update.firstName = String.valueOf(newValue);
            updateUser(update);
        });
        bindPreferenceSummaryToValue(findPreference("last_name"), mUser.lastName, newValue -> {
            User update = new User();
            update.lastName = String.valueOf(newValue);
            updateUser(update);
        });
        bindPreferenceSummaryToValue(findPreference("email"), mUser.email, newValue -> {
            User update = new User();
            update.email = String.valueOf(newValue);
            updateUser(update);
        });
        // A null confirmed flag counts as confirmed; only an explicit false switches to the layout
        // with the resend button.
        if (mUser.confirmed != null && !mUser.confirmed)
            findPreference("email").setLayoutResource(R.layout.preference_email_uncofirmed);

        bindPreferenceSummaryToValue(findPreference("mobile_number"), mUser.mobileNumber, newValue -> {
            User update = new User();
            update.mobileNumber = String.valueOf(newValue);
            updateUser(update);
        });

        bindPreferenceSummaryToValue(findPreference("license_number"), mUser.licenseNumber, newValue -> {
            User update = new User();
            update.licenseNumber = String.valueOf(newValue);
            updateUser(update);
        });

        // The summary is the formatted date, a blank line, then the validity text. With no date
        // the row is hidden and the value stays null.
        String value = null;
        if (mUser.nextLicenseCheck != null) {
            value = PrintHelper.formatDate(mUser.nextLicenseCheck) + String.format(Locale.getDefault(), "\n\n%s", getString(R.string.account_driving_license_check_valid_text));
        } else {
            findPreference("next_license_check").setVisible(false);
        }
        findPreference("next_license_check").setOnPreferenceClickListener(v -> {
            onLicenseCheck(mUser);
            return false;
        });

        bindPreferenceSummaryToValue(findPreference("next_license_check"), value, null);

        // Expired and in-progress checks get their own layouts; any other status keeps the default
        // one.
        if (mUser.licenseCheckStatus == EnumLicenseCheckStatus.EXPIRED) {
            findPreference("next_license_check").setLayoutResource(R.layout.preference_license_check_expired);
        } else if (mUser.licenseCheckStatus == EnumLicenseCheckStatus.IN_PROGRESS) {
            findPreference("next_license_check").setLayoutResource(R.layout.preference_license_check_in_progress);
        }

        CheckBoxPreference biometricPreference = findPreference("biometric");
        assert biometricPreference != null;
        // Visibility and checked state come from local UserPinHelper storage, not from the server
        // user.
        biometricPreference.setVisible(UserPinHelper.shouldShowPinBiometricCheckMark(getContext()));
        biometricPreference.setChecked(UserPinHelper.isBiometricAllowed(getContext()));
        biometricPreference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
            if (getContext() == null)
                return false;

            // isChecked still holds the state before the click. Unchecking simply revokes
            // biometric use and accepts the change.
            if (biometricPreference.isChecked()) {
                UserPinHelper.setIsBiometricAllowed(getContext(), false);
                return true;
            }

            // On the way to checking: enrolled hardware with no fingerprint shows the settings
            // hint. Without PIN eligibility the PIN screen opens first; otherwise the prompt opens
            // directly. Each of these returns false, so the box is only checked by
            // setBiometricAllowed after authentication succeeds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && BiometricHelper.isHardwareSupported(getContext()) && !BiometricHelper.isFingerprintAvailable(getContext())) {
                showBiometricNotConfiguredAlert();
                return false;
            }

            if (!UserPinHelper.isEligibleToAllowBiometric(getContext())) {
                showPinEntry();

                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showBiometricPrompt();
            }

            return false;
        });

        CheckBoxPreference newsletterPreference = findPreference("newsletter");
        assert newsletterPreference != null;
        boolean isSubscribedToNewsletter = false;
        // A null state counts as unsubscribed.
        EnumNewsletterSubscriptionState newsletterSubscriptionState = mUser.newsletterSubscriptionState == null ? EnumNewsletterSubscriptionState.UNSUBSCRIBED : mUser.newsletterSubscriptionState;
        String newsletterSummary = "";
        switch (newsletterSubscriptionState) {
            // A pending double opt-in shows as checked, with a note that confirmation is still
            // needed.
            case CONFIRMATION_REQUESTED:
                newsletterSummary = getString(R.string.account_newsletter_double_opt_in_info_text);
                isSubscribedToNewsletter = true;
                break;
            case SUBSCRIBED:
                isSubscribedToNewsletter = true;
                break;
            case UNSUBSCRIBED:
                break;
        }
        newsletterPreference.setSummary(newsletterSummary);
        newsletterPreference.setChecked(isSubscribedToNewsletter);
        newsletterPreference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
            User update = new User();
            // isChecked is the state before the toggle: checked asks for UNSUBSCRIBED, unchecked
            // asks for CONFIRMATION_REQUESTED, which updateUser turns into a subscription request.
            // The following reload sets the real state.
            if (newsletterPreference.isChecked()) {
                update.newsletterSubscriptionState = EnumNewsletterSubscriptionState.UNSUBSCRIBED;
            } else {
                update.newsletterSubscriptionState = EnumNewsletterSubscriptionState.CONFIRMATION_REQUESTED;
            }
            updateUser(update);
            return true;
        });


        // The customer object is created locally if missing and shared by all the lambdas below.
        // Each edit mutates it, so partial entries build up until updateCustomer finds every
        // required field set. For example, email and street alone are not sent until house number,
        // postal code, town, birthday and country are also filled.
        if (mUser.customer == null)
            mUser.customer = new Customer();
        Customer customer = mUser.customer;
        bindPreferenceSummaryToValue(findPreference("private_email"), customer.email, newValue -> {
            customer.email = String.valueOf(newValue);
            updateCustomer(customer);
        });
        bindPreferenceSummaryToValue(findPreference("private_street_only"), customer.streetWithoutHouseNumber, newValue -> {
            customer.streetWithoutHouseNumber = String.valueOf(newValue);
            updateCustomer(customer);
        });
        bindPreferenceSummaryToValue(findPreference("private_house_number"), customer.houseNumber, newValue -> {
            customer.houseNumber = String.valueOf(newValue);
            updateCustomer(customer);
        });
        bindPreferenceSummaryToValue(findPreference("private_zip_code"), customer.postalCode, newValue -> {
            customer.postalCode = String.valueOf(newValue);
            updateCustomer(customer);
        });
        bindPreferenceSummaryToValue(findPreference("private_town_only"), customer.townWithoutPostalCode, newValue -> {
            customer.townWithoutPostalCode = String.valueOf(newValue);
            updateCustomer(customer);
        });
        ListPreference country = findPreference("private_country");
        assert country != null;
        // Setting the value lets the list dialog mark the current country, and the bind then shows
        // its label.
        country.setValue(customer.country);
        bindPreferenceSummaryToValue(country, customer.country, newValue -> {
            customer.country = String.valueOf(newValue);
            updateCustomer(customer);
        });
        bindPreferenceSummaryToValue(findPreference("private_address_addition"), customer.addressAddition, newValue -> {
            customer.addressAddition = String.valueOf(newValue);
            updateCustomer(customer);
        });

        Objects.<Preference>requireNonNull(findPreference("private_birthday")).setOnPreferenceClickListener(p -> {
            if (getActivity() == null)
                return false;

            // Without a stored birthday, the picker starts 25 years before today.
            Calendar calendar = Calendar.getInstance();
            if (customer.birthday != null)
                calendar.setTime(customer.birthday);
            else
                calendar.add(Calendar.YEAR, -25);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.DatePickerDialog, (view, year, monthOfYear, dayOfMonth) -> {
                // Only year, month and day are replaced, so the current time of day remains. The
                // picker's month is 0-based, like Calendar.MONTH.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                customer.birthday = cal.getTime();
                // The summary updates right away even if updateCustomer later skips sending
                // because fields are still missing.
                onBirthdaySelected(customer.birthday);
                updateCustomer(customer);
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();

            return false;
        });
        onBirthdaySelected(customer.birthday);

        Objects.<Preference>requireNonNull(findPreference("private_payment_configuration")).setOnPreferenceClickListener(p -> {
            Activity activity = getActivity();
            if (activity == null) {
                return false;
            }
            // Snapshot taken before leaving for the payment screen; updatePaymentConfiguration
            // compares against it after the resume reload.
            mPaymentWasConfigured = customer.paymentConfigured != null && customer.paymentConfigured;
            startActivity(new Intent(activity, PayInSourcesActivity.class));
            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
            return true;
        });
        updatePaymentConfiguration();

        Objects.<Preference>requireNonNull(findPreference("private_coupons")).setOnPreferenceClickListener(p -> {
            Activity activity = getActivity();
            if (activity == null) {
                return false;
            }
            Intent intent = new Intent(activity, CouponsActivity.class);
            intent.putExtra("ARGUMENT_SELECTION_MODE", false);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
            return true;
        });

        // With a management URL, the row opens it in a Chrome custom tab. Without one, the whole
        // subscriptions category is removed from the screen.
        String subscriptionsManagementUrl = TeamHelper.getSubscriptionsManagementUrl();
        if (subscriptionsManagementUrl != null) {
            Preference preference = findPreference("team_subscription");
            if (preference != null) {
                preference.setOnPreferenceClickListener(p -> {
                    if (getContext() == null) {
                        return false;
                    }
                    WebRoutesHelper.openUrlInChromeTab(getContext(), subscriptionsManagementUrl, true, true);

                    return true;
                });
            }
        } else {
            PreferenceScreen screen = findPreference("pref_screen");
            PreferenceCategory category = findPreference("pref_key_category_subscriptions");
            if (category != null) {
                screen.removePreference(category);
            }
        }

        CheckBoxPreference analyticsPreference = findPreference("analytics");
        assert analyticsPreference != null;
        // A null disableTracking counts as tracking allowed. The local analytics setting is synced
        // to the server value on every load.
        analyticsPreference.setChecked(mUser.disableTracking == null || !mUser.disableTracking);
        analyticsPreference.setSummary(getString(analyticsPreference.isChecked() ? R.string.account_analytics_data_info_text_on : R.string.account_analytics_data_info_text_off));
        if (getContext() != null) {
            AnalyticsHelper.disableTracking(getContext(), !analyticsPreference.isChecked());
        }
        analyticsPreference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
            if (getContext() == null) {
                return false;
            }
            // isChecked is the pre-toggle state, so a checked box being cleared yields
            // disableTracking true. The helper, the summary and the server are then all updated
            // with that value.
            boolean disableTracking = analyticsPreference.isChecked();
            AnalyticsHelper.disableTracking(getContext(), disableTracking);
            analyticsPreference.setSummary(getString(disableTracking ? R.string.account_analytics_data_info_text_off : R.string.account_analytics_data_info_text_on));
            User update = new User();
            update.disableTracking = disableTracking;
            updateUser(update);
            return true;
        });

        Objects.<Preference>requireNonNull(findPreference("calendar_subscription")).setOnPreferenceClickListener(p -> {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return false;
            }

            // When copying fails, no dialog is shown and the click returns false.
            if (AccountHelper.copyCalendarLinkToClipboard(activity)) {
                MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(activity, R.style.WhiteLabelAlertDialog);
                alertDialog.setMessage(R.string.calendar_subscription_copy_link_message_android);
                alertDialog.setPositiveButton(android.R.string.ok, (d, i) -> d.dismiss());
                alertDialog.show();
                return true;
            }

            return false;
        });

        if (mShouldOpenLicenseNumberEntry) {
            getPreferenceManager().showDialog(findPreference("license_number"));
            mShouldOpenLicenseNumberEntry = false;
        }

        // Set again on each load, replacing the earlier listener. Rows are attached to the list
        // after binding, so the email button wiring is retried whenever a child view appears.
        getListView().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                setUnconfirmedEmailView();
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                // no-op
            }
        });
    }

    /**
     * Called from the hierarchy listener, which is only installed after onLoaded has passed its
     * null check on mUser.
     */
    private void setUnconfirmedEmailView() {
        if (mUser.confirmed != null && !mUser.confirmed) {
            View resendButton = mParentView.findViewById(R.id.confirm_email_button);
            // The click listener is attached once per view; a recycled row that already has one
            // keeps it.
            if (resendButton != null && !resendButton.hasOnClickListeners()) {
                resendButton.setOnClickListener(v -> {
                    if (getActivity() != null)
                        AppUserNotificationsActionsHelper.showEmailConfirmationDialog(mUser, getActivity());
                });
            }

            final TextView mail = mParentView.findViewById(R.id.email_address);
            // The address text is only rewritten when it differs, so repeated child-add events
            // cause no needless updates.
            if (mail != null && !mail.getText().toString().equals(mUser.email))
                mail.setText(mUser.email);
        }
    }

    /**
     * A null birthday leaves the summary as it is.
     */
    private void onBirthdaySelected(Date birthday) {
        if (birthday != null) {
            String birthdayText = PrintHelper.formatDate(birthday);
            bindPreferenceSummaryToValue(findPreference("private_birthday"), birthdayText, null);
        }
    }

    /**
     * Shows configured or not configured. When payments are not configurable, the row is disabled
     * and its summary replaced. The analytics event fires only when the snapshot was false and the
     * server now reports true: for example, false before opening the payment screen and true after
     * the reload gives exactly one event, because the snapshot then becomes true.
     */
    private void updatePaymentConfiguration() {
        if (mUser != null && mUser.customer != null) {
            Preference paymentPreference = findPreference("private_payment_configuration");
            bindPreferenceSummaryToValue(paymentPreference, getString(mUser.customer.paymentConfigured != null && mUser.customer.paymentConfigured ? R.string.account_private_rides_payment_configured_label : R.string.account_private_rides_payment_not_configured_label), null);
            paymentPreference.setEnabled(mUser.customer.paymentsConfigurable != null && mUser.customer.paymentsConfigurable);
            if (!paymentPreference.isEnabled()) {
                bindPreferenceSummaryToValue(paymentPreference, getString(R.string.account_private_rides_payment_not_configurable_label), null);
            }
            if (mPaymentWasConfigured != null && !mPaymentWasConfigured && Boolean.TRUE.equals(mUser.customer.paymentConfigured) && getContext() != null) {
                AnalyticsHelper.screenEvent(getContext(), "payment_newly_configured", null, null);
            }
            mPaymentWasConfigured = mUser.customer.paymentConfigured;
        }
    }

    private void onLicenseCheck(User user) {
        // With no user loaded, nothing starts.
        if (user == null)
            return;

        LicenseCheckHelper.start(getActivity());
    }

    private void onLogout() {
        if (getActivity() == null)
            return;

        AccountHelper.signOut(getActivity(), false);
    }

    /**
     * Sends one profile change. An empty license number is sent as null. On success the returned
     * user replaces mUser. On failure onLoaded rebinds the old mUser, which replaces the summaries
     * that bindPreferenceSummaryToValue had already changed.
     */
    private void updateUser(User value) {
        if (getActivity() == null)
            return;

        Api.ParamsForUpdateAccountBuilder updateAccountBuilder = new Api.ParamsForUpdateAccountBuilder();
        updateAccountBuilder.setEmail(value.email);
        updateAccountBuilder.setFirstName(value.firstName);
        updateAccountBuilder.setLastName(value.lastName);
        updateAccountBuilder.setMobileNumber(value.mobileNumber);
        if (TextUtils.isEmpty(value.licenseNumber))
            value.licenseNumber = null;
        updateAccountBuilder.setLicenseNumber(value.licenseNumber);
        if (value.newsletterSubscriptionState != null) {
            updateAccountBuilder.setRequestOrKeepNewsletterSubscription(value.newsletterSubscriptionState != EnumNewsletterSubscriptionState.UNSUBSCRIBED);
        }
        if (value.disableTracking != null) {
            updateAccountBuilder.setDisableTracking(value.disableTracking);
        }
        Api.getInstance().updateAccount(getActivity(), updateAccountBuilder, new BasicCallback<User>(getActivity()) {
            @Override
            public void success(User account) {
                if (!isAdded())
                    return;

                mUser = account;
                onLoaded();
            }

            @Override
            public void failure(Callback.Error error, JSONObject errorResponse) {
                super.failure(error, errorResponse);

                if (!isAdded())
                    return;

                onLoaded();
            }
        });
    }

    /**
     * Sends the full customer record; address addition is the only optional field.
     */
    private void updateCustomer(Customer value) {
        if (getActivity() == null)
            return;

        // only complete customer data is sent
        if (value.email == null
                || value.streetWithoutHouseNumber == null
                || value.houseNumber == null
                || value.postalCode == null
                || value.townWithoutPostalCode == null
                || value.birthday == null
                || value.country == null) {
            return;
        }

        Api.ParamsForUpdateCustomerBuilder updateCustomerBuilder = new Api.ParamsForUpdateCustomerBuilder();
        updateCustomerBuilder.setEmail(value.email);
        updateCustomerBuilder.setStreet(value.streetWithoutHouseNumber);
        updateCustomerBuilder.setHouseNumber(value.houseNumber);
        updateCustomerBuilder.setPostalCode(value.postalCode);
        updateCustomerBuilder.setTown(value.townWithoutPostalCode);
        updateCustomerBuilder.setCountry(value.country);
        updateCustomerBuilder.setAddressAddition(value.addressAddition);
        updateCustomerBuilder.setBirthday(value.birthday);
        Api.getInstance().updateCustomer(getActivity(), updateCustomerBuilder, new BasicCallback<Customer>(getActivity()) {
            @Override
            public void success(Customer result) {
                if (!isAdded())
                    return;

                // The returned customer replaces the local one, which is the object the previous
                // listeners were editing. onLoaded then binds new listeners to it.
                mUser.customer = result;
                updatePaymentConfiguration();
                onLoaded();
            }
        });
    }

    /**
     * The host activity must be a BaseActivity for this cast.
     */
    private void showPinEntry() {
        BaseActivity activity = (BaseActivity) getActivity();

        if (activity != null) {
            Intent intent = new Intent(getActivity(), UserPinActivity.class);
            // Marks the PIN screen as entry for biometric allowance; its result arrives at
            // mUserPinActivityResultLauncher.
            intent.putExtra("ARGUMENT_PIN_ENTRY_MODE", true);
            intent.putExtra("ARGUMENT_PIN_ENTRY_FOR_BIOMETRIC_ALLOWANCE", true);

            mUserPinActivityResultLauncher.launch(intent);

            activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
        }
    }

    /**
     * Returns at once when biometric use is already allowed. On success, a user eligible for
     * biometrics gets the preference set on the UI thread; otherwise the PIN screen opens. A fresh
     * key name from the current millisecond time is saved before authenticating. If no crypto
     * object can be made, the not-configured hint is shown instead.
     */
    private void showBiometricPrompt() {
        if (UserPinHelper.isBiometricAllowed(getContext())) {
            return;
        }
        final BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                if (UserPinHelper.isEligibleToAllowBiometric(getContext())) {
                    if (getActivity() == null) {
                        return;
                    }

                    // BiometricPrompt calls back on the executor passed in, and the preference
                    // update is posted to the UI thread.
                    getActivity().runOnUiThread(() -> setBiometricAllowed());
                } else {
                    showPinEntry();
                }
            }
        };

        BaseActivity activity = (BaseActivity) getActivity();

        if (activity != null) {
            Executor executor = ContextCompat.getMainExecutor(activity);
            BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, authenticationCallback);

            // BiometricPrompt requires a negative button text when device credentials are not
            // allowed as a fallback.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.biometric_scan_dialog_title))
                    .setSubtitle("")
                    .setDescription("")
                    .setNegativeButtonText(getString(R.string.common_cancel))
                    .build();

            // get cryptoCipher for encryption
            String keyName = Long.toString(System.currentTimeMillis());
            BiometricHelper biometricHelper = new BiometricHelper(keyName);
            BiometricPrompt.CryptoObject cryptoObject = biometricHelper.getEncryptionCryptoObject();
            if (cryptoObject != null) {
                BiometricHelper.saveLastUsedCipherKeyName(activity, keyName);

                biometricPrompt.authenticate(promptInfo, cryptoObject);
            } else {
                showBiometricNotConfiguredAlert();
            }
        }
    }

    /**
     * setChecked does not call the change listener, so checking the box here does not restart the
     * opt-in flow. The success dialog is shown and the allowance is stored locally.
     */
    private void setBiometricAllowed() {
        CheckBoxPreference preference = findPreference("biometric");
        assert preference != null;
        preference.setChecked(true);
        AcknowledgementHelper.showSuccessDialog(getActivity(), getString(R.string.biometric_success_dialog_message_text), null);
        UserPinHelper.setIsBiometricAllowed(getContext(), true);
    }

    private void showBiometricNotConfiguredAlert() {
        Activity activity = getActivity();

        // Skips the dialog when the activity is gone or finishing.
        if (activity != null && !activity.isFinishing()) {
            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(activity, R.style.WhiteLabelAlertDialog);
            alertDialog.setTitle(getString(R.string.biometric_info_dialog_title));
            alertDialog.setMessage(getString(R.string.account_biometric_info_dialog_settings_text));
            alertDialog.setPositiveButton(getString(R.string.common_ok), null);
            alertDialog.show();
        }
    }

    /**
     * Receives a changed value from bindPreferenceSummaryToValue and turns it into an update
     * request.
     */
    private interface OnUpdatePreferenceListener {
        void onUpdatePreference(Object newValue);
    }
}
