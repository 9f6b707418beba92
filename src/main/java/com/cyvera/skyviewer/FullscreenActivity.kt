/*
 * Runs a licensed web app in a full-screen WebView. onCreate opens the settings screen when no
 * license key is found, and otherwise calls startSkyViewer; the settings result also ends in
 * startSkyViewer. startSkyViewer fetches the license on a background thread, then on the main
 * thread builds the app URL from license fields, sets up the WebView and loads it. While the
 * activity is resumed, a broadcast receiver injects scripts into that WebView through JSBridge,
 * and permission results from PermissionsFragment reach the same bridge. Taps on the WebView
 * switch between showing and hiding the action bar, controls and system bars, in delayed steps
 * posted to one handler.
 */
package com.cyvera.skyviewer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.cyvera.skyviewer.databinding.ActivityFullscreenBinding
import com.cyvera.skyviewer.lib.JSBridge
import com.cyvera.skyviewer.lib.Utils
import com.cyvera.skyviewer.settings.SkySettings
import com.cyvera.skyviewer.ui.main.PermissionsFragment

/**
 * Request code for the settings screen; any integer works if no other request code in this
 * activity uses it.
 */
private const val REQUEST_SETTINGS = 1234

class FullscreenActivity : AppCompatActivity(), PermissionsFragment.OnDataPass {

    /**
     * Created on the first resume and kept; it is registered in every onResume and unregistered in
     * every onPause, so scripts are injected only while the activity is in the foreground.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    /** The page's bridge; requests that come back from the permission flow run through it too. */
    private val jsBridge by lazy { JSBridge(this) }
    /**
     * Assigned in onCreate from the view binding before anything else reads it; other classes can
     * read it but only this class can assign it.
     */
    lateinit var mainWebView: WebView
        private set
    /**
     * Comes from the launching intent's extra, or is empty; a non-empty value is sent to the page
     * as the root_paras URL parameter.
     */
    private lateinit var deepLinkParams: String

    override fun onResume() {
        super.onResume()

        if (broadcastReceiver == null) {
            broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val js = intent?.getStringExtra("js_script")
                    // Broadcasts without a js_script string extra are ignored.
                    if (js != null) {
                        JSBridge.injectScript(js, mainWebView)
                    }
                }
            }
        }
        // Only this app may send scripts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, IntentFilter("inject_js"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Before Android 13 there is no not-exported flag, so senders are limited by requiring
            // the package-scoped INJECT_JS permission instead.
            registerReceiver(broadcastReceiver, IntentFilter("inject_js"), "$packageName.permission.INJECT_JS", null)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; because the receiver object is kept, the next
        // resume registers the same instance again.
        unregisterReceiver(broadcastReceiver)
    }

    override fun onDataPass(data: String) {
        // The tag joins the class name with the enclosing method's name, read from an anonymous
        // object's class, giving for example "FullscreenActivity::onDataPass".
        Log.d(TAG + "::" + object{}.javaClass.enclosingMethod?.name, "passing " + data + " to JSBridge()")

        // The JSON from the permissions flow goes to the same lazily created bridge that the page
        // talks to.
        jsBridge.receiveJsonString(data)
    }

    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread.
     * All runnables post here, so hide and show can cancel each other's pending step with
     * removeCallbacks.
     */
    private val hideHandler = Handler(Looper.myLooper()!!)

    @Suppress("InlinedApi")
    private val hidePart2Runnable = Runnable {
        // Delayed removal of status and navigation bar

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Below Android 11 this step does nothing, so the system bars stay as they are on
            // those devices.
            mainWebView.windowInsetsController?.hide(
                WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
            )
        }
    }

    private val showPart2Runnable = Runnable {
        // Delayed display of UI elements

        supportActionBar?.show()
        // This is the second step of show(), and it runs UI_ANIMATION_DELAY ms after the system
        // bars are asked to reappear.
        fullscreenContentControls.visibility = View.VISIBLE
    }
    /**
     * True while the action bar and controls are showing. toggle calls hide when it is true, hide
     * sets it to false, and show sets it back to true.
     */
    private var isFullscreen: Boolean = false

    lateinit private var fullscreenContentControls: LinearLayout

    /**
     * A single instance, so delayedHide can cancel an earlier pending hide before posting a new
     * one.
     */
    private val hideRunnable = Runnable { hide() }

    private lateinit var binding: ActivityFullscreenBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var logTag = TAG + "::" + object{}.javaClass.enclosingMethod?.name

        // Both branches assign the lateinit field, so it is always set before startSkyViewer reads
        // it.
        if (intent.hasExtra("deep_link_params")) {
            deepLinkParams = intent.getStringExtra("deep_link_params")!!

            Log.d(logTag, "deep link url params: " + deepLinkParams)

        } else {
            deepLinkParams = ""
        }

        binding = ActivityFullscreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Starts in the showing state, so the delayed hide from onPostCreate and the first tap
        // both lead to hide().
        isFullscreen = true

        mainWebView = binding.mainWebView
        mainWebView.setOnClickListener {
            toggle()
        }

        fullscreenContentControls = binding.fullscreenContentControls

        val skySettings = loadSettings()
        // With an empty key, the settings screen opens first and the viewer starts later from
        // onActivityResult; otherwise the viewer starts at once.
        if (skySettings.lic == "") {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivityForResult(
                intent,
                REQUEST_SETTINGS
            )
        } else {
            startSkyViewer(skySettings)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var logTag = TAG + "::" + object{}.javaClass.enclosingMethod?.name

        if (REQUEST_SETTINGS == requestCode) {
            // The when only chooses what to log. Every result code, including cancel, still goes
            // on to reload settings and start the viewer.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Log.d(logTag, "SettingsActivity callback OK")
                }
                Activity.RESULT_CANCELED -> {
                    Log.d(logTag, "SettingsActivity callback CANCELED")
                }
                Activity.RESULT_FIRST_USER -> {
                    Log.d(logTag, "SettingsActivity callback FIRST_USER")
                }
                else -> {
                    Log.e(
                        logTag,
                        "SettingsActivity callback resultCode: " + resultCode + ", requestCode: " + requestCode + ", data: " + data
                    )
                }
            }

            // Settings are read again because the settings screen may have stored a new key.
            loadSettings().let { startSkyViewer(it) }
        }
    }

    private fun loadSettings(): SkySettings {
        var logTag = TAG + "::" + object{}.javaClass.enclosingMethod?.name

        // Starts from language "de" and an empty key; the chained setters at the end fill in
        // language, key and server.
        val skySettings = SkySettings("de", "")

        var licKey = getString(R.string.empty_string)
        var licSrv = ""

        // Key precedence: a non-empty fixed key from resources, used when use_lic_key_fixed is
        // true, wins. Otherwise the trimmed license_key preference is used, and failing that the
        // empty-string resource.
        if (resources.getBoolean(R.bool.use_lic_key_fixed)) {
            val fixedLicKey = resources.getString(R.string.lic_key_fixed)
            if (fixedLicKey != "") {
                licKey = fixedLicKey
            }
        }

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // The language is whatever getDefaultLang returns; preferences are not read for it.
        val lang = skySettings.getDefaultLang()
        if (licKey == resources.getString(R.string.empty_string)) {
            licKey = if (sharedPreferences.contains("license_key")) {
                sharedPreferences.getString("license_key", getString(R.string.empty_string))?.trim()!!
            } else {
                getString(R.string.empty_string)
            }
        }
        // The server URL always comes from resources, whichever source supplied the key.
        licSrv = resources.getString(R.string.lic_srv_base_url)

        // Only whether a key is set is logged, never the key itself.
        Log.d(logTag, "lang: '" + lang + "', licKey set: " + licKey.isNotEmpty() + ", licSrv: '" + licSrv + "'")

        return skySettings.setLang(lang)
            .setLic(licKey)
            .setLicSrv(licSrv)
    }

    private fun startSkyViewer(skySettings: SkySettings) {
        val logTag = TAG + object{}.javaClass.enclosingMethod?.name

        val thread = Thread {
            // The try covers only the license fetch; an exception there is logged and nothing is
            // loaded. The runOnUiThread block runs later on the main thread, outside this try.
            try {

                // Server and fixed key are applied again from resources, overriding what was
                // passed in. Here the fixed key is applied even when empty, unlike in
                // loadSettings.
                skySettings.setLicSrv(resources.getString(R.string.lic_srv_base_url))
                if (resources.getBoolean(R.bool.use_lic_key_fixed)) {
                    skySettings.setLic(resources.getString(R.string.lic_key_fixed))
                }

                // get the App URL
                val license = LicenseUtils.getLicense(skySettings.licSrv, skySettings.lic, skySettings.lang)

                runOnUiThread {
                    val urlParams: MutableMap<String, String?> = HashMap()

                    val module = license.getData("license.module")
                    // trim { it <= ' ' } strips spaces and control characters at both ends, so a
                    // value of "  " counts as blank and the parameter is left out.
                    if (!module.isNullOrEmpty() && module.trim { it <= ' ' }.isNotEmpty()) {
                        urlParams.put("module", module)
                    }

                    val develop = license.getData("license.develop")
                    if (!develop.isNullOrEmpty() && develop.trim { it <= ' ' }.isNotEmpty()) {
                        urlParams.put("develop", develop)
                    }
                    urlParams.put("ie10", "false")
                    // These entries are added even when getData yields null; how null values
                    // appear in the query depends on Utils.buildHttpQuery.
                    urlParams.put("version", license.getData("license.frontend_version"))
                    urlParams.put("l", license.getData("license.language"))
                    urlParams.put("game", license.getData("license.game"))

                    // A token is sent only when the license's token equals this exact placeholder.
                    // It is then "android-" followed by the device's Settings.Secure.ANDROID_ID;
                    // otherwise no token parameter is added.
                    if (license.getData("license.token") == "{root:uuid}") {
                        urlParams.put(
                            "token",
                            "android-" + Settings.Secure.getString(
                                contentResolver,
                                Settings.Secure.ANDROID_ID
                            )
                        )
                    }

                    urlParams.put("offline", license.getData("license.offline"))
                    urlParams.put(
                        "is_native_webview",
                        license.getData("license.is_native_webview")
                    )

                    Log.d(logTag, "URL param from deep link: " + deepLinkParams)
                    if (deepLinkParams != "") {
                        urlParams.put("root_paras", deepLinkParams)
                    }

                    // "index.php" is appended directly to the base, so a base ending in "/app/"
                    // gives "/app/index.php" followed by the query string. The result is stored on
                    // the license and loaded below.
                    license.licAppUrl = license.getData("license.base") + "index.php" + Utils.buildHttpQuery(urlParams)
                    Log.d(logTag, "App URL is: " + license.licAppUrl);

                    // create main WebView
                    initWebView()

                    handlePullToRefresh()

                    // Start the App in the WebView
                    loadUrl(license.licAppUrl)
                }

            } catch (e: Exception) {
                Log.e(logTag, e.toString())
            }
        }
        thread.start()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back steps through the WebView's history first; only when there is no history does the
        // default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && mainWebView.canGoBack()) {
            mainWebView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        val logTag = TAG + object{}.javaClass?.enclosingMethod?.name

        // Javascript allowed
        mainWebView.settings?.javaScriptEnabled = true

        // Add the bridge between JS and Android
        mainWebView.addJavascriptInterface(jsBridge, "JSBridge")

        // Scale and show app in fullscreen mode
        mainWebView.settings?.loadWithOverviewMode = true
        // Together with loadWithOverviewMode, this makes the page use a wide viewport and zoom out
        // to fit the screen width.
        mainWebView.settings?.useWideViewPort = true

        // Save App Cache
        mainWebView.settings?.domStorageEnabled = true
        mainWebView.settings?.setAppCachePath(applicationContext.cacheDir.absolutePath);
        mainWebView.settings?.setAppCacheEnabled(true);
        mainWebView.settings?.allowFileAccess = true;
        mainWebView.settings?.databaseEnabled = true;

        // Autoplay on/off
        mainWebView.settings?.mediaPlaybackRequiresUserGesture = false

        // Geo Location
        mainWebView.settings?.setGeolocationEnabled(true)

        mainWebView.webChromeClient = object : WebChromeClient() {
            // Forward JavaScript console output to the log
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d(logTag, consoleMessage.message())
                // Returning super's result keeps the default console handling after logging.
                return super.onConsoleMessage(consoleMessage)
            }
        }

        // With an empty WebViewClient, pages the app navigates to open inside this WebView rather
        // than in an external browser.
        mainWebView.webViewClient = object : WebViewClient() {}
    }

    /**
     * Load the url into the webview.
     */
    private fun loadUrl(pageUrl: String) {
        // initWebView must already have configured the WebView; startSkyViewer calls the two in
        // that order.
        this.mainWebView.loadUrl(pageUrl)
    }

    private fun handlePullToRefresh() {
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(100)
    }

    private fun toggle() {
        if (isFullscreen) {
            hide()
        } else {
            show()
        }
    }

    private fun hide() {
        // Hide UI first
        supportActionBar?.hide()
        // GONE also removes the controls from layout, so the WebView can take their space.
        fullscreenContentControls.visibility = View.GONE
        isFullscreen = false

        // Schedule a runnable to remove the status and navigation bar after a delay
        hideHandler.removeCallbacks(showPart2Runnable)
        // Cancels a pending show step, so a quick show-then-hide cannot bring the controls back
        // after they were hidden.
        hideHandler.postDelayed(hidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    private fun show() {
        // Show the system bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mainWebView.windowInsetsController?.show(
                WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
            )
        }
        isFullscreen = true

        // Schedule a runnable to display UI elements after a delay
        hideHandler.removeCallbacks(hidePart2Runnable)
        // Cancels a pending hide step, so the system bars hidden by it do not vanish again after
        // being shown.
        hideHandler.postDelayed(showPart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        // Only the latest delay counts; an earlier scheduled hide is dropped.
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, delayMillis.toLong())
    }

    companion object {
        private const val AUTO_HIDE = true

        private const val AUTO_HIDE_DELAY_MILLIS = 3000

        /**
         * Some older devices needs a small delay between UI widget updates
         * and a change of the status and navigation bar.
         */
        private const val UI_ANIMATION_DELAY = 300

        /**
         * Prefix for every log tag in this class.
         */
        val TAG = FullscreenActivity::class.simpleName
    }
}
