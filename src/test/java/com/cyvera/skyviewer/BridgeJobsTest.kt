/*
 * Sends the web page's JSON actions straight to a JSBridge on a live FullscreenActivity and checks
 * the outcome. That covers vibration length, the GPS position and address evaluated in the WebView
 * as Utilities.bD(...) calls, the videoconference binding, the inject_js receiver, and tap and
 * back-key handling. Each action is a verb, a parameter and a target joined by colons. send idles
 * the main looper so that posted work has run before the asserts.
 */
package com.cyvera.skyviewer

import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import com.cyvera.skyviewer.lib.JSBridge
import com.cyvera.skyviewer.service.GPSService
import com.cyvera.skyviewer.service.JitsiService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BridgeJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so every test gets its own resumed activity and bridge.
     */
    private val controller = Robolectric.buildActivity(FullscreenActivity::class.java).setup()
    private val activity = controller.get()
    private val bridge = JSBridge(activity)

    /** Sends an action as the web page does, and lets the main thread run what it posts. */
    private fun send(action: String) {
        bridge.receiveJsonString("""{"method":"react","onaction":"$action"}""")
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun evaluated(): JSONObject {
        val script = shadowOf(activity.mainWebView).lastEvaluatedJavascript
        // The script itself is the assertion message, so a failure shows what was evaluated.
        assertTrue(script, script.startsWith("Utilities.bD(") && script.endsWith(");"))
        // Stripping the call wrapper leaves the JSON object the page receives.
        return JSONObject(script.removePrefix("Utilities.bD(").removeSuffix(");"))
    }

    private fun gpsLocation(lat: Double, lng: Double) =
        Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng }

    @Test
    fun vibratesForTheGivenTimeOr300Milliseconds() {
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        send("vibrate:500")
        // The parameter after vibrate: is the length in milliseconds.
        assertEquals(500, vibrator.milliseconds)
        send("vibrate:abc")
        // A parameter that is not a number falls back to 300 ms.
        assertEquals(300, vibrator.milliseconds)
    }

    @Test
    fun gpsPositionAndItsUpdatesReachTheWebView() {
        // Granted in advance, so the bridge binds the service instead of asking for permissions.
        shadowOf(app).grantPermissions(*GPSService.requiredPermissions)
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // start reports this last known fix without waiting for an update.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsLocation(52.52, 13.405))
        bindable(GPSService::class.java)

        send("udf:start:native_locator")
        val position = evaluated()
        assertEquals(52.52, position.getDouble("lat"), 0.0)
        assertEquals(13.405, position.getDouble("lng"), 0.0)
        // gps is lat and lng joined by a comma.
        assertEquals("52.52,13.405", position.getString("gps"))
        assertEquals("GPS", position.getString("native_locator"))

        // each request replaces the one listener for updates
        send("udf:gps:native_locator")
        assertEquals(1, locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
        // A simulated fix goes through that listener and is evaluated again once the main looper
        // runs.
        locationManager.simulateLocation(gpsLocation(48.137, 11.575))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(48.137, evaluated().getDouble("lat"), 0.0)

        send("udf:stop:native_locator")
        // stop unbinds the connection that start bound.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun addressOfThePositionReachesTheWebView() {
        shadowOf(app).grantPermissions(*GPSService.requiredPermissions)
        val gps = bindable(GPSService::class.java)
        val address = Address(Locale.GERMANY).apply {
            thoroughfare = "Marienplatz"
            subThoroughfare = "8"
            locality = "München"
            postalCode = "80331"
            countryName = "Deutschland"
            setAddressLine(0, "Marienplatz 8")
            setAddressLine(1, "80331 München")
        }
        // The service's private geocoder field is read by reflection so its shadow can be fed
        // results.
        val geocoder = shadowOf(ReflectionHelpers.getField<Geocoder>(gps, "geocoder"))
        send("udf:start:native_locator")

        // with no address found, the position alone
        geocoder.setFromLocation(emptyList())
        send("udf:address:native_locator")
        assertFalse(evaluated().has("street"))

        // With an address found, its parts are added under their own keys.
        geocoder.setFromLocation(listOf(address))
        send("udf:address:native_locator")
        val result = evaluated()
        assertEquals("Marienplatz 8", result.getString("street"))
        assertEquals("München", result.getString("city"))
        assertEquals("80331", result.getString("zip"))
        assertEquals("Deutschland", result.getString("country"))
        assertEquals("Marienplatz 8", result.getString("address_1"))
        // address_string joins the address lines in order with {br}: Marienplatz 8 and 80331
        // München give Marienplatz 8{br}80331 München.
        assertEquals("Marienplatz 8{br}80331 München", result.getString("address_string"))
    }

    @Test
    fun videoconferenceBindsJitsiServiceWhichInjectsNothing() {
        shadowOf(app).grantPermissions(*JitsiService.requiredPermissions)
        bindable(JitsiService::class.java)

        send("udf:start:videoconference")
        // start binds JitsiService once the permissions are in place.
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        send("udf:stop:videoconference")
        // The first message under this tag records the action, parameter and target of the stop
        // call.
        assertEquals(
            "start (act: udf | par: stop | tar: videoconference)",
            ShadowLog.getLogsForTag("JitsiService::udf").first().msg
        )
        // its empty script is dropped
        assertNull(shadowOf(activity.mainWebView).lastEvaluatedJavascript)
    }

    @Test
    fun injectJsBroadcastIsEvaluatedInTheWebView() {
        // The script in js_script reaches the WebView unchanged.
        app.sendBroadcast(Intent("inject_js").putExtra("js_script", "Utilities.bD({});"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Utilities.bD({});", shadowOf(activity.mainWebView).lastEvaluatedJavascript)

        // registered once while resumed, for this app's own broadcasts only
        fun receivers() = shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction("inject_js") }
        // A pause and resume cycle must leave a single registration, not two.
        controller.pause().resume()
        assertEquals(listOf(Context.RECEIVER_NOT_EXPORTED), receivers().map { it.flags })
        controller.pause()
        // Pausing unregisters it.
        assertTrue(receivers().isEmpty())
    }

    @Test
    fun tapTogglesTheControlsAndBackGoesBackInTheWebView() {
        val controls = activity.requireViewById<View>(R.id.fullscreen_content_controls)
        // After 100 ms the action bar and the controls are hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(View.GONE, controls.visibility)

        activity.mainWebView.performClick()
        // A tap on the WebView shows them again; 300 ms lets the show run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, controls.visibility)

        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        activity.dispatchKeyEvent(back)
        // The back key goes to the WebView's history only when it can go back; otherwise goBack is
        // not called.
        assertEquals(0, shadowOf(activity.mainWebView).goBackInvocations)
        shadowOf(activity.mainWebView).setCanGoBack(true)
        activity.dispatchKeyEvent(back)
        assertEquals(1, shadowOf(activity.mainWebView).goBackInvocations)
    }
}
