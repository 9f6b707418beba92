/*
 * Offers a small builder over the Activity Result permission request for one fragment: request()
 * collects permission strings, rationale() sets the dialog text, and checkPermission() drops those
 * already granted, then either answers at once, shows the rationale dialog first, or launches the
 * request. The launcher registered at construction sends Android's answer to whichever callback
 * the latest checkPermission call stored.
 */
package com.cyvera.skyviewer.permissions

import android.app.AlertDialog
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.cyvera.skyviewer.R

/**
 * Asks Android for the permissions a fragment needs. Create it while the fragment is created,
 * because the result callback has to be registered before the fragment starts.
 */
class PermissionManager private constructor(private val fragment: Fragment) {

    companion object {
        fun from(fragment: Fragment) = PermissionManager(fragment)
    }

    /**
     * Accumulates across request() calls and is never cleared; a permission named twice stays
     * listed twice.
     */
    private val requested = mutableListOf<String>()
    private var rationale: String? = null
    private var callback: (Boolean) -> Unit = {}

    private val permissionRequest =
        fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            callback(results.isNotEmpty() && results.values.all { it })
        }

    fun request(vararg permissions: Permission): PermissionManager {
        permissions.forEach { requested.addAll(it.permissions) }
        return this
    }

    fun rationale(text: String): PermissionManager {
        rationale = text
        return this
    }

    /**
     * Calls back with true when all requested permissions are granted, asking Android for the
     * missing ones first, after the rationale when Android says it should be shown.
     */
    fun checkPermission(callback: (Boolean) -> Unit) {
        this.callback = callback
        val context = fragment.requireContext()
        val missing = requested.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        when {
            // Nothing to ask: the callback runs at once, on the caller's thread, with no dialog or
            // launch.
            missing.isEmpty() -> callback(true)
            // One missing permission that needs a rationale is enough to show the dialog; its
            // positive button launches the request for all missing permissions together.
            missing.any { fragment.shouldShowRequestPermissionRationale(it) } -> {
                AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_permission_title)
                    .setMessage(rationale ?: context.getString(R.string.dialog_permission_default_message))
                    .setPositiveButton(R.string.dialog_permission_button_positive) { _, _ ->
                        permissionRequest.launch(missing.toTypedArray())
                    }
                    .show()
            }
            else -> permissionRequest.launch(missing.toTypedArray())
        }
    }
}
