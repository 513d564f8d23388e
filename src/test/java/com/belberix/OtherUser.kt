package com.belberix

import com.belberix.game.type.GameTypeManager
import plato.lib.common.UUID
import standin.Requests
import standin.ServerState
import unnamed.ClientHelloPacket
import unnamed.EmptyMessage
import unnamed.GameSettingsPacket
import unnamed.HistoryRequest
import unnamed.IdTimestampMessage
import unnamed.MessageSendPacket
import unnamed.PoopOutput
import unnamed.PoopSerializable
import unnamed.TimestampedMessage2
import java.net.Socket
import kotlin.concurrent.thread

/** Another user of the stand-in server, connected the way the app connects: a hello, then requests. */
class OtherUser(val id: UUID = UUID.randomUUID()) : AutoCloseable {
    private val socket = Socket("127.0.0.1", AppRun.server.port)
    private val out = PoopOutput(socket.getOutputStream())
    private var timestamp = 0L

    init {
        thread(isDaemon = true) { runCatching { socket.getInputStream().readBytes() } }
        val none = Requests.versionId(UUID.randomUUID())
        write(ClientHelloPacket().apply {
            userId = Requests.versionId(id); gamesVersion = none; poolsVersion = none; friendsVersion = none
            enemiesVersion = none; suppressNotificationsVersion = none; environmentVersion = none
            languageCode = "en"; agent = "test"; buildVersion = "test"
            clientTime = 26; serverTime = 1; sequence = 7 // the app's constant, its auth token and device id
        })
        AppRun.waitFor("the other user to connect") { AppRun.server.state.online.containsKey(id) }
    }

    fun send(request: TimestampedMessage2) = write(request.apply { timestamp = this@OtherUser.timestamp++ })

    /** A chat text to the app's user (MessageSendPacket, as Network.sendDeliveryReceipt builds it). */
    fun sendText(text: String) = send(MessageSendPacket().apply {
        destination = EmptyMessage().apply { id = Requests.versionId(App.me.id) }
        sendTime = System.currentTimeMillis()
        message = text
    })

    /** Follows a room (HistoryRequest, as Network.sendUuidTimestamps builds it). */
    fun follow(room: ServerState.Room) = send(HistoryRequest().apply {
        conversationId = Requests.versionId(room.id)
        from = 0L
        to = 0L
    })

    /** Opens a game table in a room (GameSettingsPacket, as Network.sendSessionCreate builds it). */
    fun openTable(room: ServerState.Room, sessionId: UUID) = send(GameSettingsPacket().apply {
        publicGroupId = Requests.versionId(room.id)
        psessionId = Requests.versionId(sessionId)
        groupId = Requests.versionId(UUID.randomUUID())
        game = IdTimestampMessage().apply {
            id = "placeholder"
            timestamp = GameTypeManager.getLatestGameType("placeholder")!!.protocolVersion.toLong()
        }
        settings = "{}".toByteArray()
    })

    /** Follows the Lobby and opens a game table there; returns both once the server has them. */
    fun openTableInLobby(): Pair<ServerState.Room, UUID> {
        val state = AppRun.server.state
        val lobby = state.rooms.values.first { it.name == "Lobby" }
        follow(lobby)
        AppRun.waitFor("the other user following the room") { synchronized(state) { id in lobby.members } }
        val sessionId = UUID.randomUUID()
        openTable(lobby, sessionId)
        AppRun.waitFor("the table on the server") { synchronized(state) { sessionId in lobby.tables } }
        return lobby to sessionId
    }

    private fun write(message: PoopSerializable) = synchronized(out) { out.write(message); out.flush() }

    override fun close() = socket.close()
}
