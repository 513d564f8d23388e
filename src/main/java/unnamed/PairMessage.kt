/*
 * Wire message made of two longs that stay -1 until set. writeTo ends with a zero tag, and read
 * skips any tagged fields after the pair up to that zero.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class PairMessage : PoopSerializable {

    var primary: Long = -1

    var secondary: Long = -1

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(primary)
        out.writeLong(secondary)

        out.writeInt(0)
    }

    @Throws(IOException::class)
    open fun read(input: POOPInput) {
        primary = input.readLong()
        secondary = input.readLong()

        // Skip any further fields until a zero tag
        var t = input.readLong().toInt()
        while (t != 0) {
            input.skipField(t)
            t = input.readLong().toInt()
        }
    }

    companion object {

        @Throws(IOException::class)
        fun parse(input: POOPInput): PairMessage {
            val message = PairMessage()
            message.read(input)
            return message
        }
    }
}
