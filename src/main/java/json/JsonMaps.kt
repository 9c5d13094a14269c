/*
 * Copies each top-level entry of a JSON object string into a given map, overwriting existing keys.
 */
package json

import org.json.JSONException
import org.json.JSONObject

object JsonMaps {
    @JvmStatic
    @Throws(JSONException::class)
    fun deserializeAndFillMap(json: String, into: MutableMap<String, Any?>) {
        val obj = JSONObject(json)
        for (key in obj.keys()) into[key] = obj.get(key)
    }
}
