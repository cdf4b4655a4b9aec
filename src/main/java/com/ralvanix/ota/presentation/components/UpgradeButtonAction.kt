/*
 * Runs when the user confirms an upgrade. It closes the confirmation, then checks that a device is
 * connected and that a firmware file is selected. A failed check shows a short toast and stops, so
 * each tap shows at most one message. Otherwise mandatoryUpgrade runs in a coroutine on the
 * supplied scope, which it also receives.
 */
package com.ralvanix.ota.presentation.components

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ralvanix.ota.R
import com.ralvanix.ota.data.BluetoothDeviceUI
import com.ralvanix.ota.data.BluetoothState
import com.ralvanix.ota.presentation.BluetoothViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpgradeButtonAction(
    private val appContext: Context,
    private val coroutineScope: CoroutineScope,
    private val showUpgradeConfirmation: MutableState<Boolean>,
    private val bluetoothState: State<BluetoothState?>,
    private val fileListState: State<List<String>?>,
    private val selectedFileIndex: MutableIntState,
    private val curBluetoothDeviceState: State<BluetoothDeviceUI?>,
    private val bluetoothViewModel: BluetoothViewModel
) : () -> Unit {
    override fun invoke() {
        // Cleared first so the dialog closes even when a check below rejects the tap.
        showUpgradeConfirmation.value = false
        if (bluetoothState.value != BluetoothState.CONNECT_SUCCESS) {
            Toast.makeText(
                appContext,
                R.string.connect_device_first,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // getOrNull covers a null list, an empty list and an out-of-range index such as -1, or 5
        // with three files.
        if (fileListState.value
                ?.getOrNull(selectedFileIndex.intValue) == null
        ) {
            Toast.makeText(
                appContext,
                R.string.select_firmware_upgrade,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        coroutineScope.launch {
            mandatoryUpgrade(
                fileListState,
                selectedFileIndex,
                appContext,
                coroutineScope,
                curBluetoothDeviceState,
                bluetoothViewModel
            )
        }
    }
}
