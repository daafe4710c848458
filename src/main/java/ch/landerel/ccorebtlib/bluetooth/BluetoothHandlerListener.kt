package ch.landerel.ccorebtlib.bluetooth

/**
 * Hears the adapter state; the key identifies the registration, so registering again with the
 * same key replaces the earlier listener.
 */
interface BluetoothHandlerListener {
    var bluetoothHandlerReceiverKey: Int
    fun bluetoothDidUpdateState(state: BluetoothHandler.State)
}
