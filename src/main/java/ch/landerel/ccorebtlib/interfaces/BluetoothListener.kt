/*
 * Callback for changes of the Bluetooth state the library tracks.
 */
package ch.landerel.ccorebtlib.interfaces

import ch.landerel.ccorebtlib.BluetoothState

interface BluetoothListener {
    fun onBluetoothStateDidChange(state: BluetoothState)
}
