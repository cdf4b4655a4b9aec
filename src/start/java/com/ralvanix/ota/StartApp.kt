/*
 * The app's start on this machine: Robolectric runs MainActivity as Android would, with the
 * manifest's MyApp, the Bluetooth and location permissions granted, the adapter on and the
 * stand-in device in range. Once the splash has gone it prints the texts on screen and saves
 * target/start.png.
 */
package com.ralvanix.ota

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralvanix.ota.device.BleDeviceStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<MyApp>()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        BleDeviceStandIn().putInRange(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.waitUntil(5000) {
                composeRule.onAllNodesWithText(app.getString(R.string.scan_device))
                    .fetchSemanticsNodes().isNotEmpty()
            }
            composeRule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes()
                .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
            File("target/start.png").outputStream().use {
                composeRule.onRoot().captureToImage().asAndroidBitmap()
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("Screenshot: target/start.png")
        }
    }
}
