package de.torralix.fleetbutler.helper

import android.content.Context
import android.os.Build
import de.torralix.fleetbutler_sdk.Api
import java.security.MessageDigest
import java.util.Date

class UserPinHelper {
    companion object {
        private const val PREFERENCES_USER_PIN = "PREFERENCES_USER_PIN"
        private const val LAST_AUTHENTICATED_TIME = "LAST_AUTHENTICATED_TIME"
        private const val LAST_SUCCESSFUL_PIN_TIME = "LAST_SUCCESSFUL_PIN_TIME"
        private const val INCORRECT_PIN_ATTEMPTS = "INCORRECT_PIN_ATTEMPTS"
        private const val AUTHENTICATION_INVALIDATION_MINUTES = 15
        private const val ALLOWED_INCORRECT_PIN_ATTEMPTS = 5
        private const val PIN_INVALIDATION_MINUTES = 15

        /**
         * Save the pin of the user to the shared preferences.
         * THe pin will be hashed before saving.
         *
         * @param context to access the shared preferences
         * @param enteredPin value of the user
         * @return true if the user pin was created successfully, false otherwise
         */
        @JvmStatic
        fun saveUserPin(context: Context?, enteredPin: String): Boolean {
            // A null context yields false, the same result as a missing user.
            if(context == null) {
                return false
            }
            // Null when no user with an id is logged in.
            val userPinKey = generateUserPinKey()
            if(userPinKey != null) {
                val preferencesUserEdit = context.getSharedPreferences(PREFERENCES_USER_PIN, Context.MODE_PRIVATE).edit()
                // Only the hash is stored, under the current user's key. Without a logged-in user
                // with an id nothing is written and the method returns false.
                preferencesUserEdit.putString(userPinKey, hashString(enteredPin))
                preferencesUserEdit.apply()
                return true
            }
            return false
        }

        /**
         * Hashes the provided string with SHA-256.
         * Caution if you want to use the user pin, it will be locked if this value changes (see also: [generateUserPinKey]).
         *
         * @param string Value that should be hashed
         * @return hashed string
         */
        @JvmStatic
        fun hashString(string: String): String {
            // Build salted string
            // Never change this or it won't be possible to verify an existing user pin.
            val saltedString = string + "4b3ifihibi934yfho9w"

            // Create hashed string
            val bytes = saltedString.toByteArray()
            val md = MessageDigest.getInstance("SHA-256")
            val digest = md.digest(bytes)
            // Each digest byte becomes two lowercase hex digits, and Formatter treats a negative
            // Byte as unsigned, so -1 gives "ff". The 32-byte SHA-256 result always yields a
            // 64-character string.
            return digest.fold("", { str, it -> str + "%02x".format(it) })
        }

        /**
         * Check if the provided pin is matching with the internally saved pin value (no matter if already hashed or not)
         *
         * @param context to access the shared preferences
         * @param enteredPin that should be checked (will be hashed before comparing if needed)
         * @return true if it matches, false otherwise
         */
        @JvmStatic
        fun checkEnteredPin(context: Context?, enteredPin: String): Boolean {
            if(context == null) {
                return false
            }
            // Returns false when the current user has no saved pin, so any entry fails until a pin
            // is created.
            val internallySavedPin = getSavedUserPin(context) ?: return false
            val pinA = internallySavedPin.toByteArray()
            val pinB = hashString(enteredPin).toByteArray()
            // Both sides are hex strings of the same hashing, so a correct pin gives identical
            // bytes. MessageDigest.isEqual compares them without stopping at the first differing
            // byte.
            return MessageDigest.isEqual(pinA, pinB)
        }

        /**
         * Removes all data saved in the user pin preferences.
         * Useful for removing all pin and biometric data!
         *
         * @param context to access the shared preferences
         */
        @JvmStatic
        fun clearUserPinPreferences(context: Context?) {
            if (context != null) {
                // Every key lives in this one preferences file, so this drops the pins and
                // biometric flags of all users plus both timestamps and the attempt counter.
                context.getSharedPreferences(PREFERENCES_USER_PIN, Context.MODE_PRIVATE)
                    .edit().clear().apply()
            }
        }

        /**
         * Removes the pin protection for the current user in a secure way.
         *
         * @param context to access the shared preferences
         */
        @JvmStatic
        fun removeSavedUserPin(context: Context?) {
            if(context == null) { return }
            val preferencesUserEdit = context.getSharedPreferences(PREFERENCES_USER_PIN, Context.MODE_PRIVATE).edit()
            preferencesUserEdit.remove(generateUserPinKey())
            preferencesUserEdit.apply()
            // It's not allowed to just remove the pin but keeping the biometric protection
            setIsBiometricAllowed(context, false)
        }

        /**
         * Sometimes, the user has to create a pin first, e.g. if it's required (feature is activated)
         * and on the first start from the app.
         *
         * @param context to access the shared preferences
         * @return if the user pin creation is needed - if false, maybe the pin must be entered
         */
        @JvmStatic
        fun isPinCreationNeeded(context: Context?): Boolean {
            // If pin security isn't activated for this account
            if(context == null || !TeamHelper.featureEnablePinSecurity()) {
                return false
            }
            val userPin = getSavedUserPin(context);
            // An empty stored value counts the same as no pin.
            return userPin == null || userPin.isEmpty()
        }

        /**
         * Check if the user should enter the pin right now.
         * E.g., it's not needed when it was done successfully a short time ago
         *
         * @param context to access the shared preferences
         * @return if the pin entry is needed
         */
        @JvmStatic
        fun isPinEntryNeeded(context: Context?): Boolean {
            // If a pin creation is needed, a pin entry is needed as well
            if(isPinCreationNeeded(context)) {
                return true;
            }
            // If pin security isn't activated for this account, no pin is needed
            if(!TeamHelper.featureEnablePinSecurity()) {
                return false
            }
            // Further, check if the user recently authenticated or entered the correct pin - if yes, this is also enough
            return if (isRecentlyAuthenticated(context)) {
                false
            } else {
                // Entry is needed only when neither the authentication window nor the pin window
                // is still open.
                !isRecentlyEnteredCorrectPin(context)
            }
        }

        /**
         * Check if the user is eligible to create a pin - only allowed when authenticated recently.
         *
         * @param context to access the shared preferences
         * @return true when allowed, false otherwise
         */
        @JvmStatic
        fun isEligibleToCreatePin(context: Context?): Boolean {
            // Only a recent authentication qualifies. A recent correct pin entry does not.
            return isRecentlyAuthenticated(context)
        }

        /**
         * Check if the user is eligible to allow the fingerprint protection for the pin.
         * Makes only sense when the user can enter the pin without auth - so either a current successful authentication or user pin entry is needed.
         *
         * @param context to access the shared preferences
         * @return true when allowed, false otherwise
         */
        @JvmStatic
        fun isEligibleToAllowBiometric(context: Context?): Boolean {
            // Either window is enough, unlike pin creation.
            return isRecentlyAuthenticated(context) || isRecentlyEnteredCorrectPin(context)
        }

        /**
         * To set the text in the navigation drawer or hide it.
         *
         * @param context to access the shared preferences
         * @return if a user pin exists
         */
        @JvmStatic
        fun shouldShowPinBiometricCheckMark(context: Context?): Boolean {
            // If biometric security isn't activated via the device
            if(context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !BiometricHelper.isHardwareSupported(context) || !TeamHelper.featureEnablePinSecurity()) {
                return false
            }
            val userPin = getSavedUserPin(context);
            return userPin != null && userPin.isNotEmpty()
        }

        /**
         * Saves the last successful authentication timestamp - this is needed for [isPinEntryNeeded] and [isEligibleToCreatePin]
         *
         * @param context to access the shared preferences
         */
        @JvmStatic
        fun saveLastSuccessfulUserAuthenticationTimestamp(context: Context?) {
            // Both a successful authentication and a correct pin reset the failure counter.
            saveTimeStamp(context, LAST_AUTHENTICATED_TIME)
            // Reset the number of incorrect pin entries
            resetNumberOfIncorrectPinAttempts(context)
        }

        /**
         * Saves the last successful (correct pin input, not biometric!) user pin entry timestamp - this is needed for [isPinEntryNeeded] and [isEligibleToAllowBiometric]
         *
         * @param context to access the shared preferences
         */
        @JvmStatic
        fun saveLastSuccessfulPinEntryTimestamp(context: Context?) {
            // This time feeds only the pin window. The authentication window stays unchanged.
            saveTimeStamp(context, LAST_SUCCESSFUL_PIN_TIME)
            // Reset the number of incorrect pin entries
            resetNumberOfIncorrectPinAttempts(context)
        }

        /**
         * Increase the number of incorrect pin attempts by one.
         *
         * @param context to access the shared preferences
         */
        @JvmStatic
        fun increaseNumberOfIncorrectPinAttempts(context: Context?) {
            val numberOfIncorrectPinAttempts = getNumberOfIncorrectPinAttempts(context);
            if(numberOfIncorrectPinAttempts != null && context != null) {
                val preferencesUserEdit = context.getSharedPreferences(PREFERENCES_USER_PIN, Context.MODE_PRIVATE).edit()
                // Read, increment and write are separate steps. The new value is the count read
                // just before plus one.
                preferencesUserEdit.putInt(INCORRECT_PIN_ATTEMPTS, numberOfIncorrectPinAttempts + 1);
                preferencesUserEdit.apply()
            }
        }

        /**
         * Reset the number of incorrect pin attempts by removing the key from the shared preferences.
         *
         * @param context to access the shared preferences
         */
        @JvmStatic
        fun resetNumberOfIncorrectPinAttempts(context: Context?) {
            if(context != null) {
                val preferencesUserEdit = context.getSharedPreferences(PREFERENCES_USER_PIN, Context.MODE_PRIVATE).edit()
                preferencesUserEdit.remove(INCORRECT_PIN_ATTEMPTS);
                preferencesUserEdit.apply()
            }
        }

        /**
         * Check if the user has reached the allowed number of incorrect pin attempts.
         *
         * @param context to access the shared preferences
         * @return true if no more pin entries should be allowed
         */
        @JvmStatic
        fun shouldPreventUserFromEnteringMorePins(context: Context?): Boolean {
            // A null context yields false. A missing counter reads as 0, so a fresh state never
            // blocks.
            val numberOfIncorrectPinAttempts = getNumberOfIncorrectPinAttempts(context) ?: return false
            return numberOfIncorrectPinAttempts >= ALLOWED_INCORRECT_PIN_ATTEMPTS
        }

        /**
         * Check how often the user is still allowed to enter a wrong pin.
         *
         * @param context to access the shared preferences
         */
        @JvmStatic
        fun getRemainingIncorrectPinAttempts(context: Context?): Int {
            val numberOfIncorrectPinAttempts = getNumberOfIncorrectPinAttempts(context) ?: return ALLOWED_INCORRECT_PIN_ATTEMPTS
            // Missing counter or null context gives the full 5. For example, 3 failures leave 2.
            // The subtraction is not clamped, so counts above 5 give negative results.
            return ALLOWED_INCORRECT_PIN_ATTEMPTS - numberOfIncorrectPinAttempts
        }

        /**
         * Set if biometric is generally allowed.
         * If yes, the user can enter the pin via fingerprint instead the input field.
         *
         * @param context to access the shared preferences
         * @param isBiometricAllowed true to allow biometric, false otherwise
         */
        @JvmStatic
        fun setIsBiometricAllowed(context: Context?, isBiometricAllowed: Boolean) {
            if(context == null) {
                return
            }
            // Keyed per user. Without a logged-in user with an id nothing is written.
            val userBiometricKey = generateUserBiometricKey()
            if(userBiometricKey != null) {
                val preferencesUserEdit = context.getSharedPreferences(PREFERENCES_USER_PIN, Context.MODE_PRIVATE).edit()
                preferencesUserEdit.putBoolean(userBiometricKey, isBiometricAllowed);
                preferencesUserEdit.apply()
            }
        }

        /**
         * Returns false for a null context, no current user, or a flag never set.
         */
        @JvmStatic
        fun isBiometricAllowed(context: Context?): Boolean {
            if(context == null) {
                return false
            }
            val userBiometricKey = generateUserBiometricKey()
            if(userBiometricKey != null) {
                return context.getSharedPreferences(PREFERENCES_USER_PIN, Context.MODE_PRIVATE).getBoolean(userBiometricKey, false)
            }
            return false
        }

        // #########################
        // # START - private area
        // #########################

        /**
         * Generate a key using the logged in user where to store the pin.
         *
         * @return private key where the hashed user pin is stored
         */
        private fun generateUserPinKey(): String? {
            val user = Api.getInstance().currentUser
            if (user != null && user.id != null) {
                // Pin and biometric keys carry the user id, so each user keeps a separate entry.
                // The timestamps and the incorrect-attempt counter use fixed keys and are shared
                // by all users in this file.
                return "user_pin_" + user.id
            }
            return null
        }

        /**
         * Generate a key using the logged in user where biometric is allowed for the pin.
         *
         * @return private key
         */
        private fun generateUserBiometricKey(): String? {
            val user = Api.getInstance().currentUser
            if (user != null && user.id != null) {
                return "biometric_allowed_" + user.id
            }
            return null
        }

        /**
         * Get the number of times where the user has entered an incorrect pin for the current user pin.
         *
         * @param context to access the shared preferences
         * @return the number of times
         */
        private fun getNumberOfIncorrectPinAttempts(context: Context?): Int? {
            // Null only when context is null. Otherwise a missing key gives 0.
            return context?.getSharedPreferences(PREFERENCES_USER_PIN, Context.MODE_PRIVATE)?.getInt(INCORRECT_PIN_ATTEMPTS, 0)
        }

        /**
         * Check if the user was recently (see: [AUTHENTICATION_INVALIDATION_MINUTES]) authenticated.
         *
         * @param context to access the shared preferences
         * @return true if the user has authenticated himself in this small time window
         */
        private fun isRecentlyAuthenticated(context: Context?): Boolean {
            // Check the last successful auth timestamp
            val lastAuthenticationTimestamp = getLastUserAuthenticationTimestamp(context) ?: return false
            val now = Date().time
            // Strict comparison: a difference of exactly 15 minutes counts as expired.
            return CalendarHelper.getDifferenceInMinutes(lastAuthenticationTimestamp, now) < AUTHENTICATION_INVALIDATION_MINUTES
        }

        /**
         * Check if the user was recently able to enter the correct pin (see: [PIN_INVALIDATION_MINUTES]).
         *
         * @param context to access the shared preferences
         * @return true if the user has already entered the correct pin in this small time window
         */
        private fun isRecentlyEnteredCorrectPin(context: Context?): Boolean {
            // Check the last successful pin entry timestamp
            val lastPinEntryTimestamp = getLastSuccessfulPinEntryTimestamp(context) ?: return false
            val now = Date().time
            return CalendarHelper.getDifferenceInMinutes(lastPinEntryTimestamp, now) < PIN_INVALIDATION_MINUTES
        }

        /**
         * Get the saved and securely hashed user pin from the shared preferences.
         * Can be a String of items (7982dbc7484b63e4e5...) or null.
         *
         * @param context to access the shared preferences
         * @return the user pin value
         */
        private fun getSavedUserPin(context: Context?): String? {
            // Looks up the key of the currently logged-in user, so switching users changes which
            // pin is read.
            return context?.getSharedPreferences(PREFERENCES_USER_PIN, Context.MODE_PRIVATE)?.getString(generateUserPinKey(), null)
        }

        /**
         * Save the current timestamp (unix format in ms) to the shared preferences.
         *
         * @param context to access the shared preferences
         * @param key where to save the timestamp
         */
        private fun saveTimeStamp(context: Context?, key: String) {
            if(context != null) {
                val preferencesUserEdit = context.getSharedPreferences(PREFERENCES_USER_PIN, Context.MODE_PRIVATE).edit()
                // Stores milliseconds since the epoch, the same unit the recent-checks compare
                // against Date().time.
                preferencesUserEdit.putLong(key, Date().time);
                preferencesUserEdit.apply()
            }
        }

        /**
         * Get the timestamp of the last successful user authentication, which can be used to authenticate him pin free
         * in some cases.
         * Returned a long value which can be translated to a Date object.
         *
         * @param context to access the shared preferences
         * @return timestamp in unix format (ms)
         */
        private fun getLastUserAuthenticationTimestamp(context: Context?): Long? {
            return getSavedTimeStamp(context, LAST_AUTHENTICATED_TIME)
        }

        /**
         * Get the timestamp of the last successful pin entry, which can be used to authenticate him biometric or auth free.
         * Returned a long value which can be translated to a Date object.
         *
         * @param context to access the shared preferences
         * @return timestamp in unix format (ms)
         */
        private fun getLastSuccessfulPinEntryTimestamp(context: Context?): Long? {
            return getSavedTimeStamp(context, LAST_SUCCESSFUL_PIN_TIME)
        }

        /**
         * Get a saved timestamp from the shared preferences - must be called with either auth or pin key.
         * Returned a long value which can be translated to a Date object.
         *
         * @param context to access the shared preferences
         * @param key to search for
         * @return timestamp in unix format (ms)
         */
        private fun getSavedTimeStamp(context: Context?, key: String): Long? {
            if(context == null) { return null }
            // A missing key reads as 0L, the epoch, not null. The minute difference to now is then
            // huge, so the matching recent-check reports false.
            val longValue = context.getSharedPreferences(PREFERENCES_USER_PIN, Context.MODE_PRIVATE).getLong(key, 0L)
            val now = Date().time
            // If the time is in the future, it's invalid
            if(longValue > now) {
                return null
            }
            return longValue
        }

        // #######################
        // # END - private area
        // #######################

    }
}
