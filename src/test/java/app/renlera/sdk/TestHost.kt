package app.renlera.sdk

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import stubs.FramePage
import java.time.Duration

/** A host app's activity: a text and a button, the SDK started in onCreate. */
class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Hello" })
            addView(Button(context).apply { text = "Go" })
        })
        Renlera.initSdk(this, "chan-1", "visitor-1", hashMapOf("plan" to "pro"))
    }
}

/** An activity that starts nothing itself. */
class PlainActivity : Activity()

object TestHost {
    /** Renlera is a process-wide object: each test starts from its first-run state. */
    fun reset() {
        Renlera.webView?.destroy()
        Renlera.commandsQueue.clear()
        Renlera.activitySet.clear()
        Renlera.initialized = false
        for (name in listOf("webView", "context", "channelId", "identity", "visitorProperties", "secondarySDK")) {
            Renlera::class.java.getDeclaredField(name).apply { isAccessible = true }.set(Renlera, null)
        }
        Renlera::class.java.getDeclaredField("lifecycleSubscribed").apply { isAccessible = true }.set(Renlera, false)
        Renlera::class.java.getDeclaredField("initOptions").apply { isAccessible = true }.set(Renlera, InitOptions())
        FramePage.answering = true
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A running mirror posts a frame callback every frame: then frames are stepped by the clock. */
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    fun frames(n: Int = 3) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /** Starts the host activity and lets the frame boot. */
    fun start(): ActivityController<HostActivity> {
        reset()
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        idle()
        return controller
    }

    fun page(): FramePage = Shadow.extract(Renlera.webView!!)

    /** Commands received after the start: init and client.internal left out. */
    fun sent(): List<FramePage.Command> = page().commands.filter { it.name != "init" && it.name != "client.internal" }

    /** The sent commands as names and plain Kotlin lists and maps of their arguments. */
    fun sentPlain(): List<Pair<String, Any?>> = sent().map { it.name to Renlera.jsonObjectToHashMap(JSONObject().put("a", it.args))["a"] }

    /** Posts a message through the bridge as the frame does, and lets it run. */
    fun frame(event: String, from: String = "core") {
        page().post(JSONObject().put("from", from).put("event", JSONObject(event)))
        idle()
    }

    /** The callback id that the last command carried. */
    fun lastCmdId(): String = Regex(""""[a-z.]+:([0-9a-f-]+)"""").find(page().scripts.last())!!.groupValues[1]

    /** The events that the SDK posted to the frame's core, such as hook results. */
    fun coreEvents(): List<JSONObject> = page().scripts.filter { it.startsWith("document.getElementById('renlera-core')") }
        .map { JSONObject(it.substringAfter("event: ").substringBefore("}}, '")) }
}
