/*
 * Stand-in for the maker's OTA library (com.jieli.jl_bt_ota), which no package registry serves:
 * a small working replacement written from this app's calls alone. The subclass supplies the link
 * (device, writes); this class relays connection changes, sends the configured firmware and tells
 * its progress from the byte counts that the device sends back.
 */
package com.jieli.jl_bt_ota.impl

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.jieli.jl_bt_ota.interfaces.IActionCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

@Suppress("UNUSED_PARAMETER")
abstract class BluetoothOTAManager(context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val btEventCallbacks = CopyOnWriteArrayList<BtEventCallback>()
    private var configure: BluetoothOTAConfigure? = null

    /**
     * Last status per device address; a device that leaves connecting (3) for disconnected (0)
     * without having been connected (1) is reported as failed (2).
     */
    private val connectionStatus = mutableMapOf<String, Int>()

    /** Guards the byte count the device last sent on this link and the number of links lost. */
    private val otaLock = Object()
    private var deviceBytes = 0
    private var linksLost = 0

    abstract fun getConnectedDevice(): BluetoothDevice?
    abstract fun getConnectedBluetoothGatt(): BluetoothGatt?
    abstract fun connectBluetoothDevice(device: BluetoothDevice?)
    abstract fun disconnectBluetoothDevice(device: BluetoothDevice?)
    abstract fun sendDataToDevice(device: BluetoothDevice, data: ByteArray): Boolean

    open fun onError(error: BaseError?) {}

    fun configure(configure: BluetoothOTAConfigure) {
        this.configure = configure
    }

    fun registerBluetoothCallback(callback: BtEventCallback) {
        btEventCallbacks.add(callback)
    }

    fun onBtDeviceConnection(device: BluetoothDevice?, status: Int) {
        if (device == null) return
        val last = synchronized(connectionStatus) { connectionStatus.put(device.address, status) }
        val reported = if (status == 0 && last == 3) 2 else status
        synchronized(otaLock) {
            if (status == 0) linksLost++ else if (status == 1) deviceBytes = 0
            otaLock.notifyAll()
        }
        mainHandler.post { btEventCallbacks.forEach { it.onConnection(device, reported) } }
    }

    /**
     * Notifications from the device. The device answers each firmware write with how many bytes it
     * holds on this link: 4 bytes, little-endian, a format of this stand-in and the device stand-in.
     */
    fun onReceiveDeviceData(device: BluetoothDevice, data: ByteArray) {
        if (data.size != 4) return
        synchronized(otaLock) {
            deviceBytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).int
            otaLock.notifyAll()
        }
    }

    /**
     * Sends the configured firmware to the connected device in pieces of the configured MTU, on a
     * worker thread, then reports the bytes the device confirms. It stops when the device holds
     * them all, loses the link, or confirms nothing new for the configured time-out.
     */
    fun startOTA(callback: IUpgradeCallback) {
        val device = getConnectedDevice()
        val data = configure?.firmwareFileData
        if (device == null || data == null || data.isEmpty()) {
            fail(BaseError(if (device == null) "no connected device" else "no firmware data"), callback::onError)
            return
        }
        val mtu = configure!!.mtu
        val timeoutMs = configure!!.timeoutMs
        thread(name = "OTA") {
            val (held, lost) = synchronized(otaLock) { deviceBytes to linksLost }
            callback.onStartOTA()
            for (start in data.indices step mtu) {
                if (!sendDataToDevice(device, data.copyOfRange(start, minOf(start + mtu, data.size)))) {
                    fail(BaseError("device refused the data"), callback::onError)
                    return@thread
                }
            }
            var confirmed = 0
            while (confirmed < data.size) {
                val now = synchronized(otaLock) {
                    val deadline = System.currentTimeMillis() + timeoutMs
                    while (linksLost == lost && deviceBytes - held <= confirmed) {
                        val left = deadline - System.currentTimeMillis()
                        if (left <= 0) break
                        otaLock.wait(left)
                    }
                    if (linksLost == lost) deviceBytes - held else -1
                }
                if (now <= confirmed) {
                    fail(BaseError(if (now < 0) "link lost" else "device confirmed nothing new"), callback::onError)
                    return@thread
                }
                confirmed = now
                callback.onProgress(1, minOf(confirmed, data.size) * 100f / data.size)
            }
            callback.onStopOTA()
        }
    }

    fun queryMandatoryUpdate(callback: IActionCallback<TargetInfoResponse?>) {
        val device = getConnectedDevice()
        if (device == null) fail(BaseError("no connected device"), callback::onError)
        else callback.onSuccess(TargetInfoResponse(device))
    }

    private fun fail(error: BaseError, report: (BaseError) -> Unit) {
        onError(error)
        report(error)
    }
}
