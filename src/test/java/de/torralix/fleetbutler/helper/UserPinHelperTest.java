/*
 * Exercises UserPinHelper against real shared preferences, and setUp makes Api hold a signed-in
 * user. The tests save or remove a PIN and count wrong attempts. They also backdate the stored
 * authentication and PIN times to check the 15 minute window.
 */
package de.torralix.fleetbutler.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.User;

/**
 * The PIN rules: five wrong PINs lock the entry until the user re-authenticates, and a
 * re-authentication or a correct PIN counts for 15 minutes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserPinHelperTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Api.getInstance().init(mContext, true, null, null);
        User user = new User();
        user.id = 7;
        Api.getInstance().setAuthorization(mContext, "token", user);
    }

    /** Moves a stored moment into the past, as if it had happened minutes ago. */
    private void happenedMinutesAgo(String key, int minutes) {
        // commit writes at once, so the next helper call reads the backdated time. 60_000L makes
        // the product a long; for example, 15 minutes is 900,000 ms back.
        mContext.getSharedPreferences("PREFERENCES_USER_PIN", Context.MODE_PRIVATE).edit()
                .putLong(key, System.currentTimeMillis() - minutes * 60_000L).commit();
    }

    @Test
    public void fiveWrongPinsLockTheEntryUntilReAuthentication() {
        assertTrue(UserPinHelper.saveUserPin(mContext, "1234"));
        for (int attempt = 1; attempt <= 5; attempt++) {
            assertFalse(UserPinHelper.shouldPreventUserFromEnteringMorePins(mContext));
            assertFalse(UserPinHelper.checkEnteredPin(mContext, "0000"));
            UserPinHelper.increaseNumberOfIncorrectPinAttempts(mContext);
            // The remaining count falls 4, 3, 2, 1, 0 over the five attempts.
            assertEquals(5 - attempt, UserPinHelper.getRemainingIncorrectPinAttempts(mContext));
        }
        assertTrue(UserPinHelper.shouldPreventUserFromEnteringMorePins(mContext));
        // The block is only what shouldPreventUserFromEnteringMorePins reports; checkEnteredPin
        // still accepts the right PIN.
        assertTrue(UserPinHelper.checkEnteredPin(mContext, "1234"));

        UserPinHelper.saveLastSuccessfulUserAuthenticationTimestamp(mContext);
        // A fresh successful authentication lifts the block.
        assertFalse(UserPinHelper.shouldPreventUserFromEnteringMorePins(mContext));
    }

    @Test
    public void authenticationAndPinCountForFifteenMinutes() {
        // With nothing stored yet, neither eligibility holds.
        assertFalse(UserPinHelper.isEligibleToCreatePin(mContext));
        assertFalse(UserPinHelper.isEligibleToAllowBiometric(mContext));

        happenedMinutesAgo("LAST_AUTHENTICATED_TIME", 14);
        assertTrue(UserPinHelper.isEligibleToCreatePin(mContext));
        assertTrue(UserPinHelper.isEligibleToAllowBiometric(mContext));
        // A moment 15 minutes back is already outside the window, while 14 minutes is inside.
        happenedMinutesAgo("LAST_AUTHENTICATED_TIME", 15);
        assertFalse(UserPinHelper.isEligibleToCreatePin(mContext));

        // a correct PIN opens biometrics, never the PIN creation
        happenedMinutesAgo("LAST_SUCCESSFUL_PIN_TIME", 14);
        assertTrue(UserPinHelper.isEligibleToAllowBiometric(mContext));
        // The authentication above is 15 minutes old, so only the PIN time counts here.
        assertFalse(UserPinHelper.isEligibleToCreatePin(mContext));
        happenedMinutesAgo("LAST_SUCCESSFUL_PIN_TIME", 16);
        assertFalse(UserPinHelper.isEligibleToAllowBiometric(mContext));
    }

    @Test
    public void removingThePinRemovesBiometrics() {
        UserPinHelper.saveUserPin(mContext, "1234");
        UserPinHelper.setIsBiometricAllowed(mContext, true);
        UserPinHelper.removeSavedUserPin(mContext);
        // Removing the PIN also clears the biometric flag, and the old PIN no longer matches.
        assertFalse(UserPinHelper.isBiometricAllowed(mContext));
        assertFalse(UserPinHelper.checkEnteredPin(mContext, "1234"));
    }
}
