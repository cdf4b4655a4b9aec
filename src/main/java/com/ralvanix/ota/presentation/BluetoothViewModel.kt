/*
 * Connects a BLE manager and an OTA manager to the UI through LiveData. Each manager is supplied
 * through a property setter that registers a callback, and those callbacks post scan state,
 * connection state and found devices into the LiveData fields. Scan results build up in a map
 * keyed by device address, and startScan clears that map. startOTA runs the upgrade and turns its
 * callbacks into OTAState values. The isOtaReconnect flag is shared between the upgrade callback
 * and the connection callback, so connections made during an update are not passed on to the route
 * callback.
 */
package com.ralvanix.ota.presentation

import android.bluetooth.BluetoothDevice
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.jieli.jl_bt_ota.interfaces.IActionCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse
import com.ralvanix.ota.data.BleManager
import com.ralvanix.ota.data.BluetoothDeviceUI
import com.ralvanix.ota.data.BluetoothState
import com.ralvanix.ota.data.IBluetoothCallback
import com.ralvanix.ota.data.IBluetoothOTARouteCallback
import com.ralvanix.ota.data.IBluetoothRouteCallback
import com.ralvanix.ota.data.OTAManager
import com.ralvanix.ota.data.OTAManager.OTAState
import com.ralvanix.ota.utils.updateModeDeviceList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BluetoothViewModel: ViewModel() {

    /**
     * True from OTA start until OTA stop, cancel or error; while set, a new connection is not
     * routed to connectSuccess.
     */
    private var isOtaReconnect: Boolean = false

    private val _bluetoothDeviceUIMapData =  MutableLiveData<Map<String, BluetoothDeviceUI>>()
    val bluetoothDeviceUIMapData: LiveData<Map<String, BluetoothDeviceUI>> = _bluetoothDeviceUIMapData

    /**
     * The last map posted: postValue delivers only the last of several quick posts, so each update
     * builds on this rather than on the LiveData's value.
     */
    private var latestDeviceUIMap: Map<String, BluetoothDeviceUI> = mapOf()

    private val _bluetoothState = MutableLiveData<BluetoothState>()
    val bluetoothState: LiveData<BluetoothState> = _bluetoothState

    private val _isBluetoothScanning = MutableLiveData<Boolean>()
    val isBluetoothScanning: LiveData<Boolean> = _isBluetoothScanning

    internal val _otaState = MutableLiveData<OTAState>()
    val otaState: LiveData<OTAState> = _otaState

    private val _fileList = MutableLiveData<List<String>>()
    val fileList: LiveData<List<String>> = _fileList

    private val _selectedTabIndex = MutableLiveData<Int>(0)
    val selectedTabIndex: LiveData<Int> = _selectedTabIndex

    private val _curBluetoothDevice = MutableLiveData<BluetoothDeviceUI?>()
    val curBluetoothDevice: LiveData<BluetoothDeviceUI?> = _curBluetoothDevice

    /**
     * Returns null when no bleManager is set; otherwise it returns whatever the manager reads.
     */
    suspend fun readData(type: Byte, address: Long, length: Int): List<Byte>? {
        return bleManager?.readRalvanixData(type, address, length)
    }

    suspend fun writeData(type: Byte, address: Long, dataArr: ByteArray): Boolean? {
        return bleManager?.writeRalvanixData(type, address, dataArr)
    }

    /**
     * The reply bytes are read as text and split on "_", and the callback runs on the main
     * dispatcher. For "ABC_102x" the result is ("ABC", 102). The text needs a "_" followed by at
     * least three digit characters, or indexing and parsing throw. A null reply means the callback
     * is never called.
     */
    suspend fun getDeviceNameAndVersion(resultCallback: (String, Int) -> Unit) {

        bleManager?.getDeviceNameAndVersion()?.let {
            withContext(Dispatchers.Main) {
                val text = String(it.toByteArray())
                val nameAndVersion = text.split("_")
                resultCallback(nameAndVersion[0], nameAndVersion[1].substring(0,3).toInt())
            }
        }
    }

    /**
     * Assigning a manager registers a callback that forwards its state, scanning and device events
     * to the update methods below. Assigning null only clears the field.
     */
    var bleManager: BleManager? = null
        set(value) {
            field = value
            value?.setBluetoothCallback(object : IBluetoothCallback{
                override fun updateBluetoothStateCallback(bluetoothState: BluetoothState) {
                    updateBluetoothState(bluetoothState)
                }

                override fun updateBluetoothScanningStateCallback(isScanning: Boolean) {
                    updateBluetoothScanningState(isScanning)
                }

                override fun updateDeviceListCallback(bluetoothDeviceUI: BluetoothDeviceUI?) {
                    updateDeviceList(bluetoothDeviceUI)
                }
            })
        }
    /**
     * Assigning a manager registers the connection listener that reports results to bluetoothState
     * and to bluetoothRouteCallback.
     */
    var otaManager: OTAManager? = null
        set(value) {
            field = value
            value?.registerBluetoothCallback( object : BtEventCallback(){

                override fun onConnection(device: BluetoothDevice, status: Int) {
                    // 1: connected, 2: connection failed
                    when (status) {
                        1 -> {
                            updateBluetoothState(BluetoothState.CONNECT_SUCCESS)
                            // CONNECT_SUCCESS is posted even during an OTA reconnect; only the
                            // route callback is skipped then.
                            if (!isOtaReconnect) bluetoothRouteCallback?.connectSuccess(device)
                        }
                        2 -> bluetoothRouteCallback?.connectFail()
                    }
                }

            })
        }

    fun updateSelectedTabIndex(index: Int) {
        _selectedTabIndex.postValue(index)
    }

    fun updateBluetoothScanningState(isScanning: Boolean) {
        _isBluetoothScanning.postValue(isScanning)
    }

    fun updateBluetoothState(bluetoothState: BluetoothState) {
        _bluetoothState.postValue(bluetoothState)
    }

    fun updateOtaState(otaState: OTAState) {
        _otaState.postValue(otaState)
    }

    /**
     * Copies the latest map and adds or replaces the entry under the device's address, so a repeat
     * report of one device updates it in place rather than adding a duplicate. For example, {A}
     * plus B gives {A, B}, and a new A then replaces the old A. A null device is ignored. The lock
     * keeps concurrent callbacks from losing each other's entries.
     */
    @Synchronized
    fun updateDeviceList(bluetoothDeviceUI: BluetoothDeviceUI?) {
        bluetoothDeviceUI?.let {
            val bluetoothDeviceUIMap: MutableMap<String, BluetoothDeviceUI> = mutableMapOf()
            bluetoothDeviceUIMap.putAll(latestDeviceUIMap)
            bluetoothDeviceUIMap[bluetoothDeviceUI.address] = bluetoothDeviceUI
            latestDeviceUIMap = bluetoothDeviceUIMap
            _bluetoothDeviceUIMapData.postValue(bluetoothDeviceUIMap)
        }
    }

    /**
     * Appends to the list's current value, or to an empty list if no value has been set yet, and
     * posts a new list rather than changing the old one.
     */
    fun updateFileList(file: String) {
      val  fileList = mutableListOf<String>()
        _fileList.value?.let {
            fileList.addAll(it)
        }
        fileList.add(file)
        _fileList.postValue(fileList)
    }

    /**
     * Mirrors updateDeviceList: it copies the map, drops the device's address and posts the
     * result. An address that is not in the map leaves the contents unchanged.
     */
    @Synchronized
    fun removeConnectedDeviceInScanList(bluetoothDeviceUI: BluetoothDeviceUI?) {
        bluetoothDeviceUI?.let {
            val bluetoothDeviceUIMap: MutableMap<String, BluetoothDeviceUI> = mutableMapOf()
            bluetoothDeviceUIMap.putAll(latestDeviceUIMap)
            bluetoothDeviceUIMap.remove(bluetoothDeviceUI.address)
            latestDeviceUIMap = bluetoothDeviceUIMap
            _bluetoothDeviceUIMapData.postValue(bluetoothDeviceUIMap)
        }
    }

    fun updateCurBluetoothDevice(bluetoothDeviceUI: BluetoothDeviceUI?) {
        // Sets the value directly, unlike the other updaters that post, so this must be called on
        // the main thread.
        _curBluetoothDevice.value = bluetoothDeviceUI
    }

    var bluetoothRouteCallback: IBluetoothRouteCallback? = null

    var bluetoothOTARouteCallback: IBluetoothOTARouteCallback? = null

    /**
     * Because writeData is awaited, the command write finishes before the OTA manager is asked to
     * start.
     */
    suspend fun startOTA(device: String) {
        // Devices in the update-mode list get a command write before OTA starts
        if (updateModeDeviceList.contains(device)) {

            val byteArr = byteArrayOf(0x01)
            writeData(0x05, 0x80000000L, byteArr)
        }

        otaManager?.startOTA(object : IUpgradeCallback {
            override fun onStartOTA() {
                // Set here, once the upgrade has really begun, so connections made before the OTA
                // starts still reach connectSuccess.
                isOtaReconnect = true
                _otaState.postValue(OTAState.OTAStart)
            }

            override fun onProgress(type: Int, progress: Float) {
                _otaState.postValue(OTAState.OTAUpdating(type, progress))
            }

            // The route callback runs before OTASuccess is posted.
            override fun onStopOTA() {
                isOtaReconnect = false
                bluetoothOTARouteCallback?.otaSuccess()
                _otaState.postValue(OTAState.OTASuccess)
            }

            // Posts no state, so otaState keeps its last value after a cancel.
            override fun onCancelOTA() {
                isOtaReconnect = false
            }

            override fun onError(error: BaseError?) {
                isOtaReconnect = false
                _otaState.postValue(OTAState.OTAError)
            }

            // Leaves isOtaReconnect set, so the device's reconnection is reported as
            // CONNECT_SUCCESS without going to connectSuccess.
            override fun onNeedReconnect(device: String?, sameSystem: Boolean) {
                _otaState.postValue(OTAState.OTAReconnect)
            }

        })
    }

    fun mandatoryUpdate() {

        otaManager?.queryMandatoryUpdate(object : IActionCallback<TargetInfoResponse?> {
            override fun onSuccess(message: TargetInfoResponse?) {

            }

            override fun onError(error: BaseError?) {

            }
        })
    }

    /**
     * Resets latestDeviceUIMap under the same lock as the map updaters, so results from the new
     * scan build on an empty map rather than on the previous scan's devices.
     */
    fun startScan() {
        val map: MutableMap<String, BluetoothDeviceUI> = mutableMapOf()
        synchronized(this) { latestDeviceUIMap = map }
        _bluetoothDeviceUIMapData.postValue(map)
        bleManager?.startScan()
    }

    fun connectToDevice(bluetoothDeviceUI: BluetoothDeviceUI) {
        bleManager?.connectToDevice(bluetoothDeviceUI.device)
    }

    /**
     * Does nothing when no bleManager is set.
     */
    fun disconnectToDevice() {
        bleManager?.disconnectToDevice()
    }
}
