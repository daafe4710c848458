package de.torralix.fleetbutler.helper

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Soft keyboard handling and the check of typed digits.
 */
object KeyboardHelper {

    @JvmStatic
    fun hideKeyboard(context: Context?, view: View?) {
        if (context == null || view == null) return
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * True for a non-empty text of digits only, e.g. a PIN typed so far.
     */
    @JvmStatic
    fun isValidNumberKey(key: String): Boolean {
        return key.isNotEmpty() && key.all { it in '0'..'9' }
    }
}
