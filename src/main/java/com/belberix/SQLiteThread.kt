/*
 * Runs the app's local database work one task at a time on a single background HandlerThread, and
 * hands the results back to the main thread. Public methods pack their arguments into request data
 * classes and queue them through sendTask as android.os.Message objects whose what is a Task
 * ordinal. MessageHandler receives each one on the worker looper. It first offers the message to
 * several feature managers, then dispatches on the ordinal to LocalData, MessageDAO, Network and
 * others. Results return as small Runnable classes posted to App.mainHandler, which call the
 * caller's callback or update App state. init must run first: until it does, handler is null and
 * every queued call is silently dropped.
 */
package com.belberix

import android.os.Handler
import android.os.HandlerThread
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.addressee.Individual
import com.belberix.addressee.supplemental.SupplementalProfileManager
import com.belberix.game.discoverable.DiscoverableGameDAO
import com.belberix.game.discoverable.DiscoverableGamesManager
import com.belberix.game.type.GameTypeManager
import com.belberix.iap.Catalog
import com.belberix.messages.Message
import com.belberix.messages.MessageDAO
import com.belberix.messages.MessageManager
import com.belberix.network.Network
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroup
import com.belberix.rooms.PublicGroup
import com.belberix.ui.adapter.ConversationsAdapter
import org.json.JSONObject
import plato.lib.common.UUID
import unnamed.ClientSystemMessage
import unnamed.AppLogger
import unnamed.LogDispatcher
import unnamed.FavoritesManager
import unnamed.FriendInvitationMessage
import unnamed.OldGameFilesCleaner
import unnamed.GameSession
import unnamed.GameTypeTable
import unnamed.GroupsAsyncDB
import unnamed.JsonUtil
import unnamed.MessageBucket
import unnamed.PerfTracer
import unnamed.PoolRepository
import unnamed.AddressedMessage
import unnamed.PrivateGroupInviteMessage
import unnamed.PrivateGroupTextMessage
import unnamed.ProfileMessage
import unnamed.ProfileUpdateMessage
import unnamed.PublicGroupTextMessage
import unnamed.RoomUpdate

object SQLiteThread
{
    // Returns the object itself, so code written as SQLiteThread.instance reaches the same
    // singleton as a direct SQLiteThread reference.
    val instance: SQLiteThread get() = this

    // Each entry's ordinal is the what code of a queued message, so adding or reordering entries
    // renumbers every later task. The 31 entries from ADD_MESSAGE_FROM_SERVER through
    // WATCH_PSESSION each have an arm in MessageHandler's when. The entries from DELETE_GROUPS on
    // have none there; they are handled only if one of the feature managers claims them, otherwise
    // they are logged as unrecognized.
    enum class Task {
        ADD_MESSAGE_FROM_SERVER, DELETE_CONVERSATION, DELETE_MESSAGE_BY_ID, DELETE_MESSAGES_OF_ADDRESSEE, DELETE_PRIVATE_GROUP_PSESSIONS, EXECUTE_ACTION, IGNORE_PSESSION, INIT_BASIC_DATA_LISTS, INSERT_MESSAGE, LOAD_ACTIVE_PSESSIONS, LOAD_FRIENDS, LOAD_MESSAGES, LOAD_MORE_CONVERSATIONS, LOAD_PENDING_MESSAGES, LOAD_PRIVATE_GROUP_MEMBERS, LOAD_PRIVATE_GROUP_MESSAGES, LOAD_PRIVATE_ID_BY_PUBLIC_ID, LOAD_PUBLIC_GROUP_MESSAGES, LOAD_PUBLIC_INDIVIDUAL, PREPARE_AND_INSERT_CLIENT_MESSAGES, PREPARE_CONVERSATIONS, RECEIPT, STATUS_UPDATE, UPDATE_CONVERSATION, UPDATE_SERVER_MESSAGE_ID, UPSERT_GROUP, UPSERT_INDIVIDUAL, UPSERT_INDIVIDUALS_FROM_POOP, UPSERT_PSESSION, UPSERT_PUBLIC_INDIVIDUAL, WATCH_PSESSION, DELETE_GROUPS, DELETE_OLD_MESSAGES, DELETE_TABLE, LOAD_GROUPS, LOAD_TABLES, UPDATE_GROUPS, UPDATE_GROUP_AFTER_MOVE, UPDATE_GROUP_LAST_MESSAGE_ID, UPDATE_TABLE, UPDATE_TABLES_FROM_SERVER, ADD_TO_FAVORITE, IS_FAVORITE, LOAD_FAVORITES, REMOVE_FROM_FAVORITE, READ_POOLS, WRITE_POOL, WRITE_POOLS, GET_SUPPLEMENTAL_PROFILE, UPSERT_SUPPLEMENTAL_PROFILE, DELETE_SUPPLEMENTAL_PROFILE, WRITE_SKU_LIST, READ_SKU_LIST, UPDATE_DISCOVERABLE_GAMES, DELETE_DISCOVERABLE_GAMES, WRITE_GAME_TYPES
    }

    // Stays null until init runs; sendTask and saveMessage check it and do nothing while it is
    // null.
    var handler: Handler? = null
        private set
    // Passed to the Handler in init, so MessageHandler.handleMessage runs on the SQLThread looper
    // rather than on the caller's thread.
    val callback:Handler.Callback = MessageHandler

    // Each call starts a new HandlerThread and replaces handler; tasks already queued on an
    // earlier thread still run there. The whole setup is timed by a PerfTracer trace.
    fun init() {
        val trace = PerfTracer.startTrace("SQLiteThread.init")

        // The thread must be started before its looper can be read, because HandlerThread creates
        // the looper inside its own run.
        val thread = HandlerThread("SQLThread")
        thread.start()

        handler = Handler(thread.looper, callback)

        trace.stop()
    }

    // Unlike the sendTask wrappers, this inserts on the caller's thread while holding the handler
    // object's monitor. It skips the duplicate checks in saveIncomingMessage. The insert finishes
    // before MessageSaveRunnable is posted, so MessageManager is told only after the row exists.
    // It does nothing if init has not run.
    fun saveMessage(message: Message) {
        handler?.let {
            synchronized(it) {
                LocalData.insertMessage(message)
                App.mainHandler.post(MessageSaveRunnable(message))
            }
        }
    }

    // Goes through INIT_BASIC_DATA_LISTS, so besides reading unreceived messages the worker also
    // reloads game types and runs OldGameFilesCleaner.
    fun loadUnreceivedMessages(onUnreceivedMessages: (ArrayList<Message>) -> Unit) {
        sendTask(Task.INIT_BASIC_DATA_LISTS, InitBasicDataListsRequest(onUnreceivedMessages))
    }

    fun updateStatus(messageId: Long, addressee: Addressee, status: Message.Status) {
        sendTask(Task.STATUS_UPDATE, StatusUpdate(messageId, addressee, status))
    }

    // Handled on the worker by saveIncomingMessage, so the duplicate and per-type rules apply,
    // unlike saveMessage.
    fun insertMessage(message: Message) {
        sendTask(Task.INSERT_MESSAGE, message)
    }

    // Maps a local message id to the id the server assigned; handled by
    // MessageDAO.updateServerMsgId.
    fun updateServerMessageId(msgId: Long, serverMsgId: Long) {
        sendTask(Task.UPDATE_SERVER_MESSAGE_ID, ServerMessageIdUpdate(msgId, serverMsgId))
    }

    // The callback itself is the message obj; the handler casts it back and calls it on the main
    // thread with messages from LocalData.readReceivedByServer.
    fun loadPendingMessages(onPendingMessagesLoaded: (ArrayList<Message>) -> Unit) {
        sendTask(Task.LOAD_PENDING_MESSAGES, onPendingMessagesLoaded)
    }

    // Queued here although the work is a network call; Network.sendSessionUpdate then runs on the
    // database thread, under its lock.
    fun watchPSession(psession: App.PSession) {
        sendTask(Task.WATCH_PSESSION, psession)
    }

    // Called on the worker thread from the INSERT_MESSAGE and PREPARE_AND_INSERT_CLIENT_MESSAGES
    // arms. It decides shouldSave by message type, then inserts and notifies MessageManager on the
    // main thread. Types not matched below are always saved.
    fun saveIncomingMessage(msg: Message) {
        var shouldSave = true
        val uuid: UUID? = msg.uuid

        // The duplicate check runs only when the message has a uuid and a serverMsgId other than
        // -1; otherwise the message is saved unchecked.
        if (msg is PublicGroupTextMessage || msg is PrivateGroupTextMessage) {
            if (uuid != null && msg.serverMsgId != -1L) {
                val isRoom    = msg is PublicGroupTextMessage
                // The message text is the content compared against a stored copy. The else arm
                // cannot be reached inside this branch, but when used as an expression needs it.
                val proofOfWork = when {
                    isRoom -> (msg as PublicGroupTextMessage).text
                    msg is PrivateGroupTextMessage -> msg.text
                    else -> ""
                }

                // Group messages may arrive more than once from the server
                val dupeStatus = MessageDAO.checkDuplicate(uuid, msg.serverMsgId, msg.individual?.id, proofOfWork)
                // NOT_DUPLICATE saves normally. DUPLICATE_DIFFERENT_CONTENT deletes the earlier
                // local row and its lookup entry and leaves shouldSave true, so the new version
                // replaces the old. DUPLICATE_SAME_CONTENT logs an event and drops the message.
                when (dupeStatus) {
                    MessageDAO.DuplicateStatus.NOT_DUPLICATE -> Unit
                    MessageDAO.DuplicateStatus.DUPLICATE_DIFFERENT_CONTENT -> {
                        // The local id of the earlier copy is read from the returned status
                        // itself.
                        LocalData.deleteMessage(dupeStatus.duplicateLocalMessageId.toLong())
                        MessageDAO.deleteLookup(msg.uuid!!, msg.serverMsgId)
                    }
                    MessageDAO.DuplicateStatus.DUPLICATE_SAME_CONTENT -> {
                        val banner =
                            if (isRoom) "Got duplicate message for room: ${msg.uuid}"
                            else "Got duplicate message for private group: ${msg.uuid}"

                        // Logged with the server message id as the JSON payload and the "error"
                        // level, so repeated deliveries can be traced.
                        LogDispatcher.logEvent(
                            "app",
                            JSONObject().apply { JsonUtil.put(this, "serverMsgId", msg.serverMsgId) },
                            "error",
                            banner
                        )
                        // The message is not saved and MessageSavedRunnable is not posted, so
                        // MessageManager never hears of the repeat.
                        shouldSave = false
                    }
                }
            }
        }
        else if (msg is PrivateGroupInviteMessage) {
            // An invitation is saved only if no stored row has column b equal to the invitation
            // type's ordinal and column k equal to the group uuid. Invitations without a uuid are
            // always saved.
            if (msg.uuid != null) {
                shouldSave = LocalData.hasNoRows("b = ? AND k = ?", arrayOf(Message.Type.PRIVATE_GROUP_INVITATION.ordinal.toString(), msg.uuid!!.toString()))
            }
        }
        else if (msg is FriendInvitationMessage) {
            // Saved only if no stored friend invitation has the same individual id in column g.
            // Invitations with no individual, or whose individual is App.me, skip the check and
            // are always saved.
            if (msg.individual != null && msg.individual!!.id != App.me.id) {
                shouldSave = LocalData.hasNoRows("b = ? AND g = ?", arrayOf(Message.Type.FRIEND_INVITATION.ordinal.toString(), msg.individual!!.id.toString()))
            }
        }
        else if (msg is ProfileUpdateMessage) {
            // Profile updates are never written to the database; they are only handed to
            // MessageManager.onMessageInserted on the main thread.
            App.mainHandler.post(MessageForwardRunnable(msg))
            shouldSave = false
        }

        if (shouldSave) {
            // An UNSENT message to the bot, which lives on this device, is stored as
            // RECEIVED_BY_DEVICE.
            if (App.botAccount == msg.addressee && msg.status == Message.Status.UNSENT) {
                // The status is changed before the insert, so the stored row already carries
                // RECEIVED_BY_DEVICE.
                msg.status = Message.Status.RECEIVED_BY_DEVICE
            }

            LocalData.insertMessage(msg)
            // Posted after the insert returns, so the main-thread handler always sees the stored
            // message.
            App.mainHandler.post(MessageSavedRunnable(msg))
        }
    }

    fun upsertPSession(pSession: App.PSession) {
        sendTask(Task.UPSERT_PSESSION, pSession)
    }

    // Each ProfileMessage is applied to a stored Individual on the worker; the updated list comes
    // back through onUpserted on the main thread.
    fun upsertIndividualsFromPoop(userProfileEvents: List<ProfileMessage>, onUpserted: (List<Individual>) -> Unit) {
        sendTask(Task.UPSERT_INDIVIDUALS_FROM_POOP, UpsertIndividualsFromPoopRequest(userProfileEvents, onUpserted))
    }

    fun upsertPublicIndividual(individual: Individual) {
        sendTask(Task.UPSERT_PUBLIC_INDIVIDUAL, individual)
    }

    // Loads sessions, every conversation and the discoverable games in one worker pass; the
    // callback gets the sessions and the ids collected as corrupted.
    fun prepareConversations(onFinished: (ArrayList<App.PSession>, ArrayList<UUID>) -> Unit) {
        sendTask(Task.PREPARE_CONVERSATIONS, onFinished)
    }

    fun loadPrivateGroupMembers(members: List<UUID>, onLoadedCallback: (List<Individual>) -> Unit) {
        sendTask(Task.LOAD_PRIVATE_GROUP_MEMBERS, LoadPrivateGroupMembersRequest(members, onLoadedCallback))
    }

    fun updateConversation(conversation: MessageBucket) {
        sendTask(Task.UPDATE_CONVERSATION, conversation)
    }

    // getOlder picks the direction from oldestOrYoungestMessageId. In MessagesLoadedRunnable the
    // listener is called only when getOlder is true.
    fun loadMessages(listener: App.MessageCallback, addressee: Addressee, getOlder: Boolean, oldestOrYoungestMessageId: Long, excludeSessionMessages: Boolean) {
        sendTask(Task.LOAD_MESSAGES, LoadMessagesRequest(listener, addressee, getOlder, oldestOrYoungestMessageId, excludeSessionMessages))
    }

    // Same paging scheme as loadMessages, but bounded by a message time instead of a message id.
    fun loadPublicGroupMessages(listener: GroupManager.MessageListCallback, publicGroup: PublicGroup, getOlder: Boolean, oldestOrYoungestMessageTime: Long) {
        sendTask(Task.LOAD_PUBLIC_GROUP_MESSAGES, PublicGroupMessagesRequest(listener, publicGroup, getOlder, oldestOrYoungestMessageTime))
    }

    fun loadPrivateGroupMessages(privateGroup: PrivateGroup, getOlder: Boolean, oldestOrYoungestMessageTime: Long, listener: GroupManager.MessageListCallback) {
        sendTask(Task.LOAD_PRIVATE_GROUP_MESSAGES, PrivateGroupMessagesRequest(privateGroup, getOlder, oldestOrYoungestMessageTime, listener))
    }

    // The receipt is matched to a local message by the event's timestamp and sequence.
    fun onReceipt(event: RoomUpdate) {
        sendTask(Task.RECEIPT, event)
    }

    // The callback receives the deleted message and the addressee's remaining last message, or
    // null when none is left.
    fun deleteMessageById(message: Message, onMessagesDeleteCallback: (Message, Message?) -> Unit) {
        sendTask(Task.DELETE_MESSAGE_BY_ID, MessageDeleteRequest(message, onMessagesDeleteCallback))
    }

    fun deleteMessagesOfAddressee(addressee: Addressee, type: Message.Type) {
        sendTask(Task.DELETE_MESSAGES_OF_ADDRESSEE, MessagesDeleteRequest(addressee, type))
    }

    fun ignorePSession(psession: App.PSession) {
        sendTask(Task.IGNORE_PSESSION, psession)
    }

    fun loadActivePSessions(onFinished: (ArrayList<App.PSession>, ArrayList<UUID>) -> Unit) {
        sendTask(Task.LOAD_ACTIVE_PSESSIONS, onFinished)
    }

    fun upsertGroup(group: Group) {
        sendTask(Task.UPSERT_GROUP, group)
    }

    fun upsertIndividual(individual: Individual) {
        sendTask(Task.UPSERT_INDIVIDUAL, individual)
    }

    fun loadFriends(friends: List<Individual>, onLoadedCallback:(List<Individual>) -> Unit) {
        sendTask(Task.LOAD_FRIENDS, LoadFriendsRequest(friends, onLoadedCallback))
    }

    // The worker reads conversations bounded by cutoffTime; MoreConversationsRunnable merges them
    // and decides whether paging may continue.
    fun loadMoreConversations(cutoffTime: Long, onFinished:() -> Unit) {
        sendTask(Task.LOAD_MORE_CONVERSATIONS, LoadMoreConversationsRequest(cutoffTime, onFinished))
    }

    // deleteMessage is passed through to LocalData.deleteConversation, which decides what it
    // removes.
    fun deleteConversation(addressee: Addressee, deleteMessage: Boolean) {
        sendTask(Task.DELETE_CONVERSATION, DeleteConversationRequest(addressee, deleteMessage))
    }

    fun deletePrivateGroupPSessions(group: Group, onFinishedCallback: () -> Unit) {
        sendTask(Task.DELETE_PRIVATE_GROUP_PSESSIONS, DeletePrivateGroupPSessionsRequest(group, onFinishedCallback))
    }

    fun loadPrivateIdByPublicId(publicId: UUID, onLoadedCallback:(UUID?) -> Unit) {
        sendTask(Task.LOAD_PRIVATE_ID_BY_PUBLIC_ID, LoadPrivateIdByPublicIdRequest(publicId, onLoadedCallback))
    }

    // The action runs on the database thread inside MessageHandler's lock, ordered with all other
    // queued tasks; the optional callback runs afterwards on the main thread.
    fun executeAction(action: () -> Unit, onFinishedCallback: (() -> Unit)? = null) {
        sendTask(Task.EXECUTE_ACTION, ExecuteActionRequest(action, onFinishedCallback))
    }

    fun loadPublicIndividual(template: Individual, onLoadedCallback:(Individual) -> Unit) {
        sendTask(Task.LOAD_PUBLIC_INDIVIDUAL, LoadIndividualRequest(template, onLoadedCallback))
    }

    fun prepareAndInsertClientMessages(clientMessages: List<ClientSystemMessage>) {
        sendTask(Task.PREPARE_AND_INSERT_CLIENT_MESSAGES, clientMessages)
    }

    fun addMessageFromServer(message: AddressedMessage) {
        sendTask(Task.ADD_MESSAGE_FROM_SERVER, message)
    }

    // Queues asynchronously and returns at once. A null obj sends only the what code; other values
    // ride along as msg.obj, and the handler casts them back to the type its Task expects. Before
    // init nothing is sent.
    fun sendTask(task: Task, obj: Any?) {
        handler?.let {
            val msg = if (obj === null) it.obtainMessage(task.ordinal)
            else it.obtainMessage(task.ordinal, obj)
            msg?.sendToTarget()
        }
    }

    // Each request class carries a call's arguments and callbacks across to the worker; the
    // callbacks are invoked later on the main thread by the matching Runnable.
    data class InitBasicDataListsRequest(val onUnreceivedMessages: (ArrayList<Message>) -> Unit)
    data class PublicGroupMessagesRequest(val listener: GroupManager.MessageListCallback, val publicGroup: PublicGroup, val getOlder: Boolean, val oldestOrYoungestMessageTime: Long)
    data class PrivateGroupMessagesRequest(val privateGroup: PrivateGroup, val getOlder: Boolean, val oldestOrYoungestMessageTime: Long, val listener: GroupManager.MessageListCallback)
    data class LoadMessagesRequest(val listener: App.MessageCallback, val addressee: Addressee, val getOlder: Boolean, val oldestOrYoungestMessageId: Long, val excludeSessionMessages: Boolean)
    data class StatusUpdate(val messageId: Long, val addressee: Addressee, val status: Message.Status)
    // Pairs a local message id with the id later assigned by the server.
    data class ServerMessageIdUpdate(val localMessageId: Long, val serverMessageId: Long)
    data class UpsertIndividualsFromPoopRequest(val userProfileEvents: List<ProfileMessage>, val onUpserted: (List<Individual>) -> Unit)
    data class MessageDeleteRequest(val message: Message, val messageDeletedCallback: (Message, Message?) -> Unit)
    data class MessagesDeleteRequest(val addressee: Addressee, val type: Message.Type)
    data class LoadPrivateGroupMembersRequest(val memberIDs: List<UUID>, val onLoadedCallback:(List<Individual>) -> Unit)
    data class LoadFriendsRequest(val friendList: List<Individual>, val onLoadedCallback:(List<Individual>) -> Unit)
    data class LoadMoreConversationsRequest(val cutoffTime: Long, val onFinished:() -> Unit)
    data class DeleteConversationRequest(val addressee: Addressee, val deleteMessage: Boolean)
    data class DeletePrivateGroupPSessionsRequest(val group: Group, val onFinishedCallback: () -> Unit)
    data class LoadPrivateIdByPublicIdRequest(val publicId: UUID, val onLoadedCallback: (UUID?) -> Unit)
    data class ExecuteActionRequest(val action: () -> Unit, val onFinishedCallback: (() -> Unit)?)
    data class LoadIndividualRequest(val template: Individual, val onLoadedCallback:(Individual) -> Unit)

    // Runs every queued task on the SQLThread looper and always returns true, so the Handler never
    // falls back to its own handleMessage.
    object MessageHandler : Handler.Callback {
        override fun handleMessage(msg: android.os.Message): Boolean {
            // Locks on the SQLiteThread object, so any other code that synchronizes on
            // SQLiteThread waits until the current task finishes.
            synchronized(SQLiteThread) {

                // Feature managers handle their own tasks first
                if (GroupsAsyncDB.handleMessage(msg)) return true

                // Order matters: the first manager that returns true ends dispatch, so a what code
                // claimed by an earlier manager never reaches later ones or the when below.
                if (FavoritesManager.handleMessage(msg)) return true

                if (PoolRepository.handleMessage(msg)) return true

                if (SupplementalProfileManager.handleMessage(msg)) return true

                if (Catalog.handleMessage(msg)) return true

                if (DiscoverableGamesManager.handleMessage(msg)) return true

                if (GameTypeManager.handleMessage(msg)) return true

                when  {
                    // Game types are replaced before unreceived messages are read. Cleanup runs
                    // after the result is posted, so the main-thread callback may run while
                    // cleanup is still going.
                    msg.what == Task.INIT_BASIC_DATA_LISTS.ordinal     -> {
                        val req  = msg.obj as InitBasicDataListsRequest
                        GameTypeManager.replaceGameTypes(GameTypeTable.readAll())
                        val list = LocalData.readUnreceivedMsgs()
                        App.mainHandler.post(BasicListsLoadedRunnable(req, list))
                        OldGameFilesCleaner.cleanup()
                    }

                    msg.what == Task.LOAD_MESSAGES.ordinal             -> {
                        val req = msg.obj as LoadMessagesRequest
                        // The list's order and size come from LocalData; MessagesLoadedRunnable
                        // attaches sessions to it before any listener sees it.
                        val list = LocalData.readMessages(req.addressee, req.getOlder, req.oldestOrYoungestMessageId, req.excludeSessionMessages)
                        App.mainHandler.post(MessagesLoadedRunnable(list, req))
                    }

                    msg.what == Task.STATUS_UPDATE.ordinal             -> {
                        val statusUpdate = msg.obj as StatusUpdate
                        // The row is updated first; StatusUpdatedRunnable then updates the
                        // in-memory copy using the addressee carried in the request.
                        LocalData.updateStatus(statusUpdate.messageId, statusUpdate.status)
                        App.mainHandler.post(StatusUpdatedRunnable(statusUpdate))
                    }

                    msg.what == Task.INSERT_MESSAGE.ordinal            -> {
                        val message = msg.obj as Message
                        saveIncomingMessage(message)
                    }

                    msg.what == Task.RECEIPT.ordinal                   -> {
                        val receipt = msg.obj as RoomUpdate
                        // The sequence is narrowed to Int before matching. A null record means no
                        // message matched, and the UI is not notified.
                        val record = LocalData.markReceived(receipt.timestamp, receipt.sequence.toInt())
                        if (record !== null) App.mainHandler.post(ReceiptRunnable(record))
                    }

                    msg.what == Task.DELETE_MESSAGE_BY_ID.ordinal      -> {
                        val messageDeleteRequest = msg.obj as MessageDeleteRequest
                        // The last message is read after the delete, so it is the addressee's new
                        // latest message, or null if that was the only one.
                        LocalData.deleteMessage(messageDeleteRequest.message.localId)
                        val previousMessage = LocalData.readLastMessage(messageDeleteRequest.message.addressee)
                        App.mainHandler.post(MessageDeletedRunnable(messageDeleteRequest, previousMessage))
                    }

                    msg.what == Task.DELETE_MESSAGES_OF_ADDRESSEE.ordinal -> {
                        val request = msg.obj as MessagesDeleteRequest
                        // Removes only messages of the given type for the addressee, with no
                        // callback.
                        LocalData.deleteMessagesOfType(request.addressee, request.type)
                    }

                    // Network calls here run on the database thread and hold the lock while they
                    // execute.
                    msg.what == Task.WATCH_PSESSION.ordinal           -> Network.sendSessionUpdate(msg.obj as App.PSession)

                    msg.what == Task.IGNORE_PSESSION.ordinal          -> Network.ignorePSession(msg.obj as App.PSession)

                    msg.what == Task.UPSERT_PSESSION.ordinal          -> LocalData.writePSession(msg.obj as App.PSession)

                    msg.what == Task.LOAD_ACTIVE_PSESSIONS.ordinal    -> {
                        // readActivePSessions fills corruptedPSessionIds as an out parameter; both
                        // lists are handed to the callback on the main thread.
                        val callback = msg.obj as ((ArrayList<App.PSession>, ArrayList<UUID>) -> Unit)
                        val corruptedPSessionIds = ArrayList<UUID>()
                        val activeSessions = LocalData.readActivePSessions(corruptedPSessionIds)
                        App.mainHandler.post(ActivePSessionsRunnable(callback, activeSessions, corruptedPSessionIds))
                    }

                    msg.what == Task.LOAD_PUBLIC_GROUP_MESSAGES.ordinal -> {
                        val messageListRequest = msg.obj as PublicGroupMessagesRequest
                        val list = LocalData.readPublicGroupMessages(messageListRequest.publicGroup, messageListRequest.getOlder, messageListRequest.oldestOrYoungestMessageTime)
                        App.mainHandler.post(PublicGroupMessagesRunnable(list, messageListRequest))
                    }

                    msg.what == Task.LOAD_PRIVATE_GROUP_MESSAGES.ordinal -> {
                        val request = msg.obj as PrivateGroupMessagesRequest
                        val list = LocalData.readPrivateGroupMessages(request.privateGroup, request.getOlder, request.oldestOrYoungestMessageTime)
                        App.mainHandler.post(PrivateGroupMessagesRunnable(list, request))
                    }

                    msg.what == Task.LOAD_PENDING_MESSAGES.ordinal -> {
                        val callback = msg.obj as ((ArrayList<Message>) -> Unit)
                        val messages = LocalData.readReceivedByServer()
                        App.mainHandler.post(MessagesCallbackRunnable(callback, messages))
                    }

                    // Public individuals are written with saveIndividualT8 and regular ones with
                    // saveIndividualT4; the poop upsert below calls both.
                    msg.what == Task.UPSERT_PUBLIC_INDIVIDUAL.ordinal -> LocalData.saveIndividualT8(msg.obj as Individual)

                    msg.what == Task.UPSERT_GROUP.ordinal -> LocalData.saveGroup(msg.obj as Group)

                    msg.what == Task.UPSERT_INDIVIDUAL.ordinal -> LocalData.saveIndividualT4(msg.obj as Individual)

                    msg.what == Task.UPDATE_CONVERSATION.ordinal -> LocalData.saveConversation(msg.obj as MessageBucket)

                    // Long.MAX_VALUE is passed as the cutoff that LOAD_MORE_CONVERSATIONS
                    // otherwise takes from its request. Sessions, conversations and games are read
                    // in one task, so the callback sees a consistent snapshot.
                    msg.what == Task.PREPARE_CONVERSATIONS.ordinal -> {
                        val callback = msg.obj as ((ArrayList<App.PSession>, ArrayList<UUID>) -> Unit)
                        val corruptedPSessionIds = ArrayList<UUID>()
                        val unacceptedSessions = LocalData.readActivePSessions(corruptedPSessionIds)
                        val buckets = LocalData.readConversations(Long.MAX_VALUE)
                        val games = DiscoverableGameDAO.loadAll()
                        App.mainHandler.post(ConversationsLoadedRunnable(buckets, games, callback, unacceptedSessions, corruptedPSessionIds))
                    }

                    msg.what == Task.LOAD_MORE_CONVERSATIONS.ordinal -> {
                        val request = msg.obj as LoadMoreConversationsRequest
                        val buckets = LocalData.readConversations(request.cutoffTime)
                        App.mainHandler.post(MoreConversationsRunnable(buckets, request))
                    }

                    msg.what == Task.LOAD_FRIENDS.ordinal -> {
                        val request = msg.obj as LoadFriendsRequest
                        // The result is whatever refreshIndividuals returns for the given friends,
                        // passed unchanged to the callback.
                        val list = LocalData.refreshIndividuals(request.friendList)
                        App.mainHandler.post(FriendsLoadedRunnable(request, list))
                    }

                    msg.what == Task.DELETE_CONVERSATION.ordinal -> {
                        val request = msg.obj as DeleteConversationRequest
                        LocalData.deleteConversation(request.addressee, request.deleteMessage)
                    }

                    msg.what == Task.DELETE_PRIVATE_GROUP_PSESSIONS.ordinal -> {
                        val request = msg.obj as DeletePrivateGroupPSessionsRequest
                        LocalData.clearGroupSessions(request.group)
                        App.mainHandler.post(GroupSessionsDeletedRunnable(request))
                    }

                    msg.what == Task.LOAD_PRIVATE_GROUP_MEMBERS.ordinal -> {
                        val request = msg.obj as LoadPrivateGroupMembersRequest
                        // Members are resolved from their ids in one call; the resulting list goes
                        // to the callback.
                        val privateGroupMembers = LocalData.individualsFromIds(request.memberIDs)
                        App.mainHandler.post(GroupMembersLoadedRunnable(request, privateGroupMembers))
                    }

                    msg.what == Task.LOAD_PRIVATE_ID_BY_PUBLIC_ID.ordinal -> {
                        val request = msg.obj as LoadPrivateIdByPublicIdRequest
                        // The result may be null, and the callback receives that null as is.
                        val privateId = LocalData.findIndividualIdByPublicId(request.publicId)
                        App.mainHandler.post(PrivateIdLoadedRunnable(request, privateId))
                    }

                    msg.what == Task.EXECUTE_ACTION.ordinal -> {
                        val request = msg.obj as ExecuteActionRequest
                        // The action runs synchronously under the lock; the completion runnable is
                        // posted only after it returns.
                        request.action()
                        App.mainHandler.post(ActionExecutedRunnable(request))
                    }

                    msg.what == Task.LOAD_PUBLIC_INDIVIDUAL.ordinal -> {
                        val request = msg.obj as LoadIndividualRequest
                        // The result is non-null by type and goes straight to the callback.
                        val individual = LocalData.loadCachedIndividual(request.template)
                        App.mainHandler.post(IndividualLoadedRunnable(request, individual))
                    }

                    msg.what == Task.UPSERT_INDIVIDUALS_FROM_POOP.ordinal -> {
                        val request = msg.obj as UpsertIndividualsFromPoopRequest
                        val list = ArrayList<Individual>()

                        // Events are processed in order. For each one, the id is converted, the
                        // stored Individual is loaded and updated from the profile, then saved to
                        // both stores. An empty event list still posts the callback, with an empty
                        // list.
                        for (poop in request.userProfileEvents) {
                            val uuid: UUID  = App.toUuid(poop.id)
                            val individual: Individual = LocalData.loadIndividual(uuid)
                            individual.applyUserProfile(poop.profile)
                            LocalData.saveIndividualT4(individual)
                            LocalData.saveIndividualT8(individual)
                            list.add(individual)
                        }

                        App.mainHandler.post(PoopIndividualsUpsertedRunnable(request, list))
                    }

                    msg.what == Task.PREPARE_AND_INSERT_CLIENT_MESSAGES.ordinal -> {
                        val clientMessages = msg.obj as List<ClientSystemMessage>
                        for (clientMessage in clientMessages) {
                            // Each client message is prepared and then passes through
                            // saveIncomingMessage, so the same duplicate and type rules apply to
                            // it.
                            val preparedMessage = LocalData.prepareClientMessages(clientMessage)
                            saveIncomingMessage(preparedMessage)
                        }
                    }

                    msg.what == Task.ADD_MESSAGE_FROM_SERVER.ordinal -> {
                        val poopMessage = msg.obj as AddressedMessage
                        // MessageManager.processPoopMessage runs on this thread, inside the lock.
                        MessageManager.processPoopMessage(poopMessage)
                    }

                    msg.what == Task.UPDATE_SERVER_MESSAGE_ID.ordinal -> {
                        val serverMessageIdUpdate = msg.obj as ServerMessageIdUpdate
                        MessageDAO.updateServerMsgId(serverMessageIdUpdate.localMessageId, serverMessageIdUpdate.serverMessageId)
                    }

                    else -> AppLogger.logError("Unrecognized Task value in SQLiteThread. Ordinal: " + msg.what)
                }

                // Reached for handled and unrecognized tasks alike, since Handler.Callback must
                // report the message as consumed.
                return true
            }
        }

        // Delivers the updated individuals to the caller on the main thread, in the order of the
        // events.
        class PoopIndividualsUpsertedRunnable(private val request: UpsertIndividualsFromPoopRequest, private val list: List<Individual>) : Runnable {
            override fun run() = request.onUpserted(list)
        }

        class BasicListsLoadedRunnable(private val request: InitBasicDataListsRequest, private val list: ArrayList<Message>) : Runnable {
            override fun run() = request.onUnreceivedMessages(list)
        }

        // Sessions are attached to the loaded messages in every case, but the listener is called
        // only when the request asked for older messages.
        class MessagesLoadedRunnable(private val list: ArrayList<Message>, private val request: LoadMessagesRequest) : Runnable {
            override fun run() {
                App.attachSessions(list)
                if (request.getOlder) request.listener.onMessagesLoaded(list)
            }
        }

        class StatusUpdatedRunnable(private val request: StatusUpdate) : Runnable {
            override fun run() = App.updateMessageStatus(request.messageId, request.addressee, request.status)
        }

        // Uses the local id and addressee found by markReceived and always sets
        // RECEIVED_BY_DEVICE.
        class ReceiptRunnable(private val request: LocalData.StatusUpdate) : Runnable {
            override fun run() = App.updateMessageStatus(request.localId, request.addressee, Message.Status.RECEIVED_BY_DEVICE)
        }

        // Passes the deleted message together with the addressee's remaining last message, or
        // null.
        class MessageDeletedRunnable(private val request: MessageDeleteRequest, private val message: Message?) : Runnable {
            override fun run() = request.messageDeletedCallback(request.message, message)
        }

        // Returns both lists exactly as the worker filled them.
        class ActivePSessionsRunnable(private val onFinished: (ArrayList<App.PSession>, ArrayList<UUID>) -> Unit, private val sessions: ArrayList<App.PSession>, private val corruptedPSessionIds: ArrayList<UUID>) : Runnable {
            override fun run() = onFinished(sessions, corruptedPSessionIds)
        }

        // As in MessagesLoadedRunnable, sessions are always attached, but onMessagesReady is
        // called only for older-message requests.
        class PublicGroupMessagesRunnable(private val list: ArrayList<Message>, private val messageListRequest: PublicGroupMessagesRequest) : Runnable {
            override fun run() {
                App.attachSessions(list)
                if (messageListRequest.getOlder) messageListRequest.listener.onMessagesReady(list)
            }
        }

        // Same rule for private groups: sessions are attached, and onMessagesReady is called only
        // when getOlder is set.
        class PrivateGroupMessagesRunnable(private val list: ArrayList<Message>, private val request: PrivateGroupMessagesRequest) : Runnable {
            override fun run() {
                App.attachSessions(list)
                if (request.getOlder) request.listener.onMessagesReady(list)
            }
        }

        // Hands the pending messages to the callback on the main thread.
        class MessagesCallbackRunnable(private val callback: (ArrayList<Message>) -> Unit, private val list: ArrayList<Message>) : Runnable {
            override fun run() = callback(list)
        }

        // Merges the conversations into App.activeConversations and sets the games before calling
        // onFinished, so the callback sees the filled map and game list.
        class ConversationsLoadedRunnable(
            private val conversations: LinkedHashMap<Addressee, MessageBucket>,
            private val games: List<GameSession>,
            private val onFinished:(ArrayList<App.PSession>, ArrayList<UUID>) -> Unit,
            private val sessions: ArrayList<App.PSession>,
            private val corruptedPSessionIds: ArrayList<UUID>
        ) : Runnable {
            override fun run() {
                App.activeConversations.putAll(conversations)
                DiscoverableGamesManager.setGames(games)
                onFinished(sessions, corruptedPSessionIds)
            }
        }

        // hasMore depends on how much the map grows. For example, 20 entries plus 5 new addressees
        // gives 25 entries, and paging stays on. If every returned addressee is already present,
        // putAll only replaces values, the size stays 20, and setCanLoadMore(false) stops further
        // loading.
        class MoreConversationsRunnable(private val conversations: LinkedHashMap<Addressee, MessageBucket>, private val request: LoadMoreConversationsRequest) : Runnable {
            override fun run() {
                val oldSize = App.activeConversations.size
                App.activeConversations.putAll(conversations)
                val newSize = App.activeConversations.size
                val hasMore = oldSize < newSize
                ConversationsAdapter.setCanLoadMore(hasMore)
                request.onFinished()
            }
        }

        class FriendsLoadedRunnable(private val request: LoadFriendsRequest, private val list: List<Individual>) : Runnable {
            override fun run() = request.onLoadedCallback(list)
        }

        // Runs after clearGroupSessions has returned on the worker.
        class GroupSessionsDeletedRunnable(private val request: DeletePrivateGroupPSessionsRequest) : Runnable {
            override fun run() = request.onFinishedCallback()
        }

        class GroupMembersLoadedRunnable(private val request: LoadPrivateGroupMembersRequest, private val list: List<Individual>) : Runnable {
            override fun run() = request.onLoadedCallback(list)
        }

        // uuid is null when no individual matched the public id.
        class PrivateIdLoadedRunnable(private val request: LoadPrivateIdByPublicIdRequest, private val uuid: UUID?) : Runnable {
            override fun run() = request.onLoadedCallback(uuid)
        }

        // Runs only after the action has finished; a null callback means nothing is done here.
        class ActionExecutedRunnable(private val request: ExecuteActionRequest) : Runnable {
            override fun run() {
                if (request.onFinishedCallback !== null) request.onFinishedCallback.invoke()
            }
        }

        // Delivers the individual from loadCachedIndividual to the caller on the main thread.
        class IndividualLoadedRunnable(private val request: LoadIndividualRequest, private val individual: Individual) : Runnable {
            override fun run() = request.onLoadedCallback(individual)
        }
    }

    // Posted by saveMessage after its synchronous insert.
    class MessageSaveRunnable(private val msg: Message)       : Runnable {
        override fun run() = MessageManager.onMessageInserted(msg)
    }

    // Posted for ProfileUpdateMessage, which is never stored, so MessageManager receives it
    // without a database row.
    class MessageForwardRunnable(private val msg: Message) : Runnable {
        override fun run() = MessageManager.onMessageInserted(msg)
    }

    // Posted by saveIncomingMessage after its insert.
    class MessageSavedRunnable(private val msg: Message) : Runnable {
        override fun run() = MessageManager.onMessageInserted(msg)
    }
}
