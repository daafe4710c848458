package de.torralix.fleetbutler.helper

import android.app.Activity
import android.content.Context
import androidx.preference.PreferenceManager
import de.torralix.fleetbutler_sdk.Api

/**
 * Backend selection and API-side state that outlives a session.
 */
object ApiHelper {

    /** Setting with a backend address such as "http://127.0.0.1:8123"; unset means the built-in one. */
    const val PREF_CUSTOM_BACKEND = "PREF_CUSTOM_BACKEND"

    /** Where the virtual-key SDK keeps the token it registered this device with. */
    const val OTA_KEYS_PREFERENCES = "OTA_KEYS_SDK"

    /**
     * Points the API client at the backend named in the setting, if any. Runs before Api.init.
     */
    @JvmStatic
    fun loadCustomBackend(context: Context) {
        val backend = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_CUSTOM_BACKEND, null)
        if (backend.isNullOrBlank() || !backend.contains("://")) return
        Api.getInstance().setBackend(backend.substringBefore("://"), backend.substringAfter("://").trimEnd('/'))
    }

    /**
     * Forgets the virtual-key device token, so the next user's keys are not bound to this one's.
     */
    @JvmStatic
    fun resetOTAKeysDeviceToken(activity: Activity) {
        activity.getSharedPreferences(OTA_KEYS_PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
