/*
 * Reports the start and end of a task identified by id and optional name.
 */
package com.ralvanix.ota.data

interface OnThreadStateListener {
    /**
     * 开始任务
     */
    fun onStart(id: Long, name: String?)

    /**
     * 结束任务
     */
    fun onEnd(id: Long, name: String?)
}
