/*
 * Wraps the lower-level Network request calls with typed callbacks and tracks the app's connection
 * state. Most public methods build an anonymous Network.Request.Callback, pass it to one Network
 * send method, and in onReply map the PoolEvent reply by its runtime type to a listener or lambda.
 * A StringValueMessage reply is treated as a server error wherever it is matched, and reply types
 * a method does not expect go through logUnexpectedResponse. The object's fields hold shared
 * state: the connection state machine driven by onConnecting, onConnected and onDisconnected, the
 * online/offline status set by setStatus, and a Wi-Fi flag that is recomputed on each state
 * change. sendMessage picks the send method and trace name from the message's concrete type and
 * records delivery status through App.saveMessageStatus.
 */
package com.belberix.network

import android.app.Activity
import android.net.ConnectivityManager
import com.plato.android.R
import com.belberix.App
import com.belberix.LocalData
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.addressee.Individual
import com.belberix.friends.FriendUtils
import com.belberix.game.discoverable.DiscoverableGamesManager
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.messages.Message
import com.belberix.messages.RichContentMessage
import com.belberix.notification.InAppNotificationUtil
import com.belberix.rooms.PrivateGroup
import com.belberix.rooms.PublicGroup
import com.belberix.ui.customview.dialog.ServerMaintenanceDialog
import com.belberix.ui.full.MainActivity
import com.belberix.utils.PopupUtils
import java.lang.ref.WeakReference
import org.json.JSONObject
import plato.lib.common.UUID
import unnamed.AcceptanceMessage
import unnamed.Conversation
import unnamed.SuccessReply
import unnamed.EmptyRequestOne
import unnamed.EmptyRequestTwo
import unnamed.GroupDetailsMessage
import unnamed.UserRankingMessage
import unnamed.ExceptionUtils
import unnamed.FriendInviteResponse
import unnamed.GameLevelRequest
import unnamed.GameListPacket
import unnamed.GameType
import unnamed.GameVersionInfo
import unnamed.GroupListMessage
import unnamed.MembershipPolicySet
import unnamed.GroupInvitationMessage
import unnamed.GroupInvitationResponseMessage
import unnamed.GroupMembersPacket
import unnamed.IdList
import unnamed.ItemList
import unnamed.PublicGroupTablesMessage
import unnamed.ItemMessage
import unnamed.LogDispatcher
import unnamed.MoveMessage
import unnamed.NamedRequest
import unnamed.NetworkStatusValidator
import unnamed.PSessionInvitationMessage
import unnamed.PlainStatusMessage
import unnamed.PoolEvent
import unnamed.PoopIndexedRecord
import unnamed.ProfileInfo
import unnamed.ProfileSyncMessage
import unnamed.Purchase
import unnamed.RoomListMessage
import unnamed.SessionStateMessage
import unnamed.ShopItem
import unnamed.Sku
import unnamed.SkuListMessage
import unnamed.SkuPurchase
import unnamed.StringValueMessage
import unnamed.SyncStateMessage
import unnamed.TerminatedMessage
import unnamed.ChatTextMessage
import unnamed.AppInvitationMessage
import unnamed.ThrottledMessage
import unnamed.TimeRange
import unnamed.TimestampRange
import unnamed.TimestampedPacket
import unnamed.TokenLoginMessage
import unnamed.UserEffectsMessage
import unnamed.UserProfilePair
import unnamed.UuidListMessage
import unnamed.VersionId
import unnamed.VersionedEntries
import unnamed.VersionedItemsEvent

/**
 * A Kotlin object, so this state and these helpers exist once per process and every caller shares
 * the same networkState, status and wifiConnected values.
 */
object NetworkUtils {
    /**
     * Returns the singleton itself, so code that reads instance and code that refers to
     * NetworkUtils directly reach the same object.
     */
    val instance: NetworkUtils get() = this


    /**
     * Must be assigned from outside before isNetworkAvailable or updateWifiFlag can return
     * anything useful; while it is null both treat the device as having no active network.
     */
    var connectivityManager: ConnectivityManager? = null
    /**
     * Written only by the transition methods and setConnected, because the setter is private; it
     * starts as DISCONNECTED.
     */
    var networkState =
        NetworkState.DISCONNECTED
        private set
    /**
     * The presence status last chosen through setStatus; onConnected reads it to decide whether
     * ONLINE must be sent again after a reconnect.
     */
    private var status = Status.OFFLINE
    /**
     * Recomputed by updateWifiFlag on each state transition, so between transitions it can lag
     * behind the actual network type.
     */
    var wifiConnected = false
        private set

    /**
     * Two-outcome listener used by the ResultListenerAdapter-based commands and by setPlatoId and
     * lookUpUser; onError receives the server's string, which may be null.
     */
    interface CommandListener {
        fun onSuccess()
        fun onError(ie: String?)
    }

    /**
     * Turns any reply into a CommandListener call: a StringValueMessage becomes onError with its
     * text, and every other reply type, whatever it is, becomes onSuccess.
     */
    private class ResultListenerAdapter(private val commandResultListener: CommandListener) :
        Network.Request.Callback() {
        /**
         * No type is checked beyond StringValueMessage, so an unexpected reply type is reported as
         * success rather than logged.
         */
        override fun onReply(result: PoolEvent) {
            if (result is StringValueMessage) {
                commandResultListener.onError(result.stringValue)
            } else {
                commandResultListener.onSuccess()
            }
        }
    }

    enum class Status {
        OFFLINE,
        ONLINE
    }

    /**
     * CONNECTING sits between the other two; each transition method changes the value only when it
     * differs from the current one.
     */
    enum class NetworkState {
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    }

    /**
     * Asks the server to create a session for the group and reports one of three outcomes to the
     * PSessionListener, logging each outcome to the user activity log with the game type id and
     * group id.
     */
    fun joinPSessionRoom(
        groupId: UUID,
        pSession: App.PSession,
        groupForChattingForPSessionId: UUID,
        callback: PSessionListener
    ) {
        val request = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is TerminatedMessage -> {
                        // TerminatedMessage is reported as onNone and logged as reaching the game
                        // creation limit, not as an error.
                        callback.onNone()
                        UserActivityLogger.logGameCreateLimitReached(
                            pSession.gameType.id,
                            groupId.toString()
                        )
                    }
                    is PublicGroupTablesMessage -> {
                        // A PublicGroupTablesMessage reply is the success case and is handed to
                        // the listener unchanged.
                        callback.onPSession(result)
                        UserActivityLogger.logGameCreated(
                            pSession.gameType.id,
                            groupId.toString()
                        )
                    }
                    else -> {
                        // Any reply that is neither terminated nor a table list is an error; if it
                        // is not a StringValueMessage, or its text is null, onError gets an empty
                        // message instead.
                        val msg = (result as? StringValueMessage)?.stringValue ?: ""
                        callback.onError(msg)
                        UserActivityLogger.logGameCreateException(
                            msg,
                            pSession.gameType.id,
                            groupId.toString()
                        )
                    }
                }
            }
        }
        // The trace name is attached before the request is sent so that it applies to this
        // request's reply.
        request.withTrace("psessionInvitationForRooms")
        Network.sendSessionCreate(
            groupId,
            pSession,
            groupForChattingForPSessionId,
            request
        )
    }

    interface PSessionListener {
        fun onNone()
        fun onError(ie: String)
        fun onPSession(message: PublicGroupTablesMessage)
    }

    /**
     * Sends the new group's fields; VersionedEntries is success, a StringValueMessage passes its
     * text to errorCallback, and any other reply type reaches errorCallback as a message naming
     * its class.
     */
    fun createGroup(
        groupId: UUID,
        groupName: String,
        groupDescription: String,
        groupPfp: String?,
        groupACL: MembershipPolicySet,
        successCallback: (VersionedEntries) -> Unit,
        errorCallback: (String?) -> Unit
    ) {
        Network.sendReceiptForUuidAlt(
            groupId,
            groupName,
            groupDescription,
            groupPfp,
            groupACL,
            object : Network.Request.Callback() {
                override fun onReply(result: PoolEvent) {
                    when (result) {
                        is VersionedEntries -> successCallback(result)
                        is StringValueMessage -> errorCallback(result.stringValue)
                        else -> errorCallback("POOP response is ${result.javaClass.name}")
                    }
                }
            })
    }

    /**
     * Only SuccessReply and StringValueMessage reach a callback; any other reply is logged and
     * neither callback runs, so the caller gets no answer in that case.
     */
    fun inviteToRoom(
        groupId: UUID,
        userId: UUID,
        successCallback: () -> Unit,
        errorCallback: (String?) -> Unit
    ) {
        Network.sendUuidAndUser(
            groupId,
            userId,
            object : Network.Request.Callback() {
                override fun onReply(result: PoolEvent) {
                    when (result) {
                        is SuccessReply -> successCallback()
                        is StringValueMessage -> errorCallback(result.stringValue)
                        else -> logUnexpectedResponse("Invite to Room", result)
                    }
                }
            })
    }

    /**
     * Same fields as createGroup but through a different Network send method, and there is no
     * success callback: the caller hears back only when the update fails.
     */
    fun updateGroup(
        groupId: UUID,
        groupName: String,
        groupDescription: String,
        groupPfp: String?,
        groupACL: MembershipPolicySet,
        errorCallback: (String?) -> Unit
    ) {
        Network.sendReceiptForUuid(
            groupId,
            groupName,
            groupDescription,
            groupPfp,
            groupACL,
            object : Network.Request.Callback() {
                override fun onReply(result: PoolEvent) {
                    // The VersionedEntries success reply is accepted here without any further
                    // action.
                    when (result) {
                        is VersionedEntries -> {
                        }
                        is StringValueMessage -> errorCallback(result.stringValue)
                        else -> errorCallback("POOP response is ${result.javaClass.name}")
                    }
                }
            })
    }

    /**
     * Converts the optional timestamp array into TimestampRange pairs and reports either the
     * returned entries, null for a plain SuccessReply, or the server's error text.
     */
    fun updateGroupMembers(
        groupId: UUID,
        userId: UUID?,
        time: Long,
        updateTimestamps: Array<Long>?,
        successCallback: ((VersionedEntries?) -> Unit)?,
        errorCallback: (String?) -> Unit
    ) {
        // Each timestamp is sent twice: once with end marker 1, then once with end marker 0.
        val ranges = updateTimestamps?.let { timestamps ->
            if (timestamps.isEmpty()) {
                // An empty array stays distinct from null: null sends null ranges, while an empty
                // array sends a zero-length array.
                arrayOf<TimestampRange>()
            } else {
                val list = ArrayList<TimestampRange>()
                // For timestamps [5, 9] the list becomes (5,1), (5,0), (9,1), (9,0), so the output
                // is always twice the input length.
                for (timestamp in timestamps) {
                    list.add(TimestampRange().also { ts ->
                        ts.startTime = timestamp
                        ts.endTime = 1L
                    })
                    list.add(TimestampRange().also { ts ->
                        ts.startTime = timestamp
                        ts.endTime = 0L
                    })
                }
                list.toTypedArray()
            }
        }
        Network.sendUpdateList(
            groupId,
            userId,
            time,
            ranges,
            object : Network.Request.Callback() {
                override fun onReply(result: PoolEvent) {
                    // successCallback is optional, and both success replies are dropped when it is
                    // null. SuccessReply reaches it as null.
                    when (result) {
                        is VersionedEntries -> {
                            successCallback?.invoke(result)
                        }
                        is SuccessReply -> successCallback?.invoke(null)
                        is StringValueMessage -> errorCallback(result.stringValue)
                        else -> logUnexpectedResponse("Invite to Room", result)
                    }
                }
            })
    }

    /**
     * Requests a group by id; VersionedEntries goes to successCallback and every other reply goes
     * to exceptionCallback, either with the server text or with the reply's class name.
     */
    fun fetchGroup(groupId: UUID, successCallback: (VersionedEntries) -> Unit, exceptionCallback: (String?) -> Unit) {
        val listener: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is VersionedEntries -> {
                        successCallback(result)
                    }
                    is StringValueMessage -> {
                        exceptionCallback(result.stringValue)
                    }
                    else -> {
                        exceptionCallback("POOP response is ${result.javaClass.name}")
                    }
                }
            }
        }
        Network.sendUuidToServerRequest(groupId, listener)
    }

    /**
     * Any reply other than a StringValueMessage, including an unexpected type, counts as success.
     */
    fun blockAddressee(who: Addressee, onSuccess: () -> Unit, onError: (String?) -> Unit) {
        val listener: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is StringValueMessage -> {
                        onError(result.stringValue)
                    }
                    else -> onSuccess()
                }
            }
        }
        Network.sendAddresseeRequest(who, listener)
    }

    /**
     * JvmOverloads generates Java overloads that leave out the trailing optional callbacks, so a
     * caller may fetch a session without listening for the result.
     */
    @JvmOverloads
    fun fetchPSession(
        sessionId: UUID,
        onSuccess: ((SessionStateMessage) -> Unit)? = null,
        onError: ((String?) -> Unit)? = null
    ) {
        val listener: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is SessionStateMessage -> {
                        onSuccess?.invoke(result)
                    }
                    is StringValueMessage -> {
                        // invoke returns Unit, which is non-null, so the elvis branch runs only
                        // when onError itself is null; in that case the failure is logged instead
                        // of reported.
                        onError?.invoke(result.stringValue)
                            ?: logError("Failed to get pSession for id $sessionId. ${result.stringValue}")
                    }
                    else -> {
                        onError?.invoke("POOP response is ${result.javaClass.name}")
                            ?: logUnexpectedResponse("Get Psession", result)
                    }
                }
            }
        }
        Network.sendPSessionRequest(sessionId, listener)
    }

    /**
     * Like blockAddressee, only a StringValueMessage is an error and every other reply calls
     * onSuccess.
     */
    fun sendToAddressee(who: Addressee, onSuccess: () -> Unit, onError: (String?) -> Unit) {
        val listener: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is StringValueMessage -> {
                        onError(result.stringValue)
                    }
                    else -> onSuccess()
                }
            }
        }
        Network.sendAddresseeForList(who, listener)
    }

    /**
     * Sends a follow update for the group on behalf of App.me with the value -1; only a
     * StringValueMessage reply is treated as failure.
     */
    fun leaveGroup(group: Group, onSuccess: () -> Unit, onError: (String?) -> Unit) {
        val listener: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is StringValueMessage -> {
                        onError(result.stringValue)
                    }
                    else -> onSuccess()
                }
            }
        }
        Network.sendAddresseeUpdateFollows(
            group,
            App.me,
            -1,
            listener
        )
    }

    /**
     * Success is anything except a StringValueMessage; the reply's content is not read.
     */
    fun updateProfileId(platoId: String, onSuccess: () -> Unit, onError: (String?) -> Unit) {
        Network.sendUserProfileQuery(
            platoId,
            object : Network.Request.Callback() {
                override fun onReply(result: PoolEvent) {
                    when {
                        result is StringValueMessage -> onError(result.stringValue)
                        else -> onSuccess()
                    }
                }
            })
    }

    /**
     * These single-call commands all use ResultListenerAdapter, so each of them reports a
     * StringValueMessage reply as onError and any other reply as onSuccess.
     */
    fun fetchIndividual(user: Individual, listener: CommandListener) {
        Network.declineUser(user, ResultListenerAdapter(listener))
    }

    fun fetchPlatoUser(platoId: String, listener: CommandListener) {
        Network.sendUserForResultList(
            platoId,
            ResultListenerAdapter(listener)
        )
    }

    /**
     * Only a NamedRequest counts as success; any other non-error reply is logged and the listener
     * is never called.
     */
    fun setPlatoId(newPlatoId: String, listener: CommandListener) {
        val request: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is NamedRequest -> {
                        // App.me is updated before onSuccess runs, so the listener already sees
                        // the new name and picture token.
                        App.me.name = result.plid
                        App.me.pictureToken = result.description
                        listener.onSuccess()
                    }
                    is StringValueMessage -> {
                        listener.onError(result.stringValue)
                    }
                    else -> logUnexpectedResponse("Set PlatoId", result)
                }
            }
        }
        Network.sendGameGroupUpdate(newPlatoId, request)
    }

    /**
     * Any reply other than a StringValueMessage is success; the passed platoId, which may be null,
     * is stored on App.me and the profile is saved before the listener is told.
     */
    fun lookUpUser(platoId: String?, listener: CommandListener) {
        val request: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is StringValueMessage -> {
                        listener.onError(result.stringValue)
                    }
                    else -> {
                        App.me.pictureToken = platoId
                        LocalData.saveProfile()
                        listener.onSuccess()
                    }
                }
            }
        }
        Network.sendGameGroup(platoId, request)
    }

    /**
     * Each of the following commands forwards one argument to its Network send method and reports
     * through ResultListenerAdapter, so its listener sees only error text or success.
     */
    fun claimCode(code: String, listener: CommandListener) {
        Network.sendItemNameUpdate(code, ResultListenerAdapter(listener))
    }

    fun inviteByEmail(email: String, listener: CommandListener) {
        Network.sendInviteActionFollow(email, ResultListenerAdapter(listener))
    }

    fun redeemCode(code: String, listener: CommandListener) {
        Network.sendStringForList(code, ResultListenerAdapter(listener))
    }

    fun unfriendByEmail(email: String, listener: CommandListener) {
        Network.sendItemForResultList(email, ResultListenerAdapter(listener))
    }

    fun deleteFriend(platoId: String, listener: CommandListener) {
        Network.sendGroupForList(platoId, ResultListenerAdapter(listener))
    }

    fun blockUser(user: Individual, listener: CommandListener) {
        Network.cancelUser(user, ResultListenerAdapter(listener))
    }

    fun addFriend(friend: Individual, listener: CommandListener) {
        Network.sendFriendRequest(friend.id, ResultListenerAdapter(listener))
    }

    /**
     * Fetches one player's stats for a session, optionally with a password; only
     * ProfileSyncMessage and StringValueMessage reach the listener, and any other reply is only
     * logged.
     */
    fun fetchUserGameStats(
        player: Individual,
        psession: App.PSession,
        password: String?,
        listener: UserGameStatsListener
    ) {
        val request: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is StringValueMessage -> {
                        listener.onError(result.stringValue)
                    }
                    is ProfileSyncMessage -> {
                        // Long.MIN_VALUE is mapped to Int.MIN_VALUE explicitly because toInt keeps
                        // only the low 32 bits, which for Long.MIN_VALUE are 0; sequence 42 gives
                        // rank 42.
                        val rank = if (result.sequence == Long.MIN_VALUE) Int.MIN_VALUE else result.sequence.toInt()
                        // flags of -1 become score -1; any other value is truncated to Int by
                        // toInt.
                        val score = if (result.flags == -1L) -1 else result.flags.toInt()
                        // createdAt, updatedAt and expiresAt fill the first three positional
                        // arguments in that order, each truncated to Int, and the payload is
                        // passed as the last argument.
                        listener.onStats(
                            result.createdAt.toInt(),
                            result.updatedAt.toInt(),
                            result.expiresAt.toInt(),
                            rank,
                            score,
                            result.payload
                        )
                    }
                    else -> {
                        logUnexpectedResponse("Get User Game Stats", result)
                    }
                }
            }
        }
        Network.sendUserForResultTree(player, psession, password, request)
    }

    interface UserGameStatsListener {
        fun onStats(players: Int, wins: Int, losses: Int, rank: Int, score: Int, rankName: String?)
        fun onError(ie: String?)
    }

    /**
     * Unlike fetchUserGameStats, this hands over the whole ProfileSyncMessage without converting
     * any of its fields.
     */
    fun fetchGameStats(userId: UUID, gameType: GameType, password: String?, listener: GameStatsListener) {
        val request = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is StringValueMessage -> listener.onError(result.stringValue)
                    is ProfileSyncMessage -> listener.onStats(result)
                    else -> logUnexpectedResponse("Get Game Stats", result)
                }
            }
        }
        Network.sendUuidToServerList(userId, gameType, password, request)
    }

    interface GameStatsListener {
        fun onStats(stats: ProfileSyncMessage)
        fun onError(ie: String?)
    }

    /**
     * Follows the pool without telling the caller the result; only an error with non-null text is
     * shown, as a dialog on the current activity, and every other reply is ignored.
     */
    fun followPool(pool: Conversation) {
        Network.sendFollowPool(pool, object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is StringValueMessage -> result.stringValue?.let { msg ->
                        val activity = App.activityRef.get() ?: return@let
                        // Nothing is shown when App.activityRef no longer holds an activity,
                        // because the let block returns early.
                        PopupUtils.showTitledDialog(
                            activity,
                            R.string.Hold_on,
                            msg,
                            R.string.plato_ok
                        )
                    }
                    else -> Unit
                }
            }
        })
    }

    /**
     * Sends the pool and reduces a UserRankingMessage to a single rank and score taken from its
     * first member only.
     */
    fun fetchUserRanking(pool: Conversation, listener: UserRankingListener) {
        Network.sendPayload(pool, object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is UserRankingMessage -> {
                        // These defaults reach the listener when the member list is empty, so an
                        // empty ranking arrives as ranking -1 with score Int.MIN_VALUE.
                        var ranking = -1
                        var score = Int.MIN_VALUE
                        if (result.members.isNotEmpty()) {
                            // Score and rank are truncated with toInt, so values outside the Int
                            // range lose their high bits.
                            val gl = result.members[0].playerRank
                            score = gl.getScore().toInt()
                            ranking = gl.getRank().toInt()
                        }
                        listener.onRanking(ranking, score)
                    }
                    is StringValueMessage -> listener.onError(result.stringValue)
                    else -> logUnexpectedResponse("Get User Ranking", result)
                }
            }
        })
    }

    interface UserRankingListener {
        fun onRanking(ranking: Int, score: Int)
        fun onError(ie: String?)
    }

    /**
     * onNone corresponds to a SuccessReply, which sendGameUpdate uses when there are no rankings
     * to return.
     */
    interface CustomRankingsListener {
        fun onRankings(message: ItemMessage)
        fun onNone()
        fun onError(ie: String?)
    }

    /**
     * Requests custom rankings for a game with paging and filter arguments and routes ItemMessage,
     * SuccessReply and StringValueMessage replies to the three listener methods.
     */
    fun sendGameUpdate(
        gameId: String,
        offset: Int,
        version: UUID,
        filter: String?,
        targets: List<UUID>?,
        limit: Int,
        listener: CustomRankingsListener
    ) {
        // null targets send no IdList at all; an empty list still produces an IdList whose ids
        // array is empty, and for two targets the ids array holds their two proto UUIDs in the
        // same order.
        val u = targets?.map { Network.newUuidProto(it) }?.toTypedArray()?.let {
            IdList().also { message ->
                message.ids = it
            }
        }
        val request = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is ItemMessage -> listener.onRankings(result)
                    is SuccessReply -> listener.onNone()
                    is StringValueMessage -> listener.onError(result.stringValue)
                    else -> logUnexpectedResponse("Get Custom User Rankings", result)
                }
            }
        }
        Network.sendPlaygroupInvitationWithDetails(gameId, offset, version, filter, u, limit, request)
    }

    interface LevelsListener {
        fun onLevels(versionId: VersionId?, entries: Array<PoopIndexedRecord>, extras: Array<GameLevelRequest>)
        fun onEmpty()
        fun onError(ie: String?)
    }

    /**
     * A SyncStateMessage is split into its version, entries and extras for the listener; a
     * SuccessReply means there is nothing to return.
     */
    fun fetchLevels(version: VersionId, listener: LevelsListener) {
        Network.sendUuidProto(version, object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is SyncStateMessage -> listener.onLevels(result.version, result.entries, result.extras)
                    is SuccessReply -> listener.onEmpty()
                    is StringValueMessage -> listener.onError(result.stringValue)
                    else -> logUnexpectedResponse("Get Levels", result)
                }
            }
        })
    }

    interface XpListener {
        fun onXp(xp: Array<GameVersionInfo>)
        fun onEmpty()
        fun onError(ie: String?)
    }

    /**
     * Both platoId and version may be null and are passed through as they are; a
     * GroupListMessage's members become the XP array.
     */
    fun fetchXp(platoId: String?, version: UUID?, listener: XpListener) {
        Network.sendMonetizationData(platoId, version, object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is GroupListMessage -> listener.onXp(result.members)
                    is SuccessReply -> listener.onEmpty()
                    is StringValueMessage -> listener.onError(result.stringValue)
                    else -> logUnexpectedResponse("Get XP", result)
                }
            }
        })
    }

    /**
     * Sends the list update and ignores whatever comes back, so the caller cannot learn whether it
     * succeeded.
     */
    fun notifyChange(cl: ItemList?) {
        val request: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
            }
        }
        Network.sendListUpdate(cl, request)
    }

    interface ReceiptListener {
        fun onResult(message: VersionedItemsEvent)
        fun onDone()
        fun onError(ie: String?)
    }

    /**
     * Submits a purchase; VersionedItemsEvent calls onResult, TimeRange calls onDone, and a
     * StringValueMessage calls onError.
     */
    fun submitReceipt(p: Purchase, listener: ReceiptListener) {
        Network.sendObjectRequest(p, object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is VersionedItemsEvent -> listener.onResult(result)
                    is TimeRange -> listener.onDone()
                    is StringValueMessage -> listener.onError(result.stringValue)
                    else -> logUnexpectedResponse("Submit Android Receipt", result)
                }
            }
        })
    }

    /**
     * Has no listener: SkuListMessage and SuccessReply are left alone here, and every other reply
     * ends in a log line.
     */
    fun fetchCatalog(version: UUID) {
        Network.sendUuid(version, object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                // SkuListMessage and SuccessReply are accepted and ignored here. Only other
                // replies are logged.
                if (result !is SkuListMessage && result !is SuccessReply) {
                    when (result) {
                        is StringValueMessage -> logError("Error while getting catalog: ${result.stringValue}")
                        else -> logUnexpectedResponse("Get Catalog", result)
                    }
                }
            }
        })
    }

    interface InventoryListener {
        fun onInventory(message: VersionedItemsEvent)
        fun onEmpty()
        fun onError(ie: String?)
    }

    /**
     * A SuccessReply is reported as onEmpty, separately from an inventory event.
     */
    fun fetchInventory(version: UUID, listener: InventoryListener) {
        Network.sendMonetization(version, object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is VersionedItemsEvent -> listener.onInventory(result)
                    is SuccessReply -> listener.onEmpty()
                    is StringValueMessage -> listener.onError(result.stringValue)
                    else -> logUnexpectedResponse("Get Inventory", result)
                }
            }
        })
    }

    /**
     * Calls back only on a UserEffectsMessage, converting its version with App.marshalUUID;
     * SuccessReply, errors and unexpected replies produce no callback.
     */
    fun fetchUserEffects(
        userId: UUID,
        version: UUID,
        onNewUserEffects: (UUID, Array<SkuPurchase>) -> Unit
    ) {
        Network.sendIdPairForListGroup(
            userId,
            version,
            object : Network.Request.Callback() {
                override fun onReply(result: PoolEvent) {
                    when (result) {
                        is UserEffectsMessage -> {
                            onNewUserEffects(App.marshalUUID(result.version), result.effects)
                        }
                        is SuccessReply -> {
                        }
                        is StringValueMessage -> {
                            logError("Error while getting user effects for user: ${result.stringValue}")
                        }
                        else -> logUnexpectedResponse("Get User Effects", result)
                    }
                }
            })
    }

    /**
     * Hidden SKUs are refused before anything is sent: the attempt is reported through
     * ExceptionUtils and the listener gets failure code -1.
     */
    fun purchaseSku(sku: Sku, listener: PurchaseListener) {
        if (sku.isHiddenFromShop) {
            ExceptionUtils.reportError("Client attempt to purchase item which is not for sale now")
            listener.onFailure(-1L)
            return
        }
        val request: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is VersionedItemsEvent -> {
                        listener.onResult(result)
                    }
                    is TimestampedPacket -> {
                        // The packet's timestamp is passed on as the failure code.
                        listener.onFailure(result.timestamp)
                    }
                    else -> {
                        // Unexpected replies both fail the purchase with -1 and get logged, so the
                        // listener is always called once per reply.
                        listener.onFailure(-1L)
                        logUnexpectedResponse("Purchase SKU", result)
                    }
                }
            }
        }
        Network.sendForResultTree(sku.sku, request)
    }

    /**
     * Gifting reports TimeRange as success and passes a TimestampedPacket's text and timestamp to
     * onError; every other reply becomes onError with code -1.
     */
    fun giftSku(
        sku: Sku,
        recipientUserId: UUID,
        onSuccess: () -> Unit,
        onError: (String?, Long) -> Unit
    ) {
        // Unlike purchaseSku, a hidden SKU here is rejected only through the callback, with no
        // ExceptionUtils report.
        if (sku.isHiddenFromShop) {
            onError("Attempt to gift hidden item", -1L)
            return
        }
        val request: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is TimeRange -> onSuccess()
                    is TimestampedPacket -> onError(
                        result.stringValue,
                        result.timestamp
                    )
                    else -> onError("Unexpected response", -1L)
                }
            }
        }
        Network.sendUuidPairForResultList(sku.sku, recipientUserId, request)
    }

    interface PurchaseListener {
        fun onFailure(code: Long)
        fun onResult(message: VersionedItemsEvent)
    }

    interface PublicGroupsListener {
        fun onPublicGroups(message: VersionedEntries)
        fun onError(ie: String?)
    }

    /**
     * Requests the public group list for a version; VersionedEntries is the success reply.
     */
    fun fetchPublicGroups(version: UUID, listener: PublicGroupsListener) {
        Network.sendUuidList(version, object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is VersionedEntries -> listener.onPublicGroups(result)
                    is StringValueMessage -> listener.onError(result.stringValue)
                    else -> logUnexpectedResponse("Follow public groups", result)
                }
            }
        })
    }

    /**
     * The listener is held only through a WeakReference, so if it has been garbage collected
     * before the reply arrives, the reply is dropped without any callback or log.
     */
    fun followPublicGroup(addressee: PublicGroup, listener: GroupFollowListener?) {
        val wrListener: WeakReference<GroupFollowListener?> = WeakReference(listener)
        val request: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                // This check happens before the type switch, so even unexpected replies are not
                // logged once the listener is gone.
                val l: GroupFollowListener = wrListener.get() ?: return
                when (result) {
                    is EmptyRequestTwo -> {
                        l.onNoChange()
                    }
                    is StringValueMessage -> {
                        l.onError(result.stringValue)
                    }
                    is GroupMembersPacket -> {
                        l.onGroup(result)
                    }
                    else -> {
                        logUnexpectedResponse("Follow public group", result)
                    }
                }
            }
        }
        // The last message and control ids let the server reply with EmptyRequestTwo when nothing
        // has changed since then.
        Network.sendUuidTimestamps(
            addressee.id,
            addressee.lastMessageId,
            addressee.lastControlId,
            request
        )
    }

    /**
     * Same request as followPublicGroup, but the listener is held strongly, so it is always called
     * for the three known reply types.
     */
    fun followPrivateGroup(privateGroup: PrivateGroup, listener: GroupFollowListener) {
        val request: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is GroupMembersPacket -> {
                        listener.onGroup(result)
                    }
                    is EmptyRequestTwo -> {
                        listener.onNoChange()
                    }
                    is StringValueMessage -> {
                        listener.onError(result.stringValue)
                    }
                    else -> {
                        logUnexpectedResponse("Follow private group", result)
                    }
                }
            }
        }
        Network.sendUuidTimestamps(
            privateGroup.id,
            privateGroup.lastMessageId,
            privateGroup.lastControlId,
            request
        )
    }

    interface GroupFollowListener {
        fun onGroup(message: GroupMembersPacket)
        fun onNoChange()
        fun onError(ie: String?)
    }

    interface GroupDetailsListener {
        fun onDetails(details: Group.Details)
        fun onError(ie: String?)
    }

    /**
     * Builds a Group.Details from a GroupDetailsMessage; replies that are neither details nor an
     * error produce no callback and no log.
     */
    fun fetchGroupDetails(group: Group, listener: GroupDetailsListener) {
        Network.sendGroupUpdate(
            group,
            object : Network.Request.Callback() {
                override fun onReply(result: PoolEvent) {
                    when (result) {
                        is StringValueMessage -> {
                            listener.onError(result.stringValue)
                        }
                        is GroupDetailsMessage -> {
                            // Members are added in the order the reply lists them, each loaded
                            // from LocalData by the entry's converted UUID.
                            val details = Group.Details()
                            result.entries.forEach {
                                val entry = Group.Details.MemberEntry().also { entry ->
                                    entry.individual =
                                        LocalData.loadIndividual(App.marshalUUID(it.who))
                                    // The timestamp is used as an ordinal into MemberType, so
                                    // timestamp 1 selects the second constant; a value outside the
                                    // enum's range throws ArrayIndexOutOfBoundsException inside
                                    // the callback.
                                    entry.memberType =
                                        Group.Details.MemberType.values()[it.timestamp.toInt()]
                                }
                                details.members.add(entry)
                            }
                            listener.onDetails(details)
                        }
                    }
                }
            })
    }

    /**
     * Requests a profile refresh for one addressee; a UuidListMessage is accepted without further
     * action here, and errors are only logged.
     */
    fun refreshAddressee(addressee: Addressee) {
        Network.sendAddressee(
            addressee,
            object : Network.Request.Callback() {
                override fun onReply(result: PoolEvent) {
                    when (result) {
                        is UuidListMessage -> {
                        }
                        is StringValueMessage -> {
                            logError("Failed to get public profile, ${result.stringValue}")
                        }
                        else -> logUnexpectedResponse("Get Public Profile", result)
                    }
                }
            })
    }

    /**
     * Batch form of refreshAddressee that sends the whole list in one request, with the same
     * handling of replies.
     */
    fun refreshAddressees(addressees: List<Addressee>) {
        Network.sendAddressee(
            addressees,
            object : Network.Request.Callback() {
                override fun onReply(result: PoolEvent) {
                    when (result) {
                        is UuidListMessage -> {
                        }
                        is StringValueMessage -> {
                            logError("Failed to batch get public profiles, ${result.stringValue}")
                        }
                        else -> logUnexpectedResponse("Batch Get Public User Profile", result)
                    }
                }
            })
    }

    /**
     * An AppInvitationMessage's text, which may be null, goes to onSuccess; an unexpected reply is
     * only logged, so neither callback runs.
     */
    fun fetchAppInvitation(onSuccess: (String?) -> Unit, onError: (String?) -> Unit) {
        Network.sendSync(object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is AppInvitationMessage -> onSuccess(result.text)
                    is StringValueMessage -> onError(result.stringValue)
                    else -> logUnexpectedResponse("Get App Invitation", result)
                }
            }
        })
    }

    /**
     * Looks for userId among the returned profiles: a match calls onNewProfileReceived, a bare id
     * listing calls onProfileNotFound, and if the user appears in neither, nothing is called.
     */
    fun fetchSupplementalProfile(
        userId: UUID,
        version: UUID,
        onNewProfileReceived: (ProfileInfo) -> Unit,
        onProfileNotFound: () -> Unit
    ) {
        Network.sendUuidForList(
            userId,
            version,
            object : Network.Request.Callback() {
                override fun onReply(result: PoolEvent) {
                    when (result) {
                        is StringValueMessage -> {
                            logError("Exception while getting SupplementalUserProfile: ${result.stringValue}")
                        }
                        is RoomListMessage -> {
                            // Only the first entry whose converted UUID equals userId is used; any
                            // other entries in the reply are ignored.
                            val userProfilePair = result.entries
                                .firstOrNull { App.marshalUUID(it.user.uuid) == userId }
                            if (userProfilePair != null) {
                                onNewProfileReceived(ProfileInfo(userProfilePair))
                            } else {
                                // The user is listed without a profile
                                if (result.uuidList?.ids
                                        ?.firstOrNull { App.marshalUUID(it) == userId } != null) {
                                    onProfileNotFound()
                                }
                            }
                        }
                        else -> logUnexpectedResponse("Follow Supplemental User Profile", result)
                    }
                    // sendStatus runs after every reply, whatever its type, including errors and
                    // unexpected replies.
                    Network.sendStatus()
                }
            })
    }

    /**
     * Saves the bio and reports one of three outcomes; both UserProfilePair and a RoomListMessage
     * that has at least one entry count as success.
     */
    fun upsertProfile(
        bio: String,
        onSuccess: (ProfileInfo) -> Unit,
        onProfileDeleted: () -> Unit,
        onError: (String?) -> Unit
    ) {
        Network.sendUserProfile(
            bio,
            object : Network.Request.Callback() {
                override fun onReply(result: PoolEvent) {
                    when (result) {
                        is StringValueMessage -> {
                            onError(result.stringValue)
                        }
                        is UserProfilePair -> {
                            onSuccess(ProfileInfo(result))
                        }
                        is SuccessReply -> {
                            // A SuccessReply with no profile is read as the profile having been
                            // deleted.
                            onProfileDeleted()
                        }
                        is RoomListMessage -> {
                            // Only the first entry is used; an empty list is logged and reported
                            // as onError(null).
                            val profileInfo = result.entries.firstOrNull()

                            if (profileInfo != null) {
                                onSuccess(
                                    ProfileInfo(profileInfo)
                                )
                            } else {
                                logError("Client received POOP.SupplementalUserProfiles with empty array")
                                onError(null)
                            }
                        }
                        else -> {
                            logUnexpectedResponse("Upsert Supplemental User Profile", result)
                            onError(null)
                        }
                    }
                }
            })
    }

    /**
     * Both SuccessReply and GameListPacket start DiscoverableGamesManager, so either reply leaves
     * discovery running.
     */
    fun followGameList(gameListId: String, idSet: Long) {
        val request: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is SuccessReply -> {
                        DiscoverableGamesManager.start()
                    }
                    is GameListPacket -> {
                        DiscoverableGamesManager.start()
                    }
                    is StringValueMessage -> {
                        logError("Error while following discoverable games: ${result.stringValue}")
                    }
                    else -> {
                        logUnexpectedResponse("Follow discoverable games", result)
                    }
                }
            }
        }
        Network.sendStringAndLongForList(gameListId, idSet, request)
    }

    /**
     * Stops DiscoverableGamesManager only on a SuccessReply; on failure it stays in whatever state
     * it was.
     */
    fun unfollowDiscoverableGames() {
        val listener: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is SuccessReply -> {
                        DiscoverableGamesManager.stop()
                    }
                    is StringValueMessage -> {
                        logError("Error while unfollowing discoverable games: ${result.stringValue}")
                    }
                    else -> {
                        logUnexpectedResponse("Unfollowing discoverable games", result)
                    }
                }
            }
        }
        Network.sendStatusUpdate(listener)
    }

    /**
     * Creates a game; only success and throttling reach the caller, while errors and unexpected
     * replies are only logged and neither callback runs.
     */
    fun startGame(
        pSessionId: UUID,
        gameType: GameType,
        settings: JSONObject,
        conversation: Group,
        onSuccess: () -> Unit,
        onThrottle: () -> Unit
    ) {
        val listener: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is SuccessReply -> {
                        onSuccess()
                    }
                    is ThrottledMessage -> {
                        onThrottle()
                    }
                    is StringValueMessage -> {
                        logError("Error while creating discoverable game: ${result.stringValue}")
                    }
                    else -> {
                        logUnexpectedResponse("Create discoverable game", result)
                    }
                }
            }
        }
        Network.sendGameQuery(
            pSessionId,
            gameType,
            settings,
            conversation,
            listener
        )
    }

    /**
     * Joins a game by session id, with the same reply handling as startGame.
     */
    fun acceptGame(pSessionId: UUID, onSuccess: () -> Unit, onThrottle: () -> Unit) {
        val listener: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is SuccessReply -> {
                        onSuccess()
                    }
                    is ThrottledMessage -> {
                        onThrottle()
                    }
                    is StringValueMessage -> {
                        logError("Error while joining discoverable game: ${result.stringValue}")
                    }
                    else -> {
                        logUnexpectedResponse("Join discoverable game", result)
                    }
                }
            }
        }
        Network.sendUuidRequestForSettings(
            pSessionId,
            listener
        )
    }

    /**
     * requestInvitation and sendInvitation differ only in the send flag passed to
     * dispatchInvitation.
     */
    fun requestInvitation(ii: ShopItem, listener: ModelListener) {
        dispatchInvitation(ii, false, listener)
    }

    fun sendInvitation(ii: ShopItem, listener: ModelListener) {
        dispatchInvitation(ii, true, listener)
    }

    /**
     * A VersionedItemsEvent is the only success; every other reply becomes onError.
     */
    private fun dispatchInvitation(item: ShopItem, send: Boolean, listener: ModelListener) {
        val request: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is VersionedItemsEvent -> {
                        listener.onResult(result)
                    }
                    else -> {
                        // onError's parameter is non-null, so a missing or non-string error text
                        // is replaced by an empty message.
                        val msg = (result as? StringValueMessage)?.stringValue ?: ""
                        listener.onError(msg)
                    }
                }
            }
        }
        Network.sendSettings(item, send, request)
    }

    interface ModelListener {
        fun onResult(message: VersionedItemsEvent)
        fun onError(message: String)
    }

    /**
     * The pool is reset locally before it is sent, and the send has no callback, so the result is
     * not observed.
     */
    fun closePool(pool: Conversation) {
        pool.reset()
        Network.sendPayloadNoCallback(pool)
    }

    /**
     * Dispatches a message by its concrete type to a matching Network send method, attaches a
     * trace name where one applies, and records delivery status as replies arrive; a message type
     * with no branch below is not sent at all.
     */
    fun sendMessage(activity: Activity?, message: Message) {
        // An invitation that already carries a uuid returns immediately, before a callback exists,
        // so nothing is sent and no status is saved for it.
        val isFriendsInvitation = message is PSessionInvitationMessage && message.uuid != null

        if (isFriendsInvitation) {
            return
        }

        // Shared callback for text, rich content, session invitation, group invitation, group
        // invitation response and move messages; acceptances and friend invite responses use their
        // own callbacks.
        val request: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                val status: Message.Status
                // The move check comes first, so a PlainStatusMessage reply to a move is marked
                // RECEIVED_BY_SERVER before the error test is reached.
                if (message is MoveMessage && result is PlainStatusMessage) {
                    status = Message.Status.RECEIVED_BY_SERVER
                } else if (result is StringValueMessage) {
                    status = Message.Status.ERROR
                    // With no live activity no dialog is shown, but the ERROR status is still
                    // saved and the result is still logged.
                    if (activity != null && !activity.isFinishing) {
                        val errorMsg =
                            result.stringValue ?: activity.getString(R.string.plato_error_send_message)
                        PopupUtils.showTitledDialog(
                            activity,
                            R.string.plato_error,
                            errorMsg,
                            R.string.plato_ok
                        )
                    }
                } else {
                    status = Message.Status.RECEIVED_BY_SERVER
                }
                // The status is saved before the activity log call, so it is recorded even when
                // the logger fails afterwards.
                App.saveMessageStatus(message, status)

                // Add information about sent message to user activity log
                UserActivityLogger.logMessageResult(message, result)
            }

            // onFinished writes SENT, separately from the status written in onReply, so the order
            // in which Network calls the two decides which status is stored last.
            override fun onFinished() {
                App.saveMessageStatus(message, Message.Status.SENT)
            }
        }

        // Each branch sets its trace name before sending so the trace covers the request.
        if (message is ChatTextMessage) {
            request.withTrace("sendTextMessage")
            Network.sendDeliveryReceipt(message, request)
        } else if (message is RichContentMessage) {
            request.withTrace("sendGifMessage")
            Network.sendRichMessage(message, request)
        } else if (message is PSessionInvitationMessage) {
            // A missing session is loaded from LocalData first; if it is still missing the method
            // returns without sending or saving any status.
            if (message.session == null) {
                message.session = LocalData.readPSession(message.sessionId)
                if (message.session == null) {
                    LogDispatcher.logWarning(
                        "internal error: no pSession for invitation. ",
                        "error"
                    )
                    return
                }
            }
            // Settings are required as well; without them the invitation is logged as a warning
            // and dropped.
            if (message.session?.settings == null) {
                LogDispatcher.logWarning(
                    "internal error: no settings for invitation: " + message.session?.sessionId,
                    "error"
                )
                return
            }
            request.withTrace("psessionInvitation")
            Network.sendUserUpdate(message, request)
        } else if (message is AcceptanceMessage) {
            // The matching notification is cancelled only when the activity is a MainActivity, and
            // the response is sent either way.
            if (activity is MainActivity) {
                val notificationUtil = InAppNotificationUtil
                notificationUtil.cancelPSessionIdNotification(activity, message.sessionId)
            }
            // Acceptances get their own callback because an EmptyRequestOne reply means the other
            // device received it, which is a state the shared callback does not have.
            val responseRequest: Network.Request.Callback = object : Network.Request.Callback() {
                override fun onReply(result: PoolEvent) {
                    val status: Message.Status
                    // For example, an EmptyRequestOne reply saves RECEIVED_BY_DEVICE, a
                    // StringValueMessage saves ERROR and anything else saves RECEIVED_BY_SERVER.
                    status = if (result is EmptyRequestOne) {
                        Message.Status.RECEIVED_BY_DEVICE
                    } else if (result is StringValueMessage) {
                        Message.Status.ERROR
                    } else {
                        Message.Status.RECEIVED_BY_SERVER
                    }
                    App.saveMessageStatus(message, status)
                    // Add information about sent message to user activity log
                    UserActivityLogger.logMessageResult(message, result)
                }

                override fun onFinished() {
                    App.saveMessageStatus(message, Message.Status.SENT)
                }
            }
            responseRequest.withTrace("psessionInvitationResponse")
            Network.sendTemplateUpdate(message, responseRequest)
        } else if (message is GroupInvitationMessage) {
            // Group invitations and their responses use the shared callback without a trace name.
            Network.sendOrderUpdate(message, request)
        } else if (message is GroupInvitationResponseMessage) {
            Network.sendGroupInfo(message, request)
        } else if (message is MoveMessage) {
            // A move without data is logged as an error and not sent, and no status is saved for
            // it.
            val json = message.data
            if (json != null) {
                // The timed trace is given the length of the JSON text, so a move whose data
                // serializes to 120 characters is traced with 120.
                request.withTimedTrace("sendMoveMessage", json.toString().length)

                Network.sendJsonPayload(
                    message.sessionId,
                    json,
                    message.timeUsed,
                    message.localId,
                    request
                )
            } else {
                LogDispatcher.logError(Exception(), "move is null in App.MoveMessage " + message.sessionId)
            }
        } else if (message is FriendInviteResponse) {
            // As with acceptances, the notification is cancelled only when running in a
            // MainActivity.
            if (activity is MainActivity) {
                val notificationUtil = InAppNotificationUtil
                notificationUtil.cancelConversationNotification(
                    activity,
                    message.addressee
                )
            }
            // Friend invite responses save ERROR or RECEIVED_BY_SERVER, with no device-received
            // state.
            Network.sendChatState(message, object : Network.Request.Callback() {
                override fun onReply(result: PoolEvent) {
                    val status: Message.Status
                    if (result is StringValueMessage) {
                        status = Message.Status.ERROR
                        if (activity != null && !activity.isFinishing) {
                            val errorMsg = result.stringValue
                                ?: activity.getString(R.string.plato_error_send_message)
                            PopupUtils.showTitledDialogWithButtons(
                                activity,
                                R.string.plato_error,
                                errorMsg,
                                R.string.plato_ok,
                                -1,
                                null,
                                null
                            )
                        }
                        // This runs whether or not an activity is still alive, after any dialog
                        // is shown. The cast throws ClassCastException if the addressee
                        // is not an Individual.
                        FriendUtils.removeFriend(message.addressee as Individual)
                    } else {
                        status = Message.Status.RECEIVED_BY_SERVER
                    }
                    App.saveMessageStatus(message, status)
                }

                override fun onFinished() {
                    App.saveMessageStatus(message, Message.Status.SENT)
                }
            })
        }
    }

    /**
     * Logs only the command label and the reply's class name, not its content.
     */
    private fun logUnexpectedResponse(command: String, response: PoolEvent) {
        logError("Unexpected response for $command command: ${response.javaClass.name}")
    }

    /**
     * Every error in this object is sent to LogDispatcher as a warning tagged "error", not as a
     * thrown exception.
     */
    private fun logError(error: String) {
        LogDispatcher.logWarning(error, "error")
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network; otherwise it
     * reports whether the active network is connected.
     */
    fun isNetworkAvailable(): Boolean {
        val activeNetwork = connectivityManager?.activeNetworkInfo ?: return false
        return activeNetwork.isConnected
    }

    /**
     * Reflects only the state recorded here through the transition methods, not a live check of
     * the device network.
     */
    fun isConnected(): Boolean {
        return networkState == NetworkState.CONNECTED
    }

    /**
     * The guard keeps App.onConnecting from running again on repeated calls while the state is
     * already CONNECTING.
     */
    fun onConnecting() {
        if (networkState != NetworkState.CONNECTING) {
            networkState = NetworkState.CONNECTING
            updateWifiFlag()

            App.onConnecting()
        }

        // This check sits outside the guard, so it runs on every call, with the current reconnect
        // attempt count deciding whether a validator task is started.
        if (NetworkStatusValidator.shouldWarn(Network.reconnectAttempts)) {
            NetworkStatusValidator().execute()
        }
    }

    /**
     * The body runs only on a real transition into CONNECTED; a state already set by setConnected
     * makes this call do nothing.
     */
    fun onConnected() {
        if (networkState != NetworkState.CONNECTED) {
            networkState = NetworkState.CONNECTED
            updateWifiFlag()

            // ONLINE is sent again after reconnecting only if setStatus last chose ONLINE; OFFLINE
            // is not resent here.
            if (status === Status.ONLINE) {
                Network.sendConnectionStatus(Status.ONLINE)
            }

            App.onConnected()
            // Downtime is cleared and the maintenance dialog dismissed only after App.onConnected
            // has run.
            NetworkStatusValidator.clearDowntime()

            ServerMaintenanceDialog.dismiss()
        }
    }

    /**
     * Repeated calls while already DISCONNECTED change nothing and do not notify App again.
     */
    fun onDisconnected() {
        if (networkState != NetworkState.DISCONNECTED) {
            networkState = NetworkState.DISCONNECTED
            updateWifiFlag()

            App.onDisconnected()
        }
    }

    /**
     * Called after networkState is assigned in each transition, so the flag is derived from the
     * new state.
     */
    fun updateWifiFlag() {
        if (networkState == NetworkState.CONNECTED) {
            val info = connectivityManager?.activeNetworkInfo
            if (info != null) {
                // True only for a connected Wi-Fi network while in CONNECTED; any other state, a
                // missing manager or no active network sets it to false.
                wifiConnected = info.type == ConnectivityManager.TYPE_WIFI &&
                    info.isConnected
                return
            }
        }
        wifiConnected = false
    }

    interface StringValueListener {

        fun onValue(value: String?)

        fun onError(ie: String?)
    }

    /**
     * A TokenLoginMessage's token goes to onValue; every other reply becomes onError, with null
     * text when the reply is not a StringValueMessage.
     */
    fun fetchStatusInfo(listener: StringValueListener) {
        val request: Network.Request.Callback = object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is TokenLoginMessage -> {
                        listener.onValue(result.token)
                    }
                    is StringValueMessage -> {
                        listener.onError(result.stringValue)
                    }
                    else -> {
                        listener.onError(null)
                    }
                }
            }
        }
        Network.sendProfileRequest(request)
    }

    /**
     * Sets CONNECTED directly, with none of the side effects of onConnected, and that in turn
     * stops a later onConnected call from running them.
     */
    fun setConnected() {
        networkState = NetworkState.CONNECTED
    }

    /**
     * The new status is stored and sent right away, whatever the current connection state.
     */
    fun setStatus(stats: Status) {
        status = stats
        Network.sendConnectionStatus(status)

        // Choosing ONLINE also forces a reconnect; OFFLINE does not.
        if (status === Status.ONLINE) {
            Network.forceReconnect()
        }
    }

    /**
     * A TimeRange reply is accepted without further action here; errors and unexpected replies are
     * only logged.
     */
    fun fetchWallet() {
        Network.sendEmptyRequest(object : Network.Request.Callback() {
            override fun onReply(result: PoolEvent) {
                when (result) {
                    is TimeRange -> {
                    }
                    is StringValueMessage -> logError("Error getting wallet balance: ${result.stringValue}")
                    else -> logUnexpectedResponse("Get Wallet", result)
                }
            }
        })
    }
}
