/*
 * Lets JavaScript in the WebView drive native features by passing JSON strings to
 * receiveJsonString, which reads the "onaction" field as colon-separated parts. Three-part actions
 * go to the GPS or Jitsi service: missing permissions divert the request to PermissionsFragment,
 * "start" binds the service, and other commands are forwarded to the bound service, whose returned
 * script is injected back into the WebView. Two-part actions handle vibration. For GPS, "start"
 * stores a follow-up command in nextCommand, and the connection callback replays it once the
 * binder arrives. Until a connection arrives, the service fields are null and forwarded commands
 * only produce a log line.
 */
package com.cyvera.skyviewer.lib

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.cyvera.skyviewer.FullscreenActivity
import com.cyvera.skyviewer.R
import com.cyvera.skyviewer.service.GPSService
import com.cyvera.skyviewer.service.JitsiService
import com.cyvera.skyviewer.ui.main.PermissionsFragment
import java.io.IOException
import java.io.StringReader
import org.json.JSONObject

/**
 * Bridge class so JavaScript can communicate with other components of the Android app
 */
class JSBridge(val context: Context) {
    /**
     * Holds at most one JSON command, set by a GPS "start" and replayed once by gpsConnection; a
     * second "start" before the connection arrives overwrites it.
     */
    private var nextCommand: String? = null

    /**
     * Set only while a connection is live; cleared on disconnect or on "stop", so calls made
     * through it with ?. are then skipped.
     */
    private var gpsService: GPSService? = null
    /** True from bindService until unbindService, also while the connection is not yet made or lost. */
    private var gpsBound = false
    private val gpsConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
            // The anonymous object's enclosingMethod yields the name of the method it is created
            // in, giving tags such as "JSBridge::onServiceConnected".
            val logPrefix = TAG + "::" + object {}.javaClass.enclosingMethod?.name
            gpsService = (service as GPSService.LocalBinder).gpsService
            Log.d(logPrefix, "GPS service bound to JSBridge")

            gpsService!!.confirmIsBound()

            // The field is cleared before the replay so that the stored command is delivered only
            // once, even if another "start" runs later.
            nextCommand?.let {
                nextCommand = null
                receiveJsonString(it)
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            val logPrefix = TAG + "::" + object {}.javaClass.enclosingMethod?.name
            gpsService = null
            Log.d(logPrefix, "GPS service disconnected from JSBridge")
        }
    }


    private var jitsiService: JitsiService? = null
    /**
     * Unlike GPS, no follow-up command is queued here, so after "start" the page has to send its
     * next videoconference command itself.
     */
    private val jitsiConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
            val logPrefix = TAG + "::" + object {}.javaClass.enclosingMethod?.name
            jitsiService = (service as JitsiService.LocalBinder).jitsiService
            Log.d(logPrefix, "Jitsi service bound to JSBridge")

            jitsiService!!.confirmIsBound()
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            val logPrefix = TAG + "::" + object {}.javaClass.enclosingMethod?.name
            jitsiService = null
            Log.d(logPrefix, "Jitsi service disconnected from JSBridge")
        }
    }

    /**
     * Used only for logging: it reports true only when the class appears in the running-services
     * list and this bridge also holds that service's binder.
     */
    private fun isServiceRunning(serviceClass: Class<*>, context: Context): Boolean {

        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                // Any class other than JitsiService is judged by gpsService.
                return (if (serviceClass == JitsiService::class.java) jitsiService else gpsService) != null
            }
        }
        return false
    }

    /**
     * Because it is exposed to JavaScript, this can be called off the main thread; gpsConnection
     * also calls it directly. Malformed JSON makes JSONObject throw a JSONException, which is not
     * caught here.
     */
    @JavascriptInterface
    fun receiveJsonString(jsonString: String) {
        val logPrefix = TAG + "::" + object {}.javaClass.enclosingMethod?.name
        Log.d(logPrefix, jsonString)

        val json = JSONObject(jsonString)
        if (!json.has("method") || json.get("method") != "react" || !json.has("onaction"))
            return
        // For example, "map:start:native_locator" yields three parts and "vibrate:500" yields two.
        // Any other count, including an argument that itself contains ':', is ignored.
        val onAction = json.get("onaction").toString().split(":")

        if (onAction.size == 3) {
            val receiver = onAction[0]
            var command = onAction[1]
            var arg = ""
            val actionCategory = onAction[2]

            // Only a trailing "(...)" is split off: "setZoom(5)" becomes command "setZoom" with
            // arg "5", while "setZoom(5" is kept whole with an empty arg.
            val bracketOpeningIndex = command.indexOf("(")
            if (bracketOpeningIndex > -1 && command.endsWith(")")) {
                arg = command.substring(bracketOpeningIndex + 1, command.length - 1)
                command = command.substring(0, bracketOpeningIndex)
            }
            Log.d(logPrefix, "Befehl: $command | Argumente: $arg")

            // For "app_locator", only the permission check has an effect; once every permission is
            // granted, it reaches the unknown-action warning.
            when (actionCategory) {
                "app_locator", "native_locator" -> {
                    // check that all required permissions are granted
                    var allPermissionsGranted = true
                    // The loop does not stop at the first missing permission, so each missing one
                    // is logged.
                    for (permission in GPSService.requiredPermissions) {
                        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            Log.w(logPrefix, "Permission $permission not granted, yet.")
                            allPermissionsGranted = false
                        }
                    }
                    if (!allPermissionsGranted) {
                        // The command is not run here; the unchanged JSON string is handed to the
                        // fragment, which replaces whatever is in R.id.container.
                        val permissionsFragment = PermissionsFragment.newInstance(jsonString)
                        (context as FullscreenActivity).supportFragmentManager.beginTransaction()
                            .replace(R.id.container, permissionsFragment)
                            .commit()
                    } else if (actionCategory == "native_locator") {
                        when (command) {
                            "start" -> {
                                Log.d(logPrefix, "inside \"start\"")

                                // follow-up command that is processed once the GPS service is bound
                                nextCommand = "{\"method\":\"react\",\"onaction\":\"${receiver}:gps:$actionCategory\"}"
                                // Storing the result matters: if binding fails, gpsBound stays
                                // false, and "stop" then skips unbindService.
                                gpsBound = context.bindService(
                                    Intent(context, GPSService::class.java),
                                    gpsConnection,
                                    Context.BIND_AUTO_CREATE
                                )
                            }
                            "stop" -> {
                                Log.d(logPrefix, "inside \"stop\"")
                                // unbindService throws IllegalArgumentException for a connection
                                // that is not bound, so it is only called while it is bound.
                                if (gpsBound) {
                                    context.unbindService(gpsConnection)
                                    // Cleared by hand because onServiceDisconnected is not called
                                    // for an intentional unbind.
                                    gpsService = null
                                    gpsBound = false
                                }
                            }
                            else -> {
                                Log.d(logPrefix, "inside else: $receiver $command $actionCategory")
                                // When the service is not connected yet, this yields null and only
                                // the diagnostic log below runs.
                                val scriptToExecute = gpsService?.udf(
                                    receiver,
                                    command,
                                    actionCategory,
                                    arg
                                )
                                if (scriptToExecute != null) {
                                    // The WebView must be used on its own UI thread, and this
                                    // method may run on the JavaScript bridge thread, so the
                                    // injection is posted.
                                    val webView = (context as FullscreenActivity).mainWebView
                                    webView.post { injectScript(scriptToExecute, webView) }
                                } else {
                                    Log.d(
                                        logPrefix,
                                        "GPS Service is running: ${
                                            isServiceRunning(
                                                GPSService::class.java,
                                                context
                                            )
                                        }"
                                    )
                                }
                            }
                        }
                    } else {
                        Log.w(logPrefix, "unknown JS action call: $receiver:$command:$actionCategory")
                    }
                }
                "videoconference" -> {
                    // check that all required permissions are granted
                    var allPermissionsGranted = true
                    for (permission in JitsiService.requiredPermissions) {
                        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            Log.w(logPrefix, "Permission $permission not granted, yet.")
                            allPermissionsGranted = false
                        }
                    }
                    if (!allPermissionsGranted) {
                        val permissionsFragment = PermissionsFragment.newInstance(jsonString)
                        (context as FullscreenActivity).supportFragmentManager.beginTransaction()
                            .replace(R.id.container, permissionsFragment)
                            .commit()
                    } else if (actionCategory == "videoconference") {
                        when (command) {
                            "start" -> {
                                Log.d(logPrefix, "inside \"start\"")

                                // The bind result is not kept, and this category has no "stop"
                                // branch.
                                context.bindService(
                                    Intent(context, JitsiService::class.java),
                                    jitsiConnection,
                                    Context.BIND_AUTO_CREATE
                                )
                            }
                            else -> {
                                Log.d(logPrefix, "inside else: $receiver $command $actionCategory")
                                // The parsed arg is not passed on for videoconference commands.
                                val scriptToExecute = jitsiService?.udf(
                                    receiver,
                                    command,
                                    actionCategory
                                )
                                if (scriptToExecute != null) {
                                    val webView = (context as FullscreenActivity).mainWebView
                                    webView.post { injectScript(scriptToExecute, webView) }
                                } else {
                                    Log.d(
                                        logPrefix,
                                        "Jitsi Service is running: ${
                                            isServiceRunning(
                                                JitsiService::class.java,
                                                context
                                            )
                                        }"
                                    )
                                }
                            }
                        }
                    } else {
                        Log.w(logPrefix, "unknown JS action call: $receiver:$command:$actionCategory")
                    }
                }
            }

        } else if (onAction.size == 2) {
            // Only "vibrate" is handled; any other two-part name is silently ignored.
            val onActionCall = onAction[0]
            val onActionCallArgument = onAction[1]

            when (onActionCall) {
                "vibrate" -> {
                    // A missing, non-numeric or non-positive argument falls back to 300 ms. For
                    // example, "vibrate:abc" vibrates for 300 ms.
                    val millis = onActionCallArgument.toLongOrNull()?.takeIf { it > 0 } ?: 300
                    vibratePhone(millis)
                }
            }
        }
    }

    /**
     * function executed when JS wants to vibrate phone
     * @param duration: how long should the vibration at least last in millis
     */
    fun vibratePhone(duration: Long) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // API 26 and later use VibrationEffect; older versions fall back to the duration-only
        // vibrate call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(duration)
        }
    }

    companion object {
        /**
         * Used as the prefix of every log tag in this class.
         */
        val TAG = JSBridge::class.simpleName

        /**
         * Empty scripts are skipped. On KitKat and later, the result is read back and logged. On
         * older versions, the script runs through a javascript: URL, which returns no result.
         */
        fun injectScript(script: String, webView: WebView) {
            val logPrefix = TAG + "::" + object {}.javaClass.enclosingMethod?.name

            if (script.isNotEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The callback receives the script's result encoded as JSON, for example
                    // "\"done\"" for a string or "null" when nothing is returned.
                    webView.evaluateJavascript(script) { value ->

                        val reader = JsonReader(StringReader(value))
                        // Lenient mode lets the reader accept a bare top-level string or number,
                        // not only an object or array.
                        reader.isLenient = true
                        try {
                            if (reader.peek() != JsonToken.NULL) {
                                // Only string results are logged; numbers, booleans and objects
                                // are left unread.
                                if (reader.peek() == JsonToken.STRING) {
                                    val msg = reader.nextString()
                                    if (msg != null)
                                        Log.d("$logPrefix output", msg)
                                }
                            }
                            // The reader is closed only on the success path; an IOException skips
                            // this and is logged below.
                            reader.close()
                        } catch (e: IOException) {
                            Log.e("$logPrefix exception", "evaluateJavascript IOException : ", e)
                        }
                    }
                } else {
                    webView.loadUrl("javascript:$script")
                }
            }
        }
    }
}
