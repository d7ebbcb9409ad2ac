package app.bridge

import android.content.Context
import android.content.res.Configuration

/**
 * The platform named in the frame URL, from the context's UI mode type.
 */
object PlatformInfo {
    fun platform(context: Context): String? {
        return when (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) {
            Configuration.UI_MODE_TYPE_TELEVISION -> "tv"
            Configuration.UI_MODE_TYPE_WATCH -> "watch"
            Configuration.UI_MODE_TYPE_CAR -> "car"
            else -> null
        }
    }
}
