/*
 * Feeds the SDK messages as if from the frame page and checks how the overlay reacts. The cases
 * cover hooks that run app code and send their results back, hitboxes that decide which touches
 * the WebView keeps, the inspect and debug modes, the app store rating request, and the logger's
 * output. The touch helper reports whether the overlay consumed a down event at the given point.
 */
package app.renlera.sdk

import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import app.bridge.Logger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FrameMessagesTest {
    private fun touch(x: Float, y: Float) =
        Renlera.webView!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))

    @Test
    fun hookMessagesRunTheAppsHookAndSendItsResult() {
        val activity = TestHost.start().get()
        val payloads = mutableListOf<Any>()
        val hook: (Any) -> Any? = { payloads.add(it); "handled" }
        // This second initSdk registers the hook; the init command then carries an id for it
        // instead of the function.
        Renlera.initSdk(activity, "chan-1", hooks = hashMapOf("onSurveyEnd" to hook))
        TestHost.idle()
        val hookId = TestHost.page().commands.last { it.name == "init" }.args.getJSONObject(1).getJSONObject("hooks").getString("onSurveyEnd")

        TestHost.frame("""{"type":"hook","hook":"$hookId","payload":{"answer":4}}""")
        // An id with no registered hook runs nothing and sends no result, so only two hook.result
        // events appear.
        TestHost.frame("""{"type":"hook","hook":"unknown","payload":{}}""")
        // onHookResult sends its own hook.result, here for an id that was never registered.
        Renlera.onHookResult("h2", 7)
        TestHost.idle()
        assertEquals(4, (payloads.single() as JSONObject).getInt("answer"))
        assertEquals(listOf("$hookId=handled", "h2=7"), TestHost.coreEvents().map {
            assertEquals("hook.result", it.getString("type"))
            "${it.getString("hook")}=${it.get("result")}"
        })
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun hitboxesDecideWhichTouchesTheFrameTakes() {
        TestHost.start()
        val overlay = Renlera.webView!!
        assertEquals(View.GONE, overlay.visibility)
        assertFalse(touch(30f, 50f))
        TestHost.frame("""{"type":"iframe.update","visible":true,"hitbox":{"x":10,"y":20,"width":100,"height":50}}""", "f1")
        assertEquals(View.VISIBLE, overlay.visibility)
        // At xhdpi every hitbox value doubles: x 10 and width 100 give left 20 and right 220, and
        // y 20 and height 50 give top 40 and bottom 140.
        assertEquals(Rect(20, 40, 220, 140), overlay.hitboxes["f1"])
        assertTrue(touch(30f, 50f))
        // A touch outside every hitbox is not consumed by the overlay.
        assertFalse(touch(300f, 300f))

        TestHost.frame("""{"type":"iframe.update","visible":true,"hitbox":{"x":10,"y":20,"width":0,"height":50}}""", "f1")
        TestHost.frame("""{"type":"iframe.update","visible":true,"hitbox":{"x":0,"y":0,"width":5,"height":5}}""", "f2")
        TestHost.frame("""{"type":"iframe.update","visible":false,"hitbox":{"x":0,"y":0,"width":5,"height":5}}""", "f3")
        // A zero width drops the hitbox of f1 and a hidden frame stores none, which leaves only
        // f2.
        assertEquals(setOf("f2"), overlay.hitboxes.keys)

        TestHost.frame("""{"type":"widget.destroy","iframeId":"f2"}""")
        // widget.destroy removes the hitbox only after a delay; 100 ms of looper time is enough,
        // and with no hitbox left the overlay hides.
        assertEquals(setOf("f2"), overlay.hitboxes.keys)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(overlay.hitboxes.isEmpty())
        assertEquals(View.GONE, overlay.visibility)

        TestHost.frame("""{"type":"iframe.update","visible":true,"hitbox":{"x":0,"y":0,"width":5,"height":5}}""", "f4")
        TestHost.frame("""{"type":"side-effect.close"}""")
        assertTrue(overlay.hitboxes.isEmpty())
        // side-effect.close clears the hitboxes, wipes the page's session storage and reloads the
        // page once.
        assertTrue(TestHost.page().scripts.contains("sessionStorage.clear();"))
        assertEquals(1, TestHost.page().reloadInvocations)
    }

    @Test
    fun inspectModeCatchesEveryTouchAndDebugModeOutlinesHitboxes() {
        TestHost.start()
        val overlay = Renlera.webView!!
        TestHost.frame("""{"type":"query.dom-element.pick"}""")
        assertEquals(View.VISIBLE, overlay.visibility)
        // While an element is being picked, the overlay takes touches anywhere and turns on
        // pointer events in the page.
        assertTrue(touch(300f, 300f))
        assertTrue(TestHost.page().scripts.last().contains("pointerEvents = 'auto'"))
        TestHost.frame("""{"type":"query.dom-element.pick.result"}""")
        // The pick result ends inspect mode, and destroy ends it too.
        assertFalse(touch(300f, 300f))
        TestHost.frame("""{"type":"query.dom-element.pick"}""")
        TestHost.frame("""{"type":"query.dom-element.pick.destroy"}""")
        assertFalse(overlay.inspectMode)

        val console = ConsoleMessage("hello", "page.js", 1, ConsoleMessage.MessageLevel.LOG)
        // Outside debug mode the handler consumes console messages; in debug mode it returns false
        // and leaves them to the default handling.
        assertTrue(TestHost.page().webChromeClient.onConsoleMessage(console))
        TestHost.frame("""{"type":"iframe.update","visible":true,"hitbox":{"x":0,"y":0,"width":5,"height":5}}""", "f1")
        TestHost.frame("""{"type":"webview.debug"}""")
        assertTrue(overlay.debugMode)
        assertFalse(TestHost.page().webChromeClient.onConsoleMessage(console))
        val canvas = Canvas()
        overlay.draw(canvas)
        // Debug mode outlines the single hitbox with one rectangle.
        assertEquals(1, shadowOf(canvas).rectPaintHistoryCount)
        TestHost.frame("""{"type":"webview.debug"}""")
        assertFalse(overlay.debugMode)
    }

    @Test
    fun appStoreRatingAsksPlayReviewAndLogsItsFailure() {
        TestHost.start()
        TestHost.frame("""{"type":"widget.appstore-rating"}""")
        // The failure of the rating request is logged with this prefix under the logger's tag.
        assertTrue(ShadowLog.getLogsForTag("Acme").any { it.msg.startsWith("Core error while launching app store rating") })
    }

    @Test
    fun logErrorWritesTagAndMessageToLogcat() {
        Logger.logError("Command", "it failed", IllegalStateException("boom"))
        val log = ShadowLog.getLogsForTag("Acme").single()
        assertEquals(android.util.Log.ERROR, log.type)
        // Pins the exact text: tag, message and throwable joined by spaces, then null.
        assertEquals("Command it failed java.lang.IllegalStateException: boom null", log.msg)
    }
}
