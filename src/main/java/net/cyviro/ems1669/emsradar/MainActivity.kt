/*
 * Shows the site in a full-screen WebView and makes sure LocationService runs in the foreground
 * once location permission is held. onCreate loads the site and then starts the service at once if
 * fine or coarse location is already granted. Otherwise it gathers every missing permission into
 * one request, and the grant callback starts the service instead. The service is started only
 * through startLocationService, and only after hasLocationPermission has returned true.
 */
package net.cyviro.ems1669.emsradar

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : Activity() {
    private val LOCATION_PERMISSION_REQUEST = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The site stores the cookies yourname and yourdetail that LocationService reads.
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient() // the site's pages stay in the WebView
        setContentView(webView)
        webView.loadUrl("https://tracker-server.example")

        val permissions = mutableListOf<String>()
        // When neither location permission is held, both are asked for together.
        // hasLocationPermission accepts either one, so a coarse-only grant is enough.
        if (hasLocationPermission()) startLocationService()
        else permissions += listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // From Android 13 the service's notification shows only with this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) permissions += Manifest.permission.POST_NOTIFICATIONS
        // If only notifications were missing, the result callback finds no location entry in
        // permissions and does not start the running service a second time.
        if (permissions.isNotEmpty()) ActivityCompat.requestPermissions(this, permissions.toTypedArray(), LOCATION_PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Location was asked for only when it was missing, so the service has not been started yet.
        if (Manifest.permission.ACCESS_FINE_LOCATION in permissions && hasLocationPermission()) startLocationService()
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun startLocationService() {
        // On Android 8 and later this calls startForegroundService, so the service must call
        // startForeground promptly or Android stops it. LocationServiceTest checks this through
        // the notification.
        ContextCompat.startForegroundService(this, Intent(this, LocationService::class.java))
    }
}
