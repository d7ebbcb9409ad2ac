/*
 * Checks three ways the SDK starts: from a host activity with commands queued earlier, from a
 * plugin whose values wait for a context, and from editor deep links that carry a channel. Each
 * case resets TestHost first, then reads the loaded frame URL and the commands the page received.
 */
package app.renlera.sdk

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun initSdkAttachesOverlayBootsFrameAndSendsQueuedCommandsAfterInit() {
        TestHost.reset()
        ShadowApplication.setProcessName("app.renlera.sdk:remote")
        // Only created, so the event below is tracked before the activity has started.
        val controller = Robolectric.buildActivity(HostActivity::class.java).create()
        Renlera.trackEvent("opened", hashMapOf("from" to "test"))
        controller.start().resume().visible()
        TestHost.idle()

        val overlay = Renlera.webView!!
        assertSame(controller.get().window.decorView, overlay.parent)
        val url = TestHost.page().lastLoadedUrl
        assertTrue(url, url.startsWith("https://t.renlera.app/webview.html?version=4"))
        // The frame URL starts with the page and its version and ends with the mirror flag, which
        // is 1 unless disableMirror is set.
        assertTrue(url, url.endsWith("&mirror=1"))

        val page = TestHost.page()
        // The queued event goes out after init and client.internal.
        assertEquals(listOf("init", "client.internal", "event.track"), page.commandNames())
        val init = page.commands[0].args
        assertEquals("chan-1", init.getString(0))
        val identity = init.getJSONObject(1).getJSONObject("identity")
        assertEquals("visitor-1", identity.getString("id"))
        assertEquals("pro", identity.getJSONObject("properties").getString("plan"))
        val config = page.commands[1].args
        assertEquals("chan-1", config.getString(0))
        assertEquals("android", config.getJSONObject(1).getString("platform"))
        assertEquals("opened", page.commands[2].args.getString(0))
        assertEquals("test", page.commands[2].args.getJSONObject(1).getString("from"))
        assertTrue(Renlera.initialized)
        // The app's secondary process keeps its WebView data apart from the main process.
        val suffix = Class.forName("android.webkit.WebViewFactory").getDeclaredMethod("getDataDirectorySuffix")
            .apply { isAccessible = true }.invoke(null)
        // The suffix is read through the hidden WebViewFactory method because there is no public
        // getter; it is the process name plus -renlera.
        assertEquals("app.renlera.sdk:remote-renlera", suffix)
    }

    @Test
    fun pluginStartStoresValuesUntilAContextComes() {
        TestHost.reset()
        Renlera.setSecondarySDK("flutter", "1.2.3")
        // disableMirror is given as a string, not a boolean, and the URL below still asks for the
        // mirror.
        Renlera.pluginInit("chan-2", "visitor-2", hashMapOf("k" to "v"), hashMapOf("isDebugMode" to true, "disableMirror" to "yes"), null)
        // Without a context nothing is created yet.
        assertNull(Renlera.webView)
        Renlera.initSdkWithContextOnly(RuntimeEnvironment.getApplication())
        TestHost.idle()

        val page = TestHost.page()
        assertTrue(page.lastLoadedUrl.endsWith("&mirror=1"))
        assertEquals(listOf("init", "client.internal"), page.commandNames())
        assertEquals("visitor-2", page.commands[0].args.getJSONObject(1).getJSONObject("identity").getString("id"))
        val config = page.commands[1].args.getJSONObject(1)
        assertEquals("flutter", config.getString("secondary_sdk_name"))
        assertEquals("1.2.3", config.getString("secondary_sdk_version"))
        // isDebugMode in the plugin map turns on the overlay's debug mode.
        assertTrue(Renlera.webView!!.debugMode)
    }

    @Test
    fun editorDeepLinksSendTokenAndStartTheSdkOnTheirChannel() {
        TestHost.reset()
        Renlera.initSdkWithContextOnly(RuntimeEnvironment.getApplication())
        // The scheme renlera- followed by a channel starts the SDK on that channel; the extra
        // parameter after the token is ignored.
        Renlera.handleDeepLink(Uri.parse("renlera-chan9://editor?token=T1&x"))
        TestHost.idle()
        assertEquals("chan9", TestHost.page().commands[0].args.getString(0))

        Renlera.handleDeepLink("renlera-chan9://editor?token=T2")
        // A link with another channel still sends its token but starts nothing new.
        Renlera.handleDeepLink(Intent(Intent.ACTION_VIEW, Uri.parse("renlera-other://editor?token=T3")))
        Renlera.handleDeepLink("https://example.com/editor?token=T4")
        // An https link, a link without a token, and null send nothing.
        Renlera.handleDeepLink("renlera-chan9://editor")
        Renlera.handleDeepLink(null as String?)
        TestHost.idle()
        assertEquals(listOf("editor.start" to listOf("T1"), "editor.start" to listOf("T2"), "editor.start" to listOf("T3")),
            TestHost.sentPlain())
        assertEquals(1, TestHost.page().commandNames().count { it == "init" })
    }
}
