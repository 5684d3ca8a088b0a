/*
 * Hosts a full-screen WebView that loads the bundled web app from the assets folder and hands the
 * activity itself to a JsBridge registered under the JavaScript name "Android". onCreate builds
 * the Bluetooth, protocol, database and sync helpers before the page loads. These helpers and the
 * session fields are public, so the bridge object can reach them. Missing Bluetooth and location
 * permissions are requested at startup, and a denial only produces a toast. The back button steps
 * back through the WebView's history before it leaves the activity.
 */
package com.peldevo.capture

import android.Manifest
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.peldevo.capture.models.VehicleType
import app.webbridge.JsBridge

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Each entry is checked in onCreate, and only those not yet granted are requested.
         */
        val BLUETOOTH_PERMISSIONS = arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    lateinit var webView: WebView
    lateinit var bluetoothManager: BluetoothManager
    lateinit var protocolHandler: ProtocolHandler
    lateinit var databaseHelper: DatabaseHelper
    lateinit var syncManager: SyncManager

    /**
     * Session state held by the activity: a null sessionId means none has been set, vehicleType
     * starts at TRAILER and positionIndex starts at 0.
     */
    var sessionId: Long? = null
    var vehicleType: VehicleType = VehicleType.TRAILER
    var positionIndex = 0

    val logTag = "MainActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // ProtocolHandler and SyncManager take their dependencies in the constructor, so the
        // Bluetooth manager and the database helper must be created first.
        bluetoothManager = BluetoothManager()
        protocolHandler = ProtocolHandler(bluetoothManager)
        databaseHelper = DatabaseHelper(this)
        syncManager = SyncManager(this, databaseHelper)

        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
        webView.settings.setSupportZoom(false)

        // The interface is added before loadUrl so the page's scripts can see the "Android" object
        // from their first run.
        webView.addJavascriptInterface(JsBridge(this), "Android")
        webView.webViewClient = WebViewClient()
        webView.loadUrl("file:///android_asset/webapp/index.html")

        // Keeps only the permissions still missing; when all are granted, no dialog is shown.
        val needed = BLUETOOTH_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(this, it) != android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        if (needed.isNotEmpty()) {
            // The request code 1001 is the one matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), 1001)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001) {
            // A single denied permission is enough to show the toast; nothing else is disabled
            // here.
            if (grantResults.any { it != android.content.pm.PackageManager.PERMISSION_GRANTED }) {
                Toast.makeText(this, "Bluetooth permissions required", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
