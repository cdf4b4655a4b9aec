/*
 * Waits one second, then sets the flag that signals navigation.
 */
package com.ralvanix.ota

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun waitAndNavigate(navigateToNextScreen: MutableState<Boolean>) {
    delay(1000L)
    navigateToNextScreen.value = true
}
