/*
 * Builds the app-wide BLE and OTA managers once at process start and applies the OTA library
 * settings, exposing both managers as lateinit fields for other components.
 */
package com.ralvanix.ota

import android.app.Application
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure
import com.ralvanix.ota.data.BleManager
import com.ralvanix.ota.data.OTAManager
import com.ralvanix.ota.utils.BLE_MTU

class MyApp : Application() {
    lateinit var otaManager: OTAManager
    lateinit var bleManager: BleManager
    lateinit var bluetoothOption: BluetoothOTAConfigure

    override fun onCreate() {
        super.onCreate()
        bleManager = BleManager(this.applicationContext)
        // bleManager must exist first: OTAManager takes it and registers its BLE event callback on
        // it while being constructed.
        otaManager = OTAManager(this.applicationContext, bleManager)
        bluetoothOption = BluetoothOTAConfigure.createDefault()
        bluetoothOption
            .setPriority(0)
            .setUseAuthDevice(true)
            .setBleIntervalMs(500)
            .setTimeoutMs(3000)
            .setMtu(BLE_MTU)
            .setNeedChangeMtu(false)
            .setUseReconnect(false)
        otaManager.configure(bluetoothOption)
    }
}
