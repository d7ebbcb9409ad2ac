/*
 * Stand-in for the system WebView's file chooser statics, which Robolectric's WebView lacks
 * (WebChromeClient.FileChooserParams.parseResult throws there). A Robolectric shadow that reads the
 * picked URIs out of the chooser's result as the system WebView does: none on cancel, else the
 * result's data URI or its clip items.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class FileChooserResult {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            data.data?.let { return arrayOf(it) }
            val clip = data.clipData ?: return null
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}
