/*
 * Connects the host's WebView to device features. Camera and microphone requests are granted only
 * when the page's origin matches the host's SDK origin, and any missing runtime permissions are
 * requested from the first activity in the SDK's activity set. File chooser requests are handed to
 * RenleraFilePickerActivity through a shared static callback slot. Console output is suppressed
 * unless the host is in debug mode.
 */
package app.bridge

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.app.ActivityCompat

import app.renlera.sdk.Renlera
import app.renlera.sdk.RenleraFilePickerActivity

internal class WebViewChromeClient(private val host: OverlayWebView) : WebChromeClient() {

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only the frame page's own origin gets the camera and microphone; any other page is denied.
        val origin = request.origin
        // The authority includes any port, so a page on the same host with a different port does
        // not match.
        if ("${origin.scheme}://${origin.authority}" != host.sdkOrigin) {
            request.deny()
            return
        }
        val needed = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)
        // With no activity, the runtime check is skipped, but the request is still granted below.
        val activity: Activity? = Renlera.activitySet.firstOrNull()
        if (activity != null) {
            needed.forEach {
                if (ActivityCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, needed, 1)
                }
            }
        }
        // The request is granted right away, without waiting for the user's answer to the runtime
        // permission prompt.
        request.grant(request.resources)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        callback: ValueCallback<Array<Uri>>?,
        params: FileChooserParams?
    ): Boolean {
        // Returning false tells the WebView that this client did not handle the chooser.
        val activity: Activity = Renlera.activitySet.firstOrNull() ?: return false
        if (callback != null && params != null) {
            // Cancel any chooser that is still waiting for a result
            RenleraFilePickerActivity.pendingCallback?.onReceiveValue(null)
            // The picker activity reads this shared slot to deliver the chosen URIs, so only one
            // chooser can be pending at a time.
            RenleraFilePickerActivity.pendingCallback = callback
            try {
                val intent = params.createIntent()
                val i = Intent(activity, RenleraFilePickerActivity::class.java)
                // The WebView's own chooser intent goes to the picker activity under this key.
                i.putExtra("renlera_file_chooser_intent", intent)
                activity.startActivity(i)
                return true
            } catch (e: Exception) {
                Logger.logError(tag = "FilePicker", message = "error while launching file picker", e = e)
                RenleraFilePickerActivity.pendingCallback = null
                // The request is answered here, so the WebView must not handle it as well.
                callback.onReceiveValue(null)
                return true
            }
        }
        return false
    }

    /**
     * True marks the message as handled, so it is dropped outside debug mode. False lets the
     * WebView log it.
     */
    override fun onConsoleMessage(cm: ConsoleMessage): Boolean = !host.debugMode
}
