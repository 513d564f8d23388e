/*
 * Routes incoming server messages to handlers for each type, stores what they produce, and runs
 * the follow-up work once a message has been inserted locally. processPoopMessage turns an
 * AddressedMessage into a Message through an InsertMessageBundle that the handlers fill in.
 * onMessageEvent updates game sessions, level queues and group tables for those same events, then
 * hands them to SQLiteThread. onMessageInserted is the common path after insertion: it applies
 * side effects, sends or relays outgoing messages, keeps App.activePSessions and
 * App.activeConversations in step, and refreshes the UI through the weak activity reference. Group
 * text packets enter at onPoopGroupMessage, which picks the public or private handler, and both
 * drop messages from blocked senders before saving.
 */
package com.belberix.messages

import com.belberix.App
import com.belberix.LocalData
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.addressee.Individual
import com.belberix.enemies.BlockedUserUtils
import com.belberix.event.EventObservable
import com.belberix.friends.FriendUtils
import com.belberix.iap.Inventory
import com.belberix.levels.LevelThread
import com.belberix.network.Network
import com.belberix.network.NetworkUtils
import com.belberix.notification.InAppNotificationUtil
import com.belberix.realm.RealmData
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroupDAO
import com.belberix.rooms.PublicGroup
import com.belberix.ui.full.MainActivity
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util

import java.lang.ref.WeakReference
import java.nio.charset.Charset

import org.json.JSONException
import org.json.JSONObject

import plato.lib.common.UUID

import unnamed.AcceptanceMessage
import unnamed.AddressedMessage
import unnamed.ClientSystemMessage
import unnamed.BasePoopEvent
import unnamed.Conversation
import unnamed.MessageBucket
import unnamed.ConnectionProfilePacket
import unnamed.EntryListMessage
import unnamed.FlaggedMessage
import unnamed.FriendInvitationMessage
import unnamed.FriendInviteResponse
import unnamed.GameMessage
import unnamed.GameSettingsMessage
import unnamed.GameSnapshot
import unnamed.GameStartMessage
import unnamed.GameStatePacket
import unnamed.GiftMessage
import unnamed.GroupInvitationMessage
import unnamed.GroupMemberTypeChangeMessage
import unnamed.GroupMessage
import unnamed.GroupProfileUpdateMessage
import unnamed.GroupsAsyncDB
import unnamed.InvitePacket
import unnamed.InviteRequest
import unnamed.MatchFailedMessage
import unnamed.MatchMadeMessage
import unnamed.MoveMessage
import unnamed.MovePacket
import unnamed.PerfTracer
import unnamed.PoolKickMessage
import unnamed.PoolRepository
import unnamed.ProfileEvent
import unnamed.ProfileInfoMessage
import unnamed.ProfilePayload
import unnamed.ProfileUpdateMessage
import unnamed.ProfileUpdatePacket
import unnamed.ProviderAuthRequest
import unnamed.PSessionInvitationMessage
import unnamed.PSessionsUpdateDeliverable
import unnamed.PrivateGroupInviteMessage
import unnamed.PrivateGroupMessage
import unnamed.PrivateGroupTextMessage
import unnamed.PublicGroupRegistry
import unnamed.PublicGroupTableUpdateDeliverable
import unnamed.PublicGroupTextMessage
import io.realm.Realm
import unnamed.SerializableMessage
import unnamed.SessionPayloadMessage
import unnamed.StatsUpdateMessage
import unnamed.TextMessage
import unnamed.ChatTextMessage
import unnamed.GroupTextPacket
import unnamed.TextPacket
import unnamed.MoveUpdatePacket
import unnamed.ToggleMessage
import unnamed.LevelNotificationDeliverable
import unnamed.XpUpdateMessage
import unnamed.DevSettings

object MessageManager {
    /**
     * Returns the object itself, so callers can use MessageManager.instance and MessageManager
     * interchangeably.
     */
    val instance: MessageManager get() = this


    /**
     * Carries the values a type handler needs while it builds the message. message, status and
     * sender are var, so a handler can set or replace them before processPoopMessage copies them
     * onto the message.
     */
    data class InsertMessageBundle(
        var message: Message?,
        var status: Message.Status,
        var sender: Individual,
        val time: Long,
        val senderDeviceId: Int,
        val senderMessageId: Long
    )

    fun processPoopMessage(poopMessage: AddressedMessage) {
        /**
         * A non-null addressee on the event means it targets a group, so the addressee is resolved
         * from the event. Otherwise it is the sending individual, or App.me when there is no uuid.
         */
        val actingOnGroup = poopMessage.addressee != null

        val uuid = poopMessage.uuid
        val addressee: Addressee = if (actingOnGroup) {
            LocalData.resolveAddresseeFromEvent(poopMessage.addressee)
        } else {
            if (uuid == null) {
                App.me
            } else {
                LocalData.loadIndividual(App.marshalUUID(uuid))
            }
        }

        val sender: Individual = if (uuid == null) { // published by self then
            App.me
        } else {
            LocalData.loadIndividual(App.marshalUUID(uuid))
        }

        /**
         * A null uuid means the message came from this account, so it is treated as
         * server-acknowledged. SessionPayloadMessage is the exception and is still treated as addressed
         * to me.
         */
        val status = if (uuid == null) {
            if (poopMessage is SessionPayloadMessage) {
                Message.Status.TO_ME
            } else {
                Message.Status.RECEIVED_BY_SERVER
            }
        } else {
            Message.Status.TO_ME
        }

        /**
         * The bundle's time is the event's sequenceNumber. senderDeviceId is roomId narrowed with
         * toInt(), and senderMessageId is messageId. These three values are later stored in
         * createdTime, retryCount and receivedTime.
         */
        val bundle = InsertMessageBundle(null, status, sender, poopMessage.sequenceNumber, poopMessage.roomId.toInt(), poopMessage.messageId)

        /**
         * Only the first matching is-check runs, so if one of these types extends another, the
         * earlier branch wins. A handler that leaves bundle.message null causes nothing to be
         * saved.
         */
        if (poopMessage is ProfileEvent) {
            FriendInvitationMessage.handleInvitation(poopMessage, addressee, bundle)
        } else if (poopMessage is ToggleMessage) {
            FriendInviteResponse.addTo(poopMessage, addressee, bundle)
        } else if (poopMessage is InvitePacket) {
            GroupInvitationMessage.addInvitationFromPending(poopMessage, addressee, bundle)
        } else if (poopMessage is InviteRequest) {
            GroupInvitationMessage.addInvitationFromPayload(poopMessage, addressee, bundle)
        } else if (poopMessage is ProfileInfoMessage) {
            GroupMemberTypeChangeMessage.apply(poopMessage, addressee, bundle)
        } else if (poopMessage is ProfileUpdatePacket) {
            GroupProfileUpdateMessage.handle(poopMessage, addressee, bundle)
        } else if (poopMessage is GameSnapshot) {
            PSessionInvitationMessage.fromPoopMessage(poopMessage, addressee, bundle)
        } else if (poopMessage is PoolKickMessage) {
            MatchFailedMessage.addToBundle(poopMessage, addressee, bundle)
        } else if (poopMessage is GameStartMessage) {
            MatchMadeMessage.handleInvitation(poopMessage, addressee, bundle)
        } else if (poopMessage is PrivateGroupMessage) {
            PrivateGroupInviteMessage.handleInvitation(poopMessage, addressee, bundle)
        } else if (poopMessage is MoveUpdatePacket) {
            MoveMessage.build(poopMessage, addressee, bundle)
        } else if (poopMessage is GameSettingsMessage) {
            PSessionInvitationMessage.fromSendMessage(poopMessage, addressee, bundle)
        } else if (poopMessage is FlaggedMessage) {
            AcceptanceMessage.fromPoopMessage(poopMessage, addressee, bundle)
        } else if (poopMessage is ProviderAuthRequest) {
            RichContentMessage.handleIncomingPoop(poopMessage, addressee, bundle)
        } else if (poopMessage is ConnectionProfilePacket) {
            // ConnectionProfilePacket returns before the copy-and-save step, so no message row is
            // created for it.
            return // ignore message
        } else if (poopMessage is EntryListMessage) {
            StatsUpdateMessage.create(poopMessage, addressee, bundle)
        } else if (poopMessage is TextPacket) {
            ChatTextMessage.appendPoopMessage(poopMessage, addressee, bundle)
        } else if (poopMessage is ProfilePayload) {
            ProfileUpdateMessage.handleProfileUpdate(poopMessage, bundle)
        } else if (poopMessage is GameStatePacket) {
            XpUpdateMessage.addToBundle(poopMessage, addressee, bundle)
        } else if (poopMessage is SerializableMessage) {
            GiftMessage.fromPoopMessage(poopMessage, addressee, bundle)
        } else {
            // Any type not listed is rejected with a JSONException, which propagates to the caller
            // and skips the save.
            throw JSONException("protocol violation")
        }

        /**
         * Runs only when a handler produced a message. retryCount takes the bundle's
         * senderDeviceId, and onMessageInserted later reads that field to choose between
         * Network.sendTyping and a normal send.
         */
        bundle.message?.apply {
            this.status = bundle.status
            individual = bundle.sender
            createdTime = bundle.time
            retryCount = bundle.senderDeviceId
            receivedTime = bundle.senderMessageId
        }

        val message = bundle.message
        if (message != null) {
            SQLiteThread.instance.saveIncomingMessage(message)
        }
    }

    /**
     * Applies per-type effects on sessions and tables. Every type, including ones with no branch,
     * then reaches addMessageFromServer at the end, unless an exception such as a JSON parse
     * failure stops it first.
     */
    fun onMessageEvent(poopMessage: AddressedMessage) {
        if (poopMessage is GameSnapshot) {
            val sessionId = App.marshalUUID(poopMessage.psessionId)
            // The callback dispatches PUBLIC_GROUP_TABLE_UPDATE only when updateTable supplies a
            // non-null table.
            GroupsAsyncDB.instance.updateTable(sessionId, true, null) { table ->
                if (table != null) {
                    EventObservable.dispatchEvent(
                        EventObservable.Event.PUBLIC_GROUP_TABLE_UPDATE,
                        PublicGroupTableUpdateDeliverable(table)
                    )
                }
            }
        } else if (poopMessage is MoveUpdatePacket) {
            val sessionId = App.marshalUUID((poopMessage as MoveUpdatePacket).psessionId)
            var session: App.PSession? = App.activePSessions.get(sessionId)
            val gameView = App.gameViews.get(sessionId)
            // With an open game view, the move goes straight to the view. Without one, LocalData
            // applies it to the stored session, which may be null here.
            if (gameView != null) {
                val actorId = if (poopMessage.uuid == null) App.me.id else App.marshalUUID(poopMessage.uuid)
                var jsonObject: JSONObject? = null
                // Only a MovePacket carries move bytes. They are decoded as UTF-8 and parsed as
                // JSON, and a malformed payload throws JSONException. Other MoveUpdatePackets pass
                // a null object and a move number of -1.
                if (poopMessage is MovePacket) {
                    val bytes = (poopMessage as MovePacket).move
                    val charset = Charset.forName("UTF-8")
                    val string = String(bytes, charset)
                    jsonObject = JSONObject(string)
                }
                gameView.onMoveReceived(
                    actorId,
                    jsonObject,
                    if (poopMessage is MovePacket) (poopMessage as MovePacket).moveNumber.toInt() else -1,
                    poopMessage
                )
            } else {
                LocalData.updateSessionWithMove(session, sessionId, poopMessage as MoveUpdatePacket)
            }
        } else if (poopMessage is EntryListMessage) {
            val sessionId = App.marshalUUID(poopMessage.psessionId)
            var session: App.PSession? = App.activePSessions.get(sessionId)
            // save records whether the session was missing from activePSessions before this event,
            // so that only a newly obtained session is added to the map.
            val save = session == null
            session?.applyGameOver(poopMessage as EntryListMessage)
            val viewSession = App.gameViews.get(sessionId)?.session
            // An open view's session takes priority, and the game over is applied to both objects.
            // Example: no stored session and no view means LocalData's result is stored. A stored
            // session with no view is updated in place and not put again.
            if (viewSession != null) {
                viewSession.applyGameOver(poopMessage)
                session = viewSession
            } else {
                session = LocalData.updateSessionWithGameOver(session, sessionId, poopMessage)
            }
            if (save && session != null) {
                App.activePSessions.put(sessionId, session)
            }
        } else if (poopMessage is GameStatePacket) {
            // Both level updates are queued with the same gameId and startTime.
            LevelThread.queueUpdateXP(poopMessage.gameId, poopMessage.startTime)
            LevelThread.queueCappedMaxLevel(poopMessage.gameId, poopMessage.startTime)
        }
        SQLiteThread.instance.addMessageFromServer(poopMessage)
    }

    /**
     * Links a freshly inserted message to current pool or session state, or triggers refreshes.
     * onMessageInserted calls it first, before anything reads message.session.
     */
    fun applyMessageSideEffects(message: Message) {
        if (message is MatchFailedMessage) {
            val mff = message as MatchFailedMessage
            // The pool is read before it is invalidated, so the conversation attached to the
            // message is the one held before invalidation.
            val pool = PoolRepository.instance.getPool(mff.poolIdText)
            PoolRepository.instance.invalidatePool(mff.poolIdText)
            mff.setConversation(pool)
        } else if (message is MatchMadeMessage) {
            // Invalidation happens only when the message has a session and that session has an
            // mm_pool_id.
            message.session?.mm_pool_id?.also { PoolRepository.instance.invalidatePool(it) }
        } else if (message is MoveMessage) {
            // For moves and stats updates, the session of an open game view is preferred over the
            // one in App.activePSessions. AcceptanceMessage uses only activePSessions.
            val view = App.gameViews.get((message as GameMessage).sessionId)
            (message as GameMessage).session = view?.session ?: App.activePSessions.get((message as GameMessage).sessionId)
        } else if (message is AcceptanceMessage) {
            (message as GameMessage).session = App.activePSessions.get((message as GameMessage).sessionId)
        } else if (message is StatsUpdateMessage) {
            val view = App.gameViews.get((message as GameMessage).sessionId)
            (message as GameMessage).session = view?.session ?: App.activePSessions.get((message as GameMessage).sessionId)
        } else if (message is XpUpdateMessage) {
            // The level notification is dispatched only while LevelThread reports game stat
            // updates as displayable. Otherwise the XP message produces no event here.
            if (LevelThread.isDisplayGameStatItemUpdates) {
                EventObservable.dispatchEvent(EventObservable.Event.LEVEL_NOTIFICATION, LevelNotificationDeliverable(message))
            }
        } else if (message is GiftMessage) {
            // if we don't have the item associated with this received gift message,
            // then lets grab it again and refresh inventory
            if (!Inventory.instance.containsItem(message.itemSkuId, message.itemId)) {
                Inventory.instance.requestInventory()
            }
        }
    }

    /**
     * A game message whose session is gone or whose type this client can't run: the game does
     * not open. With showDialog, an unsupported type is explained by the update dialog.
     */
    fun handleStaleGame(message: GameMessage, showDialog: Boolean) {
        // A message without a session shows nothing, whatever showDialog says.
        val session = message.session ?: return
        if (showDialog && !session.gameType.isSupported()) {
            PopupUtils.instance.showGameRequiresUpdateDialog(App.activityRef.get())
        }
    }

    /**
     * Builds the public group text message and records the group's last message id before any
     * sender checks, so that id advances even for messages that are not saved.
     */
    fun handlePublicGroupMessage(tl: GroupTextPacket, groupId: UUID, senderId: UUID, realmReference: WeakReference<Realm>) {
        val group = PublicGroup(groupId)
        val publicMessage = PublicGroupTextMessage(group, tl.text)
        publicMessage.uuid = group.id
        publicMessage.serverMsgId = tl.messageId
        val chronous = GroupManager.instance.updatePublicGroupLastMessageId(groupId, tl.messageId)
        // updatePublicGroupLastMessageId returns a flag. The id is written through GroupsAsyncDB
        // only when that flag is true.
        if (chronous) {
            GroupsAsyncDB.instance.updateGroupLastMessageId(groupId, tl.messageId)
        }
        // When Util.isValidId reports true for the packet, processing stops here, after the last
        // message id has already been updated.
        if (Util.isValidId(tl)) {
            return
        }
        val sender = PublicGroupRegistry.instance.getMember(groupId, senderId)
        // Messages from other members are marked TO_ME and saved unless blocked. Messages that are
        // my own, or whose sender the registry cannot find, go to App.deliverMessage, so that call
        // can receive a null sender.
        if (sender != null && sender.id != App.me.publicId) {
            publicMessage.status = Message.Status.TO_ME
            publicMessage.individual = sender

            // Don't save messages from blocked users
            val realm = realmReference.get()
            // Uses the caller's realm while it is still referenced and open. Otherwise it opens a
            // temporary realm, which use closes after the block check.
            val isBlocked = if (realm != null && !realm.isClosed) {
                BlockedUserUtils.isBlocked(realm, sender.safeName)
            } else {
                RealmData.openRealm().use {
                    BlockedUserUtils.isBlocked(it, sender.safeName)
                }
            }
            if (!isBlocked) {
                SQLiteThread.instance.insertMessage(publicMessage)
            }
        } else {
            App.deliverMessage(publicMessage, sender)
        }
    }


    /**
     * A null addressee is ignored. This only queues insertion through SQLiteThread and does no
     * network call itself.
     */
    fun sendTextMessage(text: String, addressee: Addressee?) {
        if (addressee != null) {
            val message = ChatTextMessage(addressee, text)
            SQLiteThread.instance.insertMessage(message)
        }
    }

    fun sendInvite(invite: GameMessage, accepts: Boolean) {
        // The answer goes to the invite's addressee and session id. The invite's session object is
        // copied over so both messages refer to the same session.
        val message = AcceptanceMessage(invite.addressee, invite.sessionId, accepts, 0)
        message.session = invite.session
        SQLiteThread.instance.insertMessage(message)
    }

    fun insertFriendInvitation(invitedFriend: Individual, acceptedFriend: Boolean, popMessage: Boolean = true) {
        val message = FriendInviteResponse(invitedFriend, acceptedFriend)

        // A declined invitation removes the friend and, if an activity is still alive, opens the
        // block-user popup before the response is stored.
        if (!acceptedFriend) {
            FriendUtils.removeFriend(invitedFriend)

            val activity = App.activityRef.get();
            if(activity != null) {
                PopupUtils.instance.setBlockUser(activity, invitedFriend)
            }
        }

        SQLiteThread.instance.insertMessage(message)

        // Pending FRIEND_INVITATION messages for that individual are deleted after the response is
        // inserted. Passing popMessage = false keeps them.
        if(popMessage) {
            SQLiteThread.instance.deleteMessagesOfAddressee(invitedFriend, Message.Type.FRIEND_INVITATION)
        }
    }

    /**
     * Runs the post-insertion flow for every message: side effects, network send or relay, session
     * bookkeeping, routing to pending messages or a conversation, dev and bot replies, then UI
     * refresh.
     */
    fun onMessageInserted(message: Message) {
        val trace = PerfTracer.startTrace("MessageManager.onMessageInserted")
        applyMessageSideEffects(message)

        val activity = App.activityRef.get()
        // This is a lambda, so isFinishing is checked again at each use rather than once here.
        val activityIsValid = { activity != null && !activity.isFinishing }

        // IANMessage and ClientSystemMessage exist only on this device, so they skip all network
        // work below.
        val messageIsLocal = message is IANMessage || message is ClientSystemMessage;
        if (!messageIsLocal) {
            when (message) {
                is PublicGroupTextMessage -> if (App.me == message.individual) {
                    GroupManager.instance.relayPublicGroupMessage(App.activityRef, message)
                }
                is PrivateGroupTextMessage -> if (App.me == message.individual) {
                    GroupManager.instance.relayPrivateGroupMessage(App.activityRef, message)
                }
                else -> {
                    val attempt = message.retryCount
                    // retryCount is -1 for a message to be sent normally. Any other value, such as
                    // the senderDeviceId set by processPoopMessage, leads to sendTyping with
                    // retryCount and receivedTime.
                    if (attempt != -1) {
                        val e: BasePoopEvent? =
                            if (message.addressee.isPublic() || message.addressee is Group) {
                                GroupMessage().apply { id = Network.toUuidProto(message.addressee.id) }
                            } else {
                                null
                            }

                        val sender = message.individual
                        if(sender != null) {
                            Network.sendTyping(
                                    sender,
                                    attempt,
                                    message.receivedTime,
                                    e
                            )
                        }
                    } else {
                        // nothing is sent to the official or the bot account
                        if ((App.officialAccount != message.addressee) && (App.botAccount != message.addressee)) {
                            NetworkUtils.instance.sendMessage(App.activityRef.get(), message)
                            val opensGame = message is AcceptanceMessage && message.isAccepted ||
                                    message is PSessionInvitationMessage && message.status != Message.Status.TO_ME
                            // The separate activity != null test lets Kotlin smart-cast activity,
                            // which the lambda's own check cannot do.
                            if (activityIsValid() && opensGame && activity != null) {
                                activity.onGameMessageClicked(message as GameMessage)
                            }
                        }
                    }
                }
            }
        }

        if (message is GameMessage) {
            val sessionId = message.sessionId
            // The session entry is removed before it is re-added. A game message with no session
            // therefore leaves its session id absent from activePSessions.
            App.activePSessions.remove(sessionId)
            val session = message.session
            if (session != null) {
                App.activePSessions.put(sessionId, session)
                session.message = message
                EventObservable.dispatchEvent(EventObservable.Event.PSESSIONS_UPDATE, PSessionsUpdateDeliverable(session))
                if ((message is PSessionInvitationMessage || message is AcceptanceMessage) && message.status != Message.Status.TO_ME) {
                    session.i_answered_invite = true
                }
            }
        }

        var addressee: Addressee = message.addressee
        // Game messages for a public addressee are filed under the addressee GroupManager returns
        // for their uuid, not under message.addressee.
        val uuid = if (message is GameMessage && message.isPublicAddressee) {
            message.uuid
        } else {
            null
        }

        if (uuid != null) {
            addressee = GroupManager.instance.getAddressee(uuid)
        }

        // This test uses the original message.addressee, not the replacement chosen above.
        // Messages to myself go to pendingMessages and a game hub refresh instead of a
        // conversation.
        if (App.me == message.addressee) {
            App.pendingMessages.add(message)
            if (activityIsValid()) {

                var pool: Conversation? = null
                message.run {
                    // A pool is passed to refreshAfterGameHub only for MATCH_FAILED messages.
                    // Every other type passes null.
                    if (type === Message.Type.MATCH_FAILED) {
                        pool = PoolRepository.instance.getPool((this as MatchFailedMessage).poolIdText)
                    }
                }
                activity?.refreshAfterGameHub(pool)
            }
        } else {
            var conversation: MessageBucket? = App.activeConversations.get(addressee)
            // A displayable message updates or creates the conversation. Otherwise an existing
            // conversation is only re-put when shouldNotify agrees, and countUnread runs in either
            // case.
            val wereUpdated = message.isDisplayable(conversation)
            if (wereUpdated) {
                conversation = App.updateConversation(message, addressee, conversation)
            } else if (conversation != null && message.shouldNotify(conversation)) {
                App.activeConversations.put(addressee, conversation)
            }
            message.countUnread(App.activityRef, conversation)

            if (conversation != null) {
                // this message did display
                // so lets save it to disk!
                if (wereUpdated) {
                    // The conversation is written back only when this message changed it, so a
                    // notify-only re-put is not saved.
                    SQLiteThread.instance.updateConversation(conversation)
                    if (activityIsValid() && activity != null) {
                        activity.refreshConversations()
                    }
                }
            }
        }

        // With the dev flag on, every incoming chat text in a conversation not addressed to myself
        // is answered with a fixed reply through sendTextMessage.
        if (DevSettings.isAutoUpdate) {
            if (message is ChatTextMessage) {
                if (App.me != addressee) {
                    if (message.status == Message.Status.TO_ME) {
                        sendTextMessage("yo", addressee)
                    }
                }
            }
        }

        if (message is ChatTextMessage) {
            if (App.botAccount == addressee) {
                // A bot reply is triggered only by my own chat text, with RECEIVED_BY_DEVICE
                // status, to the bot account.
                if (message.status == Message.Status.RECEIVED_BY_DEVICE) {
                    App.sendBotReply(message)
                }
            }
        }


        // Displaying in-app notifications
        if (activityIsValid() && activity is MainActivity) {
            InAppNotificationUtil.showMessageNotification(activity, message)
        }

        if (activityIsValid() && message is TextMessage) {
            activity?.refreshConversations()
        }

        trace.stop()

    }

    fun onPoopGroupMessage(tl: GroupTextPacket, realmReference: WeakReference<Realm>) {
        // groupId and publicGroupId both come from publicGroupId. Membership in GroupManager's
        // public groups decides the handler, and every other group is treated as private.
        val groupId = App.marshalUUID((tl as GroupTextPacket).publicGroupId)
        val senderId = App.marshalUUID((tl as GroupTextPacket).fromPublicUserId)
        val publicGroupId = App.marshalUUID(tl.publicGroupId)
        val isPublicGroup = GroupManager.instance.containsPublicGroup(publicGroupId)

        if (isPublicGroup) {
            handlePublicGroupMessage(tl, groupId, senderId, realmReference)
        } else if (!isPublicGroup) {
            onPrivateGroupMessage(tl, groupId, senderId, realmReference)
        }
    }

    fun onPrivateGroupMessage(tl: GroupTextPacket, groupId: UUID, senderId: UUID, realmReference: WeakReference<Realm>) {
        // The private group's last message id is updated unconditionally, before the early return
        // and before the group is looked up.
        PrivateGroupDAO.instance.updatePrivateGroupLastMessageId(groupId, tl.messageId)
        if (Util.isValidId(tl)) {
            return
        }
        val realm = realmReference.get()
        val group = if (realm != null && !realm.isClosed) {
            GroupManager.instance.findPrivateGroup(realm, groupId.toString())
        } else {
            RealmData.openRealm().use {
                GroupManager.instance.findPrivateGroup(it, groupId.toString())
            }
        }
        // If the group is not found in the realm, the message is dropped without saving or
        // delivery.
        if (group != null) {
            val groupMessage = PrivateGroupTextMessage(group, tl.text)
            groupMessage.uuid = group.id
            groupMessage.serverMsgId = tl.messageId
            val publicIndividual = Individual(senderId)
            // The sender arrives in a callback. The weak realm reference is read again there, not
            // reused from above, and a temporary realm is opened if it is cleared or closed.
            SQLiteThread.instance.loadPublicIndividual(publicIndividual) { sender: Individual ->
                if (sender.id == App.me.publicId) {
                    // We sent the message to the group
                    App.deliverMessage(groupMessage, sender)
                } else {
                    // Messages from other members are marked TO_ME and saved only when the
                    // sender's safeName is not blocked. My own messages go to App.deliverMessage
                    // instead.
                    groupMessage.status = Message.Status.TO_ME
                    groupMessage.individual = sender
                    // Don't save messages from blocked users
                    val activeRealm = realmReference.get()
                    val isBlocked = if (activeRealm != null && !activeRealm.isClosed) {
                        BlockedUserUtils.isBlocked(activeRealm, sender.safeName)
                    } else {
                        RealmData.openRealm().use {
                            BlockedUserUtils.isBlocked(it, sender.safeName)
                        }
                    }
                    if (!isBlocked) {
                        SQLiteThread.instance.insertMessage(groupMessage)
                    }
                }
            }
        }
    }
}
