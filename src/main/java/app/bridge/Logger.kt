/*
 * Writes each message to logcat under a fixed tag by level, and for the error level also posts a
 * JSON report on a new background thread. The report carries the stack trace and extra value as
 * arguments, a UTC timestamp, the SDK name and release, the category tag and the Android API
 * level. Any failure while building or sending it is swallowed, so logging never throws to the
 * caller. logError and logDebug are fixed-level shortcuts.
 */
package app.bridge

import android.util.Log
import android.os.Build
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

object Logger {
    fun log(logLevel: String, tag: String, message: String, error: Throwable? = null, additional: Any? = null) {
        val environment = "prod"

        // A level outside these four prints nothing to logcat.
        when (logLevel) {
            "info" -> Log.i("Acme", "$tag $message $error $additional")
            "warn" -> Log.w("Acme", "$tag $message $error $additional")
            "debug" -> Log.d("Acme", "$tag $message $error $additional")
            "error" -> Log.e("Acme", "$tag $message $error $additional")
        }

        // With environment set to prod here, only error-level calls reach the network.
        if (environment == "dev" || logLevel == "error") {
            // Runs off the calling thread so logging from the main thread never blocks on the
            // network.
            Thread {
                try {
                    val arguments = ArrayList<String>()
                    // The stack trace goes first and then the additional value's toString, so
                    // arguments holds zero to two entries.
                    if (error != null) arguments.add(error.stackTraceToString())
                    if (additional != null) arguments.add(additional.toString())

                    val extra = HashMap<String, Any>()
                    extra["arguments"] = arguments

                    // The literal 'Z' marks UTC, so the date is formatted in UTC.
                    val timestamp = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()
                    ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

                    val sdk = HashMap<String, Any>()
                    sdk["name"] = "acme/sdk-android"
                    sdk["version"] = "3.1.2"

                    val tags = HashMap<String, Any>()
                    tags["category"] = tag
                    tags["AndroidVersion"] = Build.VERSION.SDK_INT.toString()

                    val payload = HashMap<String, Any>()
                    payload["environment"] = environment
                    payload["extra"] = extra
                    payload["level"] = logLevel
                    payload["logger"] = tag
                    payload["message"] = message
                    payload["platform"] = "android"
                    payload["release"] = "3.1.2"
                    payload["sdk"] = sdk
                    payload["tags"] = tags
                    payload["timestamp"] = timestamp

                    val json = JSONObject(payload).toString()

                    val url = URL("https://r.acme.example/rpc/1.3.0/l?source=sdk-android")
                    val con: HttpURLConnection = url.openConnection() as HttpURLConnection
                    con.requestMethod = "POST"
                    con.setRequestProperty("Content-Type", "application/json")

                    try {
                        con.doOutput = true
                        val outputStream = DataOutputStream(con.outputStream)
                        outputStream.writeBytes(json)
                        outputStream.flush()
                        outputStream.close()
                        // Reading the response code makes the request complete; the value itself
                        // is not used.
                        con.responseCode
                    } finally {
                        // The connection is closed even when writing fails; the exception then
                        // reaches the outer catch.
                        con.disconnect()
                    }
                } catch (e: Throwable) {
                }
            }.start()
        }
    }

    fun logError(tag: String, message: String, e: Throwable? = null, additional: Any? = null) {
        log("error", tag, message, e, additional)
    }

    fun logDebug(tag: String, message: String, additional: Any? = null) {
        log("debug", tag, message, null, additional)
    }
}
