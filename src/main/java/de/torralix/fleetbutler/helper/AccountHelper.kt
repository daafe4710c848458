package de.torralix.fleetbutler.helper

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.RoutingActivity
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.EmptyHash

import java.util.Locale

class AccountHelper {

    companion object {

        /**
         * Sign out the user of the app.
         *
         * @param activity The activity from which the procedure originates.
         * @param isPasswordResetRequest is the password reset flow (Forgot password) triggered?
         */
        @JvmStatic
        fun signOut(activity: Activity, isPasswordResetRequest: Boolean) {
            // Unregister device (push notifications)
            PushHelper.unregisterDevice(activity.applicationContext) {
                // Server sign-out starts only once push unregistration has reported back, so the
                // two calls never overlap.
                Api.getInstance().signOut(activity, SignOutCallback(activity, isPasswordResetRequest))
            }
        }

        /**
         * Individual callback which is passed to the call to `signOut`.
         *
         * @param activity The acitivity to be passed to `signOut`.
         */
        private class SignOutCallback(private val activity: Activity, private val isPasswordResetRequest: Boolean): Callback<EmptyHash>() {
            /**
             * If log out completed successfully.
             *
             * @param empty The result which was returned by the API call.
             */
            override fun success(empty: EmptyHash) {
                // Clear offline data storage
                BookingHelper.clearOfflineBookings(activity)
                // All local cleanup runs only in success, so a sign-out the API does not confirm
                // leaves the offline stores in place.
                DamageHelper.clearOfflineRemoteDamageProtocol(activity)
                DeprecatedDamageHelper.clearOfflineRemoteDamages(activity)
                DeprecatedDamageHelper.clearLocalDamages(activity)
                TeamHelper.clearOfflineTeams(activity)

                // Analytics shall reset the user properties
                AnalyticsHelper.logout(activity)

                // Possible OTA keys need to be reset on device token
                ApiHelper.resetOTAKeysDeviceToken(activity)

                // Show user where he has to log in again
                val intent = Intent(activity, RoutingActivity::class.java)
                // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back
                // cannot return to a signed-in screen and RoutingActivity becomes the root.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra("ARGUMENT_USER_HAS_BEEN_LOGGED_OUT", true)
                intent.putExtra("ARGUMENT_PASSWORD_RESET_REQUESTED", isPasswordResetRequest)
                activity.startActivity(intent)
                // Also finish the calling activity, so it does not stay alive after the task has
                // been cleared.
                activity.finish()
            }
        }

        /**
         * Get a list of localized names of countries, sorted alphabetically.
         *
         * @return A map where the `key` is the country code and the `value` is the localized name of a country.
         */
        @JvmStatic
        fun getLocalizedListOfCountries(): Map<String, String> {
            val result = mutableMapOf<String, String>()
            for (code in Locale.getISOCountries()) {
                // An empty language with only a region makes displayCountry use the device's
                // default locale for the name.
                val country = Locale("", code)
                result[code] = country.displayCountry
            }
            // Sorting is by the ISO code key. toMap keeps that order because it builds a
            // LinkedHashMap.
            return result.toList().sortedBy { (key, _) -> key }.toMap()
        }

        /**
         * Copy the calendar link to the clipboard.
         *
         * @param context The context from which the call to this function originates.
         *
         * @return If operation as successful.
         */
        @JvmStatic
        fun copyCalendarLinkToClipboard(context: Context?): Boolean {

            // If context is null, return
            @Suppress("NAME_SHADOWING")
            val context = context ?: return false

            // Check if calendar link exists
            val calendarLink = Api.getInstance().currentUser?.calendarUrl ?: return false

            // getSystemService may return null. In that case nothing is copied and false is
            // returned.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val clip = ClipData.newPlainText(context.getString(R.string.account_booking_calendar_section_title), calendarLink)
            return if (clipboard != null) {
                clipboard.setPrimaryClip(clip)
                true
            } else {
                false
            }
        }
    }
}
