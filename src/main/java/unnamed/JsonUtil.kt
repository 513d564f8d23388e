package unnamed

import org.json.JSONException
import org.json.JSONObject

/**
 * JSONObject access without the checked JSONException: a value that cannot be put is logged and
 * left out.
 */
object JsonUtil {
    @JvmStatic
    fun put(json: JSONObject, key: String, value: Any?) {
        try {
            json.put(key, value)
        } catch (e: JSONException) {
            LogDispatcher.logError(e, "Error while putting \"$key\" into JSON")
        }
    }

    /** The value under key, or null when there is none. */
    @JvmStatic
    fun get(json: JSONObject, key: String): Any? {
        return json.opt(key)
    }

    /** The string under key, or null when there is none. */
    @JvmStatic
    fun optString(json: JSONObject, key: String): String? {
        return json.optString(key, null)
    }
}
