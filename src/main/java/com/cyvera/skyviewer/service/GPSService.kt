/*
 * A bound Android service that reads the device's GPS location and turns it into JavaScript call
 * strings of the form "Utilities.bD(<json>);" for a page to run. Clients bind through LocalBinder,
 * then call udf with an action, parameter and target. "gps" returns the last known GPS fix as
 * JSON, and "address" adds reverse-geocoded fields from the Geocoder built in onCreate. Each gps
 * request also registers a GPS listener that broadcasts fresh JSON as an "inject_js" intent on
 * every update. That listener replaces the previous one, and onDestroy removes it.
 */
package com.cyvera.skyviewer.service

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.core.app.ActivityCompat
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

class GPSService : Service() {
    /**
     * The companion holds the permission and feature lists, so callers can check or request them
     * through the class before any instance exists or is bound.
     */
    companion object : AbstractService() {
        val TAG = GPSService::class.simpleName

        /**
         * The getter builds a new array on each access, and AbstractService derives the permission
         * request code from this list.
         */
        override val requiredPermissions: Array<String> get() {
            return arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        }

        override val requiredFeatures: Array<String> get() {
            return arrayOf(
                PackageManager.FEATURE_LOCATION,
                PackageManager.FEATURE_LOCATION_GPS,
                PackageManager.FEATURE_LOCATION_NETWORK,
            )
        }
    }


    @Volatile
    private var shouldBeRunning: Boolean = false

    private lateinit var locationManager: LocationManager

    /**
     * Holds the latest fix, taken either from the last known GPS location in gps() or from each
     * update the GPS listener receives.
     */
    private var currentLocation: Location? = null
    /**
     * Keeps the last non-null last-known GPS location across calls, so a later call still reports
     * the earlier fix when getLastKnownLocation returns null.
     */
    private var locationByGps: Location? = null
    private var locationByNetwork: Location? = null
    private var provider: String? = null
    private var locator: String? = null
    /** The listener that currently gets location updates; each gps request replaces it. */
    private var updatesListener: LocationListener? = null

    private val binder = LocalBinder()
    private val listener = object : LocationListener {
        @Suppress("DEPRECATION")
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
            // An anonymous object's enclosingMethod is the method it is declared in, so tags read
            // like "GPSService::onLocationChanged"; every method builds its tag this way.
            val logTag = "${TAG}::${object {}.javaClass.enclosingMethod?.name}"
            Log.d(logTag, "start (provider: ${provider}, status: $status")
        }

        override fun onProviderEnabled(provider: String) {
            val logTag = "${TAG}::${object {}.javaClass.enclosingMethod?.name}"
            Log.d(logTag, "start (provider: ${provider})")
        }

        override fun onProviderDisabled(provider: String) {
            val logTag = "${TAG}::${object {}.javaClass.enclosingMethod?.name}"
            Log.d(logTag, "start (provider: ${provider})")
        }

        override fun onLocationChanged(location: Location) {
            val logTag = "${TAG}::${object {}.javaClass.enclosingMethod?.name}"
            Log.d(logTag, "start (latitude: ${location.latitude}, longitude: ${location.longitude})")
        }
    }

    private lateinit var geocoder: Geocoder

    fun confirmIsBound() {
        val logTag = "${TAG}::${object {}.javaClass.enclosingMethod?.name}"
        Log.d(logTag, "start")
        shouldBeRunning = true
    }

    /**
     * Gives clients in the same process a direct reference to this service instance, so they can
     * call udf and confirmIsBound on it.
     */
    inner class LocalBinder : Binder() {
        val gpsService: GPSService = this@GPSService
    }

    /**
     * Every bind returns the same binder instance.
     */
    override fun onBind(intent: Intent): IBinder {
        val logTag = "${TAG}::${object {}.javaClass.enclosingMethod?.name}"
        Log.d(logTag, "start")
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        val logTag = "${TAG}::${object {}.javaClass.enclosingMethod?.name}"
        Log.d(logTag, "start")
        // udf's "address" branch depends on this geocoder, and Android runs onCreate before
        // onBind, so it exists by the time a bound client calls udf.
        geocoder = Geocoder(this, Locale.getDefault())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val logTag = "${TAG}::${object {}.javaClass.enclosingMethod?.name}"
        Log.d(logTag, "start")
        // The superclass's default start mode is returned unchanged; it is only logged.
        val state: Int = super.onStartCommand(intent, flags, startId)
        Log.d(logTag, "state: $state")
        return state
    }

    override fun onDestroy() {
        super.onDestroy()
        val logTag = "${TAG}::${object {}.javaClass.enclosingMethod?.name}"
        Log.d(logTag, "start")
        // updatesListener is set only after gps() has assigned locationManager, so a non-null
        // listener means the lateinit manager is initialized.
        updatesListener?.let { locationManager.removeUpdates(it) }
    }

    @Throws(IOException::class, JSONException::class)
    fun udf(act: String, par: String, tar: String, args: String): String {
        val logTag = "${TAG}::${object {}.javaClass.enclosingMethod?.name}"
        Log.d(logTag, "start (act: ${act} | par: ${par} | tar: ${tar} | args: ${args})")

        val javaScriptToExecute: String = if (act == "udf" && (tar == "native_locator" || tar == "app_locator")) {
            when (par) {
                "address" -> {
                    val gpsJsonObject: JSONObject = JSONObject(gps())
                    // Latitude and longitude are read back out of gps()'s JSON. Without permission
                    // these are the default strings "0.000000", which getDouble parses to 0.0, so
                    // geocoding then runs at 0,0. At most one result is asked for, and orEmpty
                    // turns a null list into an empty one.
                    val addresses = geocoder.getFromLocation(gpsJsonObject.getDouble("lat"), gpsJsonObject.getDouble("lng"), 1).orEmpty()
                    // With no address found, the plain GPS JSON is returned here, and the script
                    // log below is skipped.
                    if (addresses.isEmpty()) return "Utilities.bD($gpsJsonObject);"
                    gpsJsonObject.put("url", addresses[0].url)
                    // Null parts are dropped before joining, e.g. thoroughfare "Main St" with
                    // subThoroughfare "12" gives "Main St 12", and two nulls give "".
                    gpsJsonObject.put("street", listOfNotNull(addresses[0].thoroughfare, addresses[0].subThoroughfare).joinToString(" "))
                    // JSONObject.put with a null value removes the key, so address fields the
                    // geocoder left null are absent from the JSON.
                    gpsJsonObject.put("city", addresses[0].locality)
                    gpsJsonObject.put("sub_locality", addresses[0].subLocality)
                    gpsJsonObject.put("admin_area", addresses[0].adminArea)
                    gpsJsonObject.put("sub_admin_area", addresses[0].subAdminArea)
                    gpsJsonObject.put("premises", addresses[0].premises)
                    gpsJsonObject.put("zip", addresses[0].postalCode)
                    gpsJsonObject.put("phone", addresses[0].phone)
                    val addressLines: MutableList<String> = mutableListOf()
                    for (i in 0..addresses[0].maxAddressLineIndex) {
                        addressLines.add(addresses[0].getAddressLine(i))
                        gpsJsonObject.put("address_${i + 1}", addresses[0].getAddressLine(i))
                    }
                    // Lines are joined with the literal text "{br}", e.g. two lines give "a{br}b".
                    gpsJsonObject.put("address_string", addressLines.joinToString("{br}"))
                    gpsJsonObject.put("feature_name", addresses[0].featureName)
                    gpsJsonObject.put("country", addresses[0].countryName)
                    gpsJsonObject.put("country_code", addresses[0].countryCode)
                    "Utilities.bD($gpsJsonObject);"
                }
                "gps" -> "Utilities.bD(${gps()});"
                "start" -> { "" }
                "stop" -> { "" }
                else -> { "" }
            }
        } else {
            ""
        }

        Log.d(logTag, "JS Script to inject: ${javaScriptToExecute}")

        return javaScriptToExecute
    }

    /**
     * Both coarse and fine location must be granted; if either is missing, it logs an error and
     * returns false.
     */
    private fun isLocationPermissionGranted(): Boolean {
        val logTag = "${TAG}::${object {}.javaClass.enclosingMethod?.name}"
        when {
            (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
            (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) -> {
                Log.e(logTag,"${TAG} does not have all required permissions set. Service not usable!")
                return false
            }
            else -> { return true }
        }
    }

    @Throws(JSONException::class)
    private fun gps(): String {
        val logTag = "${TAG}::${object {}.javaClass.enclosingMethod?.name}"
        val javaScriptObject: JSONObject = JSONObject()

        // These locals stay null unless a GPS fix is found, and each null leaves its default key
        // untouched in the JSON.
        var hasGps: Boolean
        var latitude: Double? = null
        var longitude: Double? = null
        var speed: Float? = null
        var speedAccuracyMetersPerSecond: Float? = null
        var heading: Float? = null
        var headingAccuracy: Float? = null
        var accuracy: Float? = null
        var altitude: Double? = null
        var altitudeAccuracy: Float? = null
        var locator: String = ""

        javaScriptObject.put("_table", "sel")
        javaScriptObject.put("_prime", "location_ios")
        javaScriptObject.put("gps", "0.000000,0.000000")
        javaScriptObject.put("speed", "0.000000")
        javaScriptObject.put("lng", "0.000000")
        javaScriptObject.put("heading", "(null)")
        javaScriptObject.put("lat", "0.000000")
        javaScriptObject.put("accuracy", "0.000000")

        if (isLocationPermissionGranted()) {
            // The manager is fetched on every call, and this is where the lateinit field is first
            // assigned.
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // The update listener is registered only when the GPS provider is enabled, but the
            // last known location is read either way.
            hasGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

            // Pushes every GPS update to the page as an "inject_js" broadcast
            val locationListener = object : LocationListener {
                // Each update builds a fresh JSON with the same defaults and keys as gps(). It
                // sends it as a broadcast rather than returning it, because updates arrive after
                // gps() has returned.
                override fun onLocationChanged(location: Location) {
                    val javaScriptObject = JSONObject()

                    var latitude: Double
                    var longitude: Double
                    var speed: Float
                    var speedAccuracyMetersPerSecond: Float
                    var heading: Float
                    var headingAccuracy: Float
                    var accuracy: Float
                    var altitude: Double
                    var altitudeAccuracy: Float

                    // Updating the shared field also changes what currentLocation holds for the
                    // rest of the service.
                    currentLocation = location

                    javaScriptObject.put("_table", "sel")
                    javaScriptObject.put("_prime", "location_ios")
                    javaScriptObject.put("gps", "0.000000,0.000000")
                    javaScriptObject.put("speed", "0.000000")
                    javaScriptObject.put("lng", "0.000000")
                    javaScriptObject.put("heading", "(null)")
                    javaScriptObject.put("lat", "0.000000")
                    javaScriptObject.put("accuracy", "0.000000")

                    latitude = currentLocation!!.latitude
                    longitude = currentLocation!!.longitude
                    speed = currentLocation!!.speed
                    speedAccuracyMetersPerSecond = currentLocation!!.speedAccuracyMetersPerSecond
                    accuracy = currentLocation!!.accuracy
                    altitude = currentLocation!!.altitude
                    altitudeAccuracy = currentLocation!!.verticalAccuracyMeters
                    heading = currentLocation!!.bearing
                    headingAccuracy = currentLocation!!.bearingAccuracyDegrees

                    Log.d(logTag, "lat: ${latitude} | lon: ${longitude} | located by: GPS")

                    javaScriptObject.put("gps", "${latitude},${longitude}")
                    javaScriptObject.put("lng", longitude)
                    @Suppress("KotlinConstantConditions")
                    javaScriptObject.put("longitude", longitude.toString())
                    javaScriptObject.put("lat", latitude)
                    @Suppress("KotlinConstantConditions")
                    javaScriptObject.put("latitude", latitude.toString())
                    javaScriptObject.put("speed", speed.toString())
                    javaScriptObject.put("speed_accuracy_meters_per_second", speedAccuracyMetersPerSecond.toString())
                    javaScriptObject.put("heading", heading.toString())
                    javaScriptObject.put("bearing", heading.toString())
                    javaScriptObject.put("headingAccuracy", headingAccuracy.toString())
                    javaScriptObject.put("bearingAccuracy", headingAccuracy.toString())
                    javaScriptObject.put("accuracy", accuracy)
                    javaScriptObject.put("altitude", altitude)
                    javaScriptObject.put("altitudeAccuracy", altitudeAccuracy.toString())
                    javaScriptObject.put("native_locator", "GPS")

                    val intent = Intent("inject_js").apply {
                        putExtra("js_script", "Utilities.bD($javaScriptObject);")
                    }

                    // Any receiver registered for the "inject_js" action gets the script in the
                    // "js_script" extra.
                    sendBroadcast(intent)
                }

                override fun onProviderDisabled(provider: String) {
                }

                override fun onProviderEnabled(provider: String) {
                }

                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
                }
            }

            when {
                hasGps -> {
                    Log.d(logTag, "hasGps")
                    // The old listener is removed before the new one is stored, so only one
                    // listener gets updates at a time. Without this, every gps call would add a
                    // listener and repeat each broadcast.
                    updatesListener?.let { locationManager.removeUpdates(it) }
                    updatesListener = locationListener
                    // Updates arrive at most every 5000 ms and only after at least 10 m of
                    // movement. This overload delivers on the calling thread's Looper, so the
                    // caller must be on a thread that has one, such as the main thread.
                    locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        5000,
                        10F,
                        locationListener
                    )
                }
            }

            // This reads the cached fix right away; it does not wait for the update just
            // requested, so it can be null on a fresh start.
            val localGpsLocation: Location? = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)

            if (localGpsLocation != null) {
                locationByGps = localGpsLocation
            }

            Log.d(logTag, "last (GPS): lat: ${localGpsLocation?.latitude} | lon: ${localGpsLocation?.longitude}")

            if (locationByGps != null) {
                // All fields are copied from one fix together, so speed, heading and the others
                // are non-null exactly when latitude is.
                currentLocation = locationByGps
                latitude = currentLocation!!.latitude
                longitude = currentLocation!!.longitude
                speed = currentLocation!!.speed
                speedAccuracyMetersPerSecond = currentLocation!!.speedAccuracyMetersPerSecond
                accuracy = currentLocation!!.accuracy
                altitude = currentLocation!!.altitude
                altitudeAccuracy = currentLocation!!.verticalAccuracyMeters
                heading = currentLocation!!.bearing
                headingAccuracy = currentLocation!!.bearingAccuracyDegrees
                locator = "GPS"
            }

            when {
                (latitude == null || longitude == null) -> { Log.e(logTag, "unable to determine current position") }
                else -> { Log.d(logTag, "lat: ${latitude} | lon: ${longitude} | located by: ${locator}") }
            }
            when {
                (latitude != null && longitude != null) -> {
                    // Position is stored three ways. "gps" is a "lat,lng" string (e.g. 52.5 and
                    // 13.4 give "52.5,13.4"), "lat" and "lng" replace the default strings with
                    // numbers, and "latitude" and "longitude" are strings.
                    javaScriptObject.put("gps", "${latitude},${longitude}")
                    javaScriptObject.put("lng", longitude)
                    @Suppress("KotlinConstantConditions")
                    javaScriptObject.put("longitude", longitude.toString())
                    javaScriptObject.put("lat", latitude)
                    @Suppress("KotlinConstantConditions")
                    javaScriptObject.put("latitude", latitude.toString())
                }
            }
            when {
                (speed != null) -> {
                    javaScriptObject.put("speed", speed.toString())
                    if (speedAccuracyMetersPerSecond != null) {
                        javaScriptObject.put(
                            "speed_accuracy_meters_per_second",
                            speedAccuracyMetersPerSecond.toString()
                        )
                    }
                }
            }
            when {
                (heading != null) -> {
                    javaScriptObject.put("heading", heading.toString())
                    javaScriptObject.put("bearing", heading.toString())
                    if (headingAccuracy != null) {
                        javaScriptObject.put("headingAccuracy", headingAccuracy.toString())
                        javaScriptObject.put("bearingAccuracy", headingAccuracy.toString())
                    }
                }
            }
            when {
                (accuracy != null) -> {
                    // This stores a number, replacing the default string "0.000000".
                    javaScriptObject.put("accuracy", accuracy)
                }
            }
            when {
                (altitude != null) -> {
                    javaScriptObject.put("altitude", altitude)
                    if (altitudeAccuracy != null) {
                        javaScriptObject.put("altitudeAccuracy", altitudeAccuracy.toString())
                    }
                }
            }
            // This is "GPS" when a fix was found and "" otherwise. Without permission, the key is
            // never added.
            javaScriptObject.put("native_locator", locator)
        }
        return javaScriptObject.toString()
    }
}
