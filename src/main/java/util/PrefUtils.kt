/*
 * Gives the package's default SharedPreferences, where pref_language and the per-app list are
 * kept.
 */
package util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object PrefUtils {
    fun defaultPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
}
