/*
 * Reports the outcome of a connection attempt; success carries the connected device.
 */
package com.ralvanix.ota.data

import android.bluetooth.BluetoothDevice

interface IBluetoothRouteCallback {
    fun connectSuccess(device: BluetoothDevice)
    fun connectFail()
}
