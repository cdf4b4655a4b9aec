/*
 * Tests app.bleManager against the BleDeviceStandIn device with a relay callback placed between
 * the device and the app. setUp keeps the interceptor the device installed and wraps each new
 * connection. The app's callback is saved, every write to PACKET_WRITE is recorded in requests,
 * and notifications pass through reply, which may change or drop them. The connection then goes on
 * to the saved interceptor. Tests check the exact packets sent, the bytes stored or returned, and
 * the result for a bad, missing or late reply.
 */
package com.ralvanix.ota.data

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ralvanix.ota.MyApp
import com.ralvanix.ota.device.BleDeviceStandIn
import com.ralvanix.ota.utils.makeReadPacketByType
import com.ralvanix.ota.utils.makeWritePacketByType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor
import org.robolectric.util.ReflectionHelpers

/**
 * Through the stand-in device, with one callback between it and the app's that records the
 * requests and can change or drop the replies.
 */
@RunWith(RobolectricTestRunner::class)
class BleManagerTest {
    private val app = ApplicationProvider.getApplicationContext<MyApp>()
    private val ble = app.bleManager
    private val device = BleDeviceStandIn()
    private val requests = mutableListOf<List<Byte>>()
    private var reply: (ByteArray) -> ByteArray? = { it }
    private lateinit var appCallback: BluetoothGattCallback

    @Before
    fun connect() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
        )
        device.putInRange(app)
        val shadowDevice = shadowOf(device.device)
        // The interceptor that putInRange set is read by reflection, so the wrapped connection is
        // still served by the device.
        val standIn = ReflectionHelpers.getField<BluetoothGattConnectionInterceptor>(shadowDevice, "bluetoothGattConnectionInterceptor")
        shadowDevice.setGattConnectionInterceptor { gatt ->
            appCallback = shadowOf(gatt).gattCallback
            shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                    appCallback.onConnectionStateChange(gatt, status, newState)

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                    appCallback.onServicesDiscovered(gatt, status)

                override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                    if (c.uuid == BleDeviceStandIn.PACKET_WRITE) requests += c.value.toList()
                    appCallback.onCharacteristicWrite(gatt, c, status)
                }

                override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
                    // A null from reply drops the notification, so the app gets no answer at all.
                    reply(value)?.let { appCallback.onCharacteristicChanged(gatt, c, it) }
                }
            })
            standIn.onNewGattConnection(gatt)
        }
        // Idling the main looper runs the connection and discovery callbacks before the link is
        // checked.
        assertTrue(ble.connectToDevice(device.device))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(ble.getConnectedBluetoothGatt()).isConnected)
    }

    @Test
    fun writeSendsFiveByteChunksToTheDevice() {
        val data = ByteArray(12) { (it + 1).toByte() }
        assertTrue(runBlocking { ble.writeRalvanixData(5, 0x1000, data) })
        assertEquals(data.toList(), (0x1000L until 0x100CL).map { device.memory[it] })
        // The 12 bytes go out as writes of 5, 5 and 2 bytes at 0x1000, 0x1005 and 0x100A, in that
        // order.
        val chunks = listOf(0 to 5, 5 to 5, 10 to 2)
            .map { (at, n) -> makeWritePacketByType(5, 0x1000L + at, data.copyOfRange(at, at + n)).toList() }
        assertEquals(chunks, requests)
    }

    @Test
    fun readJoinsThousandByteChunksInOrder() {
        // 2500 bytes read as 1000, 1000 and 500 from 0x1000, 0x13E8 and 0x17D0. The values vary
        // with position, so chunks joined out of order would not match.
        val data = List(2500) { (it * 7 + it / 256).toByte() }
        data.forEachIndexed { i, b -> device.memory[0x1000L + i] = b }
        val read = runBlocking { ble.readRalvanixData(5, 0x1000, 2500) }
        val chunks = listOf(0 to 1000, 1000 to 1000, 2000 to 500).map { (at, n) -> makeReadPacketByType(5, 0x1000L + at, n).toList() }
        assertEquals(chunks, requests)
        assertTrue(data == read)
    }

    @Test
    fun readWithBadChecksumOrNoReplyGivesNull() {
        // Raising the last byte of each reply by one spoils its checksum, and the read must give
        // null.
        reply = { it.copyOf().apply { this[lastIndex] = (this[lastIndex] + 1).toByte() } }
        val start = System.currentTimeMillis()
        assertNull(runBlocking { ble.readRalvanixData(5, 0x1000, 10) })
        // Refused for its checksum at once, not after the wait for a reply of the right length.
        assertTrue(System.currentTimeMillis() - start < 900)
        // With replies dropped, the read must give null once its wait runs out.
        reply = { null }
        assertNull(runBlocking { ble.readRalvanixData(5, 0x1000, 10) })
    }

    @Test
    fun otaNotificationAfterDisconnectIsDropped() {
        val gatt = ble.getConnectedBluetoothGatt()
        ble.disconnectToDevice()
        val ae02 = gatt.getService(BleDeviceStandIn.OTA_SERVICE).getCharacteristic(BleDeviceStandIn.OTA_NOTIFY)
        // This notification arrives after the disconnect; the test passes as long as handling it
        // throws nothing.
        appCallback.onCharacteristicChanged(gatt, ae02, byteArrayOf(4, 0, 0, 0))
    }
}
