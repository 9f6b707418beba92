/*
 * Sets SettingsFragment into the settings container and always reports RESULT_OK, so the activity
 * that opened it for result gets OK however the user leaves.
 */
package com.cyvera.skyviewer

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cyvera.skyviewer.databinding.SettingsActivityBinding

/**
 * Hosts SettingsFragment, where the user enters the license key. FullscreenActivity opens it for
 * result and loads the settings again when the user leaves it.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = SettingsActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Only on first creation: after recreation the fragment manager restores the fragment, and
        // another replace would swap it for a fresh one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        }
        setResult(RESULT_OK)
    }
}
