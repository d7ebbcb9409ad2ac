/*
 * Builds the example activity through its full start and reads the FramePage shadow of the SDK's
 * WebView. It then clicks the feedback button and prints each command the page received.
 */
package app.renlera.example

import android.os.Looper
import app.renlera.sdk.Renlera
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.FramePage

/** Runs the example under Robolectric, with the frame page's stand-in, and prints what happened. */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // Runs the main-looper tasks queued during setup before the page is read.
        shadowOf(Looper.getMainLooper()).idle()
        val page = Shadow.extract<FramePage>(Renlera.webView!!)
        println("frame URL: ${page.lastLoadedUrl}")
        activity.button.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        page.commands.forEach { println("frame received: ${it.name} ${it.args}") }
    }
}
