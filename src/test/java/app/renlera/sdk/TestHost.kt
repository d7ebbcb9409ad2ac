package app.renlera.sdk

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import stubs.FramePage

/** A host app's activity: a text and a button, the SDK started in onCreate. */
class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Hello" })
            addView(Button(context).apply { text = "Go" })
        })
        if (intent.getBooleanExtra("start", true)) {
            Renlera.initSdk(this, "chan-1", "visitor-1", hashMapOf("plan" to "pro"))
        }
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
}
