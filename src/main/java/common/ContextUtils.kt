package common

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object ContextUtils {
    /**
     * A context whose resources resolve in the given locale.
     */
    fun wrapContext(context: Context, locale: Locale): Context {
        // The configuration is copied, so the context's own configuration stays unchanged.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
