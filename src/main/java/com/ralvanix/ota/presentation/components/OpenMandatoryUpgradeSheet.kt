/*
 * Wraps opening the mandatory-upgrade flow as a no-argument callable. Each call launches two
 * independent coroutines in the given scope. One runs SheetHideAction on the sheet state, and its
 * completion handler SheetHiddenCallback receives that sheet state and the visibility flag. The
 * other calls mandatoryUpgrade with the file list, selected index, context, scope, current device
 * state and view model.
 */
package com.ralvanix.ota.presentation.components

import android.content.Context
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralvanix.ota.data.BluetoothDeviceUI
import com.ralvanix.ota.presentation.BluetoothViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OpenMandatoryUpgradeSheet(
    private val coroutineScope: CoroutineScope,
    private val sheetState: SheetState,
    private val showBottomSheet: MutableState<Boolean>,
    private val fileListState: State<List<String>?>,
    private val selectedFileIndex: MutableIntState,
    private val appContext: Context,
    private val curBluetoothDeviceState: State<BluetoothDeviceUI?>,
    private val bluetoothViewModel: BluetoothViewModel
) :()->Unit
{

    override fun invoke() {
        openSheet()
    }

    private fun openSheet() {
        // invokeOnCompletion fires whether the hide job completes, fails or is cancelled, so
        // SheetHiddenCallback runs in each case.
        coroutineScope.launch {
            SheetHideAction(sheetState)()
        }.invokeOnCompletion(SheetHiddenCallback(sheetState, showBottomSheet))

        // This launch is not ordered after the hide job, so mandatoryUpgrade may begin before the
        // hide coroutine has finished.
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
