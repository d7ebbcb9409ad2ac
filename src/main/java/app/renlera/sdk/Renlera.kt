/*
 * Keeps one process-wide overlay WebView and turns the public SDK calls into command lists that go
 * to that view. Calls such as trackEvent, setIdentity or startSurvey build a list whose first
 * element is the command name and pass it to sendCommand. sendCommand forwards the list at once
 * when the view is loaded and initialized, and queues it otherwise. initSdk, pluginInit and
 * initSdkWithContextOnly store the channel, identity and options, create the view through
 * initWebview and install an InitializeTask as its onSdkLoaded handler. Activity lifecycle
 * callbacks then move the same view on top of each activity's root FrameLayout, and an insets
 * listener keeps its margins clear of the system bars and keyboard. A context must reach the
 * object before any view can exist, and onRecover replays the stored values to build a new view.
 */
package app.renlera.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PackageInfoFlags
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.bridge.InitializeTask
import app.bridge.JsonObjectCallback
import app.bridge.Logger
import app.bridge.OverlayWebView
import app.bridge.RecoverReference
import app.bridge.StringCallbackAdapter
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.DeprecationLevel
import org.json.JSONArray
import org.json.JSONObject

/**
 * The object is itself the lifecycle callback registered with the Application, so activity events
 * of the whole process reach the overrides near the end.
 */
@SuppressLint("StaticFieldLeak")
@Keep
object Renlera : Application.ActivityLifecycleCallbacks {
    /**
     * Last non-null context given to initSdk or initSdkWithContextOnly, kept as passed. onRecover,
     * sendClientConfig and the deep-link auto-init all depend on it.
     */
    private var context: Context? = null

    /**
     * Null until initWebview runs, and reset to null by onRecover. initWebview detaches and
     * destroys any previous instance before assigning a new one.
     */
    @JvmField
    var webView: OverlayWebView? = null

    /**
     * Once set, onRecover and initSdkWithContextOnly can repeat initSdk, and handleDeepLink skips
     * its auto-init.
     */
    private var channelId: String? = null

    /**
     * Within this object it is only cleared, by onRecover and closeSdk. While it is false,
     * sendCommand queues every command.
     */
    @JvmField
    var initialized = false

    /**
     * initWebview runs on every init and recovery, so this flag keeps the lifecycle registration
     * to a single call per process.
     */
    private var lifecycleSubscribed = false
    /**
     * Weak keys let an activity that never reports destruction still be collected. initSdk walks
     * this set to attach the overlay to activities it has already seen.
     */
    val activitySet: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

    /**
     * Stored with visitorProperties so that a recovery or a deferred context-only init can call
     * initSdk again with the same visitor.
     */
    private var identity: String? = null
    private var visitorProperties: HashMap<String, Any?>? = null

    /**
     * The first element is the name and the second is the version, reported by sendClientConfig as
     * secondary_sdk_name and secondary_sdk_version.
     */
    private var secondarySDK: Pair<String, String>? = null
    /**
     * disableMirror is read when initWebview constructs the view. initSdk assigns this field
     * before it creates the view, so new options apply to that view.
     */
    private var initOptions: InitOptions = InitOptions()
    /**
     * Maps each generated hook id to its hook object. Entries are only ever added here, so every
     * id handed out stays resolvable.
     */
    private val hooksRegistry = ConcurrentHashMap<String, Any>()

    /**
     * Each entry pairs the command list with its optional callback. sendCommand only appends to
     * this list.
     */
    @JvmField
    var commandsQueue: MutableList<Pair<List<Any?>, ((Any?, java.lang.Exception?) -> Unit)?>> =
        mutableListOf()

    /**
     * Synchronized on the object, like the public entry points, so the readiness check and the
     * append cannot interleave with another call that goes through these methods.
     */
    @Synchronized
    private fun sendCommand(
        cmd: List<Any?>,
        callback: ((Any?, java.lang.Exception?) -> Unit)? = null
    ) {
        // Commands go straight to the webview only when its script reports loaded and the SDK is
        // marked initialized. Otherwise they are queued with their callback in call order, until
        // InitializeTask sends them after init; the queue's size is unbounded.
        if (webView?.sdkLoaded == true && initialized) {
            webView!!.sendCommand(cmd, callback)
        } else {
            commandsQueue.add(Pair(cmd, callback))
        }
    }

    /**
     * constructHooks :
     * Iterate over the hook's HashMap and put the hook callback in the hookRegistry map
     * If the hook's key is "version", don't make any modification
     * @param hooks Hashmap<String, Any> -> eventName: Hook
     */
    @Synchronized
    fun constructHooks(hooks: Map<String, Any?>): HashMap<String, String> {
        // For example, {"version": "2", "onClose": h} returns {"version": "2", "onClose": "<random
        // uuid>"}, with h registered under that uuid. Each call makes new ids, so passing the same
        // hook twice registers it twice.
        val construction = hashMapOf<String, String>()
        hooks.forEach { (key, value) ->
            when {
                // The "version" entry is copied through unchanged and must be a String, or the
                // cast throws. Every other hook is stored under a fresh random UUID, and the
                // webview only ever sees that id. The registry is handed to every webview, so a
                // hook given before a webview exists still fires.
                key == "version" -> construction[key] = value as String
                else -> {
                    val id = UUID.randomUUID().toString()
                    // A null hook value fails this cast and throws, which aborts the loop. Hooks
                    // already registered by that call stay in the registry.
                    hooksRegistry[id] = value as Any
                    construction[key] = id
                }
            }
        }
        return construction
    }

    /**
     * initWebview
     * Registers the activity lifecycle callbacks once and replaces the webview with a new one
     */
    @Synchronized
    private fun initWebview(context: Context) {
        if (!lifecycleSubscribed) {
            (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
            lifecycleSubscribed = true
        }

        // disable data sharing if current process does not match app package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val processName = Application.getProcessName()
                if (processName != context.packageName) {
                    // A secondary process gets its own WebView data directory. For example,
                    // process "com.x:remote" uses "com.x:remote-renlera". The suffix must be set
                    // before any WebView is created in the process, which is why this precedes the
                    // construction below. A failure is logged and does not stop creation.
                    WebView.setDataDirectorySuffix("$processName-renlera")
                }
            } catch (e: Exception) {
                Logger.logError("Command", "error while calling initWebview", e)
            }
        }

        // detach and destroy the old webview if it exists and create a new one
        (webView?.parent as? ViewGroup)?.removeView(webView)
        webView?.destroy()
        // disableMirror is fixed when the view is constructed, so changing it affects only the
        // next view created here.
        webView = OverlayWebView(context, RecoverReference(this), initOptions.disableMirror)
        webView!!.hooksRegistry = hooksRegistry
    }

    /**
     * Clearing webView makes initSdk take its creation branch, and clearing initialized sends new
     * commands to the queue meanwhile. Only the stored channel, identity, properties and options
     * are replayed, because hooks and language are not kept in fields.
     */
    fun onRecover() {
        this.initialized = false
        this.webView = null
        if (channelId != null && context != null) {
            this.initSdk(context!!, channelId as String, identity, visitorProperties, initOptions)
            Logger.logDebug("Core", "webview recovering")
        } else {
            Logger.logDebug("Core", "can't recover webview")
        }
    }

    /**
     * Builds an app, device and network description and sends it as "client.internal" straight to
     * the current webview, bypassing the queue. Nothing is sent when there is no webview.
     */
    @Synchronized
    fun sendClientConfig(channelId: String) {
        val clientConfig = hashMapOf<String, Any?>()

        val packageManager = context?.packageManager
        // app_version stays null without a context. The TIRAMISU branch uses the PackageInfoFlags
        // overload, and older releases take the int flags overload.
        var appVersionName = if (context == null || packageManager == null) null else {
            val packageInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(context!!.packageName, PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(context!!.packageName, 0)
            }
            packageInfo?.versionName
        }
        clientConfig["app_version"] = appVersionName
        clientConfig["api_version"] = "1.3.0"
        clientConfig["sdk_version"] = "3.1.2"
        // The OS is reported as the API level in text, for example "34", not as a release name.
        clientConfig["os"] = android.os.Build.VERSION.SDK_INT.toString()
        clientConfig["brand_name"] = android.os.Build.BRAND
        clientConfig["manufacturer_name"] = android.os.Build.MANUFACTURER
        clientConfig["model_name"] = android.os.Build.MODEL
        clientConfig["device_name"] = android.os.Build.DEVICE
        clientConfig["platform"] = "android"

        secondarySDK?.let {
            clientConfig["secondary_sdk_version"] = it.second
            clientConfig["secondary_sdk_name"] = it.first
        }

        // context is a mutable property, so it is copied into a local to allow a smart cast and to
        // use one value for both lookups.
        val safeContext = context
        val networks = if (safeContext == null) emptyList() else collectNetworks(safeContext)
        if (networks.isNotEmpty()) {
            clientConfig["networks"] = networks
        }

        // Only null is filtered out below, so an empty operator name, as on a device without a
        // SIM, is still sent.
        val carrier = if (safeContext == null) null else {
            try {
                (safeContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName
            } catch (e: Exception) {
                Logger.logError("Command", "error while calling getCarrierName", e)
                null
            }
        }
        if (carrier != null) {
            clientConfig["carrier"] = carrier
        }

        webView?.sendCommand(arrayListOf("client.internal", channelId, clientConfig))
    }

    /**
     * On M and later this lists every transport of the active network in the fixed order of the
     * checks. A VPN over Wi‑Fi, for example, gives ["wifi", "vpn"]. Older releases yield at most
     * one legacy type. Any exception, such as a missing network-state permission, yields an empty
     * list, and the caller then leaves "networks" out.
     */
    private fun collectNetworks(context: Context): List<String> {
        val networks = mutableListOf<String>()
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // With no active network, activeNetwork is null and the capabilities lookup gives
                // null, so an empty list is returned.
                val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    ?: return networks
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) networks.add("cellular")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) networks.add("wifi")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) networks.add("bluetooth")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB)) networks.add("usb")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) networks.add("lowpan")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) networks.add("vpn")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) networks.add("wifi_aware")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) networks.add("ethernet")
            } else {
                @Suppress("DEPRECATION")
                val info = connectivityManager.activeNetworkInfo
                info?.let {
                    @Suppress("DEPRECATION")
                    when (it.type) {
                        ConnectivityManager.TYPE_MOBILE -> networks.add("cellular")
                        ConnectivityManager.TYPE_WIFI -> networks.add("wifi")
                        ConnectivityManager.TYPE_BLUETOOTH -> networks.add("bluetooth")
                        ConnectivityManager.TYPE_WIMAX -> networks.add("wimax")
                        ConnectivityManager.TYPE_ETHERNET -> networks.add("ethernet")
                        ConnectivityManager.TYPE_VPN -> networks.add("vpn")
                        else -> return@let
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logError("Command", "error while calling getNetworkInfo", e)
            return emptyList()
        }
        return networks
    }

    @Keep
    @Synchronized
    fun setIdentity(uniqueVisitorId: String, properties: HashMap<String, Any?>? = null) {
        // A null property map becomes an empty map, so the command always has three elements. The
        // group and tracking calls below follow the same rule.
        sendCommand(arrayListOf("identity", uniqueVisitorId, properties ?: mapOf<String, Any>()))
    }

    @Keep
    @Synchronized
    fun assignGroup(
        type: String? = null,
        name: String,
        properties: HashMap<String, Any?>? = null
    ) {
        // A null type is sent as a null element, which keeps the name in the third position.
        sendCommand(arrayListOf("identity.group.assign", type, name, properties ?: mapOf<String, Any>()))
    }

    @Keep
    @Synchronized
    fun unassignGroup(
        type: String? = null,
        name: String,
        properties: HashMap<String, Any?>? = null
    ) {
        sendCommand(arrayListOf("identity.group.unassign", type, name, properties ?: mapOf<String, Any>()))
    }

    @Keep
    @Synchronized
    fun trackEvent(name: String, trackingEventProperties: HashMap<String, Any?>? = null) {
        sendCommand(arrayListOf("event.track", name, trackingEventProperties ?: mapOf<String, Any>()))
    }

    @Keep
    @Synchronized
    fun trackScreen(name: String, trackingEventProperties: HashMap<String, Any?>? = null) {
        sendCommand(arrayListOf("event.screen", name, trackingEventProperties ?: mapOf<String, Any>()))
    }

    /**
     * Installs a fresh insets listener on each call. The view keeps one such listener, so the
     * newest replaces the old. The top margin is the status-bar inset, and the bottom margin is
     * the larger of the navigation-bar and keyboard insets. For example, bars 48 and keyboard 300
     * give a bottom margin of 300, which keeps the overlay above the keyboard.
     */
    private fun updateOverlay(activity: Activity) {
        val instance = webView ?: return
        instance.mirror?.markScreenshotDirty()
        ViewCompat.setOnApplyWindowInsetsListener(instance) { view, insets ->
            val top = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            } else {
                insets.systemWindowInsetTop
            }
            val bottom = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                maxOf(systemBars, ime)
            } else {
                insets.systemWindowInsetBottom
            }

            (instance.layoutParams as FrameLayout.LayoutParams).apply {
                topMargin = top
                bottomMargin = bottom
                leftMargin = 0
                rightMargin = 0
                instance.layoutParams = this
            }

            instance.mirror?.markScreenshotDirty()
            // Passes the insets on to the view's default handling and returns its result as the
            // listener's result.
            ViewCompat.onApplyWindowInsets(view, insets)
        }
        // Asks for a new insets pass so the margins are recomputed even when the last dispatch
        // happened before this listener was set.
        ViewCompat.requestApplyInsets(instance)

        // A decor view that is itself a FrameLayout is used directly, so the overlay covers the
        // whole window. The content frame is the fallback.
        val decor = activity.window.decorView
        val rootView = (decor as? FrameLayout)
            ?: decor.findViewById<FrameLayout>(android.R.id.content)
        if (rootView == null) {
            Logger.logError("Overlay", "Unable to find root view")
            return
        }
        attachWebViewToParent(rootView, "webview moved to top window")
    }

    /**
     * Removing a view that is not a child of rootView changes nothing, so this is harmless when
     * the overlay has already moved to another activity.
     */
    private fun removeOverlay(activity: Activity) {
        if (webView == null) {
            return
        }
        val decor = activity.window.decorView
        val rootView = (decor as? FrameLayout)
            ?: decor.findViewById<FrameLayout>(android.R.id.content)
        if (rootView == null) {
            Logger.logError("Core", "Unable to find root view")
            return
        }

        rootView.removeView(webView!!)
    }

    /**
     * Runs on create, start and resume. Repeating it is harmless, because the set ignores
     * duplicates and the view is moved only when its parent differs.
     */
    private fun registerOverlay(activity: Activity) {
        activitySet.add(activity)
        updateOverlay(activity)
    }

    /**
     * Only destruction detaches the overlay. Pause and stop leave it in place.
     */
    private fun unregisterOverlay(activity: Activity) {
        activitySet.remove(activity)
        removeOverlay(activity)
    }

    /**
     * A view can have only one parent, so it is removed from the old one first. bringToFront runs
     * now and again in a posted task, so views added later in the same pass do not cover it.
     * Insets are requested on both the view and the root, so the margins follow the new window.
     */
    private fun attachWebViewToParent(rootView: FrameLayout, logReason: String) {
        val instance = webView ?: return
        try {
            instance.mirror?.markScreenshotDirty()
            if (instance.parent != rootView) {
                (instance.parent as? ViewGroup)?.removeView(instance)
                rootView.addView(instance)
                instance.bringToFront()
                instance.post {
                    instance.bringToFront()
                }
                Logger.logDebug("Core", logReason)
            } else {
                instance.bringToFront()
                instance.post {
                    instance.bringToFront()
                }
            }

            ViewCompat.requestApplyInsets(instance)
            ViewCompat.requestApplyInsets(rootView)
        } catch (e: Exception) {
            Logger.logError("Overlay", "error while attaching overlay: $logReason", e)
        }
    }

    /**
     * Converts recursively: nested objects become HashMaps, arrays become Lists, and
     * JSONObject.NULL becomes null. For example, {"a":[1,{"b":null}]} becomes {a=[1, {b=null}]}.
     */
    fun jsonObjectToHashMap(json: JSONObject): HashMap<String, Any?> {
        val map = hashMapOf<String, Any?>()
        json.keys().forEach { key ->
            map[key] = convertJsonValue(json.opt(key))
        }
        return map
    }

    private fun jsonArrayToList(array: JSONArray): List<Any?> {
        return (0 until array.length()).map { index ->
            convertJsonValue(array.opt(index))
        }
    }

    private fun convertJsonValue(value: Any?): Any? {
        return when (value) {
            is JSONObject -> jsonObjectToHashMap(value)
            is JSONArray -> jsonArrayToList(value)
            JSONObject.NULL -> null
            else -> value
        }
    }

    @Keep
    @Synchronized
    fun handleDeepLink(url: Uri?) {
        if (url == null) return
        try {
            if (!url.toString().startsWith("renlera-")) {
                return
            }

            val urlHost = url.host
            val urlQuery = url.query
            // replace removes every occurrence of the prefix, not just the leading one.
            val urlScheme = url.scheme?.replace("renlera-", "") ?: return

            if (channelId == null) {
                // Uses the stored context, which may be null. In that case initSdk logs and
                // returns, and the editor command below is queued.
                initSdk(context, urlScheme)
            }
            if (urlHost == "editor" && urlQuery != null) {
                // Each pair splits on "=". "a=1&b" gives a="1" and b="". A pair with several "="
                // also maps to "". With duplicate keys, the last one wins.
                val queryParams = urlQuery.split("&").map {
                    val splitedParams = it.split("=")
                    if (splitedParams.size == 2) Pair(splitedParams[0], splitedParams[1]) else {
                        Pair(splitedParams[0], "")
                    }
                }.toMap()
                // Without a token, the link is ignored silently.
                val token = queryParams["token"] ?: return
                sendCommand(arrayListOf("editor.start", token))
            }
        } catch (e: Exception) {
            Logger.logError("Command", "error while calling handleDeepLink", e)
        }
    }

    @Keep
    @Synchronized
    fun handleDeepLink(url: String?) {
        try {
            // A null string makes Uri.parse throw, and that exception is caught and logged here.
            handleDeepLink(Uri.parse(url))
        } catch (e: Exception) {
            Logger.logError("Command", "error while calling handleDeepLink(String)", e)
        }
    }

    @Keep
    @Synchronized
    fun handleDeepLink(intent: Intent?) {
        // An intent with no data does nothing.
        intent?.data?.let { data ->
            handleDeepLink(data)
        }
    }

    // Init

    /**
     * we set defaults options if it's a plugin version
     * we store the options as secondaries properties
     * if we have the context we init the sdk
     */
    @Keep
    @Synchronized
    fun pluginInit(
        channelId: String,
        visitorId: String?,
        visitorProperties: HashMap<String, Any?>?,
        initOptions: HashMap<String, Any?>?,
        hooks: HashMap<String, Any?>?,
        language: String? = null
    ) {
        this.channelId = channelId
        this.identity = visitorId
        this.visitorProperties = visitorProperties

        // Only Boolean values of isDebugMode and disableMirror are taken, and anything else keeps
        // the defaults. The stored options are replaced even when no map is given.
        val initOps =  InitOptions()
        if (initOptions != null) {
            if (initOptions["isDebugMode"] is Boolean) {
                initOps.debugMode = initOptions["isDebugMode"] as Boolean
            }

            if (initOptions["disableMirror"] is Boolean) {
                initOps.disableMirror = initOptions["disableMirror"] as Boolean
            }
        }
        this.initOptions = initOps

        // Without a context this only stores values. A later initSdkWithContextOnly then starts
        // the SDK, but without these hooks and this language, which are not stored.
        this.context?.let {
            initSdk(
                context = it,
                channelId = channelId,
                visitorId = visitorId,
                visitorProperties = visitorProperties,
                initOptions = this.initOptions,
                hooks = hooks,
                language = language
            )
        }
    }

    @Keep
    @Synchronized
    fun initSdkWithContextOnly(context: Context) {
        try {
            this.context = context

            initWebview(context)
        } catch (e: Exception) {
            Logger.logError("Command", "error while calling initSdkWithContextOnly", e)
        }

        channelId?.let {
            initSdk(
                context = context,
                channelId = it,
                visitorId = this.identity,
                visitorProperties = this.visitorProperties,
                initOptions = this.initOptions
            )
        }
    }

    @Keep
    @Synchronized
    fun setSecondarySDK(name: String, version: String) {
        // Only visible to the server if this runs before sendClientConfig builds its map.
        secondarySDK = Pair(name, version)
    }

    /**
     * Init SDK
     * The SDK is running with the webView
     */
    @Keep
    @Synchronized
    fun initSdk(
        context: Context?,
        channelId: String,
        visitorId: String? = null,
        visitorProperties: HashMap<String, Any?>? = null,
        initOptions: InitOptions = InitOptions(),
        hooks: HashMap<String, Any?>? = null,
        language: String? = null
    ) {
        // The fields are overwritten before any check, so a later recovery replays these values
        // even if this call fails.
        try {
            Renlera.channelId = channelId
            identity = visitorId
            this.visitorProperties = visitorProperties
            this.initOptions = initOptions

            // A null context keeps the one stored earlier. This lets handleDeepLink start the SDK
            // without passing a context.
            if (context != null) {
                this@Renlera.context = context
            }

            if (webView == null && this@Renlera.context != null) {
                initWebview(this@Renlera.context!!)
            } else if (this@Renlera.context == null) {
                Logger.logError("Command", "can't init sdk, context is nil")
                // This return skips the overlay loop at the end of the method.
                return
            }

            // Readiness is read before the handler is replaced. A view that has already loaded
            // gets the new InitializeTask run at once, with its hitboxes reset to an empty map.
            // Otherwise nothing here runs it.
            val ready = webView?.sdkLoaded ?: false
            webView?.onSdkLoaded = InitializeTask(
                renlera = this,
                initOptions = initOptions,
                visitorId = visitorId,
                visitorProperties = visitorProperties,
                language = language,
                hooks = hooks,
                channelId = channelId
            )

            if (ready) {
                webView?.let {
                    it.hitboxes = ConcurrentHashMap()
                    it.sdkLoaded = true
                    it.onSdkLoaded?.invoke()
                }
            }
        } catch (e: Exception) {
            Logger.logError("Command", "error while calling initSdk", e)
        }

        // The lifecycle callbacks may be registered after activities already exist, so every
        // activity seen so far gets the overlay attached here.
        try {
            activitySet.forEach { activity ->
                updateOverlay(activity)
            }
        } catch (e: Exception) {
            Logger.logError("Overlay", "error while attaching overlay to existing activities", e)
        }
    }

    @Keep
    @Synchronized
    fun closeSdk() {
        // Calling this again after a close does nothing.
        if (!initialized) return

        // Cleared before "close" is sent, so commands issued afterwards wait in the queue. "close"
        // itself goes straight to the webview and is dropped if there is none. The view is neither
        // detached nor destroyed.
        this.initialized = false

        webView?.sendCommand(arrayListOf("close"))
        webView?.let {
            it.mirror?.stop()
            it.removeHitbox(null)
        }
    }

    /**
     * getIdentity :
     * Call the webview getIdentity method
     * @param callback Callback<HashMap<String, Any?>?, Exception?>
     */
    @Keep
    @Synchronized
    fun getIdentity(callback: (HashMap<String, Any?>?, Exception?) -> Unit) {
        // The callback travels with the command, so it stays pending in the queue until the
        // webview is ready.
        sendCommand(arrayListOf("identity.get"), JsonObjectCallback(callback))
    }

    /**
     * resetIdentity :
     * Call the webview reset method
     */
    @Keep
    @Synchronized
    fun resetIdentity() {
        sendCommand(arrayListOf("identity.reset"))
    }

    @Keep
    @Synchronized
    fun setVisitorProperties(visitorProperties: HashMap<String, Any?>) {
        sendCommand(arrayListOf("identity.properties", visitorProperties))
    }

    @Keep
    @Synchronized
    fun startSurvey(
        surveyId: String,
        allowMultipleResponses: Boolean = true,
        hiddenFields: HashMap<String, Any?>? = null,
        ignoreSurveyStatus: Boolean = true,
        hooks: HashMap<String, Any>? = null,
        language: String? = null,
        distributionId: String? = null
    ) {
        // hidden_fields is always present, even when null. language, hooks and distribution_id are
        // added only when given. Hooks are replaced by generated ids through constructHooks.
        val options = HashMap<String, Any?>()
        options["allow_multiple_responses"] = allowMultipleResponses
        options["hidden_fields"] = hiddenFields
        options["ignore_survey_status"] = ignoreSurveyStatus
        language?.let { options["language"] = it }
        hooks?.let { options["hooks"] = constructHooks(it) }
        distributionId?.let { options["distribution_id"] = it }

        sendCommand(arrayListOf("survey.start", surveyId, options))
    }

    @Keep
    @Synchronized
    fun startMessage(
        messageId: String,
        allowMultipleResponses: Boolean = true,
        hiddenFields: HashMap<String, Any?>? = null,
        ignoreMessageStatus: Boolean = true,
        hooks: HashMap<String, Any>? = null,
        language: String? = null,
        distributionId: String? = null
    ) {
        // Same layout as startSurvey, with ignore_message_status in place of the survey flag.
        val options = HashMap<String, Any?>()
        options["allow_multiple_responses"] = allowMultipleResponses
        options["hidden_fields"] = hiddenFields
        options["ignore_message_status"] = ignoreMessageStatus
        language?.let { options["language"] = it }
        hooks?.let { options["hooks"] = constructHooks(it) }
        distributionId?.let { options["distribution_id"] = it }

        sendCommand(arrayListOf("message.start", messageId, options))
    }

    @Deprecated(message = "Use startSurvey method", level = DeprecationLevel.WARNING)
    @Keep
    @Synchronized
    fun startSurveyFromNotification(surveyId: String?) {
        // A null id is ignored. Otherwise startSurvey runs with its defaults, including multiple
        // responses allowed.
        if (surveyId == null) return
        startSurvey(surveyId = surveyId, ignoreSurveyStatus = true)
    }

    @Keep
    @Synchronized
    fun closeSurvey(surveyId: String? = null) {
        // A null id is sent as a null element.
        sendCommand(arrayListOf("survey.close", surveyId))
    }

    @Keep
    @Synchronized
    fun closeMessage(messageId: String? = null) {
        sendCommand(arrayListOf("message.close", messageId))
    }

    @Keep
    @Synchronized
    fun sessionReplayStart() {
        sendCommand(arrayListOf("session-replay.start"))
    }

    @Keep
    @Synchronized
    fun sessionReplayStop() {
        sendCommand(arrayListOf("session-replay.stop"))
    }

    @Keep
    @Synchronized
    fun onHookResult(hookId: String, result: Any?) {
        // Sent directly and never queued, so the result is dropped when no webview exists.
        webView?.sendHookResult(hookId, result)
    }

    @Keep
    @Synchronized
    fun debug(callback: ((String?,java.lang.Exception?) -> Unit)? = null) {
        // Without a callback, the bare command is queued or sent. With one, the callback is
        // wrapped in StringCallbackAdapter.
        if (callback == null) {
            sendCommand(arrayListOf("debug"))
            return
        }
        sendCommand(arrayListOf("debug"), StringCallbackAdapter(callback))
    }

    @Keep
    @Synchronized
    fun debugTargeting(callback: ((String?, java.lang.Exception?) -> Unit)? = null) {
        // Same callback handling as debug, for the targeting.debug command.
        if (callback == null) {
            sendCommand(arrayListOf("targeting.debug"))
            return
        }
        sendCommand(arrayListOf("targeting.debug"), StringCallbackAdapter(callback))
    }

    // App Lifecycle
    override fun onActivityStarted(activity: Activity) {
        // Created, started and resumed all attach the overlay, so it follows whichever activity
        // came forward last.
        registerOverlay(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only destruction removes the activity from the set and detaches the view from it.
        unregisterOverlay(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        registerOverlay(activity)
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        registerOverlay(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    @Keep
    @Synchronized
    fun attachToWindow(window: Window?) {
        // Attaches the overlay to a caller-supplied window, such as a dialog's, which the activity
        // callbacks do not cover. The window is not added to activitySet, so a later activity
        // event can move the view back.
        if (window == null || webView == null) {
            return
        }
        try {
            val decor = window.decorView
            val rootView = (decor as? FrameLayout)
                ?: decor.findViewById<FrameLayout>(android.R.id.content)
            if (rootView == null) {
                Logger.logError("Overlay", "Unable to find root view for provided window")
                return
            }
            attachWebViewToParent(rootView, "webview moved to provided window")
        } catch (e: Exception) {
            Logger.logError("Overlay", "error while attaching overlay to provided window", e)
        }
    }
}
