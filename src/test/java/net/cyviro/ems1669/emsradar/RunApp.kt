/*
 * Walks through one launch and prints each step: the launcher intent starts MainActivity, the user
 * grants everything it asked for, and the service it started is created from that same intent. The
 * service's foreground notification is then printed. Finally the code polls up to 20 s for the
 * served settings and prints either them or the timeout, with the app's log lines interleaved on
 * stdout.
 */
package net.cyviro.ems1669.emsradar

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The app's start under Robolectric (README, Run): does what Android's launcher and the user do, and no more.
 * Not a test: mvn test leaves it out, `mvn test -Dtest=RunApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        println("Launcher: starts MainActivity")
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        val request = shadowOf(activity).lastRequestedPermission
        println("User: grants ${request.requestedPermissions.joinToString()}")
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        val started = shadowOf(app).nextStartedService
        println("Android: MainActivity started ${started.component!!.className}")
        // Robolectric only records the started intent, so the service is built here from it, as
        // Android would do.
        val service = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        println("Android: notification \"${shadowOf(notification).contentTitle}\": ${shadowOf(notification).contentText}")

        // 400 rounds of 50 ms make the 20 s limit. Idling the main looper in each round lets
        // queued tasks run, including a posted settings value.
        repeat(400) {
            // repeat is inline, so this return leaves run itself as soon as the settings arrive.
            if (LocationService.appSettingsLiveData.value != null) return println("Android: settings served: ${LocationService.appSettingsLiveData.value}")
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("Android: no settings reply within 20 s")
    }
}
