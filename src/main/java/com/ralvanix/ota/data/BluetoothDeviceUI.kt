/*
 * Holds a filtered scan result's names and address alongside the BluetoothDevice handle.
 */
package com.ralvanix.ota.data

import android.bluetooth.BluetoothDevice

data class BluetoothDeviceUI(
    val bleName: String,
    val productName: String,
    val address: String,
    val device: BluetoothDevice
)
