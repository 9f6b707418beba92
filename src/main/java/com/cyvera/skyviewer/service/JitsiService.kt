/*
 * Bound Android service for video conferencing: its companion declares the camera and audio
 * permissions and the camera, autofocus and microphone features it needs, and bound clients
 * receive a LocalBinder that exposes the service instance so they can call confirmIsBound and udf
 * directly.
 */
package com.cyvera.skyviewer.service

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.util.Log

class JitsiService : Service() {

    /**
     * The companion extends AbstractService, so the requirement lists are reachable as
     * JitsiService.requiredPermissions without an instance, and each getter builds a new array on
     * every call.
     */
    companion object : AbstractService() {
        val TAG = JitsiService::class.simpleName

        override val requiredPermissions: Array<String>
            get() {
                return arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS)
        }

        override val requiredFeatures: Array<String>
            get() = arrayOf(
                PackageManager.FEATURE_CAMERA,
                PackageManager.FEATURE_CAMERA_AUTOFOCUS,
                PackageManager.FEATURE_MICROPHONE,
            )
    }

    @Volatile private var shouldBeRunning: Boolean = false
    /**
     * As an inner class, jitsiService is the enclosing service that handed out this binder.
     */
    inner class LocalBinder : Binder() {
        val jitsiService: JitsiService = this@JitsiService
    }
    private val binder = LocalBinder()


    fun confirmIsBound() {
        Log.d(GPSService.TAG + "::" + object{}.javaClass.enclosingMethod?.name, "start")
        shouldBeRunning = true
    }

    /**
     * Every bind gets the same binder instance, whatever the intent.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }


    // eg. udf:start:videoconference
    // eg. udf:stop:videoconference
    fun udf(act: String, par: String, tar: String) : String {
        Log.d(TAG + "::" + object{}.javaClass.enclosingMethod?.name, "start (act: $act | par: $par | tar: $tar)")

        var nativeCode = ""

        // --- videoconference ---
        if (act == "udf" && tar == "videoconference") {
            if (par == "start") {
            } else if (par == "stop") {
            }
        }

        // final string (empty -> do nothing) with logging..
        Log.d(TAG + "::" + object{}.javaClass.enclosingMethod?.name, "JS Script to inject: $nativeCode")
        return  nativeCode
    }
}
