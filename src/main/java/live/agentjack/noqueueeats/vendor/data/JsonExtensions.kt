/*
 * Lists a JSON array's objects and reads strings as null when absent, JSON null or blank.
 */
package live.agentjack.noqueueeats.vendor.data

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map(::getJSONObject)

internal fun JSONObject.optNullableString(name: String): String? =
    optString(name).takeIf { has(name) && !isNull(name) && it.isNotBlank() }
