// Stand-in for the phone's launcher, with Robolectric as the host: it starts the app as Android
// would, follows the activities the app starts and prints the app's log and which screen shows,
// saving a PNG of each screen under target/. Run by the README's start command:
//   mvn test -Dtest=Launcher [-Dlicense=KEY] [-Ddeeplink=geodetectives://...]
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import com.cyvera.skyviewer.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        ShadowLog.stream = System.out
        val server = LicenseServer.start(app.getString(R.string.lic_srv_base_url))
        try {
            val link = System.getProperty("deeplink")
            // With no deeplink property, the app's launch intent is used, as a home-screen tap
            // sends; with one, the VIEW intent is pinned to this app's package, whereas Android
            // would resolve the link across every installed app.
            val intent = if (link == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
                else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
            val splash = show(intent)
            // Waits three seconds of looper time, not wall-clock time, so the splash delay passes
            // at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

            val main = show(shadowOf(splash).nextStartedActivity)
            val forResult = shadowOf(main).nextStartedActivityForResult
            if (forResult != null) {
                val settings = show(forResult.intent) as AppCompatActivity
                val key = System.getProperty("license") ?: return
                val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
                fragment.findPreference<EditTextPreference>("license_key")!!.text = key
                settings.finish()
                shadowOf(main).receiveResult(forResult.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
            }
            // the licence check runs on a thread of its own
            repeat(30) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
            val url = shadowOf(main.findViewById<WebView>(R.id.main_web_view)).lastLoadedUrl
            println("Screen: ${main.javaClass.simpleName}, WebView loaded: $url")
            save(main)
        } finally {
            server.stop(0)
        }
    }

    /** Starts the activity that Android resolves for the intent. */
    private fun show(intent: Intent): Activity {
        val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        println("Screen: ${activity.javaClass.simpleName} (${activity.title})")
        save(activity)
        return activity
    }

    private fun save(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen-${activity.javaClass.simpleName}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: $file")
    }
}
