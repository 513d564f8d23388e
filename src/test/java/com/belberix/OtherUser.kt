package com.belberix

import plato.lib.common.UUID
import standin.Requests
import unnamed.ClientHelloPacket
import unnamed.EmptyMessage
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

    private fun write(message: PoopSerializable) = synchronized(out) { out.write(message); out.flush() }

    override fun close() = socket.close()
}
