/*
 * Stand-in for the maker's OTA library (com.jieli.jl_bt_ota): the stages of one OTA run.
 */
package com.jieli.jl_bt_ota.interfaces

import com.jieli.jl_bt_ota.model.base.BaseError

interface IUpgradeCallback {
    fun onStartOTA()
    fun onProgress(type: Int, progress: Float)
    fun onStopOTA()
    fun onCancelOTA()
    fun onError(error: BaseError?)
    fun onNeedReconnect(device: String?, sameSystem: Boolean)
}
