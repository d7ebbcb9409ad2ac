/*
 * Adapts an untyped result/error callback into one that receives the JSON result as a HashMap via
 * Renlera.jsonObjectToHashMap.
 */
package app.bridge

import app.renlera.sdk.Renlera
import org.json.JSONObject

class JsonObjectCallback(
    private val callback: (result: HashMap<String, Any?>?, error: Exception?) -> Unit
) : (Any?, Any?) -> Unit {
    override fun invoke(result: Any?, exception: Any?) {
        val error = exception as Exception?
        if (error != null) {
            callback(null, error)
        } else {
            // A null or non-JSONObject result is reported as an error, never as an empty map.
            val jsonResult = result as? JSONObject
            if (jsonResult != null) {
                callback(Renlera.jsonObjectToHashMap(jsonResult), null)
            } else {
                callback(null, Exception("Unexpected result type"))
            }
        }
    }
}
