/*
 * Bridges the vendor OTA manager to BleManager: the library's hooks for the connected device and
 * GATT, connecting, disconnecting and sending bytes each delegate to it. The init block registers
 * a BLE event callback so that connection changes and notification data flow back into the
 * library, with status codes translated on the way in. BleManager must therefore be ready when
 * this object is constructed.
 */
package com.ralvanix.ota.data

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import com.jieli.jl_bt_ota.model.base.BaseError
import java.util.UUID

class OTAManager(context: Context, private val bleManager: BleManager) :
    BluetoothOTAManager(context) {
    sealed class OTAState {
        data object OTAIdle : OTAState()
        class OTAUpdating(val type: Int, val progress: Float) : OTAState()
        data object OTASuccess : OTAState()
        data object OTAError : OTAState()
        data object OTAStart : OTAState()
        data object OTAReconnect : OTAState()
    }

    override fun getConnectedDevice(): BluetoothDevice? {
        return bleManager.getConnectedBtDevice()
    }

    override fun getConnectedBluetoothGatt(): BluetoothGatt? {
        return bleManager.getConnectedBluetoothGatt()
    }

    /**
     * changeConnectStatus never produces code 2, so a refused start is reported distinctly from an
     * ordinary disconnect (0).
     */
    override fun connectBluetoothDevice(device: BluetoothDevice?) {
        if (!bleManager.connectToDevice(device)) {
            // 2: connection failed
            onBtDeviceConnection(device, 2)
        }
    }

    /**
     * The device argument is ignored; disconnectToDevice takes no device.
     */
    override fun disconnectBluetoothDevice(device: BluetoothDevice?) {
        bleManager.disconnectToDevice()
    }

    override fun sendDataToDevice(device: BluetoothDevice, data: ByteArray): Boolean {
        return bleManager.writeDataToDevice(device, data)
    }

    init {
        bleManager.setBleEventCallback(object : IBleEventCallback {
            override fun onBleConnection(device: BluetoothDevice, status: Int) {
                val state = changeConnectStatus(status)
                onBtDeviceConnection(device, state)
            }

            override fun onBleDataNotification(
                device: BluetoothDevice,
                serviceUuid: UUID,
                characteristicsUuid: UUID,
                data: ByteArray
            ) {
                // Service and characteristic UUIDs are not passed on, so the library sees only
                // device and payload.
                onReceiveDeviceData(device, data)
            }
        })
    }

    /**
     * Maps the BLE connection status (0 = disconnected, 1 = connecting, 2 = connected)
     * to the OTA library's connection code (0 = disconnected, 3 = connecting, 1 = connected).
     */
    private fun changeConnectStatus(status: Int): Int {
        // Anything else, such as 3 (disconnecting), falls to 0.
        return when (status) {
            BluetoothProfile.STATE_CONNECTING -> 3
            BluetoothProfile.STATE_CONNECTED -> 1
            else -> 0
        }
    }

    override fun onError(error: BaseError?) {
        super.onError(error)
    }

}
