/*
 * Hosts the Compose UI and drives the Bluetooth permission and scan flow. onCreate keeps the
 * screen on, takes a file passed in the launch intent, gives the application's BLE and OTA
 * managers to the view model, and renders two tabs. requestPermission starts a permission request
 * whose callback scans only when the connect permission and fine location are both granted and the
 * adapter is on; otherwise it asks the system to turn Bluetooth on.
 */
package com.ralvanix.ota

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ralvanix.ota.domain.TabBarItem
import com.ralvanix.ota.presentation.BluetoothViewModel
import com.ralvanix.ota.ui.theme.RalvanixOTATheme
import com.ralvanix.ota.utils.PathUtil

class MainActivity : ComponentActivity() {
    internal val bluetoothViewModel: BluetoothViewModel by viewModels()

    @SuppressLint("MissingPermission")
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { perms ->
        val connectPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms[Manifest.permission.BLUETOOTH_CONNECT]
        } else {
            perms[Manifest.permission.BLUETOOTH]
        }

        // A missing key gives null and a denial gives false; both go to the else branch, which
        // only logs.
        when (connectPermission) {
            true -> {
                // 兼容GPS 定位
                if (perms[Manifest.permission.ACCESS_FINE_LOCATION] != true) {
                    Log.d("MainActivity", "打开定位权限而且必须选择精确位置不然搜不到蓝牙，大致位置搜不到")
                    return@registerForActivityResult
                }

                val bleManager = (application as MyApp).bleManager
                // A null adapter also fails this check and leads to the enable prompt.
                if (bleManager.bluetoothAdapter?.isEnabled == true) {
                    startScan()
                } else {
                    enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                }
            }

            else -> {
                Log.d("MainActivity", "打开蓝牙权限")
            }
        }
    }

    /**
     * Shows the system prompt to turn Bluetooth on when the permission callback finds the adapter
     * off.
     */
    private val enableBluetoothLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 不息屏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 处理分享过来的文件
        handleIntent(intent)

        // The managers come from the application object and are set on the view model before
        // setContent runs.
        val bleManager = (application as MyApp).bleManager
        bluetoothViewModel.bleManager = bleManager
        bluetoothViewModel.otaManager = (application as MyApp).otaManager

        // A null adapter means the device has no Bluetooth; this is only logged and setup
        // continues.
        if (bleManager.bluetoothAdapter == null) {
            Log.d("MainActivity", "不支持蓝牙设备")
        }

        val homeTabBarItem = TabBarItem(
            getString(R.string.home_title),
            R.drawable.home_selected,
            R.drawable.home_unselected
        )
        val upgradeTabBarItem = TabBarItem(
            getString(R.string.upgrade_title),
            R.drawable.upgrade_selected, R.drawable.upgrade_unselected
        )

        // List order fixes the tab indices, home 0 and upgrade 1, which MainTopBar and
        // handleIntent rely on.
        val items = listOf(homeTabBarItem, upgradeTabBarItem)
        setContent {
            RalvanixOTATheme {
                MainContent(this, items, homeTabBarItem, upgradeTabBarItem)
            }
        }
    }

    /**
     * Acts only on an intent with a data URI: PathUtil resolves its path, an fwsc file is added to
     * the file list and opens tab 1, and any other file shows a toast.
     */
    private fun handleIntent(intent: Intent?) {
        intent?.data?.let { uri ->
            val filePath = PathUtil.getPath(applicationContext, uri)
            if (PathUtil.getFileExtension(filePath) == "fwsc") {
                bluetoothViewModel.updateFileList(filePath!!)
                bluetoothViewModel.updateSelectedTabIndex(1)
            } else {
                Toast.makeText(applicationContext, R.string.select_correct_file, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Both branches ask for fine location; the result arrives in permissionLauncher's callback.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    internal fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            )
        } else {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            )
        }
    }

    private fun startScan() {
        bluetoothViewModel.startScan()
    }
}

/**
 * Draws a 20 dp icon, using the selected drawable tinted white or the unselected one tinted black.
 */
@Composable
fun TabBarIconView(isSelected: Boolean, selectedIcon: Int, unselectedIcon: Int) {
    val tintColor = if (isSelected) colorResource(R.color.white) else colorResource(R.color.black)
    Icon(
        modifier = Modifier.size(20.dp),
        painter = if (isSelected) painterResource(selectedIcon) else painterResource(unselectedIcon),
        contentDescription = null,
        tint = tintColor
    )
}
