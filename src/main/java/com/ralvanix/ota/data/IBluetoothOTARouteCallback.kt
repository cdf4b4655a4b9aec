/*
 * Notifies a listener that an OTA update finished successfully.
 */
package com.ralvanix.ota.data

interface IBluetoothOTARouteCallback {
    fun otaSuccess()
}
