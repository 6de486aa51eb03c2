/*
 * Hosts SettingsFragment under a back button, padded by the system bar insets.
 */
package com.beltano.carcast.settings

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.beltano.carcast.R
import com.beltano.carcast.ui.useDarkSystemBars

/**
 * The settings screen is only a frame. SettingsFragment, placed into settings_container, does the
 * preference work.
 */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        useDarkSystemBars()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Only top and bottom take the system bar insets. The listener returns the insets
        // unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.settings_root)) { v, i ->
            val bars = i.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(top = bars.top, bottom = bars.bottom)
            i
        }
        findViewById<View>(R.id.settings_back).setOnClickListener { finish() }
        // Only on a fresh start. After recreation the fragment manager restores the existing
        // fragment, and replacing it again would discard its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.settings_container, SettingsFragment()).commit()
        }
    }
}
