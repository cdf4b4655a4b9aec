/*
 * Carries raw BLE connection changes, with status values matching the BluetoothProfile constants,
 * and notification payloads; OTAManager's implementation feeds both into the OTA library.
 */
package com.ralvanix.ota.data

import android.bluetooth.BluetoothDevice
import java.util.UUID

interface IBleEventCallback {
    /**
     * ble连接状态
     *
     * @param device
     * @param status 0 = disconnected | 1 = connecting 2 = connected
     */
    fun onBleConnection(device: BluetoothDevice, status: Int)

    fun onBleDataNotification(
            device: BluetoothDevice,
            serviceUuid: UUID,
            characteristicsUuid: UUID,
            data: ByteArray
    )
}
