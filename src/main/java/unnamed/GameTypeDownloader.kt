/*
 * Turns a downloaded game-types blob into GameType objects and, on success, stores them in
 * GameTypeManager under the version given at construction. An entry that fails to parse is logged
 * and skipped, so one bad entry does not drop the others.
 */
package unnamed

import com.plato.android.R
import com.belberix.App
import com.belberix.game.type.GameTypeManager
import com.belberix.network.BlobDataDownloader
import org.json.JSONException
import org.json.JSONObject
import plato.lib.common.UUID

class GameTypeDownloader(val version: UUID) : BlobDataDownloader<GameType>() {

    override fun parseItems(blobObject: JSONObject): List<GameType> {
        val parsedItems = mutableListOf<GameType>()
        // getJSONArray throws JSONException when "gamelist" is absent, and only per-item errors
        // are caught below.
        val blobItems = blobObject.getJSONArray("gamelist")
        val messagesSize = blobItems.length()

        for (i in 0..messagesSize - 1) {

            val poopGameType = blobItems.getJSONObject(i)
            var gameType: GameType? = null
            try {
                gameType = GameType(poopGameType)
            } catch (e: JSONException) {
                // The opt calls with fallbacks keep the log line itself from throwing; an entry
                // that lacks both fields logs "noId/-1".
                val gameId = poopGameType.optString("id", "noId")
                val protocolVersion = poopGameType.optInt("protocol_version", -1)
                LogDispatcher.logError(e, "Error during parsing GameType item: $gameId/$protocolVersion")
            }

            if (gameType != null) {
                parsedItems.add(gameType)
            }
        }

        return parsedItems

    }

    override fun onFailure() {
        // The toast only appears when no game types are known yet, so a failed refresh with cached
        // types stays silent.
        if (GameTypeManager.isEmpty) {
            App.showToastRes(R.string.failed_to_load_game_types)
        }
    }

    override fun onDataLoaded(parsedItems: List<GameType>) {

        // An empty list leaves the current game types in place instead of replacing them.
        if (parsedItems.isEmpty()) {
            LogDispatcher.logWarning("Client received an empty game types for version $version", "info")
            return
        }

        GameTypeManager.updateGameTypes(version, parsedItems)
    }

    override val blobName: String get() {
        return "game types"
    }
}
