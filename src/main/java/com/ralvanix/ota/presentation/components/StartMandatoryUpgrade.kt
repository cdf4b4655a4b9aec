/*
 * Begins a mandatory upgrade by suspending on startOTA with an empty name.
 */
package com.ralvanix.ota.presentation.components

import com.ralvanix.ota.presentation.BluetoothViewModel

/**
 * 强制升级: 以空名称启动 OTA
 */
suspend fun startMandatoryUpgrade(model: BluetoothViewModel) {
    model.startOTA("")
}
