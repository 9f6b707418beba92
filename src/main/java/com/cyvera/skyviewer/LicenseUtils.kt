/*
 * Fetches a license from a license server over HTTP, turns it into a LicenseData and loads that
 * license's icon as a Bitmap. getLicense builds the query URL and reads the whole reply body
 * through getFromServer. It then parses the body as a JSON object and hands it to init on a
 * LicenseData whose name, description, icon and app URL are all empty.
 */
package com.cyvera.skyviewer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.MessageFormat

class LicenseUtils {

    companion object {
        private val TAG = LicenseData::class.simpleName

        @Throws(IOException::class, JSONException::class)
        fun getLicense(licSrvUrl: String, appName: String, lang: String): LicenseData {
            // Name of the enclosing method, used in log tags
            val methodName = object {}.javaClass.enclosingMethod?.name
            // appName and lang are URL-encoded as UTF-8 before filling {0} and {1}; for example
            // "sky viewer" and "en" give license=sky+viewer&lang=en.
            val licServerUrl = MessageFormat.format(
                "$licSrvUrl/index.php?action=check_license&platform=android&license={0}&lang={1}",
                URLEncoder.encode(appName, "UTF-8"), URLEncoder.encode(lang, "UTF-8")
            )
            Log.i("$TAG::$methodName", "license server url = $licServerUrl")
            val response = getFromServer(licServerUrl)
            val jsonObj = JSONObject(response)
            val lic = LicenseData("", "", "", "")
            lic.init(jsonObj)
            return lic
        }

        @Throws(IOException::class)
        private fun getFromServer(url: String): String {
            // Name of the enclosing method, used in log tags
            val methodName = object {}.javaClass.enclosingMethod?.name
            val builder = StringBuilder()
            val client = URL(url).openConnection() as HttpURLConnection
            // Connecting gives up after 5000 ms; reading responseCode opens the connection and
            // sends the request.
            client.connectTimeout = 5000
            // Any status other than 200 leaves the builder empty, so an empty string is returned.
            if (client.responseCode == HttpURLConnection.HTTP_OK) {
                val streamReader = BufferedReader(InputStreamReader(client.inputStream))
                var inputStr: String?
                while (streamReader.readLine().also { inputStr = it } != null) {
                    builder.append(inputStr)

                }
                try {
                    streamReader.close()
                } catch (e: IOException) {
                    e.message?.let { Log.e("$TAG::$methodName", it) }
                }
            }
            client.disconnect()
            return builder.toString()
        }

        @Throws(IOException::class)
        fun getImage(lic: LicenseData): Bitmap {
            val client = URL(lic.licIcon).openConnection() as HttpURLConnection
            val bitmap = BitmapFactory.decodeStream(client.inputStream)
            client.disconnect()
            return bitmap
        }
    }
}
