/*
 * A full-screen transparent WebView loads a remote frame page and acts as an overlay that claims
 * touches only inside rectangles the page reports, staying hidden while it has none. Messages from
 * the page go through handleMessage, which dispatches by event type to hitbox updates, inspect
 * mode, command returns, hooks, mirror control, debug toggling and review prompts. Native code
 * talks to the page through sendCommand, whose optional callbacks wait in commandCallbacks under a
 * generated id until a matching "command.return" arrives. hitboxes, inspectMode and debugMode
 * together decide visibility, touch routing and debug drawing.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import app.renlera.sdk.Renlera
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class OverlayWebView(
  context: Context,
  val onRecover: () -> Unit,
  var mirrorDisabled: Boolean
) : WebView(context) {

  /**
   * Invoked each time a "booted" message from "core" arrives, right after sdkLoaded is set.
   */
  var onSdkLoaded: (() -> Unit)? = null
  var sdkLoaded = false
  /**
   * Values must be functions of shape (Any) -> Any?, because handleHook casts them; any other
   * value fails the cast inside handleMessage's catch.
   */
  var hooksRegistry = ConcurrentHashMap<String, Any>()
  /**
   * Filled by sendCommand under a UUID and emptied by handleCommandReturn; an entry stays until a
   * return carrying its id arrives.
   */
  var commandCallbacks = ConcurrentHashMap<String, (Any?, Exception?) -> Unit>()
  /**
   * Keys are the "from" value of "iframe.update" messages; rectangles are in view pixels, already
   * scaled by display density.
   */
  var hitboxes = ConcurrentHashMap<String, Rect>()
  /**
   * Turning debug on also shows the frame; each assignment sets the process-wide WebView
   * contents-debugging flag and redraws so onDraw adds or drops the hitbox outlines.
   */
  var debugMode = false
    set(value) {
      field = value
      if (field) {
        showFrame()
      }
      setWebContentsDebuggingEnabled(field)
      invalidate()
    }
  internal var mirror: WebViewMirror? = null

  var inspectMode = false
  /**
   * Scheme, host and optional port of the frame URL, used as the postMessage target origin in
   * sendHookResult; it stays null until the posted load block runs.
   */
  var sdkOrigin: String? = null

  companion object {
    private var instanceCount = 0
  }

  init {
    setScrollBarSize(0)
    isVerticalScrollBarEnabled = false
    isHorizontalScrollBarEnabled = false
    fitsSystemWindows = false
    settings.apply {
      userAgentString = "Renlera android 3.1.2"
      javaScriptEnabled = true
      domStorageEnabled = true
      allowFileAccess = true
      allowContentAccess = true
      loadsImagesAutomatically = true
      mediaPlaybackRequiresUserGesture = false
      setSupportZoom(false)
      useWideViewPort = true
      loadWithOverviewMode = true
      setBuiltInZoomControls(false)
      displayZoomControls = false
      setNeedInitialFocus(false)
    }
    // Picks the layer type once, before any content loads.
    updateLayerType()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      settings.safeBrowsingEnabled = false
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
      CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
    }

    val platform = PlatformInfo.platform(context)
    val displayMetrics = context.resources.displayMetrics
    val screenW = displayMetrics.widthPixels
    val screenH = displayMetrics.heightPixels
    // Gives the view a screen-sized frame before it is attached, so it has real dimensions right
    // away.
    layout(0, 0, screenW, screenH)
    layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).let {
      if (it.width == 0 || it.height == 0) FrameLayout.LayoutParams(screenW, screenH) else it
    }
    setBackgroundColor(android.graphics.Color.TRANSPARENT)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      setRendererPriorityPolicy(RENDERER_PRIORITY_IMPORTANT, false)
    }

    webViewClient = FrameWebViewClient(this)
    webChromeClient = WebViewChromeClient(this)

    // With the map empty and inspect mode off, this hides the view (GONE) until the first hitbox
    // arrives.
    removeHitbox()
    if (debugMode) refreshDebugMode()

    // The page can reach JsBridge from JavaScript as window.webviewSdk.
    addJavascriptInterface(JsBridge(this), "webviewSdk")
    // Posted to the main looper so the URL is built and loaded after construction finishes; the
    // query gets version=4, an optional platform and mirror=0 or 1.
    Handler(Looper.getMainLooper()).post {
      var url = "https://t.renlera.app/webview.html?version=4"
      if (platform != null) {
        url = "$url&platform=$platform"
      }
      val mirrorParam = if (mirrorDisabled) "0" else "1"
      val frameUrl = "$url&mirror=$mirrorParam"
      val uri = Uri.parse(frameUrl)
      // Uri.port returns -1 when the URL names no port, so the origin then omits the ":port" part.
      val port = if (uri.port != -1) ":${uri.port}" else ""
      // Origin used as target for postMessage calls to the frame
      sdkOrigin = "${uri.scheme}://${uri.host}$port"
      loadUrl(frameUrl)
    }
  }

  /**
   * With a callback, the first element gets ":<uuid>" appended, so ["track", 5] becomes
   * ["track:<uuid>", 5]; the id is appended only when that element is a String.
   */
  fun sendCommand(cmd: List<Any?>, callback: ((Any?, Exception?) -> Unit)? = null) {
    val finalCmd = if (callback != null) {
      val cmdId = UUID.randomUUID().toString()
      commandCallbacks[cmdId] = callback
      val mutableCmd = cmd.toMutableList()
      if (mutableCmd.isNotEmpty() && mutableCmd[0] is String) {
        mutableCmd[0] = "${mutableCmd[0]}:$cmdId"
      }
      mutableCmd
    } else {
      cmd
    }
    Handler(Looper.getMainLooper()).post {
      try {
        val json = JSONArray(finalCmd).toString()
        // Stripping the outer brackets turns the array into an argument list: ["a",1] becomes
        // "a",1 inside the JavaScript call.
        val args = json.substring(1, json.length - 1)
        evaluateJavascript("window[window[\"RenleraObject\"]]($args)", null)
      } catch (exception: Exception) {
        Logger.logError("Command", "error while sending command: $cmd", exception)
      }
    }
  }

  /**
   * Sets pointer-events on the page's app element so it takes clicks during element picking.
   * Turning it off neither hides the view nor clears hitboxes.
   */
  fun setInspect(enabled: Boolean) {
    if (inspectMode == enabled) return
    inspectMode = enabled
    val pointerEvents = if (enabled) "auto" else "none"
    val js = "var el = document.getElementById('renlera-webview-app'); if (el) { el.style.pointerEvents = '$pointerEvents'; }"
    Handler(Looper.getMainLooper()).post {
      try {
        evaluateJavascript(js, null)
      } catch (exception: Exception) {
        Logger.logError("Core", "error while setting inspect mode: ${exception.message}")
      }
    }
    if (enabled) {
      showFrame()
      invalidate()
    }
  }

  /**
   * Posts a {type: "hook.result", hook, result} event into the core iframe's window from "core" to
   * "loader", limited to sdkOrigin.
   */
  fun sendHookResult(hook: String, value: Any?) {
    Handler(Looper.getMainLooper()).post {
      try {
        val event = JSONObject()
        event.put("type", "hook.result")
        event.put("hook", hook)
        event.put("result", value)
        val eventJson = event.toString()
        evaluateJavascript(
          "document.getElementById('renlera-core').contentWindow.postMessage({ renlera: { from: 'core', to: 'loader', event: " +
            eventJson + "}}, '" + sdkOrigin + "');",
          null
        )
      } catch (exception: Exception) {
        Logger.logError("Core", "error while sending hook result", exception)
      }
    }
  }

  /**
   * Clears the loaded flag and stops any mirror before the WebView is torn down.
   */
  override fun destroy() {
    sdkLoaded = false
    mirror?.stop()
    super.destroy()
  }

  /**
   * Takes the touch stream from child views whenever inspect mode is on or any hitbox exists; with
   * no hitboxes, children receive events normally.
   */
  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    return when {
      inspectMode -> true
      hitboxes.isEmpty() -> false
      else -> true
    }
  }

  /**
   * Returning false lets a touch fall through to views beneath the overlay. With a hitbox
   * Rect(0,0,100,50), a touch at (120,10) returns false, while one at (40,10) reaches the WebView.
   */
  override fun onTouchEvent(event: MotionEvent): Boolean {
    mirror?.markScreenshotDirty()
    return when {
      inspectMode -> super.onTouchEvent(event)
      hitboxes.isEmpty() -> false
      hitboxes.entries.any { (_, rect) ->
        rect.contains(event.x.toInt(), event.y.toInt())
      } -> super.onTouchEvent(event)
      else -> false
    }
  }

  /**
   * In debug mode, outlines each hitbox with a 3 dp red stroke, for example 9 px at density 3.
   */
  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (debugMode && hitboxes.isNotEmpty()) {
      val paint = Paint().apply {
        style = Paint.Style.STROKE
        color = android.graphics.Color.RED
        strokeWidth = 3f * resources.displayMetrics.density
      }
      hitboxes.values.forEach { rect ->
        canvas.drawRect(rect, paint)
      }
    }
  }

  private fun updateLayerType() {
    // Hardware layers are used only on Samsung devices at API 35 or higher; every other device
    // gets a software layer.
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && Build.MANUFACTURER.equals("samsung", ignoreCase = true)) LAYER_TYPE_HARDWARE else LAYER_TYPE_SOFTWARE
    setLayerType(type, null)
  }

  /**
   * Expects {"from": ..., "event": {"type": ...}}. Any parse or handler exception is logged and
   * the message is dropped. Several branches post to the main looper so view work runs on the UI
   * thread.
   */
  fun handleMessage(message: String?) {
    if (message == null) return
    try {
      val json = JSONObject(message)
      val from = json.optString("from") ?: return
      val event = json.optJSONObject("event") ?: return
      val type = event.optString("type") ?: return
      if (debugMode) {
        Logger.logDebug("Command", "message type received: $type, object: $json")
      }
      when (type) {
        "query.dom-element.pick" -> setInspect(true)
        "side-effect.close" -> closeFrame()
        "command.return" -> handleCommandReturn(event)
        "booted" -> if (from == "core") {
          // Swaps in an empty map, dropping every hitbox without changing visibility.
          hitboxes = ConcurrentHashMap()
          sdkLoaded = true
          onSdkLoaded?.invoke()
        }
        "widget.appstore-rating" -> requestAppStoreRating()
        "webview.mirror.stop" -> Handler(Looper.getMainLooper()).post {
          mirror?.stop()
        }
        "hook" -> handleHook(event)
        "webview.mirror.start" -> if (!mirrorDisabled) {
          // An unknown mode falls back to SCREENSHOT. The mirror is built only once with its first
          // mode; later starts just call setMode.
          val modeStr = event.optString("mode", "screenshot")
          val mode = when (modeStr.lowercase()) {
            "outline" -> MirrorMode.OUTLINE
            "full" -> MirrorMode.FULL
            else -> MirrorMode.SCREENSHOT
          }
          if (mirror == null) mirror = WebViewMirror(this, mode)
          Handler(Looper.getMainLooper()).post {
            mirror?.setMode(mode)
          }
        }
        "query.dom-element.pick.result" -> setInspect(false)
        "iframe.update" -> updateHitbox(from, event)
        "query.dom-element.pick.destroy" -> setInspect(false)
        "webview.debug" -> debugMode = !debugMode
        "widget.destroy" -> {
          // An empty or missing iframeId does nothing. Otherwise the hitbox is removed after a 100
          // ms delay.
          val iframeId = event.optString("iframeId", "")
          if (iframeId != "") {
            Handler(Looper.getMainLooper()).postDelayed({
              removeHitbox(iframeId)
            }, 100L)
          }
        }
      }
    } catch (exception: Exception) {
      Logger.logError("Command", "error while handling message: $message", exception)
    }
  }

  /**
   * Drops every hitbox, which hides the view unless inspect mode is on, then clears the page's
   * sessionStorage and reloads it.
   */
  fun closeFrame() {
    removeHitbox(null)
    Handler(Looper.getMainLooper()).post {
      evaluateJavascript("sessionStorage.clear();", null)
      reload()
    }
  }

  /**
   * Maximum elevation plus bringToFront keeps the overlay above its sibling views.
   */
  fun showFrame() {
    if (debugMode) {
      if (visibility != VISIBLE) {
        Logger.logDebug("Core", "Renlera frame is now visible")
      } else {
        Logger.logDebug("Core", "Renlera frame remains visible")
      }
    }
    visibility = VISIBLE
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    isClickable = true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      z = Float.MAX_VALUE
    }
    bringToFront()
  }

  /**
   * During inspect mode the view stays visible, and a null id removes nothing. Otherwise null
   * clears the whole map, and the view hides only once the map is empty.
   */
  fun removeHitbox(hitboxId: String? = null) {
    if (inspectMode) {
      if (hitboxId != null) {
        hitboxes.remove(hitboxId)
      }
      showFrame()
      return
    }

    if (hitboxId != null) {
      hitboxes.remove(hitboxId)
    } else {
      hitboxes.clear()
    }

    if (hitboxes.isEmpty()) {
      if (debugMode) {
        if (visibility != GONE) {
          Logger.logDebug("Core", "Renlera frame is now hidden")
        } else {
          Logger.logDebug("Core", "Renlera frame remains hidden")
        }
      }
      visibility = GONE
      importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
      isClickable = false
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        z = 0f
      }
    }
  }

  /**
   * Page coordinates are scaled by density: x=10, y=20, w=100, h=50 at density 2.5 give Rect(25,
   * 50, 275, 175). A missing hitbox, a zero width or height, or visible=false removes the sender's
   * entry instead.
   */
  private fun updateHitbox(hitboxId: String, event: JSONObject) {
    val hitbox = event.optJSONObject("hitbox")
    val w = hitbox?.optDouble("width", 0.0)
    val h = hitbox?.optDouble("height", 0.0)
    val x = hitbox?.optDouble("x", 0.0)
    val y = hitbox?.optDouble("y", 0.0)
    val visible = event.optBoolean("visible", false)

    if (x != null && y != null && w != null && w != 0.0 && h != null && h != 0.0 && visible) {
      val density = resources.displayMetrics.density
      hitboxes[hitboxId] = Rect(
        (x * density).toInt(),
        (y * density).toInt(),
        ((x + w) * density).toInt(),
        ((y + h) * density).toInt()
      )
      showFrame()
    } else {
      removeHitbox(hitboxId)
    }
  }

  fun refreshDebugMode() {
    if (debugMode) {
      showFrame()
    }
    setWebContentsDebuggingEnabled(debugMode)
    invalidate()
  }

  /**
   * Responses to "targeting.debug" or "debug" commands are logged. A non-empty cmd_id with a
   * stored callback gets either an Exception carrying the error text or the raw response value;
   * without a callback, any error is only logged.
   */
  private fun handleCommandReturn(event: JSONObject) {
    val argsArray = event.optJSONArray("args")
    val commandName = if (argsArray != null && argsArray.length() > 0) argsArray.optString(0) else null
    val response = event.optString("response")
    if (commandName != null && (commandName == "targeting.debug" || commandName == "debug") && response != null && response != "") {
      Log.i("Renlera", response)
    }
    val cmdId = event.optString("cmd_id")
    val callback = if (cmdId != null && cmdId.isNotEmpty()) commandCallbacks.remove(cmdId) else null
    if (callback != null) {
      val error = event.optString("error")
      if (error != null && error.isNotEmpty()) {
        callback.invoke(null, Exception(error))
      } else {
        callback.invoke(event.opt("response"), null)
      }
    } else {
      val error = event.optString("error")
      if (error != null && error != "") {
        Log.e("Renlera", error)
      }
    }
  }

  /**
   * A missing "payload" makes get throw, which handleMessage catches. The hook's return value goes
   * back to the page under the same hook name.
   */
  private fun handleHook(event: JSONObject) {
    val hookName = event.optString("hook") ?: return
    if (hooksRegistry[hookName] == null) return
    @Suppress("UNCHECKED_CAST")
    val hook = hooksRegistry[hookName] as (Any) -> Any?
    val payload = event.get("payload")
    val result = hook(payload)
    sendHookResult(hookName, result)
  }

  /**
   * Runs the in-app review flow from the Play Core library on the first activity in the set; if
   * the set is empty, nothing is shown.
   */
  private fun requestAppStoreRating() {
    val manager: ReviewManager = ReviewManagerFactory.create(context)
    val request: Task<ReviewInfo> = manager.requestReviewFlow()
    request.addOnCompleteListener { reviewRequestTask ->
      if (reviewRequestTask.isSuccessful) {
        val reviewInfo: ReviewInfo = reviewRequestTask.result
        val activity: Activity? = Renlera.activitySet.firstOrNull()
        if (activity != null) {
          manager.launchReviewFlow(activity, reviewInfo)
        }
      } else {
        Logger.logError("Core", "error while launching app store rating", reviewRequestTask.exception)
      }
    }
  }
}
