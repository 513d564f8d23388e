/*
 * Holds a localized title and a settings list parsed from JSON, and writes them back under the
 * same two keys.
 */
package unnamed

import org.json.JSONObject

class LocaleData(localeDataAsJson: JSONObject) {
    /**
     * If a key is missing, the JSONObject getter throws, so construction fails on incomplete data.
     */
    val title: String = localeDataAsJson.getString("title")
    val settings = GroupSetting.parseList(localeDataAsJson.getJSONArray("settings"))

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("title", title)
        json.put("settings", GroupSetting.toJsonArray(settings))
        return json
    }

    companion object {
    }
}
