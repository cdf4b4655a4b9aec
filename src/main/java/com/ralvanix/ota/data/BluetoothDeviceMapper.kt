/*
 * Maps a scanned BluetoothDevice to a display model, or returns null when its name can't be read
 * or isn't a known product.
 */
package com.ralvanix.ota.data

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.ralvanix.ota.utils.filterDeviceMap

fun BluetoothDevice.toBluetoothDeviceUI(context: Context): BluetoothDeviceUI? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val perm =
            ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT)
        if (perm != PackageManager.PERMISSION_GRANTED) {
            return null
        }
    }

    // A device named "abc" is looked up as "ABC", so only upper-case keys in filterDeviceMap can
    // match; bleName keeps the original case.
    val upperName = name?.uppercase().orEmpty()
    if(!filterDeviceMap.containsKey(upperName)){
        return null
    }
    val info = filterDeviceMap[upperName]
    return BluetoothDeviceUI(
        bleName = name.orEmpty(),
        productName = info?.productName.orEmpty(),
        address = address,
        device = this
    )
}
