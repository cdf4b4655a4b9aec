/*
 * Draws one white, full-width row of the scan list for the device at index, with a divider below
 * it, and hands that device to connectToDevice when the row is tapped.
 */
package com.ralvanix.ota.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralvanix.ota.data.BluetoothDeviceUI
import com.ralvanix.ota.presentation.BluetoothViewModel

/**
 * One row of the scan list: the device's product name; a tap connects to it.
 */
@Composable
fun HomeScreenItem(
    bluetoothViewModel: BluetoothViewModel,
    bluetoothDeviceUIList: List<BluetoothDeviceUI>?,
    index: Int
) {
    // With a null list or an index out of range this is null, so the row shows empty text and a
    // tap hands null on.
    val bluetoothDeviceUI = bluetoothDeviceUIList?.getOrNull(index)
    Text(
        text = bluetoothDeviceUI?.productName ?: "",
        color = Color.Black,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable { connectToDevice(bluetoothViewModel, bluetoothDeviceUI) }
            .padding(8.dp)
    )
    Divider()
}
