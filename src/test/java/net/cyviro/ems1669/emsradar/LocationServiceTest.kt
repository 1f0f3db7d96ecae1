/*
 * Drives LocationService under Robolectric and checks its foreground start, permission handling,
 * settings fetch, send thresholds and cookie handling. Each test starts the service the way
 * MainActivity would, through startController. It then reaches the service's private fields by
 * reflection and hands fixes straight to its LocationCallback. Results are read from two places:
 * the LocationService log lines, which hand waits for, and the beacon lines that appear in
 * target/tracker-server.log after the test began. The JVM-wide ProxySelector and SSL socket
 * factory are restored in finally blocks, and the static settings LiveData is cleared before it is
 * used.
 */
package net.cyviro.ems1669.emsradar

import android.Manifest
import android.app.Service
import android.location.Location
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.webkit.CookieManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.io.File
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val site = "https://tracker-server.example"
    private val trackerLog = File("target/tracker-server.log")
    /**
     * This is the log's byte length when this instance is built, and a missing file gives 0. JUnit
     * builds one instance per test, so beacons() sees only the lines written during this test.
     */
    private val trackerLogStart = trackerLog.length().toInt()
    /**
     * Every started service is kept here so that stopServices can destroy it even when an
     * assertion fails first.
     */
    private val started = mutableListOf<ServiceController<LocationService>>()

    // Stops the cookie timers, which would otherwise read CookieManager while the next test resets it. The tests store
    // cookies before a service starts, as Robolectric's CookieManager.getInstance() is not safe against that timer.
    @After
    fun stopServices() = started.forEach { it.destroy() }

    @Test
    fun startRunsInTheForegroundAndStopCancelsTheCookieTimer() {
        val controller = startController()
        val service = controller.get()
        val firstTimer = field("cookieTimer").get(service) as Timer
        // A second start with startId 2 must again return START_STICKY. The second start may
        // replace cookieTimer, so both the first timer and the current one are kept for the check
        // below.
        assertEquals(Service.START_STICKY, service.onStartCommand(controller.intent, 0, 2))
        val secondTimer = field("cookieTimer").get(service) as Timer

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals("LocationServiceChannel", notification.channelId)
        assertEquals("Location Service", shadowOf(notification).contentTitle)
        assertEquals("Tracking your location in background...", shadowOf(notification).contentText)
        assertEquals(R.drawable.baseline_local_hospital_24, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        controller.destroy()
        // A cancelled java.util.Timer rejects schedule with IllegalStateException. Whether the
        // second start kept or replaced the timer, both references must therefore have been
        // cancelled.
        for (timer in listOf(firstTimer, secondTimer))
            assertThrows(IllegalStateException::class.java) { timer.schedule(object : TimerTask() { override fun run() {} }, 1000) }
    }

    @Test
    fun aSendStillInItsNetworkCallWhenTheServiceStopsDoesNotRequestUpdatesAgain() {
        setCookies("yourname=Somchai", "yourdetail=Ambulance")
        val controller = startController()
        val service = controller.get()
        val client = field("fusedLocationClient").get(service)
        val calls = mutableListOf<String>()
        // The real client is wrapped in a dynamic proxy that records each method name and then
        // delegates, so every call made after this point is seen. args is null for methods that
        // take no arguments, hence orEmpty. The list is synchronized because calls may come from
        // other threads.
        field("fusedLocationClient").set(service, java.lang.reflect.Proxy.newProxyInstance(client.javaClass.classLoader,
            arrayOf(FusedLocationProviderClient::class.java)) { _, method, args -> synchronized(calls) { calls += method.name }; method.invoke(client, *args.orEmpty()) })
        // Holds the beacon's connection until the service has stopped.
        var worker: Thread? = null
        val inCall = CountDownLatch(1)
        val release = CountDownLatch(1)
        val proxies = ProxySelector.getDefault()
        // A URL connection asks the default ProxySelector for a route before connecting. Blocking
        // in select therefore parks the beacon request's thread before it reaches the server,
        // while every other path passes straight through.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> {
                if (uri.path == "/1669beacon.php") { worker = Thread.currentThread(); inCall.countDown(); release.await() }
                return listOf(Proxy.NO_PROXY)
            }
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        try {
            // The fix starts a send. inCall proves that the send is inside its network call when
            // the service is destroyed, and release lets it finish only afterwards.
            deliver(service, 13.7563, 100.5018)
            inCall.await()
            controller.destroy()
            release.countDown()
            // join waits at most 20 s. The beacon must still arrive, and the only client call
            // recorded must be the removal of updates, with no new request.
            worker!!.join(20_000)
        } finally {
            // The selector is JVM-wide, so leaving the blocking one in place would hang the
            // beacons of later tests.
            ProxySelector.setDefault(proxies)
        }
        assertEquals(1, beacons().size)
        assertEquals(listOf("removeLocationUpdates"), synchronized(calls) { calls.toList() })
    }

    @Test
    fun withoutLocationPermissionTheServiceLogsItAndRequestsNoUpdates() {
        // The service is built directly with no permission granted, because MainActivity would not
        // start it without one.
        started += Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        assertTrue(ShadowLog.getLogsForTag("LocationService").any { it.msg == "Location permissions not granted" })
    }

    @Test
    fun serverSettingsReachLiveDataAndSetTheThresholds() {
        // The LiveData belongs to the class and outlives each service, so a value left by an
        // earlier test is cleared before waiting for a new one.
        LocationService.appSettingsLiveData.value = null
        setCookies("yourname=Somchai", "yourdetail=Ambulance")
        val service = startService()
        waitFor("settings") { LocationService.appSettingsLiveData.value != null }
        assertEquals(AppSettings(60, 100, 3, true), LocationService.appSettingsLiveData.value)

        // An offset of 150 / 108000.0 degrees of longitude is about 150 m here. At latitude
        // 13.76°, one degree of longitude spans about 111.3 km × cos 13.76°, which is roughly 108
        // km.
        assertTrue(hand(service, 13.7563, 100.5018).endsWith("(Fast)"))
        // 150 m: beyond the served 100 m, within the default 200 m.
        assertTrue(hand(service, 13.7563, 100.5018 + 150 / 108000.0).endsWith("(Fast)"))
        // Unmoved, 61 s after the last send: past the served 60 s, within the default 300 s.
        field("lastSendTime").setLong(service, System.currentTimeMillis() - 61_000)
        assertTrue(hand(service, 13.7563, 100.5018 + 150 / 108000.0).endsWith("(Slow)"))
        // There are three beacons, one for each Fast or Slow send above.
        assertEquals(3, beacons().size)
    }

    @Test
    fun aFailedSettingsReplyLeavesTheDefaults() {
        setCookies("yourname=Somchai", "yourdetail=Ambulance")
        // The default factory is JVM-wide. It is restored in finally once the error has been
        // logged, so the beacon below connects with the trusted one.
        val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
        // A TLS context that trusts nothing makes the settings request fail.
        val trustNothing = TrustManagerFactory.getInstance("PKIX").apply { init(KeyStore.getInstance("PKCS12").apply { load(null) }) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trustNothing.trustManagers, null) }.socketFactory)
        val service = try {
            startService().also { service ->
                waitFor("the settings error") { ShadowLog.getLogsForTag("API").any { it.msg == "Failed to get app settings" } }
            }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
        }
        assertTrue(hand(service, 13.7563, 100.5018).endsWith("(Fast)"))
        // 150 m is within the default 200 m.
        assertTrue(hand(service, 13.7563, 100.5018 + 150 / 108000.0).startsWith("เวลาน้อยกว่า5นาที"))
        // Only the first fix was sent.
        assertEquals(1, beacons().size)
    }

    @Test
    fun theFirstFixReachesTheServerWithAllItsFieldsAndANearFixSoonAfterIsDropped() {
        setCookies("yourname=Somchai", "yourdetail=Ambulance 01")
        val service = startService()

        assertTrue(hand(service, 13.7563, 100.5018).endsWith("(Fast)"))
        assertEquals(Pair(13.7563, 100.5018), LocationService.locationLiveData.value)
        // The ANDROID_ID set in startController comes back as device_id. The fix's speed of 10 m/s
        // comes back as spd=36.0, which is 10 × 3.6, that is, km/h.
        assertEquals(listOf("beacon yourname=Somchai lat=13.7563 lon=100.5018 yourdetail=Ambulance 01 device_type=app ver=1.3" +
            " device_id=a1b2c3d4e5f60718 manufacturer=${Build.MANUFACTURER} model=${Build.MODEL} androidversion=${Build.VERSION.RELEASE} spd=36.0"), beacons())
        // 0.0001° of longitude is about 11 m here, well inside the default distance, and the last
        // send was just now. The fix is therefore dropped, and the service logs the message that
        // starts with that Thai text.
        assertTrue(hand(service, 13.7563, 100.5019).startsWith("เวลาน้อยกว่า5นาที"))
        assertEquals(1, beacons().size)
    }

    @Test
    fun anEmptyOrPlaceholderNameOrAMissingDetailSendsNothing() {
        // The three cases are an empty name, a name equal to the placeholder text, and a missing
        // yourdetail. Cookies are cleared before each case so none carries over, and each case
        // gets a fresh service with no cached pair. The cookie list serves as the assertion
        // message.
        for (cookies in listOf(listOf("yourname=", "yourdetail=Ambulance"), listOf("yourname=ตั้งชื่อของคุณ", "yourdetail=Ambulance"), listOf("yourname=Somchai"))) {
            CookieManager.getInstance().removeAllCookies(null)
            setCookies(*cookies.toTypedArray())
            assertTrue(cookies.toString(), hand(startService(), 13.7563, 100.5018).startsWith("ไม่อ่านคุ๊กกี้"))
        }
        assertEquals(0, beacons().size)
    }

    @Test
    fun oneCookieAloneDoesNotReplaceTheCachedPair() {
        setCookies("yourname=Somchai", "yourdetail=Ambulance")
        val service = startService()
        hand(service, 13.7563, 100.5018)
        // Only yourname is stored again, so the next cookie read finds no yourdetail.
        CookieManager.getInstance().removeAllCookies(null)
        setCookies("yourname=Other")

        // 0.01° of latitude is about 1.1 km, far beyond either distance threshold, so the fix is
        // sent, still carrying the cached Somchai and Ambulance.
        assertTrue(hand(service, 13.7663, 100.5018).endsWith("(Fast)"))
        assertTrue(beacons().last(), beacons().last().startsWith("beacon yourname=Somchai lat=13.7663 lon=100.5018 yourdetail=Ambulance "))
    }

    private fun startService(): LocationService = startController().get()

    private fun startController(): ServiceController<LocationService> {
        // ANDROID_ID is fixed so that the beacon's device_id can be asserted.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // setup runs onCreate, which, given the grant above, calls startForegroundService.
        // Robolectric only records that intent, and the service is then built from it and started
        // with flags 0 and startId 1.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        return Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).also { started += it }
    }

    private fun setCookies(vararg cookies: String) = cookies.forEach { CookieManager.getInstance().setCookie(site, it) }

    /** Hands a fix to the callback that the service registered, as the device would, and returns what the service logged of it. */
    private fun hand(service: LocationService, lat: Double, lon: Double): String {
        // Kotlin's && binds tighter than ||, so a message counts when it has both "interval=" and
        // a bracket, or when it contains "Server" at all.
        val logs = { ShadowLog.getLogsForTag("LocationService").filter { "interval=" in it.msg && "(" in it.msg || "Server" in it.msg } }
        val before = logs().size
        deliver(service, lat, lon)
        // The line may be written after deliver returns, so this waits for one more matching
        // message rather than reading at once.
        waitFor("the fix") { logs().size > before }
        return logs().last().msg
    }

    private fun deliver(service: LocationService, lat: Double, lon: Double) {
        val location = Location("fused").apply { latitude = lat; longitude = lon; speed = 10f }
        (field("locationCallback").get(service) as LocationCallback).onLocationResult(LocationResult.create(listOf(location)))
    }

    /**
     * The file is sliced by bytes before decoding, because trackerLogStart is a byte count.
     */
    private fun beacons() = trackerLog.readBytes().let { String(it, trackerLogStart, it.size - trackerLogStart, Charsets.UTF_8) }
        .lines().filter { it.startsWith("beacon ") }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // 400 rounds of 50 ms give the 20 s named in the failure message. Each round idles the
        // main looper, whose queued tasks Robolectric runs only when told to, so posted work gets
        // done.
        repeat(400) {
            if (condition()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        fail("No $what within 20 s")
    }

    /**
     * The private fields are reached by name, so renaming one in LocationService makes these tests
     * fail with NoSuchFieldException.
     */
    private fun field(name: String) = LocationService::class.java.getDeclaredField(name).apply { isAccessible = true }
}
