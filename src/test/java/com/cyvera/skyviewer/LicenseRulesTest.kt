/*
 * Checks three parsing rules in isolation. LicenseData sorts setData, setRoot and setVars entries
 * into separate lookups, Utils.buildHttpQuery builds an encoded query, and SkySettings normalises
 * language, key and server URL.
 */
package com.cyvera.skyviewer

import com.cyvera.skyviewer.lib.Utils
import com.cyvera.skyviewer.settings.SkySettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseRulesTest {

    @Test
    fun licenseDataKeepsTheAllowedEntriesWithNameAndValue() {
        val license = LicenseData("", "", "", "")
        // Only object entries with a known _tag and an _attr holding both name and value are kept;
        // d, e, f and g are dropped without throwing.
        license.init(JSONObject("""{
            "a": {"_tag": "setData", "_attr": {"name": "license.base", "value": " https://app.test/ "}},
            "b": {"_tag": "setRoot", "_attr": {"name": "r", "value": "1"}},
            "c": {"_tag": "setVars", "_attr": {"name": "v", "value": "2"}},
            "d": {"_tag": "dropAll", "_attr": {"name": "x", "value": "3"}},
            "e": {"_tag": "setData", "_attr": {"name": "y"}},
            "f": {"_tag": "setData"},
            "g": "setData"
        }"""))
        // Values are trimmed.
        assertEquals("https://app.test/", license.getData("license.base"))
        assertEquals("1", license.getRoot("r"))
        assertEquals("2", license.getVars("v"))
        assertNull(license.getData("x") ?: license.getRoot("x") ?: license.getVars("x"))
        assertNull(license.getData("y"))
    }

    @Test
    fun buildHttpQueryJoinsTheNonEmptyPairs() {
        // Empty and null values are skipped and the map's order is kept; a non-empty result starts
        // with ?.
        assertEquals("?a=1&c=3", Utils.buildHttpQuery(linkedMapOf("a" to "1", "b" to "", "n" to null, "c" to "3")))
        // With nothing left, no ? is added.
        assertEquals("", Utils.buildHttpQuery(mapOf("n" to null)))
        // Values are form-encoded: = becomes %3D, & %26 and a space +.
        assertEquals("?root_paras=a%3D1%26b%3Dx+y", Utils.buildHttpQuery(mapOf("root_paras" to "a=1&b=x y")))
    }

    @Test
    fun skySettingsCleansLanguageKeyAndServerUrl() {
        // Language is trimmed and lower-cased; the key is trimmed and upper-cased.
        val settings = SkySettings(" EN ", " ab12 ")
        assertEquals("en", settings.lang)
        assertEquals("AB12", settings.lic)
        // A language outside the supported ones falls back to de.
        assertEquals("de", settings.setLang("fr").lang)

        // Spaces and a trailing slash are removed.
        assertEquals("http://localhost:8089", settings.setLicSrv(" http://localhost:8089/ ").licSrv)
        // rejected values leave the last good URL
        assertEquals("http://localhost:8089", settings.setLicSrv("true").licSrv)
        assertEquals("http://localhost:8089", settings.setLicSrv("localhost").licSrv)
    }
}
