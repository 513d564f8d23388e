/*
 * Base for game events whose only common field is a time stamp. readEvent reads a type key, builds
 * the matching subclass and has it read its fields, throwing UnknownEventException for any other
 * key.
 */
package unnamed

import plato.lib.common.POOPInput

abstract class GameEvent: PoopSerializable {

    var time: Long = -1

    override fun write(out: PoopOutput) {
        out.writeLong(time)
        out.writeInt(0)
    }

    open fun read(input: POOPInput) {
        time = input.readLong()
        // Skips tagged fields until a zero key.
        while (true) {
            val key = input.readLong().toInt()
            if (key == 0) break
            input.skipField(key)
        }
    }

    companion object {

        fun readEvent(input: POOPInput): GameEvent {
            val key = input.readLong().toInt()
            val result: GameEvent = when (key) {
                0x0 -> EmptyStatePacket()
                0x2 -> PingMessage2()
                0x3 -> EmptyListMessage()
                else -> throw POOPInput.UnknownEventException(key)
            }
            result.read(input)
            return result
        }

    }
}
