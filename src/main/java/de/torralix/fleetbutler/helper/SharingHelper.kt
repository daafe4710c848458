package de.torralix.fleetbutler.helper

import android.content.Intent

/**
 * Builds the system share sheet for a plain text.
 */
object SharingHelper {

    @JvmStatic
    fun getShareSheetIntent(text: String?): Intent {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.putExtra(Intent.EXTRA_TEXT, text)
        sendIntent.type = "text/plain"
        return Intent.createChooser(sendIntent, null)
    }
}
