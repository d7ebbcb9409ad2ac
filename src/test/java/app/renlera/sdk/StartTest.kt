package app.renlera.sdk

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun initSdkAttachesOverlayBootsFrameAndSendsQueuedCommandsAfterInit() {
        TestHost.reset()
        val controller = Robolectric.buildActivity(HostActivity::class.java).create()
        Renlera.trackEvent("opened", hashMapOf("from" to "test"))
        controller.start().resume().visible()
        TestHost.idle()

        val overlay = Renlera.webView!!
        assertSame(controller.get().window.decorView, overlay.parent)
        val url = TestHost.page().lastLoadedUrl
        assertTrue(url, url.startsWith("https://t.renlera.app/webview.html?version=4"))
        assertTrue(url, url.endsWith("&mirror=1"))

        val page = TestHost.page()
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
    }
}
