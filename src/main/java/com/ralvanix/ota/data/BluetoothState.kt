/*
 * Connection phases passed to IBluetoothCallback.updateBluetoothStateCallback.
 */
package com.ralvanix.ota.data

enum class BluetoothState {
    CONNECTING,
    CONNECT_SUCCESS,
    CONNECT_FAIL,
    DISCONNECT
}
