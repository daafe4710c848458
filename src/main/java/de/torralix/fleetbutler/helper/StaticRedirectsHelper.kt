/*
 * Opens fixed web pages in a Chrome tab through WebRoutesHelper. Two pages are on a fixed web host
 * and one is on the backend host built from Api's scheme and domain. A null context or activity
 * does nothing.
 */
package de.torralix.fleetbutler.helper

import android.app.Activity
import android.content.Context

import de.torralix.fleetbutler_sdk.Api

import java.util.Locale

class StaticRedirectsHelper {
    companion object {

        @JvmStatic
        fun openServiceInstructions(context: Context?) {
            if(context != null) {
                // The fixed host and path are joined as plain strings, so the locale does not
                // change the result.
                val path = String.format(Locale.getDefault(), "%s%s", "https://web.provider.example", "/redirect/service-instructions")
                WebRoutesHelper.openUrlInChromeTab(context, path, true, false, true)
            }
        }

        @JvmStatic
        fun openSuggestedTeamRegistration(context: Context?) {
            if(context != null) {
                val url = String.format(Locale.getDefault(), "%s://%s%s",
                    Api.getInstance().backendScheme, Api.getInstance().backendDomain, "/teams/search/redirect_to_recommended_registration")
                WebRoutesHelper.openUrlInChromeTab(context, url, true, false, true)
            }
        }

        @JvmStatic
        fun openHelpCenter(activity: Activity?) {
            if(activity != null) {
                val path = String.format(Locale.getDefault(), "%s%s", "https://web.provider.example", "/contact")
                // Unlike the other two, this takes an Activity and passes a sixth argument to
                // openUrlInChromeTab.
                WebRoutesHelper.openUrlInChromeTab(activity, path, true, true, true, true)
            }
        }
    }
}
