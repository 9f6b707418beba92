/*
 * Walks the permission flow that a bridge action starts. FullscreenActivity shows a
 * PermissionsFragment, which asks Android, and the answer decides the snackbar colour and whether
 * the service is bound. Answers are fed in through onRequestPermissionsResult. A rationale case
 * checks that the dialog comes before Android's request.
 */
package com.cyvera.skyviewer

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import com.cyvera.skyviewer.lib.JSBridge
import com.cyvera.skyviewer.service.GPSService
import com.cyvera.skyviewer.ui.main.PermissionsFragment
import com.google.android.material.snackbar.Snackbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()

    private fun send(action: String) {
        JSBridge(activity).receiveJsonString("""{"method":"react","onaction":"$action"}""")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers Android's permission request as the user would, and returns what was asked. */
    private fun answer(result: Int): List<String> {
        // Android's request as the shadow activity recorded it, with its code and permission
        // names.
        val request = shadowOf(activity).lastRequestedPermission
        val permissions = request.requestedPermissions
        // Granting in the shadow app first lets later checkSelfPermission calls see it; a denial
        // changes nothing there.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*permissions)
        // Every permission in the request gets the same answer.
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        shadowOf(Looper.getMainLooper()).idle()
        return permissions.toList()
    }

    private fun snackbarColor(): Int {
        val content = activity.requireViewById<ViewGroup>(android.R.id.content)
        // Exactly one Snackbar must be attached to the content view, or single throws.
        val snackbar = (0 until content.childCount).map { content.getChildAt(it) }.single { it is Snackbar.SnackbarLayout }
        return (snackbar.background as ColorDrawable).color
    }

    @Test
    fun grantedLocationComesBackAndBindsGpsService() {
        bindable(GPSService::class.java)
        send("udf:start:native_locator")
        // The start action first puts a PermissionsFragment in the container instead of binding.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is PermissionsFragment)
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            answer(PackageManager.PERMISSION_GRANTED)
        )
        // A grant shows this colour, and the service is then bound once.
        assertEquals(Color.parseColor("#09AF00"), snackbarColor())
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        // the page's later stop reaches the bridge that bound the service
        activity.onDataPass("""{"method":"react","onaction":"udf:stop:native_locator"}""")
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        // a request code that Android accepts
        assertTrue(GPSService.getRequiredPermissionRequestCode() in 0..0xFFFF)
    }

    @Test
    fun deniedVideoconferenceShowsRedAndBindsNothing() {
        send("udf:start:videoconference")
        assertEquals(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS),
            answer(PackageManager.PERMISSION_DENIED)
        )
        // A denial shows this colour and binds nothing.
        assertEquals(Color.parseColor("#B00020"), snackbarColor())
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun rationaleIsShownBeforeAndroidIsAsked() {
        // Android now says the rationale should be shown for fine location.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        send("udf:start:app_locator")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Requesting Location Permissions", shadowOf(dialog).message)
        // Android is not asked while the dialog is open.
        assertNull(shadowOf(activity).lastRequestedPermission)

        // The positive button then launches the request for both permissions.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, shadowOf(activity).lastRequestedPermission.requestedPermissions.size)
    }
}
