/*
 * Drives the view mirror through messages from the core frame and checks the operations it writes
 * into the page. Each batch is a script that calls window.__sr.apply with a list of ops, and ops()
 * parses these back into Op values with the codes 0 to 3. The cases cover outline mode across view
 * changes and a page reload, screenshot mode across a stop and a start, and a mirror turned off at
 * init.
 */
package app.renlera.sdk

import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MirrorTest {
    /** A mirror op as the SDK writes it: code, node id, tag and its attributes' source. */
    data class Op(val code: Int, val id: String?, val tag: String?, val attrs: String) {
        /**
         * Finds key:'value' in the attribute source and allows backslash-escaped characters inside
         * the quotes; possessive quantifiers keep the match from backtracking.
         */
        fun attr(key: String) = Regex("""\b$key:'((?:[^'\\]++|\\.)*+)'""").find(attrs)?.groupValues?.get(1)
    }

    /**
     * Matches [code], [code,'id'] or [code,'id','tag',{attrs}]; the attrs group takes quoted
     * strings whole, so a brace inside a value does not end it.
     */
    private val opPattern = Regex("""\[(\d)(?:,'([^']*+)'(?:,'([^']*+)',\{((?:[^}'\\]++|\\.|'(?:[^'\\]++|\\.)*+')*+)\})?)?\]""")

    @After
    fun stopMirror() {
        // Stops a running mirror so that it does not keep writing ops after the test.
        Renlera.webView?.mirror?.stop()
    }

    private fun ops(from: Int = 0): List<Op> = TestHost.page().scripts.drop(from)
        .filter { it.startsWith("window.__sr && window.__sr.apply(") }
        .flatMap { script -> opPattern.findAll(script.substringAfter("apply(")).map {
            // An absent id or tag group reads as an empty string and becomes null.
            Op(it.groupValues[1].toInt(), it.groupValues[2].ifEmpty { null }, it.groupValues[3].ifEmpty { null }, it.groupValues[4])
        } }

    private fun mirrorMessage(type: String, mode: String? = null) {
        // Frames are paused first; the mirror's output is then read after stepping them with
        // frames().
        TestHost.pauseFrames()
        val event = JSONObject().put("type", type)
        mode?.let { event.put("mode", it) }
        TestHost.page().post(JSONObject().put("from", "core").put("event", event))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun outlineModeSendsViewTreeAsResetAddUpdateAndDelete() {
        val activity = TestHost.start().get()
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        val text = content.getChildAt(0) as TextView
        val button = content.getChildAt(1)
        mirrorMessage("webview.mirror.start", "outline")
        TestHost.frames()

        val first = ops()
        // The first op is a reset, followed by one add for each mirrored view, keyed by the view's
        // hashCode.
        assertEquals(0, first[0].code)
        val added = first.filter { it.code == 1 }.associateBy { it.id }
        val layout = added.getValue(content.hashCode().toString())
        assertEquals("div", layout.tag)
        assertEquals("p", added.getValue(text.hashCode().toString()).tag)
        assertEquals("Hello", added.getValue(text.hashCode().toString()).attr("t"))
        val buttonOp = added.getValue(button.hashCode().toString())
        assertEquals("button", buttonOp.tag)
        assertEquals(content.hashCode().toString(), buttonOp.attr("p"))
        // Sizes are written in dp, so at xhdpi a 200 px wide button is written as width:100px.
        assertTrue(buttonOp.attr("s")!!.contains("width:${Math.round(button.width / 2f)}px;"))
        // The overlay itself is left out of the mirror.
        assertFalse(added.containsKey(Renlera.webView.hashCode().toString()))

        val seen = TestHost.page().scripts.size
        text.text = "Changed"
        content.removeView(button)
        TestHost.frames()
        val next = ops(seen)
        // The changes follow as an update that carries the new text and a delete for the removed
        // button.
        assertTrue(next.any { it.code == 2 && it.id == text.hashCode().toString() && it.attr("t") == "Changed" })
        assertTrue(next.any { it.code == 3 && it.id == button.hashCode().toString() })

        // The frame's close reloads the page; once it has loaded, the mirror starts again.
        val beforeReload = TestHost.page().scripts.size
        mirrorMessage("side-effect.close")
        TestHost.frames()
        val again = ops(beforeReload)
        // After the reload the tree is sent again from a reset, with the text as it was changed.
        assertEquals(0, again.firstOrNull()?.code)
        assertTrue(again.any { it.code == 1 && it.id == content.hashCode().toString() })
        assertTrue(again.any { it.code == 1 && it.id == text.hashCode().toString() && it.attr("t") == "Changed" })
    }

    /** A touch on the overlay marks its screenshot out of date. */
    private fun snapshotAfterTouch(from: Int): Op? {
        TestHost.frames()
        Renlera.webView!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // The snapshot can take several frames, so up to 100 frames with 20 ms sleeps give it
        // about 2 s.
        repeat(100) {
            TestHost.frames(1)
            ops(from).firstOrNull { it.id == "screen-snapshot" }?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun screenshotModeSendsSnapshotAndAgainAfterStopAndStart() {
        TestHost.start()
        // A visible hitbox around the point 10,10 lets the overlay take the touch.
        TestHost.page().post(JSONObject("""{"from":"f1","event":{"type":"iframe.update","visible":true,"hitbox":{"x":0,"y":0,"width":100,"height":50}}}"""))
        mirrorMessage("webview.mirror.start", "screenshot")
        val shot = snapshotAfterTouch(0)!!
        assertEquals("img", shot.tag)
        assertTrue(shot.attr("x")!!.startsWith("data:image/jpeg;base64,"))

        // After a stop, a new start must produce a fresh snapshot, which is read only from scripts
        // written since then.
        mirrorMessage("webview.mirror.stop")
        TestHost.frames()
        val seen = TestHost.page().scripts.size
        mirrorMessage("webview.mirror.start", "screenshot")
        assertTrue(snapshotAfterTouch(seen)!!.attr("x")!!.startsWith("data:image/jpeg;base64,"))
    }

    @Test
    fun disableMirrorLeavesStartMessageWithoutEffect() {
        TestHost.reset()
        Robolectric.buildActivity(PlainActivity::class.java).setup()
        Renlera.initSdk(org.robolectric.RuntimeEnvironment.getApplication(), "chan-1", initOptions = InitOptions().apply { disableMirror = true })
        TestHost.idle()
        // disableMirror shows in the frame URL as mirror=0.
        assertTrue(TestHost.page().lastLoadedUrl.endsWith("&mirror=0"))
        mirrorMessage("webview.mirror.start", "outline")
        TestHost.frames()
        // The start message creates no mirror at all.
        assertNull(Renlera.webView!!.mirror)
        assertTrue(ops().isEmpty())
    }
}
