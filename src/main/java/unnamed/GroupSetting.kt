/*
 * Maps one group setting to and from a JSON object, with companion helpers that convert whole JSON
 * arrays in element order. toJson writes the same keys the constructor reads, so a setting
 * survives a round trip, and the choices go through TlTlChoice's own list conversion.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each getter throws JSONException when its key is missing or has the wrong type, so a partial
 * object yields no instance.
 */
class GroupSetting @Throws(JSONException::class) constructor(settingDataAsJson: JSONObject) {
    val id: String = settingDataAsJson.getString("id")
    val description: String = settingDataAsJson.getString("descriptionTLTL")
    val choices: List<TlTlChoice> = TlTlChoice.parseList(settingDataAsJson.getJSONArray("choices"))
    val defaultChoice: Int = settingDataAsJson.getInt("dflt")

    companion object {

        @Throws(JSONException::class)
        fun parseList(settingsDataAsJson: JSONArray): List<GroupSetting> {
            // An empty array gives an empty list without allocating a mutable one.
            return if (settingsDataAsJson.length() == 0) {
                listOf()
            } else {
                val settings = mutableListOf<GroupSetting>()
                for (i in 0 until settingsDataAsJson.length()) {
                    settings.add(GroupSetting(settingsDataAsJson.getJSONObject(i)))
                }
                settings
            }
        }

        @Throws(JSONException::class)
        fun toJsonArray(settings: List<GroupSetting>): JSONArray {
            val settingsDataAsJson = JSONArray()
            settings.map {
                it.toJson()
            }.forEach {
                settingsDataAsJson.put(it)
            }
            return settingsDataAsJson
        }
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("descriptionTLTL", description)
            put("choices", TlTlChoice.toJsonArray(choices))
            put("dflt", defaultChoice)
        }
    }

}
