/*
 * Mirrors the native view hierarchy that contains the WebView into an HTML DOM inside that
 * WebView. On each Choreographer frame, doFrame walks the window's view tree through collectNode
 * and turns every visible view into a MirrorNode with a tag, classes, inline CSS and text. It then
 * diffs the nodes against the previous frame and sends RESET, ADD, UPDATE and DELETE operations
 * through sendOps to a small JavaScript renderer that injectScript installs. In SCREENSHOT mode it
 * also takes a throttled capture of the window on a background HandlerThread, encodes it as base64
 * JPEG and adds it as a full-cover img node. A smoothed frame-rate estimate sets how often
 * screenshots are taken and how large they are. setMode starts the loop and stop ends it, while
 * the capturing flag keeps at most one capture in flight.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.view.Choreographer
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Acts as its own frame callback: doFrame re-posts itself after each frame, so the loop keeps
 * running until stop removes the callback.
 */
class WebViewMirror(
    private val webView: OverlayWebView,
    mode: MirrorMode
) : Choreographer.FrameCallback {
    /**
     * FULL is mapped to SCREENSHOT here and in setMode, so this field never holds FULL.
     */
    private var mode: MirrorMode = if (mode == MirrorMode.FULL) MirrorMode.SCREENSHOT else mode
    private val running = AtomicBoolean(false)
    /**
     * Set when a new screenshot is wanted; doFrame clears it when a capture starts, so another
     * capture happens only after markScreenshotDirty or a mode switch sets it again.
     */
    private val screenshotPending = AtomicBoolean(false)
    /**
     * True from the start of a capture until applySnapshot or releaseCapture runs; doFrame starts
     * no new capture while it is set.
     */
    private val capturing = AtomicBoolean(false)
    /**
     * Holds last frame's nodes by id as the baseline for the diff, plus the "screen-snapshot"
     * entry that applySnapshot writes directly.
     */
    private val previousNodes = ConcurrentHashMap<String, MirrorNode>()
    /**
     * Reused buffer that collectNode fills in pre-order, so every parent comes before its
     * children.
     */
    private val collectNodesList = ArrayList<MirrorNode>()
    private var lastFrameTime: Long = 0L
    private var lastScreenshotTime: Long = 0L
    /**
     * Smoothed frame rate, later kept at 9 or above; screenshotRate is captures per second and
     * targetWidth is the longest bitmap side in px, kept within 240..1080.
     */
    private var fps = 60.0
    private var screenshotRate = 24.0
    private var targetWidth = 1080.0
    private var captureThread = HandlerThread("renlera-mirror-screenshot").apply { start() }
    private var captureHandler = Handler(captureThread.looper)

    /**
     * Changes the mode and also starts the mirror; a null argument only starts it. A mode change
     * empties previousNodes, so the next frame sends RESET and re-adds every node.
     */
    fun setMode(newMode: MirrorMode?) {
        if (newMode != null) {
            val nextMode = if (newMode == MirrorMode.FULL) MirrorMode.SCREENSHOT else newMode
            if (nextMode != mode) {
                mode = nextMode
                previousNodes.clear()
                if (mode == MirrorMode.SCREENSHOT) screenshotPending.set(true)
                markScreenshotDirty()
            }
        }
        // Only the transition from stopped to running continues past this point, so repeated calls
        // while running do not post duplicate frame callbacks.
        if (!running.compareAndSet(false, true)) return
        // After a stop the capture thread is a new, unstarted one, and a capture that was in flight
        // on the quit one never finishes.
        if (!captureThread.isAlive) {
            captureThread.start()
            captureHandler = Handler(captureThread.looper)
            capturing.set(false)
        }
        // Re-injecting is harmless because the renderer script returns early when window.__sr
        // already exists.
        injectScript()
        Choreographer.getInstance().postFrameCallback(this)
    }

    fun stop() {
        // Only a running mirror is stopped, so a second stop does nothing.
        if (!running.compareAndSet(true, false)) return
        Choreographer.getInstance().removeFrameCallback(this)
        // An empty baseline makes the first frame after the next start send RESET, which also
        // clears the renderer's stale node map.
        previousNodes.clear()
        captureThread.quitSafely()
        // The replacement thread stays unstarted until setMode starts it.
        captureThread = HandlerThread("renlera-mirror-screenshot")
        hideOverlay()
    }

    /**
     * Callers use this to request a fresh screenshot, since captures only happen while the pending
     * flag is set.
     */
    fun markScreenshotDirty() {
        screenshotPending.set(true)
    }

    // ── Main Loop ───────────────────────────────────────────────────────────

    override fun doFrame(frameTimeNanos: Long) {
        if (!running.get()) return

        // Converts the frame time from nanoseconds to milliseconds.
        val timeNow = frameTimeNanos / 1_000_000

        // ── Adaptive Screenshot Rate ──
        var immediateFps = 0.0
        // On the first frame there is no previous time, so immediateFps stays 0 and the adaptive
        // block is skipped.
        if (lastFrameTime > 0) {
            val dt = (timeNow - lastFrameTime) / 1000.0
            if (dt > 0) immediateFps = 1.0 / dt
        }
        lastFrameTime = timeNow

        if (immediateFps > 0) {
            if (fps > 0) {
                // Drops in frame rate are followed faster than rises. Example: fps 60 and a 50 ms
                // frame (20 fps) give 0.32*20 + 0.68*60 = 47.2.
                val ease = if (immediateFps > fps) 0.06 else 0.32
                fps = ease * immediateFps + (1.0 - ease) * fps
            } else {
                fps = immediateFps
            }
            fps = max(9.0, fps)

            // The frame-rate ratio is squared, so rate and size fall steeply under load: at 30 fps
            // the weight is 0.25, giving a desired 6 screenshots/s, and at 60 fps it gives 24/s.
            val fpsRatio = min(1.0, max(0.0, fps / 60.0))
            val rateWeight = fpsRatio * fpsRatio
            val desiredScreenshotRate = max(1.0, 24.0 * rateWeight)
            // The screenshot rate eases down faster (0.16) than it eases up (0.06).
            val rateEase = if (desiredScreenshotRate < screenshotRate) 0.16 else 0.06
            screenshotRate = rateEase * desiredScreenshotRate + (1.0 - rateEase) * screenshotRate

            // Desired width goes from 240 at weight 0 to 1080 at weight 1; at 30 fps it is 240 +
            // 210 = 450.
            val desiredTargetWidth = 240.0 + (840.0 * rateWeight)
            val widthEase = min(1.0, 0.96 * 0.6)
            // Width shrinks quickly with a constant ease of 0.576 but grows slowly at 0.06, then
            // is clamped to 240..1080.
            val appliedWidthEase = if (desiredTargetWidth < targetWidth) widthEase else 0.06
            targetWidth = appliedWidthEase * desiredTargetWidth + (1.0 - appliedWidthEase) * targetWidth
            targetWidth = max(240.0, targetWidth)
            targetWidth = min(1080.0, targetWidth)
        }

        // ── Collect View Tree ──
        collectNodesList.clear()
        // The root of the whole window hierarchy, so the mirror covers views outside the WebView
        // as well.
        val root = webView.rootView

        val nextNodes: List<MirrorNode> = if (root == null) {
            emptyList()
        } else {
            // Top-level views get a null parentId, so the renderer attaches them directly to its
            // root element.
            if (root is ViewGroup) {
                for (i in 0 until root.childCount) {
                    collectNode(root.getChildAt(i), null, null, i)
                }
            } else {
                collectNode(root, null, null, 0)
            }

            // ── Take Screenshot (throttled) ──
            if (mode == MirrorMode.SCREENSHOT &&
                screenshotPending.get() &&
                !capturing.get()
            ) {
                val nowMs = System.currentTimeMillis()
                // Minimum gap between captures: 41 ms at 24/s and 1000 ms at 1/s, measured on the
                // wall clock rather than frame time.
                val minInterval = (1000.0 / screenshotRate).toLong()
                if (nowMs - lastScreenshotTime >= minInterval) {
                    lastScreenshotTime = nowMs
                    // Both flags change before the capture starts, so a markScreenshotDirty call
                    // during the capture queues one more.
                    capturing.set(true)
                    screenshotPending.set(false)

                    captureView(root)
                }
            }

            // Copied because collectNodesList is cleared and refilled on the next frame.
            ArrayList(collectNodesList)
        }

        // ── Diff against previous frame ──
        val nextMap: LinkedHashMap<String, MirrorNode> = linkedMapOf<String, MirrorNode>().also { map ->
            for (node in nextNodes) map[node.id] = node
        }
        val ops = ArrayList<Operation>()

        // With no baseline, the whole tree is rebuilt: RESET, then ADD in pre-order, so the
        // renderer already knows each parent when its child arrives.
        if (previousNodes.isEmpty()) {
            ops.add(Operation(DomOpType.RESET, null, null))
            for (node in nextNodes) {
                ops.add(Operation(DomOpType.ADD, node, null))
            }
            previousNodes.clear()
            for (entry in nextMap) previousNodes[entry.key] = entry.value
            sendOps(ops, null)
        } else {
            // Removed nodes
            for (key in previousNodes.keys) {
                if (!nextMap.containsKey(key)) {
                    // The snapshot never comes from the tree walk, so it is carried forward into
                    // nextMap instead of being deleted each frame.
                    if (key == "screen-snapshot") {
                        nextMap[key] = previousNodes[key]!!
                    } else {
                        ops.add(Operation(DomOpType.DELETE, null, key))
                    }
                }
            }

            // Added / updated nodes
            for (node in nextNodes) {
                val prev = previousNodes[node.id]
                if (prev != null) {
                    // Check for changes
                    val changed = prev.type != node.type ||
                            prev.style != node.style ||
                            prev.src != node.src ||
                            prev.text != node.text ||
                            prev.parentId != node.parentId ||
                            prev.domId != node.domId ||
                            prev.classes.size != node.classes.size ||
                            prev.classes.indices.any { prev.classes[it] != node.classes[it] }
                    if (changed) {
                        ops.add(Operation(DomOpType.UPDATE, node, null))
                    }
                } else {
                    // Ids not seen last frame are added in pre-order, after any newly added
                    // parent.
                    ops.add(Operation(DomOpType.ADD, node, null))
                }
            }

            // The baseline becomes this frame's nodes plus the carried snapshot.
            previousNodes.clear()
            for (entry in nextMap) previousNodes[entry.key] = entry.value

            // Unchanged frames send nothing.
            if (ops.isNotEmpty()) sendOps(ops, null)
        }

        // Schedule next frame
        Choreographer.getInstance().postFrameCallback(this)
    }

    // ── Node Collection ─────────────────────────────────────────────────────

    fun collectNode(view: View, parentView: View?, parentId: String?, index: Int) {
        // Hidden or zero-size views and any OverlayWebView are skipped together with their whole
        // subtree, so the mirror never includes itself.
        if (!view.isShown) return
        if (view.width <= 0 || view.height <= 0) return
        if (view is OverlayWebView) return

        // The hash code in decimal serves as the node id, so the same view object keeps the same
        // id across frames and can be diffed.
        val domId = view.hashCode().toString()
        val bounds = RectF(0f, 0f, view.width.toFloat(), view.height.toFloat())
        // Transformed views are anchored at their center, which makes buildStyles subtract half
        // the size from the position.
        val anchor: Pair<Float, Float> = if (!view.matrix.isIdentity) {
            Pair(0.5f, 0.5f)
        } else {
            Pair(0f, 0f)
        }

        var relativePosition: Pair<Float, Float>
        try {
            val rootLoc = IntArray(2)
            val viewLoc = IntArray(2)
            // Positions are in px relative to the WebView's location in the window.
            webView.getLocationInWindow(rootLoc)
            view.getLocationInWindow(viewLoc)
            val absX = (viewLoc[0] - rootLoc[0]).toFloat()
            val absY = (viewLoc[1] - rootLoc[1]).toFloat()

            // Child elements are nested inside their parent's element, so a child's position is
            // taken relative to the parent. Example: parent at (100,200), view at (130,260),
            // result (30,60).
            if (parentView == null) {
                relativePosition = Pair(absX, absY)
            } else {
                val parentLoc = IntArray(2)
                relativePosition = try {
                    parentView.getLocationInWindow(parentLoc)
                    val px = (parentLoc[0] - rootLoc[0]).toFloat()
                    val py = (parentLoc[1] - rootLoc[1]).toFloat()
                    Pair(absX - px, absY - py)
                } catch (_: Exception) {
                    Pair(absX, absY)
                }
            }
        } catch (_: Exception) {
            // If window locations fail, the view's own x and y are used, which already include
            // translation.
            relativePosition = Pair(view.x, view.y)
        }

        // Background color
        val bgColor: Int? = try {
            // Only plain ColorDrawable backgrounds give a color; any other drawable leaves the
            // background unset.
            val bg = view.background
            if (bg is ColorDrawable) {
                bg.color
            } else null
        } catch (_: Exception) { null }

        val isGroup = view is ViewGroup

        // ScrollOffset: top-left content offset for scrollable views
        val scrollOffset: Pair<Float, Float>? = null

        // Extra styles
        val extraStyles = BaseStyleParams(
            bounds,
            anchor,
            relativePosition,
            view.z,
            index,
            bgColor,
            0f,
            0f,
            null,
            1f,
            false,
            0f,
            0f,
            0f,
            0f,
            if (!view.matrix.isIdentity) Matrix(view.matrix) else null,
            isGroup,
            scrollOffset
        )

        // Styles are sorted into one string, so equal styles give equal strings and the diff can
        // compare them directly.
        val styleMap = buildStyles(extraStyles)
        val styleString = joinStyles(styleMap)

        val (classes, domIdVal) = describeView(view)

        // Determine HTML tag (Button and EditText are TextViews, so they are checked first)
        val htmlTag = when {
            view is Button -> "button"
            view is EditText -> "input"
            view is TextView -> "p"
            // ListView maps to ul; every other view falls through to div.
            view is ListView -> "ul"
            else -> "div"
        }

        // Text content
        val textContent = if (view is TextView) view.text?.toString() else null

        // The node is appended before its children are visited, which gives the pre-order the diff
        // relies on.
        collectNodesList.add(
            MirrorNode(
                id = domId,
                type = htmlTag,
                classes = classes,
                style = styleString,
                text = textContent,
                src = null,
                parentId = parentId,
                domId = domIdVal
            )
        )

        // Recurse children
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                // Each child gets this view as its parent for positioning, this node's id as
                // parentId, and its own index as sibling index.
                collectNode(view.getChildAt(i), view, domId, i)
            }
        }
    }

    // ── Screenshot Capture ──────────────────────────────────────────────────

    fun captureView(view: View) {
        // The bitmap is sized from the WebView rather than the view passed in; with no size the
        // capture is abandoned and the flag released.
        val srcW = webView.width
        val srcH = webView.height
        if (srcW <= 0 || srcH <= 0) {
            capturing.set(false)
            return
        }

        // Compute scaled bitmap dimensions
        val maxDim = max(srcW, srcH).toDouble()
        // Scales so the longest side is at most targetWidth and never upscales. Example: 1000x2000
        // with targetWidth 500 gives scale 0.25 and a 250x500 bitmap.
        val scale = min(1.0, targetWidth / maxDim)
        val bmpW = Math.max(1, Math.ceil(srcW * scale).toInt())
        val bmpH = Math.max(1, Math.ceil(srcH * scale).toInt())
        val bitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)

        // PixelCopy for hardware-accelerated content (WebView)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                var activity: Activity? = null
                var c: Context = view.context
                // Unwraps ContextWrapper layers until an Activity is found, because PixelCopy
                // needs its window.
                while (c is ContextWrapper) {
                    if (c is Activity) {
                        activity = c
                        break
                    }
                    c = c.baseContext
                }
                if (activity != null && activity.window != null) {
                    val listener = PixelCopy.OnPixelCopyFinishedListener { copyResult ->
                        onScreenshotResult(bitmap, copyResult)
                    }
                    // The whole window is copied and scaled into the bitmap, with the result
                    // delivered on the capture thread; from here onScreenshotResult owns the
                    // bitmap.
                    PixelCopy.request(activity.window, null, bitmap, listener, captureHandler)
                    return
                }
            } catch (_: Exception) {
                // Fall through to manual capture
            }
        }

        // Fallback: manual canvas capture
        val appLoc = IntArray(2)
        val webLoc = IntArray(2)
        try {
            view.getLocationInWindow(appLoc)
            webView.getLocationInWindow(webLoc)
        } catch (_: Exception) {
            capturing.set(false)
            return
        }

        // Offset of the WebView within the captured view, so the drawing puts the WebView's
        // top-left at the bitmap origin.
        val offsetX = (webLoc[0] - appLoc[0]).toFloat()
        val offsetY = (webLoc[1] - appLoc[1]).toFloat()

        try {
            val canvas = Canvas(bitmap)
            canvas.save()

            canvas.clipRect(0f, 0f, bmpW.toFloat(), bmpH.toFloat())
            val scaleF = scale.toFloat()
            val capMat = Matrix()
            capMat.setScale(scaleF, scaleF)
            // Scale comes first, then translation by the scaled offset. Example: offset (0,100) at
            // scale 0.5 shifts the drawing up by 50.
            capMat.postTranslate(-offsetX * scaleF, -offsetY * scaleF)
            canvas.concat(capMat)

            // Draw background
            val bg = view.background
            // The background is drawn in view coordinates; a view without one gets a white fill.
            if (bg != null) {
                bg.setBounds(0, 0, view.width, view.height)
                bg.draw(canvas)
            } else {
                canvas.drawColor(Color.WHITE)
            }

            // Skip OverlayWebView children
            if (view is ViewGroup) {
                // Parent scroll is subtracted from child positions, as the parent's own drawing
                // would do.
                val sx = view.scrollX
                val sy = view.scrollY
                canvas.save()
                canvas.clipRect(0f, 0f, view.width.toFloat(), view.height.toFloat())
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    // Skipping OverlayWebView keeps the mirror out of its own screenshot.
                    if (child is OverlayWebView) continue
                    if (!child.isShown) continue
                    if (child.width <= 0 || child.height <= 0) continue

                    canvas.save()
                    // Moves the canvas to the child's layout position plus its translation, then
                    // applies any remaining transform before the child draws its subtree.
                    var tx = (child.left - sx).toFloat()
                    var ty = (child.top - sy).toFloat()
                    tx += child.translationX
                    ty += child.translationY
                    canvas.translate(tx, ty)
                    if (!child.matrix.isIdentity) {
                        canvas.concat(child.matrix)
                    }
                    child.draw(canvas)
                    canvas.restore()
                }
                canvas.restore()
            } else if (view !is OverlayWebView) {
                view.draw(canvas)
            }
            canvas.restore()

            // Encoding runs on the capture thread to keep JPEG and base64 work off the UI thread.
            captureHandler.post { onBitmapReady(bitmap) }
        } catch (_: Exception) {
            // On a drawing failure the bitmap is freed and the flag released, so doFrame can try
            // again.
            try { bitmap.recycle() } catch (_: Exception) {}
            capturing.set(false)
        }
    }

    private fun onScreenshotResult(bitmap: Bitmap, copyResult: Int) {
        if (copyResult == PixelCopy.SUCCESS) {
            encodeAndSend(bitmap)
        } else {
            try { bitmap.recycle() } catch (_: Exception) {}
            // The flag is released on the main thread, the same thread that applySnapshot uses.
            webView.post { releaseCapture() }
        }
    }

    private fun onBitmapReady(bitmap: Bitmap) {
        encodeAndSend(bitmap)
    }

    /**
     * Runs on the capture thread, compresses to JPEG, encodes base64 without line breaks and posts
     * the result to the main thread.
     */
    fun encodeAndSend(bitmap: Bitmap) {
        try {
            // JPEG quality scales with the target width, clamped to 10..100
            // Quality rises linearly from 0 at width 240 to 30 at 1080 and is then clamped, so it
            // stays within 10..30; a width of 660 gives 15.
            val quality = ((targetWidth - 240.0) / 840.0 * 0.3 * 100 + 0.5).toInt().coerceIn(10, 100)
            val baos = ByteArrayOutputStream()
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                val base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
                // Only the string is posted, so recycling the bitmap in finally does not affect
                // the snapshot.
                webView.post { applySnapshot(base64) }
            } finally {
                try { baos.close() } catch (_: Exception) {}
                try { bitmap.recycle() } catch (_: Exception) {}
            }
        } catch (_: Exception) {
            try { bitmap.recycle() } catch (_: Exception) {}
            webView.post { releaseCapture() }
        }
    }

    /**
     * Builds a full-cover img above the mirrored nodes, sending ADD the first time and UPDATE
     * after that. It writes previousNodes directly so doFrame's diff keeps the node, and clears
     * capturing last so the next capture can start.
     */
    private fun applySnapshot(base64: String) {
        val snapshot = MirrorNode(
            id = "screen-snapshot",
            type = "img",
            classes = emptyList(),
            style = "position:absolute;top:0;left:0;width:100%;height:100%;z-index:99999;pointer-events:none;",
            text = null,
            src = "data:image/jpeg;base64,$base64",
            parentId = null,
            domId = null
        )
        val isNew = previousNodes["screen-snapshot"] == null
        previousNodes["screen-snapshot"] = snapshot
        val opType = if (isNew) DomOpType.ADD else DomOpType.UPDATE
        sendOps(listOf(Operation(opType, snapshot, null)), null)
        capturing.set(false)
    }

    private fun releaseCapture() {
        capturing.set(false)
    }

    // ── Overlay Injection ───────────────────────────────────────────────────

    fun injectScript() {
        val scriptBuilder = StringBuilder()

        // Hide and pin the app root
        scriptBuilder.append("var el=document.getElementById('renlera-webview-app');if(el){")
        // Makes the mirrored DOM invisible and lets touches pass through, pinned to cover the
        // whole viewport.
        scriptBuilder.append("el.style.opacity=0;")
        scriptBuilder.append("el.style.pointerEvents='none';el.style.display='block';el.style.overflow='hidden';")
        scriptBuilder.append("el.style.position='fixed';el.style.top='0';el.style.left='0';el.style.right='0';el.style.bottom='0';")
        scriptBuilder.append("el.style.width='100vw';el.style.height='100vh';el.style.margin='0';el.style.padding='0';")
        scriptBuilder.append("el.style.willChange='transform';el.style.backfaceVisibility='hidden';")
        scriptBuilder.append("el.setAttribute('aria-hidden','true');el.setAttribute('role','presentation');}")

        // Small JS renderer using op protocol [type,id,tag?,attrs?]
        // ops: [0]=RESET, [1]=ADD, [2]=UPDATE, [3]=DELETE
        scriptBuilder.append("(function(){if(window.__sr) return;var root=document.getElementById('renlera-webview-app');if(!root) return;var nodes={};window.__sr={apply:function(ops){for(var i=0;i<ops.length;i++){var o=ops[i],t=o[0];if(t===0){root.innerHTML='';nodes={};continue}if(t===3){var id=o[1];var el=nodes[id];if(el&&el.parentNode) el.parentNode.removeChild(el);delete nodes[id];continue}var id=o[1],tag=o[2]||'div',attrs=o[3]||{},el=nodes[id];var classes=attrs.c||attrs.classes;var style=attrs.s||attrs.style;var text=(attrs.t!==undefined)?attrs.t:attrs.text;var src=attrs.x||attrs.src;var parentKey=(attrs.p!==undefined)?attrs.p:attrs.parent;var domId=attrs.d||attrs.domId;if(t===1||!el){var n=document.createElement(tag);n.setAttribute('data-i',id);if(domId) n.id=domId; if(classes) n.className=classes; if(style) n.style.cssText=style; if(text!==undefined) n.textContent=text||''; if(tag==='img'&&src) n.src=src; var parent=root; if(parentKey&&nodes[parentKey]) parent=nodes[parentKey]; parent.appendChild(n); nodes[id]=n; continue;} if(domId!==undefined) el.id=domId||''; if(classes!==undefined) el.className=classes||''; if(style!==undefined) el.style.cssText=style||''; if(text!==undefined) el.textContent=text||''; if(src!==undefined) el.src=src; if(parentKey!==undefined){var np=root; if(parentKey&&nodes[parentKey]) np=nodes[parentKey]; if(el.parentNode!==np) np.appendChild(el);} }}}})();")

        // The renderer keeps an id-to-element map. ADD, or UPDATE for an unknown id, creates an
        // element and appends it to its parent or to root. UPDATE sets only the keys present and
        // re-appends an element whose parent changed. DELETE removes it, and RESET empties root.
        webView.post { webView.evaluateJavascript(scriptBuilder.toString(), null) }
    }

    /**
     * Hides and empties the app element but leaves window.__sr and its node map in place; the
     * RESET after the next start clears that map.
     */
    fun hideOverlay() {
        webView.post {
            val js = "var el=document.getElementById('renlera-webview-app');if(el){el.style.display='none';el.innerHTML='';}"
            webView.evaluateJavascript(js, null)
        }
    }

    // ── DOM Operation Sending ───────────────────────────────────────────────

    fun sendOps(ops: List<Operation>, callback: ((String?, Any?) -> Unit)?) {
        if (ops.isEmpty()) return

        // Each operation becomes a JS array literal [type,id,tag,attrs] with single-quoted strings
        // and the short keys c, s, t, x, p and d that the renderer reads.
        val jsParts = ArrayList<String>()
        for (op in ops) {
            when (op.type) {
                DomOpType.RESET -> {
                    jsParts.add("[0]")
                }
                DomOpType.ADD, DomOpType.UPDATE -> {
                    val node = op.node ?: continue
                    // Ids and tags are inserted without escaping; they come from decimal hash
                    // codes, the fixed tag list or "screen-snapshot".
                    val id = "'${node.id}'"
                    val tag = "'${node.type}'"
                    val attrs = ArrayList<String>()

                    if (node.classes.isNotEmpty()) {
                        // Classes are joined with spaces to form className.
                        attrs.add("c:'${node.classes.joinToString(" ").escapeJs()}'")
                    }
                    // Keys left out of an UPDATE keep the element's current value, because the
                    // renderer sets only the keys it receives.
                    if (node.style.length > 0) {
                        attrs.add("s:'${node.style.escapeJs()}'")
                    }
                    if (node.text != null) {
                        attrs.add("t:'${node.text.escapeJs()}'")
                    }
                    if (node.src != null) {
                        attrs.add("x:'${node.src.escapeJs()}'")
                    }
                    if (node.parentId != null) {
                        attrs.add("p:'${node.parentId}'")
                    }
                    if (node.domId != null) {
                        attrs.add("d:'${node.domId.escapeJs()}'")
                    }

                    val op = if (op.type == DomOpType.ADD) "1" else "2"
                    val attrsObj = if (attrs.isEmpty()) "{}" else "{${attrs.joinToString(",")}}"
                    jsParts.add("[$op,$id,$tag,$attrsObj]")
                }
                DomOpType.DELETE -> {
                    val id = op.id ?: continue
                    jsParts.add("[3,'$id']")
                }
            }
        }

        val batchJson = "[${jsParts.joinToString(",")}]"
        // If the renderer is not installed, the batch is dropped without error.
        val js = "window.__sr && window.__sr.apply($batchJson)"

        webView.post {
            // evaluateJavascript runs on the UI thread, and the optional callback receives its
            // result string.
            webView.evaluateJavascript(js) { result -> callback?.invoke(result, null) }
        }
    }

    // ── JS Escape ───────────────────────────────────────────────────────────

    fun String.escapeJs(): String {
        // Escapes quotes, backslash, newline, CR and tab so the text fits in a single-quoted JS
        // literal. Example: it's becomes it\'s.
        val sb = StringBuilder()
        for (c in this) {
            when (c) {
                '\'' -> sb.append("\\'")
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    // ── Style Helpers ───────────────────────────────────────────────────────

    fun buildStyles(params: BaseStyleParams): Map<String, String> {
        // Divides by density to turn px into CSS px, falling back to 1 for a zero density.
        val density = webView.resources.displayMetrics.density.let {
            if (it > 0.0001f) it else 1f
        }
        val styles = LinkedHashMap<String, String>()

        // Base styles
        styles["position"] = "absolute"
        styles["margin"] = "0"

        // Size
        styles["width"] = "${(params.bounds.width() / density).roundToInt()}px"
        styles["height"] = "${(params.bounds.height() / density).roundToInt()}px"

        // Position with anchor
        var top = params.position.second - (params.anchor.second * params.bounds.height())
        var left = params.position.first - (params.anchor.first * params.bounds.width())

        // Scroll offset
        if (params.scrollOffset != null) {
            top -= params.scrollOffset.second
            left -= params.scrollOffset.first
        }

        styles["top"] = "${(top / density).roundToInt()}px"
        styles["left"] = "${(left / density).roundToInt()}px"

        // z-index
        if (params.siblingIndex != null) {
            // The sibling term is tiny and truncation drops it for indices below 10000. Example: z
            // 0 at index 5 gives 0, so no z-index is written.
            val zIndex = (params.zPosition + (params.siblingIndex * 0.0001f)).toInt()
            if (zIndex != 0) {
                styles["z-index"] = "$zIndex"
            }
        } else if (params.zPosition != 0f) {
            styles["z-index"] = "${params.zPosition.toInt()}"
        }

        // Background
        if (params.backgroundColor != null) {
            styles["background-color"] = colorToCss(params.backgroundColor)
        }

        // Overflow
        if (params.overflowHidden) {
            styles["overflow"] = "hidden"
        }

        return styles
    }

    fun colorToCss(argb: Int): String {
        // Unpacks the ARGB channels and scales alpha to 0..1. Example: 0x80FF0000 gives
        // rgba(255,0,0,0.50196…); opaque colors become #RRGGBB.
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        val a = ((argb shr 24) and 0xFF) / 255.0

        return if (a < 1.0) {
            "rgba($r,$g,$b,$a)"
        } else {
            String.format("#%02X%02X%02X", r, g, b)
        }
    }

    fun joinStyles(map: Map<String, String>): String {
        if (map.isEmpty()) return ""
        // Keys are sorted for a stable order and every entry ends with a semicolon. Example:
        // "position:absolute;width:10px;".
        return map.entries
            .sortedBy { it.key }
            .joinToString(";") { "${it.key}:${it.value}" } + ";"
    }

    // ── Description ─────────────────────────────────────────────────────────

    fun describeView(view: View): Pair<List<String>, String?> {
        val classes = ArrayList<String>()
        // Yields classes such as renlera-type-textview; classes with an empty simple name add no
        // type class.
        val tagName = view.javaClass.simpleName.lowercase()
        if (tagName.isNotEmpty()) {
            classes.add("renlera-type-$tagName")
        }

        // The content description is normalized into a class. Example: " Save Button! " becomes
        // "save-button-".
        val descId = view.contentDescription?.toString()?.trim()?.lowercase()?.replace(Regex("[^a-z0-9_-]"), "-")
        if (!descId.isNullOrEmpty()) {
            classes.add(descId)
        }

        // The DOM id is taken from the first class starting with renlera-id-.
        val domId = classes.firstOrNull { it.startsWith("renlera-id-") }
        // A content description such as renlera-id-login therefore also becomes the element id;
        // type classes can never match that prefix.
        return Pair(classes, domId)
    }
}
