/*
 * Converts between bookable extras and their id lists. It picks the ids to preselect, and it maps
 * selected ids back to extras, returning null when either input list is null.
 */
package de.torralix.fleetbutler.helper

import de.torralix.fleetbutler_sdk.models.BookableExtra
import kotlin.jvm.JvmStatic

class BookableExtrasHelper {

    companion object {

        @JvmStatic
        fun getPreselectedBookableExtraIds(bookableExtras: List<BookableExtra>?): ArrayList<Int>? {
            if (bookableExtras == null) {
                return null
            }
            return bookableExtras.filter {
                it.optionalOut == true
            }.mapNotNull {
                it.id
            } as ArrayList<Int>
        }

        @JvmStatic
        fun getBookableExtrasFromSelectedIds(bookableExtras: List<BookableExtra>?, selectedIds: List<Int>?): ArrayList<BookableExtra>? {
            if (bookableExtras == null) {
                return null
            }
            if (selectedIds == null) {
                return null
            }
            return bookableExtras.filter {
                selectedIds.contains(it.id)
            } as ArrayList<BookableExtra>
        }
    }
}
