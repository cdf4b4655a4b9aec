/*
 * Manages one BLE link to a device: scanning, connecting, turning on notifications and exchanging
 * request and reply packets. Scan results and devices already connected over GATT go out through
 * IBluetoothCallback, while connection changes and ae02 notifications go out through
 * IBleEventCallback. Notifications from other characteristics are appended to one shared receive
 * buffer in GattClientCallback. The suspend read and write helpers clear that buffer, send a
 * packet to ae41, then poll until the reply reaches an exact length, so only one such exchange may
 * run at a time. Queued writes to ae01 go through a SendBleDataThread started in init, and each
 * ae01 write completion wakes that thread.
 */
package com.ralvanix.ota.data

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import com.ralvanix.ota.utils.BLE_MTU
import com.ralvanix.ota.utils.OTA_BLE_NOTIFICATION
import com.ralvanix.ota.utils.OTA_BLE_SERVICE
import com.ralvanix.ota.utils.OTA_BLE_WRITE
import com.ralvanix.ota.utils.PACKET_HEAD_LENGTH
import com.ralvanix.ota.utils.RALVANIX_BLE_NOTIFICATION
import com.ralvanix.ota.utils.RALVANIX_BLE_SERVICE
import com.ralvanix.ota.utils.RALVANIX_BLE_WRITE
import com.ralvanix.ota.utils.REQ_HEAD_DATA_START
import com.ralvanix.ota.utils.REQ_HEAD_START
import com.ralvanix.ota.utils.WRITE_REP_HEAD_LENGTH
import com.ralvanix.ota.utils.makeNameAndVerPacket
import com.ralvanix.ota.utils.makeReadPacketByType
import com.ralvanix.ota.utils.makeWritePacketByType
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps context for system services and runtime permission checks for its whole life; each
 * instance starts its own send thread when constructed.
 */
class BleManager(var context: Context) {
    /**
     * Lazy, so the system service is looked up on first use and stays null when it is unavailable.
     */
    private val bluetoothManager: BluetoothManager? by lazy {
        context.getSystemService(BluetoothManager::class.java)
    }

    /**
     * Null when there is no Bluetooth adapter; every scan path then does nothing.
     */
    val bluetoothAdapter: BluetoothAdapter? by lazy {
        bluetoothManager?.adapter
    }

    /**
     * One callback instance is reused for every scan, so stopScan can match the scan that was
     * started with it.
     */
    private val deviceScanCallback: DeviceScanCallback = DeviceScanCallback()
    /**
     * One GATT callback serves every connection; it also holds the live BluetoothGatt and the
     * receive buffer.
     */
    private var gattClientCallback: GattClientCallback = GattClientCallback()

    private var bleEventCallback: IBleEventCallback? = null

    private var bluetoothCallback: IBluetoothCallback? = null

    /**
     * Set when a connection is requested and cleared when disconnecting or disconnected is
     * reported; ae02 notifications are reported against it.
     */
    private var currentBtDevice: BluetoothDevice? = null
    /**
     * Set to null by the thread's onEnd listener, after which addSendTask refuses new tasks.
     */
    private var sendDataThread: SendBleDataThread? = null

    /** The running scan's 8 s timer; a new scan cancels it. */
    private var scanTimer: Job? = null

    init {
        // Starting the thread here means it is running before any write can be queued.
        startSendDataThread()
    }

    fun getBleEventCallback():IBleEventCallback?{
        return bleEventCallback
    }
    /**
     * Sets the callback interface for the Ble event
     * 设置Ble事件的回调接口
     **/
    fun setBleEventCallback(bleEventCallback: IBleEventCallback?) {
        this.bleEventCallback = bleEventCallback
    }

    fun getBluetoothCallback():IBluetoothCallback?{
        return bluetoothCallback
    }
    /**
     * Sets the callback interface for the Bluetooth event
     * 设置蓝牙事件的回调接口
     **/
    fun setBluetoothCallback(bluetoothCallback: IBluetoothCallback?) {
        this.bluetoothCallback = bluetoothCallback
    }

    fun startScan() {
        // From API 31 scanning needs BLUETOOTH_SCAN at runtime; without it the call returns
        // silently and no callback fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }
        val scanner: BluetoothLeScanner? = bluetoothAdapter?.bluetoothLeScanner
        // Stopping first lets a repeated call restart the scan, because one callback cannot be
        // registered for two scans at once.
        scanner?.stopScan(deviceScanCallback)
        scanner?.startScan(deviceScanCallback)

        bluetoothCallback?.updateBluetoothScanningStateCallback(true)

        // Adds devices the system already holds a GATT connection to, next to the advertising
        // devices the scan finds.
        getSysConnectedBleDeviceList()

        // Stop scanning after 8 seconds
        scanTimer?.cancel()
        scanTimer = GlobalScope.launch {
            // Each call replaces the earlier call's timer; 8000 ms later the scan is stopped and
            // scanning state false is reported.
            val scanPeriodMillis: Long = 8000
            delay(scanPeriodMillis)
            scanner?.stopScan(deviceScanCallback)

            bluetoothCallback?.updateBluetoothScanningStateCallback(false)
        }
    }

    private fun getSysConnectedBleDeviceList() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }
        // Fetched again instead of through the lazy field; the cast assumes the service exists.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // Only GATT-profile connections are listed; each goes through updateDeviceListCallback,
        // the same path scan results use, so the receiver can get one device from both sources.
        val devices: List<BluetoothDevice> = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
        for (device in devices) {
                bluetoothCallback?.updateDeviceListCallback(device.toBluetoothDeviceUI(context))
        }
    }

    inner class DeviceScanCallback : ScanCallback() {

        /**
         * Called for each advertisement seen, so one device can be reported many times during a
         * single scan.
         */
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            val device = result.device
            if (device != null) {
                bluetoothCallback?.updateDeviceListCallback(device.toBluetoothDeviceUI(context))
            }
        }

        /**
         * A scan that failed to start is reported as no longer scanning.
         */
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            bluetoothCallback?.updateBluetoothScanningStateCallback(false)
        }
    }

    private inner class GattClientCallback : BluetoothGattCallback() {
        /**
         * Set only on STATE_CONNECTED and not cleared on disconnect, so it keeps the last
         * connected gatt, which is closed once disconnected.
         */
        var bluetoothGatt: BluetoothGatt? = null

        /**
         * Shared receive buffer: filled from GATT callbacks by every notification except ae02, and
         * cleared and polled by the suspend request helpers of BleManager, which read a snapshot
         * taken under its lock.
         */
        val receivePacketDataList: MutableList<Byte> = Collections.synchronizedList(mutableListOf())

        fun receivedPacketData(): List<Byte> = synchronized(receivePacketDataList) { receivePacketDataList.toList() }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // The negotiated MTU is only logged; the send thread is always told 20 by getBleMtu.
            Log.d("BLE", "MTU=$mtu")
        }

        fun addSendTask (
            serviceUUID: UUID,
            characteristicUUID: UUID,
            data: ByteArray,
            onWriteDataCallback: OnWriteDataCallback?
        ) : Boolean {
            var result = false
            val sendThread = sendDataThread

            // Tasks are accepted only while the thread runs; a false result lets the caller report
            // failure through its callback.
            if (sendThread != null && sendThread.isRunning()) {
                // The current bluetoothGatt is captured into the task, so a task queued before any
                // connection carries null.
                result = sendThread.addSendTask(
                    bluetoothGatt,
                    serviceUUID,
                    characteristicUUID,
                    data,
                    onWriteDataCallback!!
                )
            }

            return result
        }

        fun writeRalvanixData(data: ByteArray): Boolean {
            // Returns false until a connection has reached STATE_CONNECTED.
            if (bluetoothGatt == null) return false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }

            // Request packets always go to ae41 of service ae40; a missing service or
            // characteristic gives false.
            val service = bluetoothGatt!!.getService(UUID.fromString(RALVANIX_BLE_SERVICE)) ?: return false
            val characteristic = service.getCharacteristic(UUID.fromString(RALVANIX_BLE_WRITE)) ?: return false

            // From API 33 the bytes are passed to the write call, which returns a status code;
            // older versions stage the value on the characteristic and get a boolean back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // True means the stack accepted the write without response; any reply arrives
                // separately as a notification.
                return bluetoothGatt!!.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothStatusCodes.SUCCESS
            } else {
                characteristic.value = data
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                return bluetoothGatt!!.writeCharacteristic(characteristic)
            }
        }

        fun disconnectToDevice() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
            }

            // Only requests the disconnect; currentBtDevice changes when onConnectionStateChange
            // reports it.
            bluetoothGatt?.disconnect()
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            // Every new state, including ones not matched here, is still forwarded to
            // bleEventCallback after the when block.
            when (newState) {
                BluetoothProfile.STATE_DISCONNECTING -> {
                    currentBtDevice = null
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    currentBtDevice = null
                    // Each connection has its own client; it is released once the link is down.
                    gatt.close()
                }
                BluetoothProfile.STATE_CONNECTED -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(
                                context,
                                Manifest.permission.BLUETOOTH_CONNECT
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // Returning here skips the onBleConnection report for this connected
                            // state.
                            return
                        }
                    }
                    bluetoothGatt = gatt
                    // Services can only be looked up after discovery completes; notifications are
                    // turned on in onServicesDiscovered.
                    gatt.discoverServices()
                }
            }
            bleEventCallback?.onBleConnection(gatt.device, newState)
        }

        override fun onServicesDiscovered(discoveredGatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(discoveredGatt, status)
            // On a failed discovery nothing is turned on and no callback is sent.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                var service = discoveredGatt.getService(UUID.fromString(OTA_BLE_SERVICE))
                if (service != null) {
                    val characteristic = service.getCharacteristic(UUID.fromString(OTA_BLE_NOTIFICATION))

                    if (characteristic != null) {
                        // ae02 gets full setup, local routing plus the descriptor write, so the
                        // device starts sending its notifications.
                        enableBLEDeviceNotification(discoveredGatt, characteristic, true)
                    }
                }


                service =
                    discoveredGatt.getService(UUID.fromString(RALVANIX_BLE_SERVICE))
                if (service != null) {
                    val characteristic =
                        service.getCharacteristic(UUID.fromString(RALVANIX_BLE_NOTIFICATION))
                    if (characteristic != null) {
                        // ae42 is only routed locally, with no descriptor write; its notifications
                        // feed receivePacketDataList.
                        enableBLEDeviceNotification(discoveredGatt, characteristic, false)
                    }
                }
            }
        }

        @SuppressLint("MissingPermission")
        private fun enableBLEDeviceNotification(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            isOTA: Boolean
        ): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }

            // When isOTA is true both steps must succeed; a missing descriptor returns false even
            // though local routing was already turned on.
            return if (isOTA) {
                if (!gatt.setCharacteristicNotification(characteristic, true)) {
                    return false
                }

                // 00002902 is the standard client characteristic configuration descriptor; writing
                // ENABLE_NOTIFICATION_VALUE to it turns notifications on at the device.
                val descriptor = characteristic.getDescriptor(
                    UUID
                        .fromString("00002902-0000-1000-8000-00805F9B34FB")
                )
                if (descriptor != null) {
                    tryToWriteDescriptor(gatt, descriptor)
                } else {
                    return false
                }
            } else {
                gatt.setCharacteristicNotification(characteristic, true)
            }
        }

        @SuppressLint("MissingPermission")
        private fun tryToWriteDescriptor(bluetoothGatt: BluetoothGatt, descriptor: BluetoothGattDescriptor): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return bluetoothGatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
            } else {
                // Below API 33 the value is staged on the descriptor first; a false from setValue
                // stops before any write is sent.
                if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    return false
                }
                return bluetoothGatt.writeDescriptor(descriptor)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            if (characteristic != null) {
                // Only completions on ae01, the characteristic the send thread writes, wake the
                // thread; completions on ae41 are ignored.
                if (characteristic.uuid.toString().equals(OTA_BLE_WRITE, ignoreCase = true)) {

                    val characteristicUUID = characteristic.uuid
                    val service = characteristic.service
                    // An absent value becomes an empty array, so the task always carries a byte
                    // array.
                    val data = characteristic.value ?: ByteArray(0)

                    wakeupSendThread(gatt!!, service.uuid, characteristicUUID, status, data)

                }
            }
        }

        private fun wakeupSendThread(
            gatt: BluetoothGatt,
            serviceUUID: UUID,
            characteristicUUID: UUID,
            status: Int,
            data: ByteArray
        ) {
            // The completion is wrapped as a task with no callback that carries the write status,
            // then handed to the thread.
            val sendTask = SendBleDataThread.BleSendTask(gatt, serviceUUID, characteristicUUID, data, null)
            sendTask.status = status

            sendDataThread!!.wakeupSendThread(sendTask)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            if (characteristic != null) {
                val data = characteristic.value ?: return

                // ae02 data goes straight to bleEventCallback while a device is current, and is
                // dropped once it was cleared; all other notifications, such as ae42, build up in
                // receivePacketDataList for the polling helpers.
                if (characteristic.uuid.toString().equals(OTA_BLE_NOTIFICATION, ignoreCase = true)) {

                    val service = characteristic.service

                    currentBtDevice?.let { bleEventCallback?.onBleDataNotification(it, service.uuid, characteristic.uuid, data) }
                } else {
                    // Appending rather than replacing lets a reply split over several
                    // notifications be rebuilt in arrival order.
                    receivePacketDataList.addAll(data.toList())
                }
            }
        }

        /**
         * API 33 variant with the same routing, where the bytes are passed in directly.
         */
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (characteristic.uuid.toString().equals(OTA_BLE_NOTIFICATION, ignoreCase = true)) {

                val service = characteristic.service

                currentBtDevice?.let { bleEventCallback?.onBleDataNotification(it, service.uuid, characteristic.uuid, value) }
            } else {
                receivePacketDataList.addAll(value.toList())
            }

        }
    }

    /**
     * Needs a connection; returns null on a failed write, a bad checksum or a timeout, and
     * otherwise the reply bytes from index 6 up to but not including the checksum.
     */
    suspend fun getDeviceNameAndVersion(): List<Byte>? {
        var result: MutableList<Byte> = mutableListOf<Byte>()
        // Clearing before sending drops leftover bytes, so the length check counts only this
        // reply.
        gattClientCallback.receivePacketDataList.clear()

        val packet = makeNameAndVerPacket()

        val isWriteSuccess = gattClientCallback.writeRalvanixData(packet)

        if (!isWriteSuccess) return null

        // Waits for exactly 34 bytes; the result is indices 6 to 32, which is 27 bytes.
        val readBytes = parseDeviceNameAndVersionData(34)

        if (readBytes != null) {
            // Copies out of the subList view of the buffer's snapshot.
            result.addAll(readBytes)
        } else {
            return null
        }
        return result
    }

    private suspend fun parseDeviceNameAndVersionData(
        needReceiveDataLength: Int
    ): List<Byte>? {
        var readBytes: List<Byte>? = null
        // Checks three times with one second between checks, so the reply has about two seconds to
        // arrive and the call returns after about three when it does not.
        var timeOutCount = 3
        while (true) {
            val received = gattClientCallback.receivedPacketData()
            // Equality, not at least: a reply longer than expected never matches and runs into the
            // timeout.
            if (needReceiveDataLength == received.size) {
                // The last byte is the inverted sum of the payload bytes
                val checksumByte: Int = received
                    .subList(REQ_HEAD_START, received.size - 1).sum()
                // sum adds signed bytes into an Int and toByte keeps the low 8 bits, so the check
                // works modulo 256; e.g. payload 0x01, 0x02 sums to 3, inv gives -4, and its low
                // byte 0xFC must equal the last byte.
                if (checksumByte.inv().toByte() == received.get(received.size - 1)) {
                    readBytes = received
                        .subList(REQ_HEAD_START, received.size - 1)
                    break
                }
                else {
                    // A wrong checksum ends the wait at once instead of waiting for more data.
                    readBytes = null
                    break
                }
            }

            delay(1000)
            timeOutCount -= 1
            if (timeOutCount == 0) break
        }

        return readBytes
    }

    /**
     * Reads length bytes from address in requests of at most 1000 bytes, joined in order; any
     * failed step returns null and drops what was read. A length of 0 or less returns an empty
     * list without sending anything.
     */
    suspend fun readRalvanixData(
        type: Byte,
        address: Long,
        length: Int
    ): List<Byte>? {
        val MAX = 1000
        val result: MutableList<Byte> = mutableListOf<Byte>()
        var readAddress = address
        var readSize = length

        while (readSize > 0) {

            gattClientCallback.receivePacketDataList.clear()

            // Strictly less: a remainder of exactly 1000 takes the full-chunk path below. E.g.
            // length 2500 reads 1000 at address, 1000 at address+1000, then 500 at address+2000.
            if (readSize < MAX) {
                val packet =
                    makeReadPacketByType(type, readAddress, readSize)

                val isWriteSuccess = gattClientCallback.writeRalvanixData(packet)

                if (!isWriteSuccess) return null

                // Each reply is 15 bytes longer than the data asked for; for 500 the buffer must
                // hold exactly 515 bytes.
                val readBytes = parseReadReceiveData(readSize + PACKET_HEAD_LENGTH)

                if (readBytes != null) {
                    result.addAll(readBytes)
                } else {
                    return null
                }

                break
            }

            val packet =
                makeReadPacketByType(type, readAddress, MAX)
            val isWriteSuccess = gattClientCallback.writeRalvanixData(packet)

            if (!isWriteSuccess) return null

            val readBytes = parseReadReceiveData(MAX + PACKET_HEAD_LENGTH)

            if (readBytes != null) {
                result.addAll(readBytes)
            } else {
                return null
            }

            // The address moves by the same byte count as the chunk just read.
            readAddress += MAX
            readSize -= MAX
        }

        return result
    }

    private suspend fun parseReadReceiveData(
        needReceiveDataLength: Int
    ): List<Byte>? {
        var readBytes: List<Byte>? = null
        var timeOutCount = 3
        while (true) {
            val received = gattClientCallback.receivedPacketData()
            if (needReceiveDataLength == received.size) {
                // The last byte is the inverted sum of the bytes from index 6 on
                val checksumByte: Int = received.subList(REQ_HEAD_START, received.size - 1).sum()
                if (checksumByte.inv().toByte() == received.get(received.size - 1)) {
                    // Data starts at index 14 and stops before the checksum; for 515 bytes that is
                    // indices 14 to 513, the 500 bytes asked for.
                    readBytes = received
                        .subList(REQ_HEAD_DATA_START, received.size - 1)
                    break
                }
                else {
                    readBytes = null
                    break
                }
            }

            delay(1000)
            timeOutCount -= 1
            if (timeOutCount == 0) break
        }

        return readBytes
    }

    /**
     * Writes dataArr from address in chunks of at most 5 bytes, each acknowledged before the next
     * is sent; true only when every chunk is acknowledged, and true with nothing sent for an empty
     * array.
     */
    suspend fun writeRalvanixData(
        type: Byte,
        address: Long,
        dataArr: ByteArray
    ): Boolean {

        val MAX = 5
        var writeAddress = address
        var startPtr = 0
        var writeSize = dataArr.size

        while (writeSize > 0) {

            gattClientCallback.receivePacketDataList.clear()

            // A remainder under 5 is the last chunk, and its reply decides the result. E.g. 12
            // bytes send 5 at address, 5 at address+5, then 2 at address+10; exactly 10 bytes end
            // through the loop condition instead.
            if (writeSize < MAX) {
                val data = dataArr.copyOfRange(startPtr, startPtr + writeSize)
                val packet =
                    makeWritePacketByType(
                        type, writeAddress, data)

                val isWriteSuccess = gattClientCallback.writeRalvanixData(packet)

                if (!isWriteSuccess) return false

                // Every acknowledgement is expected to be exactly 8 bytes long.
                return parseWriteReceiveData(WRITE_REP_HEAD_LENGTH)
            }

            val data = dataArr.copyOfRange(startPtr, startPtr + MAX)
            val packet =
                makeWritePacketByType(
                    type, writeAddress, data)

            val isWriteSuccess = gattClientCallback.writeRalvanixData(packet)

            if (!isWriteSuccess) return false

            val isReceiveSuccess = parseWriteReceiveData(WRITE_REP_HEAD_LENGTH)

            if (!isReceiveSuccess) {
                return false
            }

            // startPtr indexes dataArr while writeAddress is the device address; both move by the
            // same 5.
            startPtr += MAX
            writeAddress += MAX
            writeSize -= MAX
        }

        return true
    }

    private suspend fun parseWriteReceiveData(
        needReceiveDataLength: Int
    ): Boolean {
        // Three checks 100 ms apart, so the acknowledgement has about 200 ms to arrive.
        var timeOutCount = 3
        while (true) {
            val received = gattClientCallback.receivedPacketData()
            if (needReceiveDataLength == received.size) {
                // A zero status byte in the reply means the write succeeded
                if (received[6] == 0x00.toByte()) {
                    return true
                } else {
                    return false
                }
            }

            delay(100)
            timeOutCount -= 1
            if (timeOutCount == 0) break
        }

        return false
    }

    /**
     * Queues the bytes for ae01 of service ae00 through the send thread and returns true once they
     * are handed on, false when the thread refuses them; the write outcome reaches only the empty
     * callback below.
     */
    fun writeDataToDevice(bluetoothDevice: BluetoothDevice?, byteArray: ByteArray?): Boolean {
        if (bluetoothDevice == null) return false
        if (byteArray == null || byteArray.isEmpty()) return false

        return writeDataByBleAsync(
            bluetoothDevice,
            UUID.fromString(OTA_BLE_SERVICE),
            UUID.fromString(OTA_BLE_WRITE),
            byteArray,
            object : OnWriteDataCallback {
                override fun onBleResult(
                    device: BluetoothDevice?,
                    serviceUUID: UUID?,
                    characteristicUUID: UUID?,
                    result: Boolean,
                    data: ByteArray?
                ) {
                }
            }
        )
    }

    private fun writeDataByBleAsync(
        device: BluetoothDevice?,
        serviceUUID: UUID,
        characteristicUUID: UUID,
        data: ByteArray,
        onWriteDataCallback: OnWriteDataCallback?
    ): Boolean {
        return addSendTask(device, serviceUUID, characteristicUUID, data, onWriteDataCallback)
    }

    private fun addSendTask(
        device: BluetoothDevice?,
        serviceUUID: UUID,
        characteristicUUID: UUID,
        data: ByteArray,
        onWriteDataCallback: OnWriteDataCallback?
    ): Boolean {
        // A refused task is reported at once as a failure, with the original data.
        if (!gattClientCallback.addSendTask(
                serviceUUID,
                characteristicUUID,
                data,
                onWriteDataCallback
            )
        ) {
            onWriteDataCallback?.onBleResult(device, serviceUUID, characteristicUUID, false, data)
            return false
        }
        return true
    }

    /**
     * Reports scanning false before stopping; on API 31 and later without BLUETOOTH_SCAN neither
     * happens.
     */
    private fun stopScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }

        bluetoothCallback?.updateBluetoothScanningStateCallback(false)

        val scanner: BluetoothLeScanner? = bluetoothAdapter?.bluetoothLeScanner
        scanner?.stopScan(deviceScanCallback)
    }

    private fun startSendDataThread() {
        // A new thread is made only when none exists or the old one has stopped, so repeated calls
        // keep a single running thread.
        if (sendDataThread == null || !sendDataThread!!.isRunning()) {
            sendDataThread = SendBleDataThread(
                object : IBleOp {
                    override fun writeDataByBle(
                        gatt: BluetoothGatt?,
                        serviceUUID: UUID?,
                        characteristicUUID: UUID?,
                        data: ByteArray?
                    ): Boolean {
                        // The thread writes back through BleManager, which looks up the service
                        // and characteristic on the gatt the task carries.
                        return writeDataToDeviceByBle(gatt, serviceUUID, characteristicUUID, data)
                    }

                    override fun getBleMtu(): Int {
                        // A fixed 20, not the value seen in onMtuChanged.
                        return BLE_MTU
                    }
                },
                object : OnThreadStateListener {
                    override fun onStart(id: Long, name: String?) {}
                    override fun onEnd(id: Long, name: String?) {
                        // The id check stops an older thread that reports its end late from
                        // clearing a newer one.
                        if (sendDataThread != null && sendDataThread!!.id == id) sendDataThread = null
                    }
                }
            )
            sendDataThread!!.start()
        }
    }

    private fun writeDataToDeviceByBle(
        gatt: BluetoothGatt?,
        serviceUUID: UUID?,
        characteristicUUID: UUID?,
        data: ByteArray?
    ): Boolean {
        var isSuccess = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        // Any null input or empty data gives false without touching the gatt.
        if (gatt != null && serviceUUID != null && characteristicUUID != null && data != null && data.isNotEmpty()) {

            val service = gatt.getService(serviceUUID) ?: return false
            val characteristic =
                service.getCharacteristic(characteristicUUID) ?: return false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val result = gatt.writeCharacteristic(
                    characteristic, data,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                )

                isSuccess = result == BluetoothStatusCodes.SUCCESS
            } else {
                characteristic.value = data
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                isSuccess = gatt.writeCharacteristic(characteristic)
            }
        }

        return isSuccess
    }

    /**
     * True means the connection attempt started, not that the link is up; bluetoothGatt is stored
     * only once STATE_CONNECTED is reported.
     */
    fun connectToDevice(device: BluetoothDevice?): Boolean {
        var isConnecting = false

        if (device != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }

            // Set before connecting; a later disconnecting or disconnected report clears it.
            currentBtDevice = device
            stopScan()
            bluetoothCallback?.updateBluetoothStateCallback(BluetoothState.CONNECTING)
            // autoConnect false asks for a direct connection attempt; the shared
            // gattClientCallback receives every event for it.
            val gatt = device.connectGatt(context, false, gattClientCallback)
            bleEventCallback?.onBleConnection(device, BluetoothProfile.STATE_CONNECTING)
            isConnecting = gatt != null
        }

        return isConnecting
    }

    fun disconnectToDevice() {
        gattClientCallback.disconnectToDevice()
        // DISCONNECT is reported at once, before the link actually drops, and also when the inner
        // permission check returned without disconnecting.
        bluetoothCallback?.updateBluetoothStateCallback(BluetoothState.DISCONNECT)
    }

    fun getConnectedBtDevice(): BluetoothDevice? {
        // Holds the device from the last connect request until a disconnect is reported, so it can
        // be set while still connecting.
        return currentBtDevice
    }

    fun getConnectedBluetoothGatt(): BluetoothGatt {
        // Throws NullPointerException until some connection has reached STATE_CONNECTED.
        return gattClientCallback.bluetoothGatt!!
    }
}
