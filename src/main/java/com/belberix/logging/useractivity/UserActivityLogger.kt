/*
 * Turns user actions into named events and sends each one to four sinks: a FacebookLogger bundle,
 * an Analytics bundle, a Crashlytics log line and the app's info log. The public helpers gather an
 * optional gameId, roomId, message and a string extraInfo map, then pass them to logActivityAll.
 * logActivityAll calls the four senders one after another with the same arguments. Every sink
 * drops null or empty ids and messages but copies every extraInfo entry. The event name is the
 * enum constant's name, so renaming a constant changes what is reported.
 */
package com.belberix.logging.useractivity

import android.os.Bundle
import android.text.TextUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.messages.Message
import java.util.TreeMap
import unnamed.AcceptanceMessage
import unnamed.Analytics
import unnamed.AppLogger
import unnamed.ExceptionUtils
import unnamed.FacebookLogger
import unnamed.FlaggedMessage
import unnamed.GameMessage
import unnamed.GameSettingsMessage
import unnamed.GameStartMessage
import unnamed.PSessionInvitationMessage
import unnamed.PoolEvent
import unnamed.PoolKickMessage
import unnamed.StringUtils
import unnamed.StringValueMessage

object UserActivityLogger {
    /**
     * Created once with the object and reused by every sendToAnalytics call.
     */
    private val analyticsSender = FacebookLogger()

    /**
     * Each constant's name is sent verbatim as the event name through .name, so mixed casing such
     * as UploadAvatar reaches the sinks unchanged.
     */
    enum class UserActivityName {
        devMenuOption,
        appInitFailed,
        playStoreButtonClickedAfterAppInitFailed,
        createGameInGroup,
        createGameInRoom,
        createGameWithFriend,
        gameMatchMade,
        gameMatchMakingFailed,
        loadGame,
        gameOver,
        exitGame,
        chatInGame,
        chatWithFriend,
        chatInGroup,
        chatInRoom,
        inviteFriends,
        addFriendByPlatoId,
        addedFriend,
        createGroup,
        createdGroup,
        editPlatoId,
        platoIdChanged,
        editBio,
        bioChanged,
        changeAvatar,
        takePhoto,
        changePhoto,
        chooseAvatar,
        removePhoto,
        gameCreateError,
        gameCreated,
        people,
        friends,
        groups,
        roomList,
        room,
        roomChat,
        roomOnlines,
        roomGames,
        account,
        settings,
        shop,
        gameView,
        home,
        games,
        addFriendVC,
        backupAccountWithGoogle,
        recoverAccountWithGoogle,
        UploadAvatar,
        CustomizeAvatar,
        setPreferredLanguage,
        downloadGameFromServer,
        loadGameOnDemand,

        // Used for logging any lifecycle events of UI components like Views, Activities, Fragments etc.
        UiComponentLifeCycle,
        userReachedLevel9,

        // Logged after upsell view is shown , user purchases the upsell , user does not purchase the upsell
        upSellShown,
        userPurchaseOnUpSell,
        userNoPurchaseOnUpSell,

        // Logged when user purchases through profile view
        userPurchaseOnProfile,
        userFinishPurchaseUnlimitedLevels,
        userPurchaseFailed,
        billingClientResponse,
        playedGames,
        usedAppForNdays,
        shareInSocialNetwork,
        favoritesOverview,
        favoritesAdded,
        favoritesRemoved,
        favoritesClicked,
        adClicked,
        adLoaded,
        adFailedToLoad,
        adShown,
        hintClicked,
        platoBotDeepLinkClicked
    }

    /**
     * Fixed bundle keys: the gameId argument is stored under "gameId", roomId under "roomName" and
     * message under "msg".
     */
    enum class UserActivityInfoName {
        gameId,
        roomName,
        msg
    }

    /**
     * Sends the text as the message slot, so it appears as "msg" in the bundles and as "message:
     * ..." in the log lines.
     */
    fun logUiComponentLifeCycle(message: String) {
        logActivityWithMessage(UserActivityName.UiComponentLifeCycle, message)
    }

    /**
     * Calls the variant of logActivity accepting gameId and roomId parameters
     */
    fun logGameCreated(gameId: String?, roomId: String?) {
        logActivityWithIds(UserActivityName.gameCreated, gameId, roomId)
    }

    /**
     * Unknown item types log nothing here, because buildFavoriteTypeMap reports them and returns
     * null; for example, itemType 2 sends favoritesClicked with type=room.
     */
    fun logFavoritesClicked(itemType: Int) {
        val typeMap = buildFavoriteTypeMap(itemType)

        if (typeMap != null) {
            logActivityAll(
                    UserActivityName.favoritesClicked,
                    extraInfo = typeMap
            )
        }
    }

    /**
     * Same flow as logFavoritesClicked, under the favoritesRemoved event.
     */
    fun logFavoritesRemoved(itemType: Int) {
        val typeMap = buildFavoriteTypeMap(itemType)

        if (typeMap != null) {
            logActivityAll(
                    UserActivityName.favoritesRemoved,
                    extraInfo = typeMap
            )
        }
    }

    /**
     * Builds one line in a fixed order, name then game, room, message, then extras, e.g.
     * "gameCreated; game: g1; room: r2; k: v", and writes it at info level with the tag
     * "UserActivityLogger".
     */
    fun logToDebugConsole(
            userActivityName: UserActivityName,
            gameId: String?,
            roomId: String?,
            message: String?,
            extraInfo: Map<String, String>
    ) {
        var dbgStr = userActivityName.name

        // TextUtils.isEmpty is true for both null and "", so either leaves the part out.
        if (!TextUtils.isEmpty(gameId)) {
            dbgStr += "; game: $gameId"
        }

        if (!TextUtils.isEmpty(roomId)) {
            dbgStr += "; room: $roomId"
        }

        if (!TextUtils.isEmpty(message)) {
            dbgStr += "; message: $message"
        }

        // Entries are appended in the map's iteration order, so the TreeMaps used by callers come
        // out with their keys sorted alphabetically.
        for ((key, value) in extraInfo.entries) {
            dbgStr += "; $key: $value"
        }

        AppLogger.logInfo(dbgStr, "UserActivityLogger")
    }

    /**
     * The pool id travels only in extraInfo under "poolId".
     */
    fun logGameMatchMade(message: GameStartMessage) {
        val infoMap = TreeMap<String, String>()
        infoMap["poolId"] = message.poolId

        // The game's id goes in the gameId slot, so it is reported under the gameId key next to
        // poolId.
        logActivityAll(
                UserActivityName.gameMatchMade,
                message.game.id,
                extraInfo = infoMap
        )
    }

    /**
     * Logs when a user shares something in a social network.
     */
    fun logShareInSocialNetwork(socialNetworkName: String) {

        // The network name is reported under the "shareMethod" key with no ids or message.
        val infoMap = TreeMap<String, String>()
        infoMap["shareMethod"] = socialNetworkName

        logActivityAll(
                UserActivityName.shareInSocialNetwork,
                extraInfo = infoMap
        )
    }

    /**
     * Builds a Bundle of string values and hands it to the shared FacebookLogger under the event's
     * name.
     */
    fun sendToAnalytics(
            userActivityName: UserActivityName,
            gameId: String?,
            roomId: String?,
            message: String?,
            extraInfo: Map<String, String>
    ) {
        val bundle = Bundle()

        if (!TextUtils.isEmpty(gameId)) {
            bundle.putString(UserActivityInfoName.gameId.name, gameId)
        }

        if (!TextUtils.isEmpty(roomId)) {
            bundle.putString(UserActivityInfoName.roomName.name, roomId)
        }

        if (!TextUtils.isEmpty(message)) {
            bundle.putString(UserActivityInfoName.msg.name, message)
        }

        // Extras are put after the fixed keys, and Bundle.putString replaces an existing key, so
        // an extraInfo key such as "gameId" would override the gameId slot.
        for ((key, value) in extraInfo.entries) {
            bundle.putString(key, value)
        }

        analyticsSender.logEvent(userActivityName.name, bundle)
    }

    /**
     * Same bundle layout as sendToAnalytics, but the bundle is passed to Analytics.logEvent, and
     * emptiness is checked with StringUtils instead of TextUtils.
     */
    fun sendToSecondaryAnalytics(
            userActivityName: UserActivityName,
            gameId: String?,
            roomId: String?,
            message: String?,
            extraInfo: Map<String, String>
    ) {
        val bundle = Bundle()

        // The null check runs first, so StringUtils.isEmpty only ever receives a non-null String.
        if (gameId != null && !StringUtils.isEmpty(gameId)) {
            bundle.putString(UserActivityInfoName.gameId.name, gameId)
        }

        if (roomId != null && !StringUtils.isEmpty(roomId)) {
            bundle.putString(UserActivityInfoName.roomName.name, roomId)
        }

        if (message != null && !StringUtils.isEmpty(message)) {
            bundle.putString(UserActivityInfoName.msg.name, message)
        }

        for ((key, value) in extraInfo.entries) {
            bundle.putString(key, value)
        }

        Analytics.logEvent(userActivityName.name, bundle)
    }

    /**
     * Same flow as logFavoritesClicked, under the favoritesAdded event.
     */
    fun logFavoritesAdded(itemType: Int) {
        val typeMap = buildFavoriteTypeMap(itemType)

        if (typeMap != null) {
            logActivityAll(
                    UserActivityName.favoritesAdded,
                    extraInfo = typeMap
            )
        }
    }

    /**
     * Logs a failed match making attempt
     */
    fun logGameMatchMakingFailed(matchFailedMessage: PoolKickMessage) {
        // The pool id is sent twice, once in the gameId slot and once as the "poolId" extra,
        // together with the kick reason.
        val infoMap = TreeMap<String, String>()
        infoMap["poolId"] = matchFailedMessage.poolId
        infoMap["reason"] = matchFailedMessage.reason

        logActivityAll(
                UserActivityName.gameMatchMakingFailed,
                gameId = matchFailedMessage.poolId,
                extraInfo = infoMap
        )
    }

    /**
     * Logs the user activity event to Firebase Crashlytics
     */
    fun logToCrashlytics(
            userActivityName: UserActivityName,
            gameId: String?,
            roomId: String?,
            message: String?,
            extraInfo: Map<String, String>
    ) {
        // Produces the same "name; game: ...; room: ..." line format as logToDebugConsole, so the
        // Crashlytics log and the console output read alike.
        var dbgStr = userActivityName.name

        if (!TextUtils.isEmpty(gameId)) {
            dbgStr += "; game: $gameId"
        }

        if (!TextUtils.isEmpty(roomId)) {
            dbgStr += "; room: $roomId"
        }

        if (!TextUtils.isEmpty(message)) {
            dbgStr += "; message: $message"
        }

        for ((key, value) in extraInfo.entries) {
            dbgStr += "; $key: $value"
        }

        // Crashlytics keeps these lines as log entries that go out with a later crash report; they
        // are not sent as events of their own.
        FirebaseCrashlytics.getInstance().log(dbgStr)
    }

    /**
     * Logs game creation for game invitation and acceptance messages: a StringValueMessage result is logged
     * as a game create error, a GameSettingsMessage or FlaggedMessage result as a created game.
     */
    fun logMessageResult(message: Message, result: PoolEvent) {
        // Any other message type returns without logging. Both accepted types are treated as
        // GameMessage so their session can be read.
        if (message is PSessionInvitationMessage || message is AcceptanceMessage) {
            val psIM = message as GameMessage

            if (result is StringValueMessage) {
                val strValMsg = result as StringValueMessage

                // A null stringValue is replaced by a placeholder, so the ExceptionDesc extra is
                // always present.
                val strVal = strValMsg.stringValue ?: "null result description"

                // The session's game type id fills the gameId slot, and the room is left null.
                logGameCreateException(
                        strVal,
                        psIM.session?.gameType?.id,
                        null
                )
            } else if (result is GameSettingsMessage || result is FlaggedMessage) {
                // Result types other than these three log nothing.
                logGameCreated(
                        psIM.session?.gameType?.id,
                        null
                )
            }
        }
    }

    /**
     * Calls the variant of logActivity accepting gameId and roomId parameters
     */
    fun logActivityForSession(
            eventName: UserActivityName,
            session: App.PSession?,
            addressee: Addressee?
    ) {
        // A null session, game type or addressee leaves the matching slot null, and every sink
        // then omits it.
        val gameId = session?.gameType?.id
        val roomId = addressee?.publicGroupId?.toString()

        logActivityWithIds(eventName, gameId, roomId)

    }

    /**
     * Logs a game create error caused by reaching the limit of active games
     */
    fun logGameCreateLimitReached(
            gameId: String,
            publicRoomId: String
    ) {
        // Reported as gameCreateError with the fixed message "ActiveLimitReached" and no extras.
        logActivityAll(
                UserActivityName.gameCreateError,
                gameId,
                publicRoomId,
                "ActiveLimitReached"
        )
    }

    /**
     * Logs a game create error with the given exception description
     */
    fun logGameCreateException(
            extraInfoValue: String,
            gameId: String?,
            publicGroupId: String?
    ) {
        // For example, a description "timeout" gives gameCreateError with message "Exception" and
        // the extra ExceptionDesc=timeout.
        val extraInfoMap = TreeMap<String, String>()
        val extraInfoKey = "ExceptionDesc"

        extraInfoMap[extraInfoKey] = extraInfoValue

        logActivityAll(
                UserActivityName.gameCreateError,
                gameId,
                publicGroupId, "Exception",
                extraInfoMap
        )
    }

    /**
     * Logs the favorites overview counts
     */
    fun logFavoritesOverview(total: Int, friends: Int, rooms: Int, privateGroups: Int, games: Int) {
        // The counts are converted to strings, because the sinks accept only string extras.
        val infoMap = TreeMap<String, String>()
        infoMap["total"] = total.toString()
        infoMap["friends"] = friends.toString()
        infoMap["rooms"] = rooms.toString()
        infoMap["privateGroups"] = privateGroups.toString()
        infoMap["games"] = games.toString()

        logActivityAll(
                UserActivityName.favoritesOverview,
                extraInfo = infoMap
        )
    }

    /**
     * Maps 1 to friend, 2 to room, 3 to privateGroup and 4 to game under the key "type". Any other
     * value is reported through ExceptionUtils and returns null, which makes every favorites
     * caller skip its event.
     */
    fun buildFavoriteTypeMap(itemType: Int): TreeMap<String, String>? {
        val typeStr: String

        when (itemType) {
            1 -> typeStr = "friend"
            2 -> typeStr = "room"
            3 -> typeStr = "privateGroup"
            4 -> typeStr = "game"
            else -> {
                ExceptionUtils.reportError("Wrong item type while logging favorites: $itemType")
                return null
            }
        }

        val typeMap = TreeMap<String, String>()
        typeMap["type"] = typeStr
        return typeMap
    }

    /**
     * Sends only the event name, with no ids, message or extras.
     */
    fun logActivity(userActivityName: UserActivityName) {
        logActivityAll(userActivityName)
    }

    fun logActivityWithMessage(userActivityName: UserActivityName, message: String) {
        logActivityAll(
                userActivityName,
                message = message
        )
    }

    /**
     * Both ids default to null, so this can also be called with just one of them.
     */
    fun logActivityWithIds(
            userActivityName: UserActivityName,
            gameId: String? = null,
            roomId: String? = null
    ) {
        logActivityAll(
                userActivityName,
                gameId = gameId,
                roomId = roomId
        )
    }

    // Sends the event to all logging mechanisms
    fun logActivityAll(
            userActivityName: UserActivityName,
            gameId: String? = null,
            roomId: String? = null,
            message: String? = null,
            extraInfo: Map<String, String> = TreeMap()
    ) {
        // The sinks run in sequence, so an exception thrown by an earlier sink stops the later
        // ones. The default extraInfo is a fresh empty TreeMap on each call.
        sendToSecondaryAnalytics(userActivityName, gameId, roomId, message, extraInfo)
        logToCrashlytics(userActivityName, gameId, roomId, message, extraInfo)
        sendToAnalytics(userActivityName, gameId, roomId, message, extraInfo)
        logToDebugConsole(userActivityName, gameId, roomId, message, extraInfo)
    }
}
