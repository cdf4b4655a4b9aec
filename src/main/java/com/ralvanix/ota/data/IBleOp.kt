/*
 * Low-level BLE operations: writing bytes to a characteristic over a GATT connection and reading
 * the connection's MTU.
 */
package com.ralvanix.ota.data

import android.bluetooth.BluetoothGatt
import java.util.UUID

interface IBleOp {
    fun writeDataByBle(
        gatt: BluetoothGatt?,
        serviceUUID: UUID?,
        characteristicUUID: UUID?,
        data: ByteArray?
    ): Boolean

    /**
     * ble连接的设备mtu值
     */
    fun getBleMtu(): Int
}
