/*
 * Jetpack Compose screen for firmware over-the-air upgrades of a Bluetooth device. It shows the
 * app version, connection status, device type and firmware version, and lets the user add ".fwsc"
 * files to a list, select one and confirm an upgrade. Screen data comes from an activity-scoped
 * BluetoothViewModel whose LiveData is observed as Compose state. Local state (selected index,
 * dialog and sheet flags) is handed to action objects, and OTA progress is drawn as an overlay
 * from the view model's otaState. The two top-level functions unpack the selected file with
 * Tools.unpackFWSCFile, each from a path taken from the same file list and index.
 */
package com.ralvanix.ota.presentation.components

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.ralvanix.ota.MyApp
import com.ralvanix.ota.R
import com.ralvanix.ota.data.BluetoothDeviceUI
import com.ralvanix.ota.data.BluetoothState
import com.ralvanix.ota.data.OTAManager
import com.ralvanix.ota.presentation.BluetoothViewModel
import com.ralvanix.ota.utils.LoadingView
import com.ralvanix.ota.utils.PathUtil
import com.ralvanix.ota.utils.Tools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpgradeScreen(navController: NavController) {
    val context = LocalContext.current
    // The view model is requested with the activity as store owner, so every screen using the same
    // owner shares this instance and its file list and OTA state. The cast throws
    // ClassCastException if the composition's context is not a ComponentActivity.
    val viewModel: BluetoothViewModel = viewModel(viewModelStoreOwner = context as ComponentActivity)
    // Each observeAsState call turns a LiveData into Compose State, so changes in the view model
    // recompose this screen. The value is null until the LiveData has emitted.
    val currentBluetoothDevice = viewModel.curBluetoothDevice.observeAsState()
    // mandatoryUpgrade below casts its context to MyApp, which only the application context can
    // satisfy, so this context, not the activity, is passed to the action objects.
    val appContext = LocalContext.current.applicationContext
    val otaState = viewModel.otaState.observeAsState()
    val fileList = viewModel.fileList.observeAsState()
    val bluetoothState = viewModel.bluetoothState.observeAsState()
    // The scope is tied to this composition, so coroutines launched from clicks here are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // 固件版本号
    val firmwareVersionNumber = rememberSaveable(init = FirmwareVersionNumberInit)
    // 控制 ModalBottomSheet 是否显示
    val showBottomSheet = remember { mutableStateOf(false) }
    // With skipPartiallyExpanded false, the sheet may rest half-expanded before being dragged to
    // full height.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = false
    )
    // Set true only after both the connection and selection checks of the upgrade button pass; the
    // dialog's dismiss actions receive this same state.
    val showDialog = remember { mutableStateOf(false) }
    // -1 means no file is selected. The upgrade button refuses to open the dialog while it is -1,
    // and the list items update it through UpgradeFileItem. upgrade and mandatoryUpgrade use it
    // directly as a list index.
    val selectedIndex = remember { mutableIntStateOf(-1) }
    // 创建一个 ActivityResultLauncher 来处理文件选择结果
    val getFirmwareFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // The content URI from the picker is turned into a path string, because the view
            // model's list and the unpacking code work on paths.
            val filePath = PathUtil.getPath(appContext, uri)
            // Only an extension of exactly "fwsc" is accepted, so "a.FWSC" or "a.bin" fall to the
            // toast branch. The !! on the next line runs only after this match.
            if (PathUtil.getFileExtension(filePath) == "fwsc") {
                viewModel.updateFileList(filePath!!)
            } else {
                // 不是想要的文件
                Toast.makeText(
                    appContext,
                    appContext.getString(R.string.select_correct_file),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            // GetContent delivers a null URI when the picker is closed without choosing a file.
            Toast.makeText(
                appContext,
                appContext.getString(R.string.file_not_exist),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
    Box(
        modifier = Modifier
            .background(colorResource(R.color.FFF2F6FE))
            .padding(8.dp), contentAlignment = Alignment.TopStart
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.Top,
            ) {
                Text(text = stringResource(R.string.app_version))
                Text(
                    text = getAppVersion(LocalContext.current),
                    color = colorResource(R.color.FF07A2F9)
                )
            }
            Row(
                verticalAlignment = Alignment.Top,
            ) {
                Text(text = stringResource(R.string.connect_status))
                // The label is chosen by whether a current device object exists. The version and
                // upgrade buttons instead check bluetoothState for CONNECT_SUCCESS.
                if (currentBluetoothDevice.value == null) {
                    Text(
                        text = stringResource(R.string.not_connected),
                        color = colorResource(R.color.FF07A2F9)
                    )
                } else {
                    Text(
                        text = stringResource(R.string.connected),
                        color = colorResource(R.color.FF07A2F9)
                    )
                }
            }
            Row(
                verticalAlignment = Alignment.Top,
            ) {
                Text(text = stringResource(R.string.device_type))
                // Blank when no device is set, because the safe call yields null and the elvis
                // falls back to an empty string.
                Text(
                    text = currentBluetoothDevice.value?.productName ?: "",
                    color = colorResource(R.color.FF07A2F9)
                )
            }
            Row(
                verticalAlignment = Alignment.Top,
            ) {
                Text(text = stringResource(R.string.firmware_version))
                Text(
                    text = if (firmwareVersionNumber.intValue == 0) "" else firmwareVersionNumber.intValue.toString(),
                    color = colorResource(R.color.FF07A2F9)
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.get_version),
                    color = colorResource(R.color.FF07A2F9),
                    modifier = Modifier.clickable {
                        // Reading the version needs an established connection. Otherwise only a
                        // toast is shown and no coroutine is started.
                        if (bluetoothState.value != BluetoothState.CONNECT_SUCCESS) {
                            Toast.makeText(
                                appContext,
                                appContext.getString(R.string.connect_device_first),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            scope.launch {
                                // The loader object is built with the view model and the saveable
                                // version state, then invoked inside a coroutine so its work can
                                // suspend without blocking the click.
                                DeviceNameAndVersionLoader(viewModel, firmwareVersionNumber)()
                            }
                        }
                    })
            }
            // The weights split the height left after the fixed info rows. This list area gets 2
            // parts and the button area 1 part, so with 300dp left the list gets 200dp and the
            // button area 100dp.
            Column(
                modifier = Modifier
                    .weight(2f)
                    .background(Color.White)
                    .padding(8.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(text = stringResource(R.string.choose_firmware))
                    Spacer(modifier = Modifier.weight(1f))
                    Icon(
                        painter = painterResource(id = R.drawable.folder),
                        contentDescription = null,
                        modifier = Modifier
                            .size(20.dp)
                            .clickable {
                                getFirmwareFileLauncher.launch("*/*")
                            }
                    )
                }
                LazyColumn {
                    // The item count follows the observed list size and is 0 while the LiveData is
                    // still null.
                    items(fileList.value?.size ?: 0) {
                        // Each item gets the shared selectedIndex and the list. The returned
                        // object is invoked with the LazyItemScope and the item's index.
                        UpgradeFileItem(selectedIndex, fileList)(this, it)
                    }
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .padding(horizontal = 20.dp)
                        .border(
                            2.dp,
                            colorResource(R.color.FF07A2F9),
                            // 圆角
                            RoundedCornerShape(25.dp)
                        )
                        .clickable {
                            // The checks run in order: connection first, then selection. Only when
                            // both pass does the confirmation dialog open.
                            if (bluetoothState.value != BluetoothState.CONNECT_SUCCESS) {
                                Toast.makeText(
                                    appContext,
                                    appContext.getString(R.string.connect_device_first),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                if (selectedIndex.intValue == -1) {
                                    Toast.makeText(
                                        appContext,
                                        appContext.getString(R.string.select_firmware_upgrade),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    showDialog.value = true
                                }
                            }
                        },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.upgrade_title),
                        color = colorResource(R.color.FF07A2F9)
                    )
                }
            }
        }
    }
    // 弹出对话框
    if (showDialog.value) {
        // Tapping outside the dialog and the dismiss button run the same
        // DismissConfirmationAction. The confirm button runs UpgradeButtonAction, which receives
        // every piece of state the upgrade needs.
        AlertDialog(
            onDismissRequest = DismissConfirmationAction(showDialog),
            confirmButton = {
                TextButton(
                    onClick = UpgradeButtonAction(
                        appContext,
                        scope,
                        showDialog,
                        bluetoothState,
                        fileList,
                        selectedIndex,
                        currentBluetoothDevice,
                        viewModel
                    )
                ) {
                    Text("")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = DismissConfirmationAction(showDialog)
                ) {
                    Text("")
                }
            },
            title = {
                Text("")
            },
            text = {
                Text("")
            }
        )
    }
    // 升级方式选择
    if (showBottomSheet.value) {
        // Shown only while showBottomSheet is true. Dismissing it by drag or outside tap resets
        // that flag.
        ModalBottomSheet(
            onDismissRequest = { showBottomSheet.value = false },
            sheetState = sheetState,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The general option passes scope, sheet state and sheet flag to
                    // OpenUpgradeSheet, together with the view model, list, selection and
                    // application context.
                    Text(
                        modifier = Modifier
                            .clickable(
                                onClick = OpenUpgradeSheet(
                                    scope,
                                    sheetState,
                                    showBottomSheet,
                                    viewModel,
                                    fileList,
                                    selectedIndex,
                                    appContext
                                )
                            ),
                        color = colorResource(R.color.FF07A2F9),
                        text = stringResource(R.string.general_upgrade)
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The mandatory option also passes the current device state, which
                    // mandatoryUpgrade compares against the firmware label.
                    Text(
                        modifier = Modifier
                            .clickable(
                                onClick = OpenMandatoryUpgradeSheet(
                                    scope,
                                    sheetState,
                                    showBottomSheet,
                                    fileList,
                                    selectedIndex,
                                    appContext,
                                    currentBluetoothDevice,
                                    viewModel
                                )
                            ),
                        // 标红
                        color = Color.Red,
                        text = stringResource(R.string.mandatory_upgrade),
                    )
                }
                Spacer(modifier = Modifier.height(100.dp))
            }
        }
    }
    // Maps the observed OTA state to UI. Start, reconnect and updating draw a LoadingView, error
    // and success show a toast, and idle draws nothing.
    when (otaState.value) {
        is OTAManager.OTAState.OTAError -> {
            // Resetting to idle makes the next observed value OTAIdle. The toast then shows for
            // this error instead of on every later recomposition.
            viewModel.updateOtaState(OTAManager.OTAState.OTAIdle)
            Toast.makeText(context, context.getString(R.string.ota_fail), Toast.LENGTH_SHORT).show()
        }

        OTAManager.OTAState.OTAIdle -> {
            // do nothing
        }

        OTAManager.OTAState.OTAStart -> {
            LoadingView(context.getString(R.string.start_ota))
        }

        OTAManager.OTAState.OTAReconnect -> {
            LoadingView(context.getString(R.string.connect_back_device))
        }

        OTAManager.OTAState.OTASuccess -> {
            // Like the error branch, the state is returned to idle so the success toast is shown
            // for this transition only.
            viewModel.updateOtaState(OTAManager.OTAState.OTAIdle)
            Toast.makeText(appContext, appContext.getString(R.string.ota_success), Toast.LENGTH_SHORT)
                .show()
        }

        is OTAManager.OTAState.OTAUpdating -> {
            // 更新进度提示
            when ((otaState.value as OTAManager.OTAState.OTAUpdating).type) {
                // Type 0 uses the download_loader text and any other type uses upgrade_firmware.
                // Both format the progress value, so type 0 with progress 40 shows download_loader
                // filled with 40.
                0 -> LoadingView(
                    context.getString(
                        R.string.download_loader,
                        (otaState.value as OTAManager.OTAState.OTAUpdating).progress
                    )
                )

                else -> LoadingView(
                    context.getString(
                        R.string.upgrade_firmware,
                        (otaState.value as OTAManager.OTAState.OTAUpdating).progress
                    )
                )
            }
        }

        else -> {
            // do nothing
        }
    }
}

/**
 * 获取应用版本号
 */
private fun getAppVersion(context: Context): String {
    // Returns "Unknown" when the package manager cannot find this app's own package name.
    return try {
        // Flags 0 request the basic PackageInfo, which is enough to read versionName.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        packageInfo.versionName!!
    } catch (e: PackageManager.NameNotFoundException) {
        // The stack trace is printed before the fallback string is returned, so a lookup failure
        // still leaves a trace in the log.
        e.printStackTrace()
        "Unknown"
    }
}

/**
 * 升级
 */
internal suspend fun upgrade(
    viewModel: BluetoothViewModel,
    fileList: State<List<String>?>,
    selectedIndex: MutableIntState,
    context: Context,
    scope: CoroutineScope
) {
    // Requires a non-null list and a selectedIndex within its bounds. A value of -1 would throw
    // here, which is why the UI checks for it before reaching this point.
    val filePath = fileList.value!![selectedIndex.intValue]
    // 获取当前连接设备的名称
    viewModel.getDeviceNameAndVersion { deviceName, _ ->
        // The match ignores case; the firmware is stored and OTA starts with the device name.
        Tools.unpackFWSCFile(filePath, UpgradeFileCallback(context, deviceName, scope, viewModel))
    }
}

/**
 * 强制升级
 */
internal fun mandatoryUpgrade(
    fileList: State<List<String>?>,
    selectedIndex: MutableIntState,
    context: Context,
    scope: CoroutineScope,
    currentBluetoothDevice: State<BluetoothDeviceUI?>,
    viewModel: BluetoothViewModel
) {
    // Same precondition as upgrade: the list is present and the index points at an existing entry.
    val filePath = fileList.value!![selectedIndex.intValue]
    // The callback receives the file's label, firmware bytes and version. All three must be
    // non-null before the label is compared with the device.
    Tools.unpackFWSCFile(filePath) { label, firmwareData, version ->
        if (label != null && firmwareData != null && version != null) {
            // Both sides are uppercased, so a label "abc" matches product name "ABC". With no
            // current device the right side is null, and since label is non-null here, the
            // comparison fails and the mismatch toast is shown.
            if (label.uppercase() == currentBluetoothDevice.value?.productName?.uppercase()) {
                // 保存文件数据
                (context as MyApp).bluetoothOption.setFirmwareFileData(firmwareData)
                // This is the same save-then-start order as upgrade, with the bytes stored before
                // startOTA reads them.
                scope.launch { startMandatoryUpgrade(viewModel) }
            }else{
                // Reached when the file's label names a different product than the connected
                // device, so nothing is stored and no upgrade starts.
                Toast.makeText(
                    context,
                    context.getString(R.string.upgrade_file_not_match_device),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }else{
            // Reached when unpacking yields a null label, data or version, so the file is reported
            // as faulty and no upgrade starts.
            Toast.makeText(
                context,
                context.getString(R.string.upgrade_file_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
