/*
 * Converts leaderboard entries between JSON objects and a small value class; toJson writes the
 * same three keys the constructor reads, so entries round-trip through parse and toJsonArray.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LeaderBoardData(leaderBoardDataAsJson: JSONObject) {
    val id: String
    val title: String
    val iconImage: String

    init {
        // getString throws JSONException when id or title is missing; only the icon falls back to
        // an empty default.
        id = leaderBoardDataAsJson.getString("id")
        title = leaderBoardDataAsJson.getString("titleTLTL")
        iconImage = leaderBoardDataAsJson.optString("icon_image", "")
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("id", id)
        json.put("titleTLTL", title)
        json.put("icon_image", iconImage)
        return json
    }

    companion object {
        fun parse(array: JSONArray?, gameTag: String): List<LeaderBoardData> {
            // Null or empty input returns an empty list. A malformed element is logged with the
            // game tag and skipped, so the result can be shorter than the array.
            if (array == null || array.length() == 0) return emptyList<LeaderBoardData>()
            val result = ArrayList<LeaderBoardData>()
            for (i in 0 until array.length()) {
                try {
                    val leaderBoardData = array.getJSONObject(i)
                    result.add(LeaderBoardData(leaderBoardData))
                } catch (e: JSONException) {
                    LogDispatcher.logError(e, "Exception during parsing leaderboard data for game: $gameTag")
                }
            }
            return result
        }

        fun toJsonArray(customLeaderBoardsData: List<LeaderBoardData>): JSONArray {
            val jsonArray = JSONArray()
            // The input order is kept in the resulting array.
            val leaderBoards = ArrayList<JSONObject>(customLeaderBoardsData.size)
            for (leaderBoardData in customLeaderBoardsData) {
                leaderBoards.add(leaderBoardData.toJson())
            }
            for (leaderBoard in leaderBoards) {
                jsonArray.put(leaderBoard)
            }
            return jsonArray
        }
    }
}
