/*
 * Stand-in for the maker's OTA library (com.jieli.jl_bt_ota), which no package registry serves:
 * a small working replacement written from this app's calls alone.
 */
package com.jieli.jl_bt_ota.model

/**
 * OTA settings; the setters chain. The firmware bytes are stored here before OTA starts, and the
 * manager sends them in pieces of mtu bytes and waits at most timeoutMs for each new confirmation.
 */
class BluetoothOTAConfigure private constructor() {
    private var priority = 0
    private var useAuthDevice = false
    private var bleIntervalMs = 0
    internal var timeoutMs = 0
        private set
    private var needChangeMtu = false
    private var useReconnect = false
    internal var mtu = 20
        private set
    internal var firmwareFileData: ByteArray? = null
        private set

    fun setPriority(priority: Int) = apply { this.priority = priority }
    fun setUseAuthDevice(useAuthDevice: Boolean) = apply { this.useAuthDevice = useAuthDevice }
    fun setBleIntervalMs(bleIntervalMs: Int) = apply { this.bleIntervalMs = bleIntervalMs }
    fun setTimeoutMs(timeoutMs: Int) = apply { this.timeoutMs = timeoutMs }
    fun setMtu(mtu: Int) = apply { this.mtu = mtu }
    fun setNeedChangeMtu(needChangeMtu: Boolean) = apply { this.needChangeMtu = needChangeMtu }
    fun setUseReconnect(useReconnect: Boolean) = apply { this.useReconnect = useReconnect }
    fun setFirmwareFileData(data: ByteArray?) = apply { firmwareFileData = data }

    companion object {
        @JvmStatic
        fun createDefault() = BluetoothOTAConfigure()
    }
}
