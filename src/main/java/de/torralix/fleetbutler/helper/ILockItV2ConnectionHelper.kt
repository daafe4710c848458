/*
 * Ties the shared i-Lockit connection helper to the version 2 GATT protocol by supplying
 * mGattCallback. All other behaviour comes from ILockItConnectionHelper.
 */
package de.torralix.fleetbutler.helper

import android.content.Context
import de.alrilor.devices.ble.i_lockit_common.ILockitGattCallback
import de.alrilor.devices.ble.i_lockit_common.LockState
import de.alrilor.devices.ble.i_lockit_v2.GattCallback
import de.alrilor.devices.common.ConnectionState
import de.torralix.fleetbutler_sdk.models.ILockItData

/**
 * i-Lockit lock of the second generation (device data "i_lock_it_v2"), spoken to with the version 2
 * protocol.
 */
class ILockItV2ConnectionHelper(context: Context, deviceData: ILockItData?) :
    ILockItConnectionHelper(context, deviceData?.deviceIdentifier) {

    /**
     * The anonymous GattCallback comes from the i_lockit_v2 package, which is the only difference
     * from the V1 helper. Each of its four events is passed unchanged to this helper's method of
     * the same name, and this@ picks the outer helper.
     */
    override var mGattCallback: ILockitGattCallback? = object : GattCallback() {
        override fun log(message: String) = this@ILockItV2ConnectionHelper.log(message)
        override fun onConnectionStateChanged(state: ConnectionState) = this@ILockItV2ConnectionHelper.onConnectionStateChanged(state)
        override fun onLockUpdate(state: LockState) = this@ILockItV2ConnectionHelper.onLockUpdate(state)
        override fun onBatteryLevelUpdate(level: Int) = this@ILockItV2ConnectionHelper.onBatteryLevelUpdate(level)
    }
}
