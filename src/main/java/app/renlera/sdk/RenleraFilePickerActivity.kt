package app.renlera.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * Runs the page's file chooser intent for a result and hands the picked URIs, or null on cancel,
 * to the page's callback.
 */
class RenleraFilePickerActivity : Activity() {
    companion object {
        var pendingCallback: ValueCallback<Array<Uri>>? = null
        private const val REQUEST_CODE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity is already waiting for the chooser's result.
        if (savedInstanceState == null) {
            @Suppress("DEPRECATION")
            val chooser = intent.getParcelableExtra<Intent>("renlera_file_chooser_intent")
            startActivityForResult(chooser, REQUEST_CODE)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pendingCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        pendingCallback = null
        finish()
    }
}
