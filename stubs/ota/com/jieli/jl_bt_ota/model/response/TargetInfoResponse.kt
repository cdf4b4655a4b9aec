/*
 * Stand-in for the maker's OTA library (com.jieli.jl_bt_ota): what queryMandatoryUpdate answers.
 */
package com.jieli.jl_bt_ota.model.response

import android.bluetooth.BluetoothDevice

class TargetInfoResponse(val device: BluetoothDevice)
