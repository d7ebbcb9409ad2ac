package app.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * Exposed to the page's JavaScript; forwards each posted message to the host on the main thread.
 */
internal class JsBridge(private val host: OverlayWebView) {

    @JavascriptInterface
    fun postMessage(message: String) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post { host.handleMessage(message) }
    }
}
