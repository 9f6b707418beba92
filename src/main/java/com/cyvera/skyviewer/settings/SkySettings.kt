/*
 * Holds the user's language, license key, license server URL and base URL, normalizing each value
 * in a chainable setter that returns this.
 */
package com.cyvera.skyviewer.settings

import android.util.Log
import android.webkit.URLUtil

/**
 * Hilfsklasse zum verwalten von benutzer Einstellungen.
 *
 */
class SkySettings(lang: String, lic: String) {


    companion object {
        val TAG = SkySettings::class.simpleName
    }

    private val allowedLanguages = arrayOf("de", "en")
    var lang : String = "";     private set
    var lic : String = "";      private set
    var licSrv : String = "";   private set
    var baseUrl : String = "";  private set


    /**
     * Routes the constructor arguments through the setters so they get the same trimming, case
     * folding and fallback as later updates.
     */
    init {
        setLang(lang).setLic(lic).setLicSrv("")
    }


    fun setLang(lang: String) : SkySettings {
        // Input " DE " becomes de, and an unsupported code such as fr falls back to
        // getDefaultLang, the first allowed entry.
        val sanatizedLang = lang.trim().lowercase();
        this.lang = when (allowedLanguages.contains(sanatizedLang)) {
            true -> {
                sanatizedLang;
            };
            false -> {getDefaultLang();}
        };
        return this;}

    fun getDefaultLang() : String {
        return this.allowedLanguages[0];}


    fun setLic(lic: String) : SkySettings {
        // The key is stored trimmed and upper-cased, so " ab1 " becomes AB1.
        val sanatizedKey = lic.trim().uppercase();
        this.lic = sanatizedKey;
        return this;}

    fun setLicSrv(url: String) : SkySettings {
        val TAG_SUB = TAG + "::" + object{}.javaClass.enclosingMethod?.name
        var sanetizedUrl = url.trim()

        // check disallowed values
        if (sanetizedUrl.lowercase() == "true" || sanetizedUrl.lowercase() == "false") {
            Log.e(TAG_SUB, "lcUrl was '$sanetizedUrl' - this comes from settings field somehow must be debugged!")
        } else {
            // remove trailing slash if set..
            if (sanetizedUrl.endsWith("/")) {
                // Only one trailing slash is removed.
                sanetizedUrl = sanetizedUrl.substring(0, sanetizedUrl.lastIndex)
            }
            if (URLUtil.isValidUrl(sanetizedUrl)) {
                this.licSrv = sanetizedUrl
            } else {
                Log.w(TAG_SUB, "lcUrl is not a valid URL! '$sanetizedUrl'")
            }
        }
        return this;}

    fun setBaseUrl(url: String) : SkySettings {
        var sanetizedUrl = url.trim()
        // remove trailing slash if set..
        if (sanetizedUrl.endsWith("/")) {
            sanetizedUrl = sanetizedUrl.substring(0, sanetizedUrl.lastIndex)
        }
        if (URLUtil.isValidUrl(sanetizedUrl)) {
            this.baseUrl = sanetizedUrl;
        } else {
            // Unlike setLicSrv, an invalid URL clears baseUrl.
            this.baseUrl = "";
        }
        return this;}


    fun canQueryLicense() : Boolean {
        // Checks the sanitized key: AB1 (3 characters) passes, AB fails.
        if (this.lic.length > 2) {
            return true;
        }
        return false;}


    fun hasLicenseData() : Boolean {
        return false;}
}
