/*
 * Builds session invitation messages from either a GameSnapshot or a GameSettingsMessage and
 * places them in a MessageManager.InsertMessageBundle. Both paths look up the game type through
 * GameTypeManager and decode the settings bytes as UTF-8 JSON. They then create and persist an
 * App.PSession, attach it to a new PSessionInvitationMessage and set that message on the bundle.
 * For an unknown game type they only log a warning and return the bundle without a message.
 * toDisplayText later reads the attached session to name the game.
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
import com.belberix.messages.Message
import com.belberix.messages.MessageManager
import org.json.JSONObject
import plato.lib.common.UUID
import java.nio.charset.Charset

class PSessionInvitationMessage(addressee: Addressee, sessionId: UUID) : GameMessage(addressee, sessionId) {

    companion object {
        fun fromPoopMessage(poopMessage: GameSnapshot, addressee: Addressee, insertMessageQuery: MessageManager.InsertMessageBundle): MessageManager.InsertMessageBundle {
            val sessionUUID = App.toUuid(poopMessage.psessionId)

            // Each member becomes an Individual and is upserted into SQLite before the game type
            // is checked, so participants are stored locally even when the game type is unknown.
            val individuals = poopMessage.members.mapTo(mutableListOf()) {
                return@mapTo Individual(it.userId, it.userProfile).also { User ->
                    SQLiteThread.instance.upsertIndividual(User)
                }
            }.toTypedArray()

            val settings = poopMessage.settings
            val poopGame = poopMessage.game
            // The snapshot's addressee is required; a null one throws NullPointerException here.
            val group = poopMessage.addressee!!

            val groupUUID = App.toUuid(group.id)
            val publicGroupId = App.toUuidOrNull(poopMessage.groupId)

            var responder: Addressee = addressee
            //if group is not actual
            if (addressee !is Group || addressee.casualDiscoveredGameId.isNullOrEmpty()) {
                val groupProfile = poopMessage.groupProfile
                if (groupProfile != null) {
                    responder = Group(groupUUID).also {
                        it.name = groupProfile.name
                        it.publicGroupId = publicGroupId
                    }
                    LocalData.saveGroup(responder)
                }
            }

            // The message uuid gets the public group id, which is null when the snapshot has none.
            val respondent = run {
                PSessionInvitationMessage(responder, sessionUUID)
                        .also { Message ->
                            Message.uuid = publicGroupId
                        }
            }

            val gameType = GameTypeManager.getGameTypeOf(poopGame)
            if (gameType != null) {

                val settingsTxt = String(settings, Charset.forName("UTF-8"))
                // Settings that are not valid JSON make JSONObject throw JSONException, which
                // leaves this method.
                val settingsJson = JSONObject(settingsTxt)

                val session = App.PSession(sessionUUID, gameType, settingsJson, individuals).also { Session ->
                    LocalData.writePSession(Session)
                }
                respondent.session = session
                insertMessageQuery.message = respondent
            } else {
                logUnknownGameType(poopGame.id)
            }

            return insertMessageQuery
        }

        fun fromSendMessage(poopMessage: GameSettingsMessage, addressee: Addressee, insertMessageQuery: MessageManager.InsertMessageBundle): MessageManager.InsertMessageBundle {
            val user = insertMessageQuery.sender
            val sessionUUID = App.toUuid(poopMessage.psessionId)
            val users = mutableListOf(user)
            if (addressee is Individual) {
                users += if (App.me == user) addressee else App.me
            }

            val settings = poopMessage.settings
            val poopGame = poopMessage.game

            val gameType = GameTypeManager.getGameTypeOf(poopGame)
            if (gameType != null) {

                val settingsTxt = String(settings, Charset.forName("UTF-8"))
                val settingsJson = JSONObject(settingsTxt)

                val session = run {
                    App.PSession(sessionUUID, gameType, settingsJson, users.toTypedArray())
                            .also { Session ->
                                LocalData.writePSession(Session)
                            }
                }

                val respondent = run {
                    PSessionInvitationMessage(addressee, sessionUUID)
                }

                respondent.session = session

                insertMessageQuery.message = respondent

            } else {
                logUnknownGameType(poopGame.id)
            }

            return insertMessageQuery
        }

        fun logUnknownGameType(gameId: String) {
            LogDispatcher.logWarning("Bad send invitation message for unknown game type: $gameId", "error")
        }
    }

    override val type get() = Message.Type.PSESSION_INVITATION

    override fun toDisplayText(resources: Resources): String {
        val gameType = this.session?.gameType
        val localeData = gameType?.localeData
        val title = localeData?.title

        // Any missing link from session to game title falls back to the default invitation text.
        return if (title != null) {
            resources.getString(R.string.plato_invitation_title, title)
        } else {
            resources.getString(R.string.plato_invitation_title_default)
        }
    }

    fun isBlocking() = false
}
