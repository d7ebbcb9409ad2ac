/*
 * Routes navigation in the overlay web view and recovers it when its renderer dies. Both
 * shouldOverrideUrlLoading overloads end in handleUrl, which lets only webview.html pages on
 * renlera.app hosts or localhost load in place. A lost renderer tears the view down before
 * onRecover runs, and each finished page load resets the mirror once the SDK is loaded.
 */
package app.bridge

import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.renlera.sdk.Renlera

class FrameWebViewClient(private val webView: OverlayWebView): WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        return handleUrl(uri)
    }

    /**
     * Returns what handleUrl decides: false keeps the request in this WebView, and true means it
     * was handled elsewhere.
     */
    @Suppress("DEPRECATION")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        return handleUrl(uri)
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // The true return below applies to any view and keeps the platform from killing the app
        // process.
        if (view == webView) {
            Logger.logError("Core", "Acme frame renderer gone")
            webView.setInspect(false)
            webView.mirror?.stop()
            // Inspection, mirror and hitbox are cleared and the view is detached from its parent
            // before onRecover runs.
            webView.removeHitbox(null)
            (webView.parent as? ViewGroup)?.apply {
                removeView(webView)
            }
            webView.onRecover()
        }
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        if (webView.sdkLoaded) {
            // Posted so the reset runs on the main thread after this callback returns.
            Handler(Looper.getMainLooper()).post {
                restartMirror(webView)
            }
        }
    }

    fun handleUrl(uri: Uri): Boolean {
        val host = uri.host?.lowercase()
        // Matches the exact host or any subdomain; a suffix check alone would accept hosts like
        // "evilrenlera.app".
        val isRenlera = host != null && (host == "renlera.app" || host.endsWith(".renlera.app"))
        val isLocalhost = host == "localhost"

        // Example: a localhost page whose path contains webview.html returns false. Any other
        // host, or a path without it, is sent as ACTION_VIEW and returns true, even when no
        // activity is registered.
        return if ((isRenlera || isLocalhost) && (uri.path?.contains("webview.html") ?: false)) {
            // Load the page in WebView
            false
        } else {
            // Launch the default url handler
            val activity = Renlera.activitySet.firstOrNull()
            activity?.startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        }
    }

    companion object {
        /**
         * Restart Mirror after the page has been reloaded
         */

        private fun restartMirror(webView: OverlayWebView) {
            // Stops the mirror and clears its mode; failures are logged instead of thrown.
            try {
                webView.mirror?.stop()
                webView.mirror?.setMode(null)
            } catch (e: Exception) {
                Logger.logError("Core", "error while restarting mirror after reload", e)
            }
        }
    }
}
