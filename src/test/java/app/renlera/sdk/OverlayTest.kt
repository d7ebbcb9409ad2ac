/*
 * Checks how the overlay WebView sits in the app: which window it attaches to and how insets
 * become margins, which URLs stay in it, and how it recovers when its render process dies. It also
 * covers how page permission requests are handled and how file picking runs through a separate
 * activity. TestHost.start supplies a first host activity with the SDK started, and barInsets
 * gives fixed system bars for the margin checks.
 */
package app.renlera.sdk

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    /** System bars of 24 px at the top and 48 px at the bottom. */
    private fun barInsets() =
        WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()

    @Test
    fun overlayFollowsTheTopActivityAndGivenWindowWithInsetMargins() {
        val first = TestHost.start().get()
        val overlay = Renlera.webView!!
        val second = Robolectric.buildActivity(PlainActivity::class.java).setup()
        // The overlay moves to the decor view of the activity that came up last.
        assertSame(second.get().window.decorView, overlay.parent)
        ViewCompat.dispatchApplyWindowInsets(overlay, barInsets())
        val params = overlay.layoutParams as FrameLayout.LayoutParams
        assertEquals(24, params.topMargin)
        // System bar insets become top and bottom margins, here 24 px and 48 px.
        assertEquals(48, params.bottomMargin)

        second.pause().stop().destroy()
        // Destroying that activity detaches the overlay and leaves it detached.
        assertNull(overlay.parent)
        val dialog = Dialog(first).apply { show() }
        // attachToWindow places the overlay on a given window, such as a dialog's.
        Renlera.attachToWindow(dialog.window)
        assertSame(dialog.window!!.decorView, overlay.parent)
    }

    @Test
    fun onlyTheFramePageStaysInTheWebView() {
        val activity = TestHost.start().get()
        val client = TestHost.page().webViewClient
        val view = Renlera.webView!!
        @Suppress("DEPRECATION")
        for (url in listOf("https://t.renlera.app/webview.html?x=1", "https://renlera.app/webview.html", "http://localhost:8080/webview.html")) {
            // The webview.html page stays in the WebView on the SDK hosts and on localhost.
            assertFalse(url, client.shouldOverrideUrlLoading(view, url))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        @Suppress("DEPRECATION")
        for (url in listOf("https://evilrenlera.app/webview.html", "https://t.renlera.app/help", "https://example.com/")) {
            // Any other URL goes out as an ACTION_VIEW intent, including a look-alike host that
            // only ends in the same name and another path on the same host.
            assertTrue(url, client.shouldOverrideUrlLoading(view, url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(url), started.data)
        }
    }

    @Test
    fun renderProcessGoneRecoversTheOverlayOnTheStoredChannel() {
        val activity = TestHost.start().get()
        val old = Renlera.webView!!
        val oldPage = TestHost.page()
        TestHost.pauseFrames()
        TestHost.frame("""{"type":"webview.mirror.start","mode":"outline"}""")
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // A crash report for some other WebView is claimed but leaves the overlay as it is.
        assertTrue(TestHost.page().webViewClient.onRenderProcessGone(WebView(activity), detail))
        assertSame(old, Renlera.webView)

        assertTrue(TestHost.page().webViewClient.onRenderProcessGone(old, detail))
        // Recovery runs over a few frames: the old page is hidden by script, the old view is
        // detached, and a fresh overlay is attached to the same decor view.
        TestHost.frames(5)
        assertTrue(oldPage.scripts.last().contains("el.style.display='none'"))
        assertNull(old.parent)
        val fresh = Renlera.webView!!
        assertNotSame(old, fresh)
        assertSame(activity.window.decorView, fresh.parent)
        val init = TestHost.page().commands.single { it.name == "init" }.args
        assertEquals("chan-1", init.getString(0))
        // The fresh overlay boots with the channel and visitor id stored from the first start.
        assertEquals("visitor-1", init.getJSONObject(1).getJSONObject("identity").getString("id"))

        // Insets that still reach the old overlay set its own margins, not the fresh one's.
        ViewCompat.dispatchApplyWindowInsets(old, barInsets())
        assertEquals(24, (old.layoutParams as FrameLayout.LayoutParams).topMargin)
        assertEquals(0, (fresh.layoutParams as FrameLayout.LayoutParams).topMargin)
    }

    @Test
    fun permissionRequestAsksActivityForMissingPermissionsAndGrants() {
        val activity = TestHost.start().get()
        var granted: Array<String>? = null
        var denied = 0
        fun requestFrom(origin: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied++ }
        }
        // With camera granted up front, only the microphone permission is still missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        TestHost.page().webChromeClient.onPermissionRequest(requestFrom("https://example.com/"))
        assertNull(granted)
        // A request from a foreign origin is denied.
        assertEquals(1, denied)
        val request = requestFrom("https://t.renlera.app/")
        TestHost.page().webChromeClient.onPermissionRequest(request)
        // From the SDK host every requested resource is granted at once, while the activity is
        // asked, with request code 1, for what is still missing.
        assertArrayEquals(request.resources, granted)
        assertEquals(1, denied)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
    }

    @Test
    fun fileChooserRunsThroughThePickerActivity() {
        TestHost.reset()
        Renlera.initSdkWithContextOnly(RuntimeEnvironment.getApplication())
        val chrome = TestHost.page().webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val picked = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it?.toList()) }
        // With only the application context, the chooser is declined.
        assertFalse(chrome.onShowFileChooser(Renlera.webView, callback, params))

        val host = TestHost.start().get()
        // One pick returns a URI and one is cancelled; each round starts the picker, which runs
        // the page's chooser intent for a result and finishes once the result arrives.
        for ((result, data) in listOf(Activity.RESULT_OK to Intent().setData(Uri.parse("content://files/1")), Activity.RESULT_CANCELED to null)) {
            assertTrue(chrome.onShowFileChooser(Renlera.webView, callback, params))
            val started = shadowOf(host).nextStartedActivity
            assertEquals(RenleraFilePickerActivity::class.java.name, started.component!!.className)
            val picker = Robolectric.buildActivity(RenleraFilePickerActivity::class.java, started).setup().get()
            val chooser = shadowOf(picker).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            shadowOf(picker).receiveResult(chooser.intent, result, data)
            assertTrue(picker.isFinishing)
        }
        // The callback gets the picked URI list, then null for the cancel.
        assertEquals(listOf(listOf(Uri.parse("content://files/1")), null), picked)
    }
}
