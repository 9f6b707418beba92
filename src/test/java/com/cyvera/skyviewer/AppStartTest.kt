/*
 * Drives start-up under Robolectric. The splash screen hands over to FullscreenActivity after
 * three seconds, and a deep link's query reaches it as an extra. A first start routes through
 * SettingsActivity for the licence key, and a stored key goes to the local licence server, whose
 * refusal leaves the WebView empty. The licence check runs off the main thread, so its outcome is
 * read from the log through awaitLog.
 */
package com.cyvera.skyviewer

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import androidx.preference.EditTextPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.LicenseServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Waits for the licence check, which runs on a thread of its own, to log under [tag]. */
    private fun awaitLog(tag: String): String {
        // Polls up to 100 times, 50 ms apart, so it gives up after about five seconds of real
        // time.
        repeat(100) {
            // The newest message under the tag wins; return leaves awaitLog from inside the
            // lambda.
            ShadowLog.getLogsForTag(tag).lastOrNull()?.let { return it.msg }
            Thread.sleep(50)
        }
        throw AssertionError("nothing logged under $tag")
    }

    @Test
    fun splashOpensFullscreenActivityAfterThreeSeconds() {
        val splash = Robolectric.buildActivity(SpashScreenActivity::class.java).setup().get()
        // 2900 ms of looper time is not yet enough; the extra 100 ms reaches the three-second
        // mark.
        shadowOf(splash.mainLooper).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(splash.mainLooper).idleFor(Duration.ofMillis(100))
        assertEquals(FullscreenActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun deepLinkReachesFullscreenActivity() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("geodetectives://quest=7&team=2"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolves through the manifest's intent filters, showing that the link opens the splash
        // screen.
        val splashClass = app.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        assertEquals(SpashScreenActivity::class.java.name, splashClass)

        val splash = Robolectric.buildActivity(SpashScreenActivity::class.java, link).setup().get()
        shadowOf(splash.mainLooper).idleFor(Duration.ofSeconds(3))
        val main = shadowOf(splash).nextStartedActivity
        // The extra holds what follows the scheme and its two slashes.
        assertEquals("quest=7&team=2", main.getStringExtra("deep_link_params"))
        Robolectric.buildActivity(FullscreenActivity::class.java, main).setup()
        assertEquals("deep link url params: quest=7&team=2", awaitLog("FullscreenActivity::onCreate"))
    }

    @Test
    fun firstStartAsksForTheLicenseKeyAndChecksIt() {
        val main = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()
        // With no key stored, FullscreenActivity starts SettingsActivity for result.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, request.intent.component?.className)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as SettingsFragment
        fragment.findPreference<EditTextPreference>("license_key")!!.text = " ab12 "
        // The preference is stored as typed, with spaces and case unchanged.
        assertEquals(" ab12 ", PreferenceManager.getDefaultSharedPreferences(app).getString("license_key", null))
        settings.finish()
        // Handing back SettingsActivity's result makes FullscreenActivity read the key again; the
        // logged URL carries it trimmed and upper-cased, with lang=de.
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)

        assertEquals(
            "license server url = http://localhost:8089/index.php?action=check_license&platform=android&license=AB12&lang=de",
            awaitLog("LicenseData::getLicense")
        )
    }

    @Test
    fun storedKeyIsRefusedByTheLicenseServerAndNothingLoads() {
        val server = LicenseServer.start(app.getString(R.string.lic_srv_base_url))
        try {
            // commit() writes synchronously, so the key is there before FullscreenActivity is
            // created.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("license_key", "ab12").commit()
            val main = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()
            // A stored key means no settings screen is started.
            assertNull(shadowOf(main).nextStartedActivity)
            assertTrue(awaitLog("LicenseData::getLicense").contains("license=AB12"))
            // the server answered, but with a refusal and no licence
            assertTrue(awaitLog("FullscreenActivitystartSkyViewer").startsWith("org.json.JSONException"))
            // Runs whatever the licence thread posted to the main thread before checking that no
            // URL was loaded.
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(shadowOf(main.mainWebView).lastLoadedUrl)
        } finally {
            server.stop(0)
        }
    }
}
