/*
 * Stand-in for the apps installed on the phone, which Robolectric's package manager lacks. It
 * installs each "package:Label" of a comma-separated list as a launcher app, as a phone has them:
 * the package with its label, one MAIN/LAUNCHER activity and an icon, a plain disc in a colour of
 * its own, so AppCatalog lists it, finds its launch component and draws its icon.
 */
package com.beltano.carcast.stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import org.robolectric.Shadows.shadowOf

object StandInApps {
    fun install(context: Context, apps: String) {
        val packages = shadowOf(context.packageManager)
        for (app in apps.split(',').map(String::trim).filter(String::isNotEmpty)) {
            val name = app.substringBefore(':')
            val info = ApplicationInfo().apply {
                packageName = name
                nonLocalizedLabel = app.substringAfter(':', name)
            }
            packages.installPackage(PackageInfo().apply { packageName = name; applicationInfo = info })
            val launcher = ComponentName(name, "$name.MainActivity")
            packages.addActivityIfNotPresent(launcher).applicationInfo = info
            packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            val hue = Math.floorMod(name.hashCode(), 360).toFloat()
            packages.setApplicationIcon(name, ShapeDrawable(OvalShape()).apply { paint.color = Color.HSVToColor(floatArrayOf(hue, 0.7f, 0.8f)) })
        }
    }
}
