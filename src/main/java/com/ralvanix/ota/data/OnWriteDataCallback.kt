/*
 * Delivers the success or failure of a BLE write, together with the device, service,
 * characteristic and data it concerns.
 */
package com.ralvanix.ota.data

import android.bluetooth.BluetoothDevice
import java.util.UUID

interface OnWriteDataCallback {
    /**
     * 回调写数据的结果
     * @param result true:写入数据成功 | false:写入数据失败
     */
    fun onBleResult(
            device: BluetoothDevice?,
            serviceUUID: UUID?,
            characteristicUUID: UUID?,
            result: Boolean,
            data: ByteArray?
    )
}
