/*
 * Produces a fresh Compose integer state that starts at zero on each call.
 */
package com.ralvanix.ota.presentation.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * 固件版本号初始化
 */
internal object FirmwareVersionNumberInit : ()->MutableIntState {
    override fun invoke(): MutableIntState {
        return mutableIntStateOf(0)
    }
}
