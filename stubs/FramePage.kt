/*
 * Stand-in for the SDK's frame page (t.renlera.app/webview.html), whose server and JavaScript
 * can't be had here, and which Robolectric's WebView would not run anyway. It is a Robolectric
 * shadow of android.webkit.WebView that plays the page: when the frame URL loads or reloads it
 * tells the WebView's client that the page finished loading and boots, keeps every script the SDK
 * evaluates, keeps the visitor's identity from the commands it gets, and answers each command that
 * carries a callback id with a command.return computed from them. Like a real WebView, and unlike
 * Robolectric's, it takes the size its parent gives it and the touches.
 */
package stubs

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(WebView::class)
class FramePage : ShadowWebView() {
    /** A command call as the page received it: its name (without callback id) and arguments. */
    data class Command(val name: String, val args: JSONArray)

    @RealObject
    private lateinit var view: WebView

    val scripts = mutableListOf<String>()
    val commands = mutableListOf<Command>()
    private var channel: String? = null
    private var visitorId: String? = null
    private var visitorProperties = JSONObject()

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        boot()
    }

    @Implementation
    override fun reload() {
        super.reload()
        boot()
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
        val prefix = "window[window[\"RenleraObject\"]]("
        if (!script.startsWith(prefix) || !script.endsWith(")")) return
        val args = JSONArray("[" + script.substring(prefix.length, script.length - 1) + "]")
        val (name, cmdId) = args.getString(0).split(":", limit = 2).let { it[0] to it.getOrNull(1) }
        args.remove(0)
        commands.add(Command(name, args))
        keep(name, args)
        if (cmdId != null && answering) {
            val event = JSONObject().put("type", "command.return").put("cmd_id", cmdId)
                .put("args", JSONArray().put(name)).put("response", answer(name))
            post(JSONObject().put("from", "core").put("event", event))
        }
    }

    /** As a real WebView does, it takes the size and place its parent gives it. */
    @Implementation
    protected fun onMeasure(widthSpec: Int, heightSpec: Int): Unit = onView("onMeasure", widthSpec, heightSpec)

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean = onView("setFrame", left, top, right, bottom)

    /** The page takes every touch that the WebView is given. */
    @Implementation(methodName = "onTouchEvent")
    protected fun takeTouch(event: MotionEvent): Boolean = true

    private fun <R> onView(method: String, vararg ints: Int): R =
        Shadow.directlyOn(view, View::class.java, method, *ints.map { from(Int::class.javaPrimitiveType, it) }.toTypedArray())

    /** Names of the commands received, in order. */
    fun commandNames(): List<String> = commands.map { it.name }

    private fun boot() {
        Handler(Looper.getMainLooper()).post {
            webViewClient.onPageFinished(view, lastLoadedUrl)
            post(JSONObject("""{"from":"core","event":{"type":"booted"}}"""))
        }
    }

    /** Posts a message through the `webviewSdk` interface, as the page's script does. */
    fun post(message: JSONObject) {
        val bridge = getJavascriptInterface("webviewSdk") ?: return
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
            .invoke(bridge, message.toString())
    }

    private fun keep(name: String, args: JSONArray) {
        when (name) {
            "init" -> {
                channel = args.optString(0)
                args.optJSONObject(1)?.optJSONObject("identity")?.let {
                    visitorId = if (it.isNull("id")) null else it.getString("id")
                    visitorProperties = it.optJSONObject("properties") ?: JSONObject()
                }
            }
            "identity" -> {
                visitorId = args.getString(0)
                visitorProperties = args.optJSONObject(1) ?: JSONObject()
            }
            "identity.properties" -> args.optJSONObject(0)?.let { props ->
                props.keys().forEach { visitorProperties.put(it, props.get(it)) }
            }
            "identity.reset" -> {
                visitorId = null
                visitorProperties = JSONObject()
            }
        }
    }

    private fun answer(name: String): Any = when (name) {
        "identity.get" -> JSONObject().put("id", visitorId ?: JSONObject.NULL).put("properties", visitorProperties)
        "debug", "targeting.debug" ->
            "$name: channel=$channel visitor=$visitorId properties=$visitorProperties commands=${commands.size}"
        else -> JSONObject.NULL
    }

    companion object {
        /** Whether the page answers commands itself; a test that plays the replies sets it false. */
        @JvmStatic
        var answering = true
    }
}
