package util

import android.content.Context
import java.util.Locale

object LocaleProvider {
    /**
     * The language stored under "pref_language"; none or "auto" keeps the system's locale.
     */
    fun get(context: Context): Locale {
        val language = PrefUtils.defaultPrefs(context).getString("pref_language", "auto")
        // An empty string is treated like "auto"; any other value is read as a language tag such
        // as "fa".
        return if (language.isNullOrEmpty() || language == "auto") Locale.getDefault() else Locale.forLanguageTag(language)
    }
}
