package app.bridge

import app.renlera.sdk.InitOptions
import app.renlera.sdk.Renlera

/**
 * This class is reponsible of initializing the webview.
 */
class InitializeTask(
    private val renlera: Renlera,
    private val initOptions: InitOptions,
    private val visitorId: String?,
    private val visitorProperties: HashMap<String, Any?>?,
    private val language: String?,
    private val hooks: HashMap<String, Any?>?,
    private val channelId: String
) : () -> Unit {
    override fun invoke() {
        // Locks on the renlera instance so initialization and queue flushing do not interleave with
        // other code synchronized on it.
        synchronized(renlera) {
            if (initOptions.isDebugMode()) {
                Logger.logError("Command", "‼️ debug mode enabled, don't forget to disable it in production")

                Renlera.webView?.debugMode = true
            }

            val optionsHash = HashMap<String, Any>()
            // Identity is sent when either an id or a non-empty property map exists; the id may
            // then be null.
            if (visitorId != null || (visitorProperties != null && visitorProperties.isNotEmpty())) {
                optionsHash["identity"] = hashMapOf("id" to visitorId, "properties" to visitorProperties)
            }
            if (language != null) optionsHash["language"] = language
            if (hooks != null) optionsHash["hooks"] = renlera.constructHooks(hooks)
            // With no options the init command carries only the channel id, without an empty
            // options map.
            if (optionsHash.isEmpty()) {
                Renlera.webView?.sendCommand(arrayListOf("init", channelId))
            } else {
                Renlera.webView?.sendCommand(arrayListOf("init", channelId, optionsHash))
            }
            renlera.sendClientConfig(channelId)

            // The flag is set before the queue is flushed so commands issued from now on need not
            // be queued.
            Renlera.initialized = true
            Renlera.commandsQueue.forEach { (command, key) ->
                Renlera.webView?.sendCommand(command, key)
            }
            // Clearing after the loop drops every queued command once it has been sent, so none
            // are replayed.
            Renlera.commandsQueue.clear()
        }
    }
}
