package com.belberix

import com.belberix.game.type.GameTypeManager
import plato.lib.common.POOPInput
import plato.lib.common.UUID
import standin.Requests
import standin.ServerState
import unnamed.BaseMessage
import unnamed.BasePoopEvent
import unnamed.ClientHelloPacket
import unnamed.DefinitionPacket
import unnamed.EmptyMessage
import unnamed.GameSettingsPacket
import unnamed.GroupInfo
import unnamed.HistoryRequest
import unnamed.IdTimestampMessage
import unnamed.InviteMessage
import unnamed.MessageSendPacket
import unnamed.PoopOutput
import unnamed.PoopSerializable
import unnamed.SessionFlagMessage
import unnamed.SessionJoinPacket
import unnamed.JoinTableRequest
import unnamed.SequencedRequest
import unnamed.UserIdRequest
import java.io.BufferedInputStream
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Another user of the stand-in server, connected the way the app connects: a hello, then requests. */
class OtherUser(val id: UUID = UUID.randomUUID()) : AutoCloseable {
    private val socket = Socket("127.0.0.1", AppRun.server.port)
    private val out = PoopOutput(socket.getOutputStream())
    private var timestamp = 0L
    /** What the server sent, as the app's parser reads it (as far as it reads it; the rest is drained). */
    val received = CopyOnWriteArrayList<BaseMessage>()

    init {
        thread(isDaemon = true) {
            val stream = BufferedInputStream(socket.getInputStream())
            val input = POOPInput(stream)
            runCatching { while (true) received.add(BaseMessage.parse(input)) }
            runCatching { stream.readBytes() }
        }
        val none = Requests.versionId(UUID.randomUUID())
        write(ClientHelloPacket().apply {
            userId = Requests.versionId(id); gamesVersion = none; poolsVersion = none; friendsVersion = none
            enemiesVersion = none; suppressNotificationsVersion = none; environmentVersion = none
            languageCode = "en"; agent = "test"; buildVersion = "test"
            clientTime = 26; serverTime = 1; sequence = 7 // the app's constant, its auth token and device id
        })
        AppRun.waitFor("the other user to connect") { AppRun.server.state.online.containsKey(id) }
    }

    fun send(request: SequencedRequest) = write(request.apply { timestamp = this@OtherUser.timestamp++ })

    /** A chat text to the app's user, or to a group (MessageSendPacket, as Network.sendDeliveryReceipt builds it). */
    fun sendText(text: String, to: BasePoopEvent = EmptyMessage().apply { id = Requests.versionId(App.me.id) }) = send(MessageSendPacket().apply {
        destination = to
        sendTime = System.currentTimeMillis()
        message = text
    })

    /** Invites a user (the app's, unless another is named) to a new game (SessionJoinPacket, as Network.sendUserUpdate builds it). */
    fun invite(sessionId: UUID, to: UUID = App.me.id) = send(SessionJoinPacket().apply {
        destination = EmptyMessage().apply { id = Requests.versionId(to) }
        psessionId = Requests.versionId(sessionId)
        timestamp5 = System.currentTimeMillis()
        game = IdTimestampMessage().apply {
            id = "placeholder"
            timestamp = GameTypeManager.getLatestGameType("placeholder")!!.protocolVersion.toLong()
        }
        settings = "{}".toByteArray()
    })

    /** Accepts an invitation to a game (SessionFlagMessage, as Network.sendTemplateUpdate builds it). */
    fun accept(sessionId: UUID) = send(SessionFlagMessage().apply {
        psessionId = Requests.versionId(sessionId)
        enabled = true
    })

    /** Makes a private group (DefinitionPacket, as Network.sendReceiptForUuidAlt builds it), once the server has it. */
    fun createGroup(groupId: UUID, groupName: String) {
        send(DefinitionPacket().apply {
            this.groupId = Requests.versionId(groupId)
            definition = GroupInfo().apply { name = groupName; label = "Stand-in group" }
        })
        AppRun.waitFor("the group on the server") { AppRun.server.state.groups.containsKey(groupId) }
    }

    /** As a member, puts a user into the group (UserIdRequest, as Network.sendUuidAndUser builds it). */
    fun addMember(groupId: UUID, user: UUID) = send(UserIdRequest().apply {
        this.groupId = Requests.versionId(groupId)
        userId = Requests.versionId(user)
    })

    /** Invites a user to the group (InviteMessage, as Network.sendOrderUpdate builds it). */
    fun inviteToGroup(groupId: UUID, user: UUID) = send(InviteMessage().apply {
        this.groupId = Requests.versionId(groupId)
        invitee = Requests.versionId(user)
        timestamp3 = System.currentTimeMillis()
    })

    /** Follows a room (HistoryRequest, as Network.sendUuidTimestamps builds it), once the server has it. */
    fun follow(room: ServerState.Room) {
        send(HistoryRequest().apply {
            conversationId = Requests.versionId(room.id)
            from = 0L
            to = 0L
        })
        AppRun.waitFor("the other user following the room") { synchronized(AppRun.server.state) { id in room.members } }
    }

    /**
     * Opens a game table in a room (GameSettingsPacket, as Network.sendSessionCreate builds it),
     * naming the session's id as the table's chat.
     */
    fun openTable(room: ServerState.Room, sessionId: UUID) = send(GameSettingsPacket().apply {
        publicGroupId = Requests.versionId(room.id)
        psessionId = Requests.versionId(sessionId)
        groupId = Requests.versionId(sessionId)
        game = IdTimestampMessage().apply {
            id = "placeholder"
            timestamp = GameTypeManager.getLatestGameType("placeholder")!!.protocolVersion.toLong()
        }
        settings = "{}".toByteArray()
    })

    /** Sits at a room's table (JoinTableRequest, as Network.sendMemberPair builds it), once the server has the seat. */
    fun sit(room: ServerState.Room, sessionId: UUID) {
        send(JoinTableRequest().apply { psessionId = Requests.versionId(sessionId); publicGroupId = Requests.versionId(room.id) })
        AppRun.waitFor("the seat on the server") { synchronized(AppRun.server.state) { id in AppRun.server.state.games[sessionId]!!.seats.values } }
    }

    /** Follows the Lobby and opens a game table there, once the app has the game list; returns both once the server has them. */
    fun openTableInLobby(): Pair<ServerState.Room, UUID> {
        val state = AppRun.server.state
        AppRun.waitFor("the server's game list") { GameTypeManager.getLatestGameType("placeholder") != null }
        val lobby = state.rooms.values.first { it.name == "Lobby" }
        follow(lobby)
        val sessionId = UUID.randomUUID()
        openTable(lobby, sessionId)
        AppRun.waitFor("the table on the server") { synchronized(state) { sessionId in lobby.tables } }
        return lobby to sessionId
    }

    fun write(message: PoopSerializable) = synchronized(out) { out.write(message); out.flush() }

    override fun close() = socket.close()
}
