/*
 * Applies one dark system bar style for activities, as an extension any ComponentActivity can
 * call.
 */
package com.beltano.carcast.ui

import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge

/**
 * Draws the window edge-to-edge with dark, transparent status and navigation bar styles
 * (light icons).
 */
fun ComponentActivity.useDarkSystemBars() {
  // Both bars get the same transparent dark style.
  enableEdgeToEdge(
      statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
      navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
  )
}
