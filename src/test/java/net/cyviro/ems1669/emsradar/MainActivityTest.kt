/*
 * Checks MainActivity's two launch paths under Robolectric. With location already granted,
 * launching shows the site and starts LocationService. Without location, launching only requests
 * permissions, and the service starts once the result callback reports the grant.
 */
package net.cyviro.ems1669.emsradar

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = ComponentName(app, LocationService::class.java)

    @Test
    fun launchShowsTheSiteAndStartsTheServiceWhenLocationIsGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The activity's only view is the WebView it passed to setContentView, so it is the first
        // child of android.R.id.content.
        val webView = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://tracker-server.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(service, shadowOf(app).nextStartedService.component)
    }

    @Test
    fun withoutLocationItAsksAndStartsNothingUntilTheGrant() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // This holds only where Build.VERSION.SDK_INT is at least 33, because onCreate asks for
        // POST_NOTIFICATIONS nowhere else.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in request.requestedPermissions)
        assertNull(shadowOf(app).nextStartedService)

        // The grant is made in the shadow application before the callback runs, because
        // onRequestPermissionsResult checks it again through hasLocationPermission and never reads
        // grantResults.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(service, shadowOf(app).nextStartedService.component)
    }
}
