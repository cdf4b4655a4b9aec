/*
 * Stand-in for the maker's OTA library (com.jieli.jl_bt_ota): the outcome of one request.
 */
package com.jieli.jl_bt_ota.interfaces

import com.jieli.jl_bt_ota.model.base.BaseError

interface IActionCallback<T> {
    fun onSuccess(message: T)
    fun onError(error: BaseError?)
}
