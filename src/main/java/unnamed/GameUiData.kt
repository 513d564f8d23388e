/*
 * Parses a game's UI settings from JSON and writes them back under the same keys in toJson, so a
 * parsed object round-trips. The gameTag is used only to parse the leaderboards.
 */
package unnamed

import org.json.JSONObject

class GameUiData internal constructor(uiDataAsJson: JSONObject, gameTag: String) {
    val chooserImage: String
    val conversationImage: String
    val colorTheme: String
    val howToPlayUrl: String
    val group: Boolean
    val isNonFullscreen: Boolean
    val showsElo: Boolean
    val sort: Int
    val leaderboards: List<LeaderBoardData>

    init {
        chooserImage = uiDataAsJson.optString("chooser_image")
        conversationImage = uiDataAsJson.optString("conversation_image")
        colorTheme = uiDataAsJson.optString("color_theme", "")
        howToPlayUrl = uiDataAsJson.optString("howtoplay_url", "")
        // Missing keys fall back to defaults: false for every flag except showELO, which defaults
        // to true, and 0 for sort.
        group = uiDataAsJson.optBoolean("group", false)
        isNonFullscreen = uiDataAsJson.optBoolean("non_fullscreen", false)
        showsElo = uiDataAsJson.optBoolean("showELO", true)
        sort = uiDataAsJson.optInt("sort", 0)
        leaderboards = LeaderBoardData.parse(uiDataAsJson.optJSONArray("leaderboards"), gameTag)
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("chooser_image", chooserImage)
        json.put("conversation_image", conversationImage)
        json.put("color_theme", colorTheme)
        json.put("howtoplay_url", howToPlayUrl)
        json.put("group", group)
        json.put("non_fullscreen", isNonFullscreen)
        json.put("showELO", showsElo)
        json.put("sort", sort)
        // Leaderboards are written as the array that LeaderBoardData.toJsonArray builds from the
        // parsed list.
        json.put("leaderboards", LeaderBoardData.toJsonArray(leaderboards))
        return json
    }

    companion object
}
