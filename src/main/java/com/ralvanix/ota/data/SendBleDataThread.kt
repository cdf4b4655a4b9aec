package com.ralvanix.ota.data

import android.bluetooth.BluetoothGatt
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Writes queued tasks one after another through IBleOp, in pieces of at most its MTU. After each
 * piece it waits for the write completion that wakeupSendThread hands in; a failed completion, or
 * none within WRITE_TIMEOUT_MS, fails the task, and the queue goes on with the next one.
 */
class SendBleDataThread(
    private val bleOp: IBleOp,
    private val onThreadStateListener: OnThreadStateListener?
) : Thread("SendBleDataThread") {
    private val taskQueue = LinkedBlockingQueue<BleSendTask>()
    private val completionQueue = LinkedBlockingQueue<BleSendTask>()

    @Volatile
    private var running = false

    class BleSendTask(
        val gatt: BluetoothGatt?,
        val serviceUUID: UUID,
        val characteristicUUID: UUID,
        val data: ByteArray,
        val callback: OnWriteDataCallback?
    ) {
        var status: Int = BluetoothGatt.GATT_SUCCESS
    }

    fun isRunning(): Boolean = running

    override fun start() {
        running = true
        super.start()
    }

    fun addSendTask(
        gatt: BluetoothGatt?,
        serviceUUID: UUID,
        characteristicUUID: UUID,
        data: ByteArray,
        callback: OnWriteDataCallback
    ): Boolean {
        return running && taskQueue.offer(BleSendTask(gatt, serviceUUID, characteristicUUID, data, callback))
    }

    /**
     * Hands in the completion of the last write.
     */
    fun wakeupSendThread(task: BleSendTask) {
        completionQueue.offer(task)
    }

    override fun run() {
        onThreadStateListener?.onStart(id, name)
        try {
            while (running) {
                val task = taskQueue.take()
                val result = send(task)
                task.callback?.onBleResult(task.gatt?.device, task.serviceUUID, task.characteristicUUID, result, task.data)
            }
        } catch (e: InterruptedException) {
            // interrupted: the thread ends
        }
        running = false
        onThreadStateListener?.onEnd(id, name)
    }

    private fun send(task: BleSendTask): Boolean {
        val mtu = bleOp.getBleMtu()
        for (start in task.data.indices step mtu) {
            val piece = task.data.copyOfRange(start, minOf(start + mtu, task.data.size))
            completionQueue.clear()
            if (!bleOp.writeDataByBle(task.gatt, task.serviceUUID, task.characteristicUUID, piece)) return false
            val completion = completionQueue.poll(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            if (completion == null || completion.status != BluetoothGatt.GATT_SUCCESS) return false
        }
        return true
    }

    companion object {
        const val WRITE_TIMEOUT_MS = 1000L
    }
}
