package app.bridge

/**
 * Adapts an untyped (result, error) callback to a string one; a non-null error always wins and
 * yields an empty result.
 */
class SecondaryStringCallbackAdapter(
    private val callback: (result: String, error: Exception?) -> Unit
) : (Any?, Any?) -> Unit {
    override fun invoke(result: Any?, exception: Any?) {
        val error = exception as Exception?
        if (error != null) {
            callback("", error)
        } else {
            val finalResult = result as? String
            if (finalResult != null) {
                callback(finalResult, null)
            } else {
                // A null or non-string result is reported as an error, never passed through.
                callback("", Exception("Unexpected result type"))
            }
        }
    }
}
