/*
 * Hides the upgrade confirmation by clearing its shared flag, as a plain no-argument callback.
 */
package com.ralvanix.ota.presentation.components

import androidx.compose.runtime.MutableState

internal class DismissConfirmationAction(
    private val showUpgradeConfirmation: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showUpgradeConfirmation.value = false
    }
}
