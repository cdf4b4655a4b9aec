/*
 * Checks toBluetoothDeviceUI on a device at one fixed address. A known name in any case maps to
 * its product name, such as "smk25v2" to "SMK25V2" and "sz-studiopad-min" to "SZ-STUDIOPAD-MINI".
 * An unknown or null name, or a missing BLUETOOTH_CONNECT permission, gives null.
 */
package com.ralvanix.ota.data

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothDeviceMapperTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Every call reuses the same address and sets the name on its shadow before mapping, so the
     * last name set wins.
     */
    private fun map(name: String?) =
        app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")
            .also { shadowOf(it).setName(name) }
            .toBluetoothDeviceUI(app)

    @Test
    fun knownNameInAnyCaseMapsToProductAndOthersToNull() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val ui = map("smk25v2")!!
        assertEquals(listOf("smk25v2", "SMK25V2", "00:11:22:33:44:55"), listOf(ui.bleName, ui.productName, ui.address))
        assertEquals("SZ-STUDIOPAD-MINI", map("sz-studiopad-min")?.productName)
        assertNull(map("Headphones"))
        assertNull(map(null))
    }

    @Test
    fun missingConnectPermissionGivesNull() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertNull(map("SMK25V2"))
    }
}
