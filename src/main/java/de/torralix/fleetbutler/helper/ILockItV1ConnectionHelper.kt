/*
 * Ties the shared i-Lockit connection helper to the version 1 GATT protocol by supplying
 * mGattCallback. All other behaviour comes from ILockItConnectionHelper.
 */
package de.torralix.fleetbutler.helper

import android.content.Context
import de.alrilor.devices.ble.i_lockit_common.ILockitGattCallback
import de.alrilor.devices.ble.i_lockit_common.LockState
import de.alrilor.devices.ble.i_lockit_v1.GattCallback
import de.alrilor.devices.common.ConnectionState
import de.torralix.fleetbutler_sdk.models.ILockItData

/**
 * i-Lockit lock of the first generation (device data "movelo"), spoken to with the version 1
 * protocol.
 */
class ILockItV1ConnectionHelper(context: Context, deviceData: ILockItData?) :
    ILockItConnectionHelper(context, deviceData?.deviceIdentifier) {

    /**
     * The anonymous GattCallback from the i_lockit_v1 package handles the protocol. Its four
     * events are passed on unchanged to the helper's methods of the same name. The this@ qualifier
     * is needed because the callback object has members with those names too.
     */
    override var mGattCallback: ILockitGattCallback? = object : GattCallback() {
        override fun log(message: String) = this@ILockItV1ConnectionHelper.log(message)
        override fun onConnectionStateChanged(state: ConnectionState) = this@ILockItV1ConnectionHelper.onConnectionStateChanged(state)
        override fun onLockUpdate(state: LockState) = this@ILockItV1ConnectionHelper.onLockUpdate(state)
        override fun onBatteryLevelUpdate(level: Int) = this@ILockItV1ConnectionHelper.onBatteryLevelUpdate(level)
    }
}
