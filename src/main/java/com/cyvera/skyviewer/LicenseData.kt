/*
 * Holds a license's name, description, icon and app URL, plus three string maps (root, vars, data)
 * filled from a JSON reply. The constructor values are trimmed and the name is also uppercased.
 * init walks the reply's top-level entries and passes each accepted one to setScoped, the same
 * private dispatcher the public get/set pairs use, so a scope of either "root" or "setRoot"
 * reaches the same map.
 */
package com.cyvera.skyviewer

import android.util.Log
import org.json.JSONException
import org.json.JSONObject

class LicenseData(name: String, description: String, icon: String, appUrl: String) {

    companion object {
        val TAG = LicenseData::class.simpleName
        /**
         * Only entries whose _tag is listed here reach a map, and the tag itself is then the scope
         * given to setScoped.
         */
        private val allowedActions = arrayOf("setRoot", "setVars", "setData")
    }

    /**
     * Example: a name of "  sky " is stored as "SKY".
     */
    val licName = name.trim().uppercase()
    val licDescr = description.trim()
    val licIcon= icon.trim()
    var licAppUrl= appUrl.trim()
    private val root = HashMap<String, String>()
    private val vars = HashMap<String, String>()
    private val data = HashMap<String, String>()

    /**
     * Expects entries like {"_tag":"setVars","_attr":{"name":" k ","value":" v "}}, which become
     * vars["k"] = "v" after trimming. Non-object values, and entries with a missing or unlisted
     * tag or no _attr object, are skipped.
     */
    fun init(data: JSONObject) {
        // Name of the enclosing method, used in log tags
        val methodName = object {}.javaClass.enclosingMethod?.name
        val objKeys = data.keys()
        for (key in objKeys) {
            var tag: String? = null
            var attr: JSONObject? = null
            // A JSONException is caught per key, so one malformed entry drops only that entry and
            // the loop goes on.
            try {
                val jsonObj = data.get(key)
                if (jsonObj is JSONObject) {
                    tag = if (jsonObj.has("_tag")) {
                        jsonObj.get("_tag") as String
                    } else {
                        null
                    }
                    if (tag == null || tag !in allowedActions) {
                        Log.w("$TAG::$methodName", "actions not allowed '$tag'")
                        continue
                    }
                    attr = if (jsonObj.has("_attr")) {
                        jsonObj.get("_attr") as JSONObject
                    } else {
                        null
                    }
                    if (attr == null) {
                        Log.w("$TAG::$methodName", "attr was null")
                        continue
                    }
                    if (!attr.has("name") || !attr.has("value")) {
                        Log.w("$TAG::$methodName", "name or value not found")
                    }
                    val attrName = (attr.get("name") as String).trim()
                    val attrValue = (attr.get("value") as String).trim()
                    if (attrName == "") {
                        Log.w("$TAG::$methodName", "name was empty string")
                    }
                    // If two entries share a tag and name, the one processed last wins.
                    setScoped(tag, attrName, attrValue)
                }
            } catch (je: JSONException) {
                je.message?.let { Log.e("$TAG::$methodName", it) }
            }
        }
    }

    fun setRoot(key: String, value: String) = setScoped("root", key, value)
    fun getRoot(key: String) = getScoped("root", key)

    fun setVars(key: String, value: String) = setScoped("vars", key, value)
    fun getVars(key: String) = getScoped("vars", key)

    fun setData(key: String, value: String) = setScoped("data", key, value)
    fun getData(key: String) = getScoped("data", key)

    private fun setScoped(scope: String, key: String, value: String) {
        when (scope) {
            "root", "setRoot" -> root[key] = value
            "vars", "setVars" -> vars[key] = value
            "data", "setData" -> data[key] = value
        }
    }

    /**
     * An unknown scope gives an empty string, while a known scope with an absent key gives null.
     */
    private fun getScoped(scope: String, key: String): String? {
        return when (scope) {
            "root","getRoot" -> root[key]
            "vars","getVars" -> vars[key]
            "data","getData" -> data[key]
            else -> ""
        }
    }
}
