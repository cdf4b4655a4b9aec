/*
 * Handles a loaded upgrade file given as nullable label, bytes and version. If any of the three is
 * null, an error toast is shown and nothing else happens. Otherwise the label is compared with the
 * expected name case-insensitively. On a match the bytes go to the application's bluetoothOption
 * and startOTA is launched with the upper-cased name. On a mismatch, a not-matching toast is
 * shown.
 */
package com.ralvanix.ota.presentation.components

import android.content.Context
import android.widget.Toast
import com.ralvanix.ota.MyApp
import com.ralvanix.ota.R
import com.ralvanix.ota.presentation.BluetoothViewModel
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpgradeFileCallback(
    private val appContext: Context,
    private val name: String,
    private val coroutineScope: CoroutineScope,
    private val bluetoothViewModel: BluetoothViewModel
) : (String?, ByteArray?, Int?) ->Unit
{

    override fun invoke(
        label: String?,
        fileData: ByteArray?,
        version: Int?
    ) {
        // Version is only null-checked here and is not used afterwards.
        if (label == null || fileData == null || version == null) {
            Toast.makeText(appContext, R.string.upgrade_file_error, Toast.LENGTH_SHORT)
                .show()
            return
        }
        // The context must be the MyApp application instance, otherwise this cast throws
        // ClassCastException.
        val app = appContext as MyApp
        if (name.uppercase(Locale.ROOT) == label.uppercase(Locale.ROOT)) {
            // The data is stored synchronously, before the OTA coroutine is launched.
            app.bluetoothOption.setFirmwareFileData(fileData)
            coroutineScope.launch {
                bluetoothViewModel.startOTA(
                    name.uppercase(Locale.ROOT)
                )
            }
        } else {
            Toast.makeText( //不匹配
                appContext,
                R.string.upgrade_file_not_match_device,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
