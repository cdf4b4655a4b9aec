/*
 * Stand-in for one of the maker's BLE devices, which can't be had here. Not a rebuilt device: on
 * Robolectric's shadow Bluetooth it advertises under a name, reports the app's connection, offers
 * services ae00 (ae01 write, ae02 notify) and ae40 (ae41 write, ae42 notify), answers the packets
 * written to ae41 on ae42 from a small memory of its own, and keeps the bytes that arrive on ae01.
 * It answers each ae01 write on ae02 with how many bytes it holds on this link: 4 bytes,
 * little-endian, a format of this stand-in and the OTA library stand-in.
 */
package com.ralvanix.ota.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class BleDeviceStandIn(
    val name: String = "SMK25V2",
    private val version: String = "105",
    private val address: String = "00:11:22:33:44:55"
) {
    /** False: a connection attempt ends disconnected, as a failed one does. */
    var acceptsConnection = true

    /** Everything that arrived on ae01, in order. */
    val otaData = ByteArrayOutputStream()

    /** Bytes on ae01 after which the device drops the link, as one that loses power midway. */
    var dropsLinkAt = Int.MAX_VALUE

    /** Bytes by address, written by 0x22 packets and read by 0x23 packets. */
    val memory = mutableMapOf<Long, Byte>()

    lateinit var device: BluetoothDevice
        private set

    /**
     * Turns the adapter on and lets scans find this device.
     */
    fun putInRange(context: Context): BleDeviceStandIn {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::onNewGattConnection)
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))
        return this
    }

    private fun onNewGattConnection(gatt: BluetoothGatt) {
        val shadowGatt = shadowOf(gatt)
        val ota = service(OTA_SERVICE, OTA_WRITE, OTA_NOTIFY)
        val packets = service(PACKET_SERVICE, PACKET_WRITE, PACKET_NOTIFY)
        listOf(ota, packets).forEach {
            shadowGatt.addDiscoverableService(it)
            shadowGatt.allowCharacteristicNotification(it.characteristics[1])
        }
        val app = shadowGatt.gattCallback
        val linkStart = otaData.size()
        shadowGatt.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                app.onServicesDiscovered(gatt, status)

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                val value = characteristic.value
                var held = 0
                if (characteristic.uuid == OTA_WRITE) {
                    held = synchronized(otaData) { otaData.write(value); otaData.size() } - linkStart
                    if (held >= dropsLinkAt) {
                        shadowGatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED)
                        shadowGatt.notifyDisconnection(address)
                        return
                    }
                }
                app.onCharacteristicWrite(gatt, characteristic, status)
                if (characteristic.uuid == OTA_WRITE) {
                    val count = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(held).array()
                    app.onCharacteristicChanged(gatt, ota.characteristics[1], count)
                }
                if (characteristic.uuid == PACKET_WRITE) {
                    answer(value)?.let {
                        app.onCharacteristicChanged(gatt, packets.characteristics[1], it)
                    }
                }
            }
        })
        // Reported after connectGatt has returned, as a real link comes up later.
        Handler(Looper.getMainLooper()).post {
            if (acceptsConnection) {
                gatt.connect()
            } else {
                shadowOf(device).simulateGattConnectionChange(
                    BluetoothGatt.GATT_FAILURE,
                    BluetoothProfile.STATE_DISCONNECTED
                )
            }
        }
    }

    private fun service(uuid: UUID, write: UUID, notify: UUID): BluetoothGattService {
        val service = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                write,
                BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
        )
        val notifyCharacteristic = BluetoothGattCharacteristic(
            notify,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        notifyCharacteristic.addDescriptor(
            BluetoothGattDescriptor(
                CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
            )
        )
        service.addCharacteristic(notifyCharacteristic)
        return service
    }

    /**
     * The reply to one request packet (00 59, command, 3-byte length, fields, checksum), or null
     * for a packet this device does not take.
     */
    private fun answer(packet: ByteArray): ByteArray? {
        if (packet.size < 7 || packet[0] != 0.toByte() || packet[1] != 0x59.toByte()) return null
        val fields = packet.copyOfRange(6, packet.size - 1)
        if (checksum(fields) != packet.last()) return null
        return when (packet[2]) {
            0x11.toByte() -> reply(0x11, "${name}_$version".toByteArray().copyOf(27))
            0x22.toByte() -> {
                val address = number(fields, 1, 4)
                val data = fields.copyOfRange(8, 8 + number(fields, 5, 3).toInt())
                data.forEachIndexed { i, byte -> memory[address + i] = byte }
                reply(0x22, byteArrayOf(0))
            }
            0x23.toByte() -> {
                val address = number(fields, 1, 4)
                val data = ByteArray(number(fields, 5, 3).toInt()) { memory[address + it] ?: 0 }
                reply(0x23, fields.copyOfRange(0, 8) + data)
            }
            else -> null
        }
    }

    private fun reply(command: Int, fields: ByteArray): ByteArray {
        val length = fields.size
        return byteArrayOf(
            0, 0x59, command.toByte(),
            length.toByte(), (length shr 8).toByte(), (length shr 16).toByte()
        ) + fields + checksum(fields)
    }

    private fun checksum(fields: ByteArray): Byte = fields.sum().inv().toByte()

    /** A little-endian number of size bytes from fields[start]. */
    private fun number(fields: ByteArray, start: Int, size: Int): Long =
        (0 until size).fold(0L) { sum, i -> sum or ((fields[start + i].toLong() and 0xFF) shl (8 * i)) }

    companion object {
        val OTA_SERVICE: UUID = UUID.fromString("0000ae00-0000-1000-8000-00805F9B34FB")
        val OTA_WRITE: UUID = UUID.fromString("0000ae01-0000-1000-8000-00805F9B34FB")
        val OTA_NOTIFY: UUID = UUID.fromString("0000ae02-0000-1000-8000-00805F9B34FB")
        val PACKET_SERVICE: UUID = UUID.fromString("0000ae40-0000-1000-8000-00805F9B34FB")
        val PACKET_WRITE: UUID = UUID.fromString("0000ae41-0000-1000-8000-00805F9B34FB")
        val PACKET_NOTIFY: UUID = UUID.fromString("0000ae42-0000-1000-8000-00805F9B34FB")
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }
}
