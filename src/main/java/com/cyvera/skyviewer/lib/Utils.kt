package com.cyvera.skyviewer.lib

import android.util.Log
import java.net.URLEncoder

class Utils {

    companion object {

        // http parameters setup and creation : ?key=value
        fun buildHttpQuery(queryParams: Map<String, String?>): String {
            val sb = StringBuilder()

            // add parameters
            for (param in queryParams) {
                // Entries with an empty key or value are skipped. For example, {a=1, b=""} gives
                // "?a=1", and a map with no usable entries gives "".
                if (param.value == null || param.key == "" || param.value == "")
                    continue
                // add "?" if sb length equal to zero otherwise "&"
                sb.append(if (sb.isEmpty()) "?" else "&")
                    .append(URLEncoder.encode(param.key, "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(param.value, "UTF-8"))
            }

            Log.d("mk", "$sb")
            return "$sb"
        }
    }
}
