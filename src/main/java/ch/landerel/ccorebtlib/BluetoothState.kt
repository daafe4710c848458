package ch.landerel.ccorebtlib

/**
 * Bluetooth adapter state as the app sees it: UNKNOWN until the adapter reported once.
 */
enum class BluetoothState {
    ACTIVE, UNAVAILABLE, UNKNOWN
}
