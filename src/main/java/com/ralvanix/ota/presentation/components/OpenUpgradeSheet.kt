/*
 * Wraps opening the normal upgrade flow as a no-argument callable. Each call launches one
 * coroutine that runs SheetHideAction, with SheetHiddenCallback attached on completion. It also
 * launches a second coroutine that calls upgrade with the view model, file list, selected index,
 * context and scope.
 */
package com.ralvanix.ota.presentation.components

import android.content.Context
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralvanix.ota.presentation.BluetoothViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OpenUpgradeSheet(
    private val coroutineScope: CoroutineScope,
    private val sheetState: SheetState,
    private val showBottomSheet: MutableState<Boolean>,
    private val bluetoothViewModel: BluetoothViewModel,
    private val fileListState: State<List<String>?>,
    private val selectedFileIndex: MutableIntState,
    private val appContext: Context
) :()->Unit
{

    override fun invoke() {
        openSheet()
    }

    private fun openSheet() {
        coroutineScope.launch {
            SheetHideAction(sheetState)()
        }.invokeOnCompletion(SheetHiddenCallback(sheetState, showBottomSheet))

        // Unlike the mandatory variant, no current-device state is passed on.
        coroutineScope.launch {
            upgrade(
                bluetoothViewModel,
                fileListState,
                selectedFileIndex,
                appContext,
                coroutineScope
            )
        }
    }
}
