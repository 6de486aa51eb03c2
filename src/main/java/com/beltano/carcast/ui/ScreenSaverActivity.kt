/*
 * Covers the display with a dimmed, always-on screen for a cast session, closing on a tap or when
 * the shared CastState status says the session is no longer running. onCreate does everything:
 * window flags, then the layout, then two coroutines in lifecycleScope, one to hide the hint and
 * one to watch the status.
 */
package com.beltano.carcast.ui

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.beltano.carcast.R
import com.beltano.carcast.service.CastState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A full-screen screen saver shown while casting. It keeps the screen on at minimum
 * brightness and is shown even over the lock screen.
 *
 * Tap to dismiss. It finishes on its own once the session stops.
 */
class ScreenSaverActivity : AppCompatActivity() {

  private companion object {
    /** Duration in ms after which the hint is hidden. */
    const val HINT_MS = 4000L
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Render even over the keyguard so it fully covers the lock screen.
    setShowWhenLocked(true)
    // Wakes the display when this activity comes to the front.
    setTurnScreenOn(true)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Minimum brightness.
    window.attributes =
        window.attributes.apply { screenBrightness = 0f }
    // Inflated before the findViewById calls, which look up views from this layout.
    setContentView(R.layout.activity_screen_saver)

    // Hint that is hidden after HINT_MS.
    val hint = findViewById<View>(R.id.saver_hint)

    findViewById<View>(R.id.saver_root).setOnClickListener {
      // Dismiss the overlay.
      finish()
    }

    lifecycleScope.launch {
      // lifecycleScope cancels this wait if the activity is destroyed first.
      delay(HINT_MS)
      // INVISIBLE keeps the hint's layout space.
      hint.visibility = View.INVISIBLE
    }

    // If the session ends while we're covering the screen, get out of the way.
    lifecycleScope.launch {
      // Collection stops when the activity leaves STARTED and restarts on return.
      repeatOnLifecycle(Lifecycle.State.STARTED) {
        CastState.status.collect { if (!it.running) finish() }
      }
    }
  }
}
