/*
 * Holds a session id, game, raw settings bytes, expiry and player profiles, written and read in
 * that fixed order, with the players preceded by their count and the record closed by a zero tag.
 */
package unnamed

import plato.lib.common.POOPInput

open class SessionSetup : PoopSerializable {
    lateinit var psessionId: VersionId
    lateinit var game: IdTimestampMessage
    lateinit var settings: ByteArray
    /**
     * Defaults to -1 until assigned or read.
     */
    var expiry: Long = -1
    var players: Array<UserProfileMessage> = emptyArray()

    /**
     * psessionId, game and settings are lateinit, so writing before they are assigned throws
     * UninitializedPropertyAccessException.
     */
    override fun writeTo(out: PoopOutput) {
        out.writeObject(this.psessionId)
        out.writeObject(this.game)
        out.writeByteArray(this.settings)
        out.writeLong(this.expiry)
        out.writeLong(this.players.size.toLong())

        for(i in this.players.indices) {
            out.writeObject(this.players[i])
        }
        out.writeInt(0)
    }

    open fun readFrom(input: POOPInput) {
        this.psessionId = VersionId.parse(input)
        this.game = IdTimestampMessage.fromInput(input)
        this.settings = input.readByteArray()
        this.expiry = input.readLong()
        var value = input.readLong().toInt()

        // value here is the player count; it is reused below for tags.
        this.players = Array<UserProfileMessage>(value, { _ -> UserProfileMessage.readFrom(input) })

        // skip unknown fields up to the terminating zero tag
        var next = input.readLong()
        while(true) {
            value = next.toInt()
            if(value != 0) {
                input.skipField(value)
                next = input.readLong()
                continue
            }

            return
        }
    }

    companion object {
        fun read(input: POOPInput): SessionSetup {
            val result = SessionSetup()
            result.readFrom(input)
            return result
        }
    }
}
