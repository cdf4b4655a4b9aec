/*
 * Stand-in for the maker's OTA library (com.jieli.jl_bt_ota): an error reported by the manager.
 */
package com.jieli.jl_bt_ota.model.base

open class BaseError(val message: String)
