/*
 * Models a game session. It can be built from explicit values or from a DiscoverableGameContext.
 * The second constructor checks and converts the setup: it looks up the game type, parses the
 * settings bytes as UTF-8 JSON, maps player profiles to Individual and resolves the conversation
 * id. It throws IllegalArgumentException when any of these steps fails. Only startTime can change
 * after construction.
 */
package unnamed

import com.belberix.App
import com.belberix.addressee.Individual
import com.belberix.game.type.GameTypeManager
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject
import plato.lib.common.UUID

class GameSession
{

    val psessionId: UUID
    val gameType: GameType
    val settings: JSONObject
    val seatCount: Int
    val seatedPlayers: List<Individual>
    val conversationId: UUID
    val gameListId: String
    var startTime: Long

    constructor(
        psessionId: UUID,
        gameType: GameType,
        settings: JSONObject,
        seatCount: Int,
        seatedPlayers: List<Individual>,
        conversationGroupId: UUID,
        gameListId: String,
        startTime: Long
    ) {
        this.psessionId = psessionId
        this.gameType = gameType
        this.settings = settings
        this.seatCount = seatCount
        this.seatedPlayers = seatedPlayers
        this.conversationId = conversationGroupId
        this.gameListId = gameListId
        this.startTime = startTime
    }

    @Throws(IllegalArgumentException::class)
    constructor(event: DiscoverableGameContext, gameListId: String, startTime: Long) {
        // psessionId is set first so that every later error message can include it.
        psessionId = App.marshalUUID(event.discoverableGame.psessionId)

        val t = GameTypeManager.getGameTypeOf(event.discoverableGame.game) ?: throw IllegalArgumentException("Failed to find GameType for " + event.discoverableGame.game.id + "/" + event.discoverableGame.game.timestamp + " in psession " + psessionId)
        gameType = t

        try {
            val settingsString = String(event.discoverableGame.settings, Charset.forName("UTF-8"))
            settings = JSONObject(settingsString)
        } catch (e: JSONException) {
            throw IllegalArgumentException("Failed to parse settings in psession " + psessionId + ". " + e.message)
        }
        // seatCount is taken from the setup's expiry field, narrowed from Long to Int.
        seatCount = event.discoverableGame.expiry.toInt()
        if (event.discoverableGame.players.size == 0) {
            throw IllegalArgumentException("Failed to parse players. Players array is empty for psession " + psessionId)
        }
        // If even one player has a null profile, the whole construction fails. No player is
        // skipped.
        val users = event.discoverableGame.players.map { playerJoin -> playerJoin.profile ?: throw IllegalArgumentException("Failed to parse players. Profile is null for psession " + psessionId) }

        seatedPlayers = users.map { user -> Individual(user.id, user.profile) }
        // A null addressee and an id that toUuidOrNull cannot convert both end up here, and both
        // fail the same way.
        val c_id: UUID = App.toUuidOrNull(event.context.addressee?.id) ?: throw IllegalArgumentException("Failed to parse context in psession " + psessionId + ": conversation is null")
        conversationId = c_id
        this.gameListId = gameListId
        this.startTime = startTime
    }

    // Uses List.contains, so the result depends on how Individual defines equality against App.me.
    val isLocalPlayerSeated: Boolean
        get() = seatedPlayers.contains(App.me)
}
