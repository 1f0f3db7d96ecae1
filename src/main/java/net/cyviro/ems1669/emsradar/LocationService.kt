/*
 * Runs a foreground Android service that receives fused location fixes, publishes each fix to
 * observers, and reports it to a server by HTTP GET once a user name and detail are known.
 * onCreate builds the location client, request, callback and notification channel, and fetches
 * server settings that replace the time and distance thresholds. onStartCommand enters the
 * foreground, requests updates and starts a 15-second cookie poll that refreshes a cached name and
 * detail. Each fix goes from the callback to its own worker thread, which decides from the
 * distance to the last sent point or from the elapsed time whether to send, then requests updates
 * again at a fast or slow rate. Sends are serialized on one lock, and onDestroy sets a flag under
 * the service monitor so that a late send does not register updates again.
 */
package net.cyviro.ems1669.emsradar

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask

class LocationService : Service() {
    val app_ver = BuildConfig.VERSION_NAME

    companion object {
        /**
         * Kept in the companion so that observers can read fixes and settings without binding,
         * since onBind returns null; postValue is used because values are produced on worker and
         * callback threads.
         */
        val locationLiveData = MutableLiveData<Pair<Double, Double>>()
        val appSettingsLiveData = MutableLiveData<AppSettings>()
    }

    // Function to send location data to server
    private fun sendLocationToServer(POS_lat: Double, POS_lon: Double, speed: Double) {
        // Passes the service itself as the context for the device id lookup.
        sendLocationToServer(this, POS_lat, POS_lon, speed)
    }

    private fun sendLocationToServer(context: Context, POS_lat: Double, POS_lon: Double, speed: Double) {
        // Sends run one at a time, so fixes close together are each checked against the last one sent.
        Thread { synchronized(sendLock) {
            try {
                // Starts from the cache that the cookie timer fills; fresh cookie values replace
                // it only when both are non-empty, so a pair with one value missing keeps the
                // previous name and detail.
                var yourname = cachedYourName
                var yourdetail = cachedYourDetail
                if (isAppInForeground) {
                    val cookieYourName = getCookieValue("yourname")
                    val cookieYourDetail = getCookieValue("yourdetail")
                    if (cookieYourName.isNotEmpty() && cookieYourDetail.isNotEmpty()) {
                        yourname = cookieYourName
                        yourdetail = cookieYourDetail
                        cachedYourName = yourname
                        cachedYourDetail = yourdetail
                    }
                }

                // A send needs a non-empty name that does not contain the fixed phrase and a
                // non-empty detail; otherwise nothing is sent and updates are not requested again.
                if (yourname.isNotEmpty() && !yourname.contains("ตั้งชื่อของคุณ") && yourdetail.isNotEmpty()) {
                    // Before the first send the last sent point is (0,0), so calculateDistance
                    // returns Float.MAX_VALUE and the distance branch is taken.
                    val distance = calculateDistance(lastSentLatitude, lastSentLongitude, POS_lat, POS_lon)
                    val currentTime = System.currentTimeMillis()

                    val device_id = getDeviceIdOrAndroidId(context)
                    val device_type = "app"
                    val manufacturer = Build.MANUFACTURER
                    val model = Build.MODEL
                    val androidversion = Build.VERSION.RELEASE

                    // Only the name and detail are URL-encoded; the device fields, coordinates and
                    // speed are inserted as they are.
                    val urlString = "https://tracker-server.example/1669beacon.php?yourname=${URLEncoder.encode(yourname, "UTF-8")}&lat=$POS_lat&lon=$POS_lon&yourdetail=${URLEncoder.encode(yourdetail, "UTF-8")}&device_type=$device_type&ver=$app_ver&device_id=$device_id&manufacturer=$manufacturer&model=$model&androidversion=$androidversion&spd=$speed"
                    // With the default threshold of 200 m, a fix 250 m from the last sent point is
                    // sent here and switches to a 10 s interval with a 5 s fastest interval. A fix
                    // 50 m away is sent only by the time branch below.
                    if (distance > distance_user_GET_inapp) {
                        // The point and time are recorded before the network call, so a failed
                        // request still counts as sent.
                        lastSentLatitude = POS_lat
                        lastSentLongitude = POS_lon
                        lastSendTime = currentTime

                        val url = URL(urlString)
                        val connection = url.openConnection() as HttpURLConnection
                        connection.requestMethod = "GET"
                        // Reading responseCode performs the request and waits for the status; the
                        // code itself is not examined.
                        val responseCode = connection.responseCode
                        connection.connect()
                        connection.disconnect()

                        // Update locationRequest after sending location
                        locationRequest.interval = intervalFast
                        locationRequest.fastestInterval = fastIntervalFast
                        Log.d("LocationService", "LocationCallback: interval=${locationRequest.interval}, fastestInterval=${locationRequest.fastestInterval} (Fast)")
                    } else if (currentTime - lastSendTime > time_user_GET_inapp) {
                        // This branch updates only the time, so the next distance check is still
                        // measured from the last point sent by distance. With the default 5-minute
                        // threshold, a fix that has barely moved is sent once the previous send is
                        // over 5 minutes old, and updates slow to a 5-minute interval with a
                        // 1-minute fastest interval.
                        lastSendTime = currentTime

                        val url = URL(urlString)
                        val connection = url.openConnection() as HttpURLConnection
                        connection.requestMethod = "GET"
                        val responseCode = connection.responseCode
                        connection.connect()
                        connection.disconnect()

                        // Update locationRequest after sending location
                        locationRequest.interval = intervalSlow
                        locationRequest.fastestInterval = fastIntervalSlow
                        Log.d("LocationService", "LocationCallback: interval=${locationRequest.interval}, fastestInterval=${locationRequest.fastestInterval} (Slow)")
                    } else {
                        Log.d("LocationService", "เวลาน้อยกว่า5นาที ไม่ส่งข้อมูลไปยัง Server")
                    }
                    // Updates are requested again only when at least one location permission is
                    // still granted, so that the changed interval takes effect.
                    if (ContextCompat.checkSelfPermission(
                            this@LocationService,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                            this@LocationService,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                    } else synchronized(this@LocationService) {
                        // This thread has no looper, so deliver updates on the main thread. A service
                        // stopped while this send was in its network call registers nothing again.
                        if (!isDestroyed) fusedLocationClient.requestLocationUpdates(
                            locationRequest,
                            locationCallback,
                            Looper.getMainLooper()
                        )
                    }
                } else {
                    Log.d("LocationService", "ไม่อ่านคุ๊กกี้หรือชื่อไม่ถูก ไม่ส่งข้อมูลไปยัง Server")
                }
            } catch (e: Exception) {
                // Any failure, such as a network error, is printed and ends this thread without a
                // retry.
                e.printStackTrace()
            }
        } }.start()
    }

    private fun getDeviceIdOrAndroidId(context: Context): String {
        val contentResolver = context.contentResolver
        // The ANDROID_ID string from secure settings is sent as device_id.
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    // Function to calculate distance between two coordinates using Location.distanceBetween
    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        // (0,0) marks that no point has been sent yet; returning the largest float lets any
        // distance threshold pass.
        if (lat1 == 0.0 && lon1 == 0.0) return Float.MAX_VALUE
        val results = FloatArray(1)
        // distanceBetween writes the distance in meters into results[0].
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        return results[0]
    }

    // Function to get AppSettings
    fun getAppSettings(context: Context, url: String, callback: (AppSettings?) -> Unit) {
        // Each call creates its own Volley queue.
        val queue = Volley.newRequestQueue(context)
        val stringRequest = StringRequest(
            Request.Method.GET,
            url,
            { response ->
                try {
                    val gson = Gson()
                    // A response that fails to parse reaches the catch and the callback gets null.
                    val appSettings = gson.fromJson(response, AppSettings::class.java)
                    // Observers receive the settings before the callback copies the thresholds
                    // into the service.
                    appSettingsLiveData.postValue(appSettings)
                    callback(appSettings)
                } catch (e: Exception) {
                    Log.e("API", "Error parsing JSON: ${e.message}")
                    callback(null)
                }
            },
            { error ->
                Log.e("API", "Error fetching data: ${error.message}")
                callback(null)
            }
        )
        queue.add(stringRequest)
    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback
    private lateinit var notificationManager: NotificationManager
    private var appSettings: AppSettings? = null
    private var cookieTimer: Timer? = null
    private val CHANNEL_ID = "LocationServiceChannel"
    /**
     * Set to true on every start command and to false only in onDestroy; it gates cookie reads in
     * both the timer and the send thread.
     */
    private var isAppInForeground = true // เพิ่ม flag สำหรับสถานะของ MainActivity
    /**
     * Held for each whole send, so fixes that arrive close together are each compared with the
     * state left by the previous send.
     */
    private val sendLock = Any()
    private var isDestroyed = false // set in onDestroy under the lock that a send holds while it requests updates again
    /**
     * Filled from cookies by the timer and by sends; both stay empty until both cookies are
     * present, and while empty nothing is sent.
     */
    private var cachedYourName: String = ""
    private var cachedYourDetail: String = ""

    /**
     * Set once from the first fix and not read elsewhere in this class.
     */
    private var referenceLatitude: Double = 0.0
    private var referenceLongitude: Double = 0.0
    /**
     * (0,0) is the "nothing sent yet" value that calculateDistance checks.
     */
    private var lastSentLatitude: Double = 0.0
    private var lastSentLongitude: Double = 0.0
    private var lastSendTime: Long = 0
    /**
     * Time threshold in milliseconds and distance threshold in meters; the server settings can
     * replace both.
     */
    private var time_user_GET_inapp: Long = 5 * 60 * 1000L
    private var distance_user_GET_inapp: Int = 200
    /**
     * Update intervals in milliseconds for the fast mode (after a distance send) and the slow mode
     * (after a time send).
     */
    private var fastIntervalFast: Long = 5000
    private var intervalFast: Long = 10000
    private var fastIntervalSlow: Long = 60000
    private var intervalSlow: Long = 5*60000

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        createLocationRequest()
        createLocationCallback()
        // Must run before createNotificationChannel, which uses notificationManager.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
        // Load AppSettings from the server
        getAppSettings(this, "https://tracker-server.example/1669appsetting.php") { appSettingsResult ->
            if (appSettingsResult != null) {
                appSettings = appSettingsResult
                appSettings?.let {
                    Log.d("API", "timeUserGet: ${it.time_user_GET}, version: ${it.version}, isEnabled: ${it.is_enabled}")
                    // time_user_GET arrives in seconds; for example 300 becomes 300000 ms, five
                    // minutes. Later sends read the new values.
                    time_user_GET_inapp = it.time_user_GET * 1000L
                    distance_user_GET_inapp = it.distance_user_GET
                }
            } else {
                Log.e("API", "Failed to get app settings")
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isAppInForeground = true // เปลี่ยนสถานะเป็น foreground
        // Uses notification id 1, and the notification opens MainActivity when tapped.
        startForeground(1, createNotification())
        // A repeated start command requests updates again with the same callback, which replaces
        // the earlier request rather than adding a second one.
        startLocationUpdates()
        startCookieTimer() // เริ่ม Timer เพื่อตรวจสอบ Cookie
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        isAppInForeground = false // ตั้งค่า isAppInForeground เป็น false เมื่อ Service ถูกหยุด
        // A send that holds the monitor either requests updates again before this line, so that
        // the removal below cancels them, or sees the flag afterwards and requests nothing.
        synchronized(this) { isDestroyed = true }
        fusedLocationClient.removeLocationUpdates(locationCallback)
        stopCookieTimer() // หยุด Timer เมื่อ Service ถูกทำลาย
        Log.d("LocationService", "LocationService onDestroy() called")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startCookieTimer() {
        stopCookieTimer() // a repeated start replaces the running timer, so that onDestroy cancels the only one
        cookieTimer = Timer()
        // Runs on the timer's own thread: first right away, then every 15000 ms.
        cookieTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // อ่านค่า yourname และ yourdetail เฉพาะเมื่อ MainActivity อยู่ใน foreground
                if (isAppInForeground) {
                    readCookies()
                }
            }
        }, 0, 15000) // ตรวจสอบทุก 15 วินาที
    }

    private fun stopCookieTimer() {
        cookieTimer?.cancel()
        cookieTimer = null
    }

    private fun readCookies() {
        // อ่านค่า yourname และ yourdetail จาก Cookie
        val yourName = getCookieValue("yourname")
        val yourDetail = getCookieValue("yourdetail")

        // ตรวจสอบค่าของ yourName และ yourDetail
        if (yourName.isNotEmpty() && yourDetail.isNotEmpty()) {
            // บันทึกค่าใหม่ใน cachedYourName และ cachedYourDetail
            cachedYourName = yourName
            cachedYourDetail = yourDetail
        }
    }

    private fun getCookieValue(cookieName: String): String {
        val cookieManager = CookieManager.getInstance()
        // getCookie returns entries as "name=value; name=value", or null when there are none,
        // which makes this method return an empty string.
        val cookies = cookieManager.getCookie("https://tracker-server.example")
        cookies?.let {
            val cookieArray = it.split(";")
            for (cookie in cookieArray) {
                // The limit of 2 keeps '=' inside a value, so "yourdetail=a=b" gives "a=b";
                // entries without '=' are skipped, the first match wins, and the value is returned
                // without decoding.
                val cookiePair = cookie.trim().split("=", limit = 2)
                if (cookiePair.size == 2) {
                    val name = cookiePair[0]
                    if (name == cookieName) return cookiePair[1]
                }
            }
        }
        return ""
    }

    private fun createLocationRequest() {
        // Starts in the fast mode; the send thread later changes this same object and requests
        // updates again with it.
        locationRequest = LocationRequest.create().apply {
            interval = intervalFast
            fastestInterval = fastIntervalFast
            priority = Priority.PRIORITY_HIGH_ACCURACY
        }
        Log.d("LocationService", "createLocationRequest: interval=${locationRequest.interval}, fastestInterval=${locationRequest.fastestInterval}")
    }

    private fun createLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) {
                    location?.let {
                        val POS_lat = it.latitude
                        val POS_lon = it.longitude
                        val speedInMetersPerSecond = it.speed
                        // Speed in m/s times 3.6 gives km/h; for example 10 m/s becomes 36 km/h.
                        val speedInKilometersPerHour = speedInMetersPerSecond * 3.6
                        if (referenceLatitude == 0.0 && referenceLongitude == 0.0) {
                            referenceLatitude = POS_lat
                            referenceLongitude = POS_lon
                        }
                        // Every fix is posted to observers, whether or not it is later sent.
                        locationLiveData.postValue(Pair(POS_lat, POS_lon))
                        // Each fix starts its own thread, and these threads wait on sendLock in
                        // turn.
                        sendLocationToServer(POS_lat, POS_lon, speedInKilometersPerHour)
                    }
                }
            }
        }
    }

    private fun startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.e("LocationService", "Location permissions not granted")
        } else {
            // A null looper delivers callbacks on the calling thread's looper; this runs from
            // onStartCommand on the main thread, while the send thread names the main looper
            // itself.
            fusedLocationClient.requestLocationUpdates(
                locationRequest, locationCallback, null
            )
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID, "Location Service Channel", NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(serviceChannel)
        }
    }

    private fun createNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // The pending intent is immutable and uses request code 0.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Location Service").setContentText("Tracking your location in background...").setSmallIcon(R.drawable.baseline_local_hospital_24)
            .setContentIntent(pendingIntent).build()
    }
}
