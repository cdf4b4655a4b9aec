/*
 * Renders the Bluetooth device screen: the connected device, a scrollable list of scanned devices
 * and a scan button, with a loading overlay while a connection is in progress. HomeScreen gets the
 * activity-scoped BluetoothViewModel, installs a connect callback on it, and reads four LiveData
 * streams through observeAsState, so any change in the view model recomposes the screen. A scan is
 * started through the caller's startScan lambda. List rows are drawn by HomeScreenItem, which
 * receives the full list and an index. connectToDevice passes a non-null device on to the view
 * model.
 */
package com.ralvanix.ota.presentation.components

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.ralvanix.ota.R
import com.ralvanix.ota.data.BluetoothDeviceUI
import com.ralvanix.ota.data.BluetoothState
import com.ralvanix.ota.data.IBluetoothRouteCallback
import com.ralvanix.ota.data.toBluetoothDeviceUI
import com.ralvanix.ota.presentation.BluetoothViewModel
import com.ralvanix.ota.utils.LoadingView

@Suppress("FunctionName")
@SuppressLint("MissingPermission")
@Composable
fun HomeScreen(navController: NavController, startScan:() -> Unit) {

    // Scoping the view model to the hosting ComponentActivity, not the navigation entry, lets
    // screens that use the same lookup share one instance and its state; the cast throws if the
    // composition is not hosted by a ComponentActivity.
    val bluetoothViewModel = viewModel<BluetoothViewModel>(LocalContext.current as ComponentActivity)
    val context = LocalContext.current
    val contextApp = context.applicationContext
    // This callback is assigned again on every recomposition and replaces whatever callback was
    // set before. The application context is used for the device conversion and the toast, so the
    // callback does not hold a reference to the activity.
    bluetoothViewModel.bluetoothRouteCallback = object : IBluetoothRouteCallback {
        override fun connectSuccess(device: BluetoothDevice) {
            // On success the device is removed from the scan list and then made current, so the
            // same device is not shown both in the connected row and in the list.
            bluetoothViewModel.removeConnectedDeviceInScanList(device.toBluetoothDeviceUI(contextApp))
            bluetoothViewModel.updateCurBluetoothDevice(device.toBluetoothDeviceUI(contextApp))
        }

        override fun connectFail() {
            bluetoothViewModel.updateBluetoothState(BluetoothState.CONNECT_FAIL)
            bluetoothViewModel.updateCurBluetoothDevice(null)
            Toast.makeText(contextApp, R.string.connection_failed, Toast.LENGTH_SHORT).show()
        }

    }
    // The map is null until the LiveData first emits. The list is rebuilt from the map's values,
    // in the map's iteration order, on each recomposition.
    val bluetoothDeviceUIMap by bluetoothViewModel.bluetoothDeviceUIMapData.observeAsState()
    val curSelectDevice by bluetoothViewModel.curBluetoothDevice.observeAsState()
    val bluetoothDeviceUIList = bluetoothDeviceUIMap?.values?.toList()
    // The false default lets the scan button act as idle before the first emission. bluetoothState
    // below has no default, so it is null until it is set and falls through to the else branch.
    val isScanning by bluetoothViewModel.isBluetoothScanning.observeAsState(false)
    val bluetoothState by bluetoothViewModel.bluetoothState.observeAsState()

        Box(
            modifier = Modifier
                .background(colorResource(R.color.FFF2F6FE)),
            contentAlignment = Alignment.TopStart

        ) {


            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
            ) {

                Text(
                    text = stringResource(R.string.bluetooth_device),
                    modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
                    color = colorResource(R.color.FF07A2F9)
                )


                // This row shows only while there is a current device. A tap clears the current
                // device first and then asks the view model to disconnect.
                if (curSelectDevice != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White)
                            .clickable(onClick = {
                                bluetoothViewModel.updateCurBluetoothDevice(null)
                                bluetoothViewModel.disconnectToDevice()
                            })
                            .padding(8.dp),
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                    ) {
                        // A null productName shows as empty text instead of failing.
                        val curDeviceName = curSelectDevice?.productName ?: ""
                        Text(text = curDeviceName, color = Color.Black)
                        Spacer(Modifier.weight(1f))
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            tint = colorResource(R.color.FF07A2F9)
                        )
                    }
                    Divider()
                }

                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .background(Color.White)
                ) {

                    // A null list produces zero items. Each row gets the whole list plus its own
                    // index, not a single element.
                    items(bluetoothDeviceUIList?.size ?: 0) {
                        HomeScreenItem(
                            bluetoothViewModel,
                            bluetoothDeviceUIList,
                            it
                        )
                    }

                }

                // The lambda is remembered with isScanning and startScan as keys, so it is rebuilt
                // when either one changes. While a scan is running, taps do nothing, so a second
                // scan cannot start on top of the first.
                val clickScan = remember(isScanning, startScan) {
                    {
                        if (!isScanning) {
                            startScan.invoke()
                        }
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .padding(
                            horizontal = 20.dp,
                            vertical = 0.dp
                        )
                        .border(
                            width = 2.dp,
                            color = colorResource(R.color.FF07A2F9),
                            shape = RoundedCornerShape(25.dp)
                        )
                        .clickable(onClick = clickScan)

                ) {

                    Text(
                        text = stringResource(R.string.scan_device),
                        color = colorResource(R.color.FF07A2F9)
                    )
                    // The spinner is added next to the label only while isScanning is true.
                    if (isScanning) {
                        Spacer(Modifier.width(10.dp))
                        CircularProgressIndicator(
                            modifier = Modifier.size(25.dp),color = colorResource(R.color.FF07A2F9)
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))
            }

            // A Box stacks its children, so the LoadingView drawn after the Column covers the list
            // during CONNECTING. Every other state, null included, draws nothing extra.
            when (bluetoothState) {
                BluetoothState.CONNECTING -> {
                    LoadingView(text = stringResource(R.string.connecting))
                }

                BluetoothState.CONNECT_SUCCESS -> {

                }

                BluetoothState.CONNECT_FAIL -> {

                }

                BluetoothState.DISCONNECT -> {

                }

                else -> {

                }
            }

        }

}

/**
 * A null device is ignored without any feedback. Otherwise the device is forwarded unchanged to
 * the view model's connect method.
 */
fun connectToDevice(bluetoothViewModel: BluetoothViewModel, bluetoothDeviceUI: BluetoothDeviceUI?) {
    if (bluetoothDeviceUI != null) {
        bluetoothViewModel.connectToDevice(bluetoothDeviceUI)
    }
}
