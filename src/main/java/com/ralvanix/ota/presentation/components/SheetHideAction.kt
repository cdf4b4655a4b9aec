/*
 * Hides the bottom sheet through its state; suspends, so call it from a coroutine.
 */
package com.ralvanix.ota.presentation.components

import androidx.compose.material3.SheetState

internal class SheetHideAction(
    private val sheetState: SheetState
) {
    suspend operator fun invoke() {
        sheetState.hide()
    }
}
