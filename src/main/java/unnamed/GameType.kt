/*
 * Describes one game type built from JSON, and answers questions about it: its settings merged
 * with defaults, leaderboard lookup and client support. The JSON constructor throws JSONException
 * when a required key is missing. It keys GameUiData by "id/protocol_version", the same text that
 * toString returns.
 */
package unnamed

import org.json.JSONException
import org.json.JSONObject

class GameType(
    val revision: String,
    val id: String,
    val protocolVersion: Int,
    val minimumSonicVersion: Int,
    val uiData: GameUiData,
    val localeData: LocaleData
) {
    constructor (gameTypeAsJson: JSONObject) : this(
        gameTypeAsJson.getString("revision"),
        gameTypeAsJson.getString("id"),
        gameTypeAsJson.getInt("protocol_version"),
        gameTypeAsJson.getInt("minimum_sonic_version"),
        GameUiData(
            gameTypeAsJson.getJSONObject("ui_data"),
            "${gameTypeAsJson.getString("id")}/${gameTypeAsJson.getInt("protocol_version")}",
        ),
        LocaleData(gameTypeAsJson.getJSONObject("locale"))
    )

    /**
     * Only settings listed in localeData are output: each takes the base value when present,
     * otherwise its default, and unlisted base keys are dropped. A null base gives an empty
     * object, not defaults. A setting whose put throws is logged and left out.
     */
    fun consolidateSettings(baseSettings: JSONObject?): JSONObject {
        val out = JSONObject()
        if (baseSettings == null) return out
        for (setting in localeData.settings) {
            try {
                if (baseSettings.has(setting.id)) {
                    JsonUtil.put(out, setting.id, baseSettings.get(setting.id))
                } else {
                    JsonUtil.put(out, setting.id, setting.defaultChoice)
                }
            } catch (e: JSONException) {
                val msg = "Error while getConsolidatedSettingJSON for game $id. Setting: ${setting.id}"
                LogDispatcher.logError(e, msg)
            }
        }
        return out
    }

    fun toJson(): JSONObject {
        val out = JSONObject()
        for (setting in localeData.settings) {
            JsonUtil.put(out, setting.id, setting.defaultChoice)
        }
        return out
    }

    /**
     * Linear scan that returns the first board whose id matches, or null if none does.
     */
    fun findBoard(boardId: String): LeaderBoardData? {
        for (board in uiData.leaderboards) {
            if (board.id == boardId) {
                return board
            }
        }
        return null
    }

    /**
     * For example, a minimumSonicVersion of 11 yields false, while any value of 10 or less yields
     * true.
     */
    fun isSupported(): Boolean {
        // 10 is the sonic version this client supports
        return 10 >= minimumSonicVersion
    }

    /** A type that shows no Elo is played in pools for wins. */
    fun hasPool(): Boolean = !uiData.showsElo

    fun hasBoards(): Boolean {
        return uiData.leaderboards.isNotEmpty()
    }

    override fun toString(): String {
        return "$id/$protocolVersion"
    }
}
