/*
 * Checks that BLE link states fed to the app's BLE event callback reach a BtEventCallback
 * registered on the app's OTA manager as the library's connection codes, with a connecting link
 * that drops reported as failed.
 */
package com.ralvanix.ota.data

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.ralvanix.ota.MyApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OTAManagerTest {
    @Test
    fun bleStatusesReachLibraryAsItsConnectionCodes() {
        val app = ApplicationProvider.getApplicationContext<MyApp>()
        val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")
        val seen = mutableListOf<Int>()
        app.otaManager.registerBluetoothCallback(object : BtEventCallback() {
            override fun onConnection(device: BluetoothDevice, status: Int) {
                seen += status
            }
        })
        // connected, disconnecting, disconnected, then connecting and dropped (failed)
        listOf(2, 3, 0, 1, 0).forEach { app.bleManager.getBleEventCallback()!!.onBleConnection(device, it) }
        // The library posts connection events to the main looper, so they arrive only once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()
        // Trace: 2 connected becomes 1, 3 disconnecting and 0 disconnected both become 0, 1
        // connecting becomes 3, and the last 0, coming after connecting, becomes 2.
        assertEquals(listOf(1, 0, 0, 3, 2), seen)
    }
}
