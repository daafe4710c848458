/*
 * Keeps one boolean in the default shared preferences: setCreatePinViewShowed sets it and
 * isCreatePinViewShowed reads it, giving false until then.
 */
package de.torralix.fleetbutler.helper

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Remembers which onboarding views the user has already seen.
 */
object OnBoardingHelper {

    private const val PREF_CREATE_PIN_VIEW_SHOWED = "PREF_CREATE_PIN_VIEW_SHOWED"

    @JvmStatic
    fun setCreatePinViewShowed(context: Context) {
        // apply writes in the background, but the new value reads back at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_CREATE_PIN_VIEW_SHOWED, true).apply()
    }

    @JvmStatic
    fun isCreatePinViewShowed(context: Context) =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_CREATE_PIN_VIEW_SHOWED, false)
}
