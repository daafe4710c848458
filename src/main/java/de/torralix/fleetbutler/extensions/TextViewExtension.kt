package de.torralix.fleetbutler.extensions

import android.widget.TextView

/**
 * Convenience method to determine if a text on will be ellipsized or not
 */
fun TextView.isEllipsized(): Boolean {
    // This is false until the view has a layout.
    return layout?.text != null && layout?.text?.toString() != text?.toString()
}
