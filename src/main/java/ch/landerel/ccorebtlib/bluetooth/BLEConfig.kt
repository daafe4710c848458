package ch.landerel.ccorebtlib.bluetooth

import java.util.UUID

/**
 * The car's GATT layout: the service it advertises and offers, the characteristic the app writes
 * messages to and the one the car notifies its messages on, one whole message per value.
 */
object BLEConfig {
    @JvmField
    val BLE_CCORE_BT_SERVICE_UUID: UUID = UUID.fromString("6c616e64-6572-656c-0001-636172636f72")
    @JvmField
    val BLE_CCORE_BT_WRITE_UUID: UUID = UUID.fromString("6c616e64-6572-656c-0002-636172636f72")
    @JvmField
    val BLE_CCORE_BT_NOTIFY_UUID: UUID = UUID.fromString("6c616e64-6572-656c-0003-636172636f72")
}
