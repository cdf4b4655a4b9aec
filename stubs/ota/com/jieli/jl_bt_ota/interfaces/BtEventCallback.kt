/*
 * Stand-in for the maker's OTA library (com.jieli.jl_bt_ota): connection events.
 */
package com.jieli.jl_bt_ota.interfaces

import android.bluetooth.BluetoothDevice

abstract class BtEventCallback {
    /**
     * @param status 0 = disconnected, 1 = connected, 2 = connection failed, 3 = connecting
     */
    open fun onConnection(device: BluetoothDevice, status: Int) {}
}
