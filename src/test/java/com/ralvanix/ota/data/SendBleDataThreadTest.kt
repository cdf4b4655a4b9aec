/*
 * Drives SendBleDataThread through a fake IBleOp with an MTU of 20. The fake logs each write and,
 * as the completions queue says, hands a completion status back through wakeupSendThread 50 ms
 * later from another thread. The tests check that a task goes out in MTU-sized pieces, each only
 * after the previous piece completes. They also check that a missing or failed completion fails
 * only its own task and skips that task's remaining pieces.
 */
package com.ralvanix.ota.data

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import java.util.Collections
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SendBleDataThreadTest {
    private val uuid = UUID.randomUUID()
    private val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val results = LinkedBlockingQueue<Pair<Int, Boolean>>()

    /** Completion status for each write in turn, handed in 50 ms later; null hands in none. */
    private val completions = ArrayDeque<Int?>()

    private val sender: SendBleDataThread = SendBleDataThread(object : IBleOp {
        override fun writeDataByBle(gatt: BluetoothGatt?, serviceUUID: UUID?, characteristicUUID: UUID?, data: ByteArray?): Boolean {
            log += "write ${data!!.size}"
            // Each write takes the next queued status; a null hands in no completion, so that
            // piece can only end by time-out.
            val status = synchronized(completions) { completions.removeFirst() } ?: return true
            thread {
                Thread.sleep(50)
                log += "done"
                sender.wakeupSendThread(
                    SendBleDataThread.BleSendTask(null, uuid, uuid, data, null).also { it.status = status }
                )
            }
            return true
        }

        override fun getBleMtu() = 20
    }, null).also { it.start() }

    private fun send(id: Int, size: Int) = assertTrue(sender.addSendTask(null, uuid, uuid, ByteArray(size) { it.toByte() },
        object : OnWriteDataCallback {
            override fun onBleResult(device: BluetoothDevice?, serviceUUID: UUID?, characteristicUUID: UUID?, result: Boolean, data: ByteArray?) {
                results += id to result
            }
        }))

    /**
     * Waits at most five seconds, so a result that never comes yields null and fails the assertion
     * instead of hanging.
     */
    private fun result() = results.poll(5, TimeUnit.SECONDS)

    @After
    fun stop() = sender.interrupt()

    @Test
    fun taskIsWrittenInMtuPiecesEachAfterThePreviousCompletion() {
        completions += listOf(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.GATT_SUCCESS)
        send(1, 45)
        assertEquals(1 to true, result())
        // 45 bytes at MTU 20 go out as 20, 20 and 5, each write followed by its completion.
        assertEquals(listOf("write 20", "done", "write 20", "done", "write 5", "done"), log)
    }

    @Test
    fun missingOrFailedCompletionFailsOnlyThatTask() {
        completions += listOf(null, BluetoothGatt.GATT_FAILURE, BluetoothGatt.GATT_SUCCESS)
        val start = System.nanoTime()
        send(1, 30)
        send(2, 10)
        send(3, 10)
        assertEquals(1 to false, result())
        // Task 1 ends only after its first piece has waited out the full write time-out.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(SendBleDataThread.WRITE_TIMEOUT_MS))
        assertEquals(2 to false, result())
        assertEquals(3 to true, result())
        // The failed task's second piece is never written.
        assertEquals(listOf("write 20", "write 10", "done", "write 10", "done"), log)
    }
}
