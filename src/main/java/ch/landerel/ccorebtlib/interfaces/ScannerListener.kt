/*
 * Callbacks of a scan: a start, then updated reservations and nearby cars while it runs, then an
 * end, either plain or with an error.
 */
package ch.landerel.ccorebtlib.interfaces

import ch.landerel.ccorebtlib.CAppLibError
import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.entities.Reservation

interface ScannerListener {
    fun didStartScanning()
    fun didUpdateReservations(list: List<Reservation>)
    fun didUpdateNearbyCars(list: List<Car>)
    fun didEndScanning()
    fun didEndScanningWithError(error: CAppLibError)
}
