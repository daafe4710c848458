/*
 * Exercises account, licence, PIN, coupon, referral, help and notification screens against a
 * backend that each test starts in setUp and stops in tearDown. Tests sign in, select the first
 * team, launch screens with AppDriver, and then check results either by reading the backend
 * through the Api singleton or a direct HTTP request, or by checking the intent the screen
 * started. The helpers waitUntil and call turn asynchronous callbacks and UI updates into bounded
 * polling loops, so every assertion runs only after idling has let pending work finish.
 */
package de.torralix.fleetbutler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendServer;
import de.torralix.fleetbutler.AppDriver;
import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.adapter.PurchasableCouponsAdapter;
import de.torralix.fleetbutler.fragments.AccountFragment;
import de.torralix.fleetbutler.helper.StaticRedirectsHelper;
import de.torralix.fleetbutler.helper.UserPinHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.*;

/**
 * The profile, licence check, discount code, referral, help, legal and notification jobs through
 * their screens against the backend stand-in; the assertions read the server's state or the
 * screen the user is led to.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAndSupportScreensTest {

    /**
     * Backend for this test; its base URL is used for direct HTTP reads that bypass the app.
     */
    private BackendServer mServer;
    private Context mContext;
    /**
     * Shared Api singleton; the sign-in and the selected team stored in it carry across every
     * screen a test launches.
     */
    private Api mApi;

    @Before
    public void setUp() throws Exception {
        mServer = AppDriver.startBackend();
        mContext = RuntimeEnvironment.getApplication();
        mApi = Api.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.awaitAnswers();
        mServer.stop();
    }

    private static void waitUntil(String what, BooleanSupplier condition) {
        // Bounded at 250 idle rounds; the condition is then checked once more, so a timeout fails
        // with the given message rather than hanging.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            AppDriver.idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** One API call, waited for; returns what it delivered. */
    private <T> T call(Consumer<Callback<T>> call) {
        // Arrays give the anonymous callback mutable slots. seen stays null when success never
        // runs, so call then returns null.
        Object[] seen = new Object[1];
        boolean[] done = new boolean[1];
        call.accept(new Callback<T>() {
            @Override
            public void success(T result) {
                seen[0] = result;
            }

            @Override
            public void finished() {
                done[0] = true;
            }
        });
        // Waits on finished, not on success, so a call that delivers nothing still ends the wait
        // and returns null.
        waitUntil("no answer", () -> done[0]);
        @SuppressWarnings("unchecked") T result = (T) seen[0];
        return result;
    }

    private void signIn(String name) {
        AppDriver.signIn(name + "@example.com", name + "-secret");
        // Fetches the teams after signing in and selects the first one, because the screens under
        // test read the selected team.
        TeamsResponse teams = call(cb -> mApi.getTeams(mContext, cb));
        mApi.setSelectedTeam(mContext, teams.teams.get(0));
    }

    private Intent intentFor(Class<?> screen) {
        return new Intent(mContext, screen);
    }

    @Test
    public void aProfileEditReachesTheServer() {
        signIn("ben");
        AccountActivity account = AppDriver.launch(AccountActivity.class, intentFor(AccountActivity.class));
        AccountFragment fragment = (AccountFragment) account.getSupportFragmentManager().findFragmentById(R.id.frame);
        Preference firstName = fragment.findPreference("first_name");
        // Waits until the preference summary reflects the loaded profile, so the change below acts
        // on a bound preference.
        waitUntil("profile shown", () -> "Ben".contentEquals(String.valueOf(firstName.getSummary())));
        // The current listener is kept so a rebinding can be detected: a new listener object means
        // the account was bound again after the save.
        Preference.OnPreferenceChangeListener bound = firstName.getOnPreferenceChangeListener();
        firstName.callChangeListener("Benedikt");
        // The screen has the backend's answer once it binds the saved account again.
        waitUntil("account bound again", () -> firstName.getOnPreferenceChangeListener() != bound);
        // Reads the account from the backend, not from the screen, so the assertion proves the
        // edit was stored.
        assertEquals("Benedikt", this.<User>call(cb -> mApi.getAccount(mContext, cb)).firstName);
    }

    @Test
    public void theTeamSubscriptionOpensWithWebLogin() {
        signIn("ben");
        AccountActivity account = AppDriver.launch(AccountActivity.class, intentFor(AccountActivity.class));
        Preference subscription = ((AccountFragment) account.getSupportFragmentManager().findFragmentById(R.id.frame)).findPreference("team_subscription");
        // The click listener is set only after the account loads, so it is awaited before calling
        // it directly.
        waitUntil("account loaded", () -> subscription.getOnPreferenceClickListener() != null);
        subscription.getOnPreferenceClickListener().onPreferenceClick(subscription);
        String url = AppDriver.nextStarted().getDataString();
        // The URL must contain the web login path and the encoded team path (%2F is '/', so
        // %2Fteams%2F1%2Fsubscriptions is /teams/1/subscriptions). It must also hold exactly one
        // '?'. For example, "a?b" gives indexOf 1 and lastIndexOf 1 and passes, while "a?b?c"
        // gives 1 and 3 and fails.
        assertTrue(url, url.contains("/web_login/") && url.contains("%2Fteams%2F1%2Fsubscriptions") && url.indexOf('?') == url.lastIndexOf('?'));
    }

    @Test
    public void aPinIsCreatedAfterTheUserReAuthenticatesAndThenOpensTheEntry() {
        signIn("ben");
        UserPinActivity create = AppDriver.launch(UserPinActivity.class, intentFor(UserPinActivity.class));
        typePin(create, "2580");
        // Saving after typing triggers a re-authentication screen started for result; the PIN is
        // kept only once that result comes back.
        create.findViewById(R.id.save_button).performClick();
        // the sign-in was not made on this screen's watch: the password is asked again before the PIN is kept
        reAuthenticate(create);

        UserPinActivity entry = AppDriver.launch(UserPinActivity.class, intentFor(UserPinActivity.class)
                .putExtra(UserPinActivity.ARGUMENT_PIN_ENTRY_MODE, true));
        typePin(entry, "1111");
        // A wrong four-digit PIN leaves the result cancelled; the right one below sets
        // RESULT_SUCCESS.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
        typePin(entry, "2580");
        assertEquals(UserPinActivity.RESULT_SUCCESS, shadowOf(entry).getResultCode());

        // forgotten while typing in Hillside Bikes, which asks for a PIN: the digits typed so far are not part of the new PIN
        mApi.setSelectedTeam(mContext, this.<TeamsResponse>call(cb -> mApi.getTeams(mContext, cb)).teams.get(1));
        UserPinActivity forgot = AppDriver.launch(UserPinActivity.class, intentFor(UserPinActivity.class)
                .putExtra(UserPinActivity.ARGUMENT_PIN_ENTRY_MODE, true));
        // Two digits are typed before the forgot button, and the assertion at the end checks that
        // only the four digits typed afterwards form the saved PIN.
        typePin(forgot, "25");
        forgot.findViewById(R.id.forgot_pin_button).performClick();
        reAuthenticate(forgot);
        typePin(forgot, "1397");
        forgot.findViewById(R.id.save_button).performClick();
        assertTrue(UserPinHelper.checkEnteredPin(mContext, "1397"));
    }

    /** Ben gives his password on the re-authentication screen that the PIN screen opened; its answer goes back. */
    private void reAuthenticate(Activity pinScreen) {
        // Takes the intent the PIN screen started for result; launching it separately and feeding
        // its result back mimics the round trip through the system.
        Intent reAuthentication = shadowOf(pinScreen).getNextStartedActivityForResult().intent;
        UserReAuthenticationActivity password = AppDriver.launch(UserReAuthenticationActivity.class, reAuthentication);
        ((EditText) password.findViewById(R.id.input_field)).setText("ben-secret");
        password.findViewById(R.id.authenticate_button).performClick();
        // The re-authentication screen finishes only after the backend accepted the password, so
        // its result code is read after that.
        waitUntil("re-authenticated", password::isFinishing);
        // Forwards the password screen's own result code to the PIN screen, so a refusal there
        // would also reach it.
        shadowOf(pinScreen).receiveResult(reAuthentication, shadowOf(password).getResultCode(), null);
    }

    @Test
    public void biometricsAreAllowedThroughTheSystemPrompt() {
        signIn("ben");
        // Hillside Bikes asks for a PIN, which ben made on this phone before
        mApi.setSelectedTeam(mContext, this.<TeamsResponse>call(cb -> mApi.getTeams(mContext, cb)).teams.get(1));
        // A PIN is saved directly, as the biometric switch below asks for the PIN first.
        UserPinHelper.saveUserPin(mContext, "2580");
        ((ShadowBiometricManager) Shadow.extract(mContext.getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(true);
        AccountActivity account = AppDriver.launch(AccountActivity.class, intentFor(AccountActivity.class));
        CheckBoxPreference biometric = ((AccountFragment) account.getSupportFragmentManager().findFragmentById(R.id.frame)).findPreference("biometric");
        // The biometric preference becomes usable only after the account loads and the biometric
        // manager reports it can authenticate.
        waitUntil("biometrics offered", () -> biometric.isVisible() && biometric.isEnabled());
        biometric.callChangeListener(true);
        // the PIN is asked first, then the system prompt comes up
        Intent pinEntry = shadowOf(account).getNextStartedActivityForResult().intent;
        UserPinActivity entry = AppDriver.launch(UserPinActivity.class, pinEntry);
        typePin(entry, "2580");
        shadowOf(account).receiveResult(pinEntry, shadowOf(entry).getResultCode(), null);
        waitUntil("system prompt shown", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Both checks are needed: the helper's stored permission and the checkbox shown to the
        // user.
        waitUntil("biometrics allowed", () -> UserPinHelper.isBiometricAllowed(mContext) && biometric.isChecked());
    }

    private static void typePin(Activity screen, String pin) {
        // Keys are fed through the hidden entry field, one setText per digit, so each digit
        // arrives as a separate text change rather than as one four-character string.
        EditText keys = screen.findViewById(R.id.pin_entry_dummy);
        for (char digit : pin.toCharArray()) {
            keys.setText(String.valueOf(digit));
        }
    }

    @Test
    public void anExpiredLicenceIsCheckedDigitally() throws Exception {
        signIn("carla");
        DigitalLicenseCheckActivity check = AppDriver.launch(DigitalLicenseCheckActivity.class, intentFor(DigitalLicenseCheckActivity.class));
        // The digital check starts an external browser intent whose URL the test then opens
        // itself, as the user would.
        check.findViewById(R.id.digital_check).performClick();
        Intent external = AppDriver.nextStarted();
        assertNotNull("external check opened", external);
        String url = external.getDataString();
        assertTrue(url, url.contains("/license_check/"));
        // the user completes the external check in the browser
        try (okhttp3.Response done = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            // Requesting the check URL directly completes the check at the backend without the app
            // taking part.
            assertTrue(done.isSuccessful());
        }
        User carla = call(cb -> mApi.getAccount(mContext, cb));
        // A next licence check set in the future shows that the backend recorded the completed
        // check.
        assertTrue(carla.nextLicenseCheck.getTimeInMillis() > System.currentTimeMillis());
    }

    @Test
    public void theConfirmationMailIsSentAgain() throws Exception {
        signIn("carla");
        AccountActivity account = AppDriver.launch(AccountActivity.class, intentFor(AccountActivity.class));
        // The preference fragment's list is a RecyclerView that only binds rows once it is laid
        // out.
        RecyclerView rows = ((AccountFragment) account.getSupportFragmentManager().findFragmentById(R.id.frame)).getListView();
        // The e-mail row offers the resend once the account has come.
        waitUntil("account loaded", () -> {
            // Laying out on each poll lets rows created by late data bind, so the e-mail row's
            // button can be found.
            if (rows.getAdapter() != null) layOut(rows);
            return rows.findViewById(R.id.confirm_email_button) != null;
        });
        View resend = rows.findViewById(R.id.confirm_email_button);
        assertTrue(resend.isEnabled());
        resend.performClick();
        // The dialog text includes the account's address, so the wait ends only on the backend's
        // answer for this user.
        waitUntil("dialog shown", () -> AppDriver.visibleTexts(account).contains("We sent a confirmation link to carla@example.com. Open it to confirm your email address."));
        // Reads the raw account JSON with the app's bearer token, because the field checked may
        // not be exposed by the SDK model.
        okhttp3.Request request = new okhttp3.Request.Builder().url(mServer.getBaseUrl() + "/api/v1/account")
                .header("Authorization", "Bearer " + mApi.getAuthorization()).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            assertTrue(response.body().string().contains("\"confirmation_sent_at\""));
        }
    }

    @Test
    public void aDiscountCodeIsBought() {
        signIn("ben");
        AddCouponActivity shop = AppDriver.launch(AddCouponActivity.class, intentFor(AddCouponActivity.class));
        RecyclerView offers = shop.findViewById(R.id.recycler_view);
        // Waits for exactly one offer; the click below uses adapter position 0.
        waitUntil("offers listed", () -> ((PurchasableCouponsAdapter) offers.getAdapter()).getEntries().size() == 1);
        // Without layout the view holder at position 0 is null and the click would throw.
        layOut(offers);
        offers.findViewHolderForAdapterPosition(0).itemView.performClick();
        ConfirmPurchaseActivity confirm = AppDriver.launch(ConfirmPurchaseActivity.class, AppDriver.nextStarted());
        // The price shown is formatted with a comma decimal and a trailing currency sign.
        assertEquals("45,00 €", ((TextView) confirm.findViewById(R.id.price_text)).getText().toString());
        ((CompoundButton) confirm.findViewById(R.id.terms_and_conditions)).setChecked(true);
        View buy = confirm.findViewById(R.id.confirm_purchase);
        assertEquals("Buy", ((TextView) buy).getText().toString());
        // Buy stays disabled until a payment method has been chosen, which happens asynchronously
        // after launch.
        waitUntil("payment method chosen", buy::isEnabled);
        buy.performClick();
        waitUntil("bought", confirm::isFinishing);
        CouponsResponse wallet = call(cb -> mApi.getCouponsInWallet(mContext, new Api.ParamsForGetCouponsInWalletBuilder(), cb));
        // The wallet's first coupon is the one just bought; its label is expected to differ from
        // the 45,00 € price paid.
        assertEquals("50 € credit", wallet.coupons.get(0).label);
    }

    private static void layOut(RecyclerView list) {
        // Measures at an exact 1080 x 1920 pixels and lays out at the same size, so RecyclerView
        // creates and binds view holders without a real window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void friendsAreInvitedWithTheTeamsReferralText() {
        signIn("anna");
        FriendsReferralActivity referral = AppDriver.launch(FriendsReferralActivity.class, intentFor(FriendsReferralActivity.class));
        // The referral text is expected to carry the team's formatted bonus amount.
        assertTrue(((TextView) referral.findViewById(R.id.referral_text)).getText().toString().contains("10,00 €"));
        referral.findViewById(R.id.invite).performClick();
        Intent share = AppDriver.nextStarted();
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share may be wrapped in a chooser; if EXTRA_INTENT holds an inner intent, the text
        // is read from it, otherwise from the outer one.
        assertEquals("Join Riverside Carsharing with my code ANNA10", (shared != null ? shared : share).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void helpAndLegalPagesOpen() {
        signIn("anna");
        SupportActivity support = AppDriver.launch(SupportActivity.class, intentFor(SupportActivity.class));
        // The version label is checked only at its end, so any text in front of the version is
        // ignored.
        assertTrue(((TextView) support.findViewById(R.id.app_version)).getText().toString().endsWith("2.6.7 (723)"));
        support.findViewById(R.id.licenses).performClick();
        assertEquals(LicensesActivity.class.getName(), AppDriver.nextStartedClass());
        support.findViewById(R.id.open_help_center).performClick();
        String help = AppDriver.nextStarted().getDataString();
        assertTrue(help, help.contains("contact"));

        // Called on the helper directly with the support activity as context; the intent it starts
        // is read like the button launches above.
        StaticRedirectsHelper.openServiceInstructions(support);
        String instructions = AppDriver.nextStarted().getDataString();
        assertTrue(instructions, instructions.contains("/redirect/service-instructions"));
    }

    @Test
    public void aLicenceCardOnTheDashboardLeadsToTheCheck() {
        AppDriver.grantLocation();
        signIn("carla");
        StationBasedMapDashboardActivity dashboard = AppDriver.launch(StationBasedMapDashboardActivity.class, new Intent());
        RecyclerView cards = dashboard.findViewById(R.id.list_notifications);
        // Waits until the adapter exists and has at least one card; cards come from the backend
        // after launch.
        waitUntil("cards shown", () -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 0);
        layOut(cards);
        View card = cards.findViewHolderForAdapterPosition(0).itemView;
        // The first card for this account is expected to be the licence check notice, and tapping
        // its layout opens the digital check screen.
        assertEquals("Licence check needed", ((TextView) card.findViewById(R.id.title)).getText().toString());
        card.findViewById(R.id.app_user_notification_layout).performClick();
        assertEquals(DigitalLicenseCheckActivity.class.getName(), AppDriver.nextStartedClass());
    }
}
