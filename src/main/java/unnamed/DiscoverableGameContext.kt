/*
 * Holds a SessionSetup and an Addressed context. write emits the two messages and then a zero tag.
 * read takes them in the same order and then skips tagged fields until it reaches that zero tag.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

class DiscoverableGameContext : PoopSerializable
{
    lateinit var discoverableGame: SessionSetup;
    lateinit var context: Addressed;

    @Throws(IOException::class)
    override fun write(out: PoopOutput) {
        out.writeMessage(this.discoverableGame)
        out.writeMessage(this.context)
        out.writeTag(0)
    }

    @Throws(IOException::class)
    fun read(input: POOPInput) {
        this.discoverableGame = SessionSetup.read(input)
        this.context = Addressed.parse(input)
        var tag = input.readUInt64().toInt()

        // Unknown trailing fields are skipped rather than rejected, so input that carries extra
        // fields still parses.
        while (tag !== 0) {
            input.skipField(tag)
            tag = input.readUInt64().toInt()
        }
    }

    companion object READER {
        @Throws(IOException::class)
        fun read(input: POOPInput): DiscoverableGameContext {
            val ng = DiscoverableGameContext()
            ng.read(input)
            return ng
        }
    }
}
