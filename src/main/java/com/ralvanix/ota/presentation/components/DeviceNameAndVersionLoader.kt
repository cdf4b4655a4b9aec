/*
 * Suspends on the view model's device query and stores only the reported version in the shared
 * firmware version state.
 */
package com.ralvanix.ota.presentation.components

import androidx.compose.runtime.MutableIntState

import com.ralvanix.ota.presentation.BluetoothViewModel

internal class DeviceNameAndVersionLoader(
    private val bluetoothViewModel: BluetoothViewModel,
    private val firmwareVersionNumber: MutableIntState
) {
    suspend operator fun invoke() {
        bluetoothViewModel.getDeviceNameAndVersion { _, version ->
            firmwareVersionNumber.intValue = version
        }
    }
}
