package com.cyvera.skyviewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

class SpashScreenActivity : AppCompatActivity() {
    /**
     * Bound to the main looper, so the delayed hand-off runs on the UI thread and can be cancelled
     * in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spash_screen)

        val action: String?
        val data: Uri?
        action = intent?.action
        data = intent?.data
        Log.d("deep link", "action: $action | data: $data")

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        handler.postDelayed({
            if (data != null) {
                val dataStr = data.toString()
                val dataParamsStr = dataStr.replace(Regex("^geodetectives://"), "")
                Log.d("deep link", "params string: $dataParamsStr")

                var mainIntent: Intent = Intent(this, FullscreenActivity::class.java)
                mainIntent.putExtra("deep_link_params", dataParamsStr)
                startActivity(mainIntent)
            } else {
                startActivity(Intent(this, FullscreenActivity::class.java))
            }

            // Finishing removes the splash from the back stack, so Back does not return to it.
            finish()
        }, 3000) // 3000 is the delay time in milliseconds
    }

    override fun onDestroy() {
        super.onDestroy()
        // A splash that is recreated, for example on rotation, must not hand off a second time.
        handler.removeCallbacksAndMessages(null)
    }
}
