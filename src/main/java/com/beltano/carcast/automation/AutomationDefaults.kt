/*
 * Writes a fixed set of automation preferences the first time it runs. A marker key makes every
 * later call return false without touching any setting.
 */
package com.beltano.carcast.automation

import android.content.Context
import androidx.core.content.edit
import androidx.preference.PreferenceManager

object AutomationDefaults {
    private const val KEY_APPLIED = "automation_defaults_applied"

    /** 자동화 기본값은 1회만 적용해 이후 사용자가 바꾼 설정을 보존한다. */
    fun applyOnce(context: Context): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (preferences.getBoolean(KEY_APPLIED, false)) return false
        // The marker and the defaults go in one edit, so the defaults are never stored without the
        // marker.
        preferences.edit {
            putBoolean(KEY_APPLIED, true)
            putBoolean("standby", true)
            putBoolean("start_on_power", true)
            putBoolean("auto_hotspot", true)
            putBoolean("hotspot_off_on_stop", true)
            putBoolean("auto_music", true)
        }
        return true
    }
}
