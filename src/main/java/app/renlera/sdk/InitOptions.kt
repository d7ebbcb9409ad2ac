/*
 * Two flags, both off by default; isDebugMode only returns debugMode.
 */
package app.renlera.sdk

import androidx.annotation.Keep

/**
 * Options given to [Renlera.initSdk].
 */
@Keep
class InitOptions {
    var debugMode = false
    var disableMirror = false

    fun isDebugMode(): Boolean = debugMode
}
