/*
 * Completion callback for a sheet hide: it clears the bottom sheet flag only if the sheet has
 * actually become hidden, whatever error arrives.
 */
package com.ralvanix.ota.presentation.components

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

internal class SheetHiddenCallback(
    private val sheetState: SheetState,
    private val showBottomSheet: MutableState<Boolean>
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        if (!sheetState.isVisible) {
            showBottomSheet.value = false
        }
    }
}
