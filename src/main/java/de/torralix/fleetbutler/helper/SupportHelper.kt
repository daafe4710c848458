/*
 * Opens the phone dialer prefilled with a support number after cutting it down to dialable
 * characters. A null number, or one that fails the check, is ignored. A missing dialer app is
 * reported through ErrorHelper.
 */
package de.torralix.fleetbutler.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.telephony.PhoneNumberUtils

import de.torralix.fleetbutler.R

class SupportHelper {
    companion object {
        @JvmStatic
        fun openPhoneAppIntent(activity: Activity, phoneNumber: String?){
            if(phoneNumber != null) {
                // For example, "+1 (555) 010-99" becomes "+155501099".
                val dialableString = getDialableString(phoneNumber)
                if (isDialableString(dialableString)) {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", dialableString, null))
                    try {
                        activity.startActivity(intent)
                    }
                    catch (e: ActivityNotFoundException) {
                        // No app handles ACTION_DIAL, so an error string is shown instead.
                        ErrorHelper.onApiError(activity, activity.getString(R.string.help_no_phone_app_error), true)
                    }
                }
            }
        }

        private fun getDialableString(phoneNumber: String?): String? {
            // Keeps only digits, '*', '#' and '+'; null stays null.
            return phoneNumber?.replace("[^0-9*#+]".toRegex(), "")
        }

        private fun isDialableString(phoneNumber: String?): Boolean {
            if (phoneNumber == null) {
                return false
            }
            // Every character must pass isReallyDialable. An empty string passes, since the loop
            // never runs.
            for (c in phoneNumber) {
                if (!PhoneNumberUtils.isReallyDialable(c)) {
                    return false
                }
            }
            return true
        }
    }
}
