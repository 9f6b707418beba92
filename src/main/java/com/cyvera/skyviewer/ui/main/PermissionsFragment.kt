/*
 * Turns a JSON order string into a runtime permission request: newInstance stores the order in the
 * arguments, onViewCreated parses it, and an onaction category of native_locator, app_locator or
 * videoconference triggers the matching PermissionManager request. On grant it shows a green
 * snackbar and passes the unchanged order to the host through OnDataPass; on denial it only shows
 * a red snackbar. The host context must implement OnDataPass, because onAttach casts to it.
 */
package com.cyvera.skyviewer.ui.main

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.cyvera.skyviewer.databinding.FragmentPermissionBinding
import com.cyvera.skyviewer.permissions.Permission
import com.cyvera.skyviewer.permissions.PermissionManager
import org.json.JSONObject

class PermissionsFragment : Fragment() {

    /**
     * Inflated lazily from the fragment's own layoutInflater on first use; onCreateView returns
     * this root and ignores the passed inflater and container.
     */
    private val binding by lazy { FragmentPermissionBinding.inflate(layoutInflater) }
    private val permissionManager = PermissionManager.from(this)

    interface OnDataPass {
        fun onDataPass(data: String)
    }

    lateinit var dataPasser: OnDataPass

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the attaching context does not implement OnDataPass.
        dataPasser = context as OnDataPass
    }

    companion object {
        val TAG = PermissionsFragment::class.simpleName

        /**
         * The order is expected to be JSON such as
         * {"method":"react","onaction":"a:b:videoconference"}.
         */
        fun newInstance(order: String): PermissionsFragment {
            val frag = PermissionsFragment()
            val args = Bundle()

            args.putString("order", order)
            frag.arguments = args

            return frag
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {


        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val logTag = TAG + "::" + object{}.javaClass.enclosingMethod?.name

        // The !! throws if the fragment was built without arguments; a missing order key yields
        // {}, which fails the method check below and does nothing.
        val order = arguments!!.getString( "order", "{}")

        Log.d(logTag, "HERE: $order")

        // Malformed order text makes JSONObject throw JSONException here.
        val jsonObject : JSONObject = JSONObject(order)

        // The method value is compared by equality with the string react, so a non-string value
        // never matches.
        if (jsonObject.has("method") && jsonObject["method"] == "react" && jsonObject.has("onaction")) {
            val onaction = jsonObject["onaction"].toString().split(":")
            // Needs exactly three parts; "a:b:videoconference" gives actionCategory
            // "videoconference", and input with two or four parts is ignored.
            if (onaction.size == 3) {
                val receiver: String = onaction[0]
                val command: String = onaction[1]
                val actionCategory: String = onaction[2]

                // =====================================
                if (actionCategory == "native_locator" || actionCategory == "app_locator") {
                    permissionManager.request(Permission.Location)
                        .rationale("Requesting Location Permissions")
                        .checkPermission { granted ->
                            if (granted) {
                                Log.d(logTag, "Location permissions granted")
                                success("Location permissions granted")
                                // The host receives the whole original JSON string, not the parsed
                                // parts.
                                dataPasser.onDataPass(order)
                            } else {
                                Log.d(logTag, "Location permissions denied")
                                error("Location permissions denied")
                            }
                        }
                }
                // =====================================
                else if (actionCategory == "videoconference") {
                    permissionManager.request(Permission.Videoconference)
                        .rationale("Requesting Videoconference Permissions")
                        .checkPermission { granted ->
                            if (granted) {
                                Log.d(logTag, "Videoconference permissions granted")
                                success("Videoconference permissions granted")
                                dataPasser.onDataPass(order)
                            } else {
                                Log.d(logTag, "Videoconference permissions denied")
                                error("Videoconference permissions denied")
                            }
                        }


                }
                // =====================================
            }
        }
    }

    private fun showErrorDialog(result: Map<Permission, Boolean>) {
        // Builds one line per entry, the message followed by the granted flag, e.g. Location
        // permission: false.
        val errorMessage = result.entries.fold(initial = "") { acc: String, entry: Map.Entry<Permission, Boolean> ->
            acc + "${getErrorMessageFor(entry.key)}: ${entry.value}\n"
        }
        Log.i("TAG", errorMessage)
        AlertDialog.Builder(requireContext())
            .setTitle("Missing permissions")
            .setMessage(errorMessage)
            .show()
    }

    private fun getErrorMessageFor(permission: Permission): String {
        return when (permission) {
            Permission.Camera -> "Camera permission: "
            Permission.Location -> "Location permission"
            Permission.Storage -> "Storage permission"
            else -> "Unknown permission"
        }
    }

    //Only shows status
    internal fun success(message: String) {
        // success and error differ only in background colour.
        Snackbar.make(binding.root, message, Snackbar.LENGTH_SHORT)
            .withColor(Color.parseColor("#09AF00"))
            .show()}

    //Only shows status
    internal fun error(message: String) {
        Snackbar.make(binding.root, message, Snackbar.LENGTH_SHORT)
            .withColor(Color.parseColor("#B00020"))
            .show()}

    /**
     * Tints only the snackbar's background view and returns the same snackbar so it can be chained
     * before show.
     */
    private fun Snackbar.withColor(colorInt: Int): Snackbar {
        this.view.setBackgroundColor(colorInt)
        return this
    }
}
