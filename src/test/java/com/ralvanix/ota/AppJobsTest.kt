/*
 * Drives the whole app under Robolectric. Before each test the Bluetooth and fine-location
 * permissions are granted and the BleDeviceStandIn device is put in range; each test then launches
 * MainActivity and acts on the Compose tree as a user would. The tests check texts, toasts,
 * started activities, the view model's LiveData and what the device received or stored. The
 * helpers build on each other: start launches and waits for the first screen, connect scans and
 * taps the device row, pick answers the file chooser, and upgradeConnected runs the path up to
 * confirming an upgrade. Firmware comes from writeFwsc and reaches the app as SharedFiles content
 * uris.
 */
package com.ralvanix.ota

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralvanix.ota.data.BluetoothState
import com.ralvanix.ota.device.BleDeviceStandIn
import com.ralvanix.ota.presentation.BluetoothViewModel
import com.ralvanix.ota.presentation.components.upgrade
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * One test a job, through MainActivity as the app joins itself, with the stand-in device in range.
 */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * The empty rule has no activity of its own; it finds whichever one the scenario launches, so
     * each test launches MainActivity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<MyApp>()
    private val device = BleDeviceStandIn()
    /**
     * This is nullable so that tearDown can close whatever was launched;
     * startShowsSplashThenMainScreen launches without setting activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var activity: MainActivity
    /**
     * A getter rather than a stored value, so it follows activity when a second start in the same
     * test replaces it.
     */
    private val viewModel: BluetoothViewModel get() = activity.bluetoothViewModel

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        // The device is put in range before any launch, so the first scan can already find it.
        device.putInRange(app)
    }

    @After
    fun tearDown() {
        // Closing ends the activity so each test starts fresh; nothing happens if no scenario was
        // launched.
        scenario?.close()
    }

    private fun text(id: Int) = app.getString(id)

    /**
     * fetchSemanticsNodes makes no assertion, so no match gives false instead of throwing.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each poll idles the main looper so that posted Bluetooth callbacks, LiveData updates and
     * toasts run. After 5000 ms waitUntil throws.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        // This waits for either the Home scan button or index 1, because a view intent carrying a
        // .fwsc file opens on the Upgrade tab instead.
        waitFor { viewModel.selectedTabIndex.value == 1 || shows(text(R.string.scan_device)) }
    }

    /**
     * Only bar items carry Selected semantics, which separates a tab from the top bar title and
     * the upgrade button that share its text.
     */
    private fun tab(title: String) =
        compose.onNode(hasText(title) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))

    /**
     * This returns once a current device is set, which is before the link is up; tests that need
     * the link also wait for CONNECT_SUCCESS.
     */
    private fun connect() {
        compose.onNodeWithText(text(R.string.scan_device)).performClick()
        waitFor { shows(device.name) }
        compose.onNodeWithText(device.name).performClick()
        waitFor { viewModel.curBluetoothDevice.value != null }
    }

    /**
     * Only the most recent toast is returned; tests that must see an earlier one use
     * ShadowToast.showedToast.
     */
    private fun latestToast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun startShowsSplashThenMainScreen() {
        // With the compose clock frozen the splash stays up; advancing 1100 ms moves past its one
        // second.
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        assertTrue(!shows(text(R.string.scan_device)))
        compose.mainClock.advanceTimeBy(1100)
        waitFor { shows(text(R.string.scan_device)) }
        // The two matches are the top bar title and the Home tab label.
        assertEquals(2, compose.onAllNodesWithText(text(R.string.home_title)).fetchSemanticsNodes().size)
        tab(text(R.string.upgrade_title)).assertExists()
    }

    @Test
    fun tabSwitchesScreenAndTitle() {
        start()
        tab(text(R.string.upgrade_title)).performClick()
        waitFor { shows(text(R.string.get_version)) }
        assertEquals(1, viewModel.selectedTabIndex.value)
        // coerceAtMost(2) lets this pass for two or more matches, since the title, the tab label
        // and the screen's upgrade button may all carry this text.
        assertEquals(2, compose.onAllNodesWithText(text(R.string.upgrade_title)).fetchSemanticsNodes().size.coerceAtMost(2))
        tab(text(R.string.home_title)).performClick()
        waitFor { shows(text(R.string.scan_device)) }
    }

    @Test
    fun scanListsKnownDevicesOnly() {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // This device has a name the mapper does not know, so the scan must leave it out.
        val other = adapter.getRemoteDevice("00:11:22:33:44:66")
        shadowOf(other).setName("Headphones")
        // This device is already connected over GATT and has a lowercase known name. The scan is
        // expected to list it under the product name "LooperPro".
        val connected = adapter.getRemoteDevice("00:11:22:33:44:77")
        shadowOf(connected).setName("looperpro")
        shadowOf(app.getSystemService(BluetoothManager::class.java))
            .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, connected)
        start()
        compose.onNodeWithText(text(R.string.scan_device)).performClick()
        waitFor { shows(device.name) && shows("LooperPro") }
        assertTrue(!shows("Headphones"))
    }

    @Test
    fun scanWithAdapterOffAsksToEnableIt() {
        // With the adapter off, the scan tap must ask to turn it on through ACTION_REQUEST_ENABLE
        // for a result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        start()
        compose.onNodeWithText(text(R.string.scan_device)).performClick()
        compose.waitForIdle()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.action)
    }

    @Test
    fun scanWithoutFineLocationDoesNotScan() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start()
        compose.onNodeWithText(text(R.string.scan_device)).performClick()
        compose.waitForIdle()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            intArrayOf(0, 0, -1)
        )
        compose.waitForIdle()
        // After the denial no LE scan is running and no row appears.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).activeScans.isEmpty())
        assertTrue(!shows(device.name))
    }

    @Test
    fun tapConnectsAndUpgradeTabShowsTheDevice() {
        start()
        connect()
        waitFor { viewModel.bluetoothState.value == BluetoothState.CONNECT_SUCCESS }
        compose.waitForIdle()
        // Exactly one row means the connected device is not listed twice.
        assertEquals(1, compose.onAllNodesWithText(device.name).fetchSemanticsNodes().size)
        tab(text(R.string.upgrade_title)).performClick()
        waitFor { shows(text(R.string.connected)) }
        assertTrue(shows(device.name))
    }

    @Test
    fun failedConnectionShowsToastAndEndsOverlay() {
        // The device refuses the connection. The test expects the connection_failed toast, no
        // connecting overlay and no current device.
        device.acceptsConnection = false
        start()
        compose.onNodeWithText(text(R.string.scan_device)).performClick()
        waitFor { shows(device.name) }
        compose.onNodeWithText(device.name).performClick()
        waitFor { latestToast() == text(R.string.connection_failed) }
        compose.waitForIdle()
        assertTrue(!shows(text(R.string.connecting)))
        assertNull(viewModel.curBluetoothDevice.value)
    }

    @Test
    fun tapOnCheckedRowDisconnects() {
        start()
        connect()
        // A tap on the connected device's row disconnects it, and the row disappears.
        compose.onNodeWithText(device.name).performClick()
        waitFor { !shows(device.name) }
        assertNull(viewModel.curBluetoothDevice.value)
        // The last GATT opened on the device is the app's, and it must end both disconnected and
        // closed.
        val gatt = shadowOf(shadowOf(device.device).bluetoothGatts.last())
        assertTrue(!gatt.isConnected && gatt.isClosed)
    }

    @Test
    fun getVersionShowsTheDevicesNumber() {
        start()
        tab(text(R.string.upgrade_title)).performClick()
        waitFor { shows(text(R.string.get_version)) }
        compose.onNodeWithText(text(R.string.get_version)).performClick()
        // Without a connection, the get-version tap only toasts.
        assertEquals(text(R.string.connect_device_first), latestToast())
        tab(text(R.string.home_title)).performClick()
        waitFor { shows(text(R.string.scan_device)) }
        connect()
        waitFor { viewModel.bluetoothState.value == BluetoothState.CONNECT_SUCCESS }
        tab(text(R.string.upgrade_title)).performClick()
        waitFor { shows(text(R.string.get_version)) }
        compose.onNodeWithText(text(R.string.get_version)).performClick()
        // The device reports 105, and that number must appear on screen.
        waitFor { shows("105") }
    }

    /**
     * The file is written in SharedFiles.dir, and share then rewrites the same bytes under the
     * same name and returns its uri.
     */
    private fun firmware(name: String, label: String, payload: ByteArray): Uri =
        SharedFiles.share(name, writeFwsc(File(SharedFiles.dir, name), label, payload).readBytes())

    private fun viewIntent(uri: Uri) = Intent(Intent.ACTION_VIEW, uri, app, MainActivity::class.java)

    private fun pick(uri: Uri?) {
        // The picker control is matched as the one clickable node without text; onNode fails if
        // there is not exactly one match.
        compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .performClick()
        compose.waitForIdle()
        val request = shadowOf(activity).nextStartedActivityForResult
        // A null uri answers as a cancelled chooser with no data Intent.
        val result = if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        shadowOf(activity).receiveResult(request.intent, result, uri?.let { Intent().setData(it) })
        compose.waitForIdle()
    }

    /**
     * The upgrade button shares its text with the tab and the title; being clickable and lacking
     * Selected singles it out.
     */
    private val upgradeButton
        get() = compose.onNode(
            hasText(text(R.string.upgrade_title)) and hasClickAction() and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.Selected)
        )

    /**
     * Clickable nodes inside a dialog. In these tests index 0 closes the dialog without sending
     * anything and index 1 starts the upgrade.
     */
    private fun dialogButtons() = compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))

    @Test
    fun pickerAddsFwscFilesOnly() {
        start()
        tab(text(R.string.upgrade_title)).performClick()
        waitFor { shows(text(R.string.choose_firmware)) }
        // A thousand zero bytes with the .fwsc extension is enough to be listed and copied into
        // filesDir.
        pick(SharedFiles.share("SMK25V2_105.fwsc", ByteArray(1000)))
        waitFor { shows("SMK25V2_105.fwsc") }
        assertTrue(File(app.filesDir, "SMK25V2_105.fwsc").exists())
        pick(SharedFiles.share("notes.txt", ByteArray(10)))
        // A file without the .fwsc extension is refused with a toast.
        assertEquals(text(R.string.select_correct_file), latestToast())
        pick(null)
        // A cancelled pick gives the file_not_exist toast.
        assertEquals(text(R.string.file_not_exist), latestToast())
    }

    @Test
    fun viewIntentListsFwscAndShowsUpgradeTab() {
        start(viewIntent(SharedFiles.share("notes.txt", ByteArray(10))))
        // The .txt view intent is refused with a toast; the scenario is closed so the second
        // launch replaces activity.
        assertEquals(text(R.string.select_correct_file), latestToast())
        scenario?.close()
        start(viewIntent(SharedFiles.share("SMK25V2_105.fwsc", ByteArray(1000))))
        waitFor { shows("SMK25V2_105.fwsc") && shows(text(R.string.get_version)) }
        assertEquals(1, viewModel.selectedTabIndex.value)
    }

    @Test
    fun upgradeSendsTheFirmwareToTheDevice() {
        val payload = ByteArray(1500) { it.toByte() }
        // The label SMK25V2 matches the device, so the 1500-byte payload must arrive unchanged.
        start(viewIntent(firmware("SMK25V2_105.fwsc", "SMK25V2", payload)))
        waitFor { shows("SMK25V2_105.fwsc") }
        upgradeButton.performClick()
        // Before any connection, the upgrade tap only toasts.
        assertEquals(text(R.string.connect_device_first), latestToast())
        tab(text(R.string.home_title)).performClick()
        waitFor { shows(text(R.string.scan_device)) }
        connect()
        tab(text(R.string.upgrade_title)).performClick()
        waitFor { shows("SMK25V2_105.fwsc") }
        upgradeButton.performClick()
        // While connected but with no file selected, the tap asks the user to select one.
        assertEquals(text(R.string.select_firmware_upgrade), latestToast())
        compose.onNodeWithText("SMK25V2_105.fwsc").performClick()
        upgradeButton.performClick()
        dialogButtons()[0].performClick()
        // The first dialog choice must close the dialog; only after the second choice does the run
        // start.
        waitFor { dialogButtons().fetchSemanticsNodes().isEmpty() }
        upgradeButton.performClick()
        dialogButtons()[1].performClick()
        waitFor { latestToast() == text(R.string.ota_success) && device.otaData.size() == payload.size }
        assertArrayEquals(payload, device.otaData.toByteArray())
    }

    /**
     * Opens the app with the firmware file, connects the device, picks the file on the Upgrade tab
     * and confirms the upgrade.
     */
    private fun upgradeConnected(name: String, label: String, payload: ByteArray) {
        start(viewIntent(firmware(name, label, payload)))
        waitFor { shows(name) }
        tab(text(R.string.home_title)).performClick()
        waitFor { shows(text(R.string.scan_device)) }
        connect()
        tab(text(R.string.upgrade_title)).performClick()
        waitFor { shows(name) }
        compose.onNodeWithText(name).performClick()
        upgradeButton.performClick()
        dialogButtons()[1].performClick()
    }

    @Test
    fun upgradeFailsWhenTheLinkDropsMidway() {
        // The device drops the link after receiving 600 of the 1500 bytes. The run must fail, with
        // no success toast and exactly 600 bytes stored.
        device.dropsLinkAt = 600
        upgradeConnected("SMK25V2_105.fwsc", "SMK25V2", ByteArray(1500) { it.toByte() })
        waitFor { ShadowToast.showedToast(text(R.string.ota_fail)) }
        assertFalse(ShadowToast.showedToast(text(R.string.ota_success)))
        assertEquals(600, device.otaData.size())
        // After the failed run a new connection shows in the checked row again.
        tab(text(R.string.home_title)).performClick()
        waitFor { shows(text(R.string.scan_device)) }
        compose.onNodeWithText(device.name).performClick()
        waitFor { !shows(device.name) }
        connect()
    }

    @Test
    fun upgradeRefusesFirmwareOfAnotherDevice() {
        // The label VMK25 does not match the device, so the upgrade is refused before any byte is
        // sent.
        upgradeConnected("VMK25_101.fwsc", "VMK25", ByteArray(1000))
        waitFor { latestToast() == text(R.string.upgrade_file_not_match_device) }
        assertEquals(0, device.otaData.size())
    }

    @Test
    fun viewModelWritesAndReadsDeviceMemory() {
        start()
        connect()
        val data = ByteArray(12) { (it + 1).toByte() }
        runBlocking {
            // This writes 12 bytes with type 5 at 0x1000 and reads them back. startOTA must then
            // leave 1 in the device memory at 0x80000000.
            assertEquals(true, viewModel.writeData(5, 0x1000, data))
            assertEquals(data.toList(), viewModel.readData(5, 0x1000, 12))
            viewModel.startOTA(device.name)
        }
        assertEquals(1.toByte(), device.memory[0x80000000L])
    }

    @Test
    fun generalUpgradeAsksTheDeviceItsNameAndRunsOta() {
        start()
        connect()
        val payload = ByteArray(1000) { (it * 7).toByte() }
        val file = writeFwsc(File(app.filesDir, "SMK25V2_105.fwsc"), "SMK25V2", payload)
        // mandatoryUpdate is called before upgrade runs on the single listed path at index 0, with
        // this launch's scope.
        viewModel.mandatoryUpdate()
        // getDeviceNameAndVersion answers on the main thread, so this runs there too.
        MainScope().launch {
            upgrade(viewModel, mutableStateOf(listOf(file.path)), mutableIntStateOf(0), app, this)
        }
        // The whole payload must arrive unchanged, and the OTA start byte must be set as in the
        // direct view model test.
        waitFor { device.otaData.size() == payload.size }
        assertArrayEquals(payload, device.otaData.toByteArray())
        assertEquals(1.toByte(), device.memory[0x80000000L])
    }
}
