/*
 * Maps each app feature to the Android permission strings it needs; Location and Videoconference
 * take theirs by spreading the arrays GPSService and JitsiService declare.
 */
package com.cyvera.skyviewer.permissions

import android.Manifest
import com.cyvera.skyviewer.service.GPSService
import com.cyvera.skyviewer.service.JitsiService

/**
 * The kinds of permission the app asks for, each with the Android permissions it stands for.
 */
enum class Permission(vararg val permissions: String) {
    Camera(Manifest.permission.CAMERA),
    Location(*GPSService.requiredPermissions),
    Storage(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    Videoconference(*JitsiService.requiredPermissions),
}
