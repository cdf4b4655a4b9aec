/*
 * Pushes scan results, connection state and scanning on/off changes to a listener.
 */
package com.ralvanix.ota.data

interface IBluetoothCallback {
    fun updateDeviceListCallback(bluetoothDeviceUI: BluetoothDeviceUI?)
    fun updateBluetoothStateCallback(bluetoothState: BluetoothState)
    fun updateBluetoothScanningStateCallback(isScanning: Boolean)
}
