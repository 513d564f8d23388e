/*
 * A chat message reporting that matchmaking placed the user in a game. handleInvitation builds it
 * from an incoming GameStartMessage: it updates the addressee, builds the player list, parses the
 * settings and stores a new session. toDisplayText later reads that session's game title to build
 * the visible text.
 */
package unnamed

import android.content.res.Resources
import com.plato.android.R
import com.belberix.App
import com.belberix.LocalData
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.addressee.Individual
import com.belberix.game.type.GameTypeManager
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.messages.Message
import com.belberix.messages.MessageManager
import java.nio.charset.Charset
import org.json.JSONObject
import plato.lib.common.UUID

class MatchMadeMessage(addressee: Addressee, sessionId: UUID) : GameMessage(addressee, sessionId) {

    override val type: Message.Type
        get() {
        return Message.Type.MATCH_MADE
    }

    fun isSticky(): Boolean {
        return true
    }

    override fun toDisplayText(resources: Resources): String {
        val session = this.session
        var gameTitle: String? = null

        // Without a title the text is only the go-to-game string. With a title such as "Chess", it
        // becomes the accepted-title string, then " - ", then the go-to-game string.
        if (session != null && session.gameType != null && session.gameType!!.localeData != null) {
            gameTitle = session.gameType!!.localeData.title
        }

        var str = ""

        if (gameTitle != null) {
            str += resources.getString(R.string.plato_invitation_accepted_title, gameTitle) + " - "
        }

        str += resources.getString(R.string.plato_go_to_game)

        return str
    }

    companion object {

        fun handleInvitation(
            poopMessage: GameStartMessage,
            addressee: Addressee,
            bundle: MessageManager.InsertMessageBundle
        ): MessageManager.InsertMessageBundle {
            var addressee = addressee

            val sessionId = App.toUuid(poopMessage.psessionId)
            // The local user is always the first player, and the opponent slot comes next.
            val players = mutableListOf<Individual?>(App.me)

            when (addressee) {
                is Individual -> {
                    addressee.applyUserProfile(poopMessage.opponent)
                    SQLiteThread.instance.upsertIndividual(addressee)
                    players.add(addressee)
                }

                is Group -> {
                    addressee.isMatchMade = true
                    addressee.publicGroupId = App.toUuidOrNull(poopMessage.opponent.profileId)
                    LocalData.saveGroup(addressee)
                    // A null fills the opponent slot for a group. An addressee of any other type
                    // adds no second entry at all.
                    players.add(null)
                }
            }

            val message = MatchMadeMessage(addressee, sessionId)

            val settings = poopMessage.settings
            val game = poopMessage.game
            val poolId = poopMessage.poolId
            // This logging runs before the game type check, so matches with an unknown game type
            // are still logged.
            UserActivityLogger.logGameMatchMade(poopMessage)

            val gameType = GameTypeManager.getGameTypeOf(game)

            if (gameType != null) {

                val cs = Charset.forName("UTF-8")
                val settingsStr = String(settings, cs)
                var settingsJson: JSONObject? = null

                // JSONObject throws JSONException on malformed settings text, and the exception
                // propagates to the caller.
                settingsJson = JSONObject(settingsStr)

                val playerArray = players.toTypedArray()
                val session = App.PSession(sessionId, gameType, settingsJson, playerArray)
                session.mm_pool_id = poolId
                message.session = session
                SQLiteThread.instance.upsertPSession(session)
                // The same bundle that was passed in is returned, now carrying the message. For an
                // unknown game type it comes back without one.
                bundle.message = message
                return bundle
            } else {
                val m = "Bad send invitation message for unknown game type: " + game.id
                LogDispatcher.logWarning(m, "error")
            }

            return bundle
        }
    }
}
