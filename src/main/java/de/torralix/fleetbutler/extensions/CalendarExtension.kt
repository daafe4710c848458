package de.torralix.fleetbutler.extensions

import java.util.Calendar

/**
 * Sets seconds and milliseconds to zero in place and returns the same calendar, so Java callers
 * can assign the result.
 */
fun Calendar.removeSeconds(): Calendar {
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    return this
}
