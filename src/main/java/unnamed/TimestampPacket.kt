/*
 * Writes the long 156, the timestamp and an int 0, then the parent's fields; read takes the
 * timestamp, skips extra fields until a zero, then reads the parent.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

class TimestampPacket : StringValueMessage() {
    /**
     * Stays -1 until it is set or read.
     */
    var timestamp: Long = -1L

    @Throws(IOException::class)
    override fun writeTo(ps: PoopOutput) {
        ps.writeLong(156L)

        ps.writeLong(timestamp)
        ps.writeInt(0)
        super.writeTo(ps)
    }

    @Throws(IOException::class)
    override fun read(pi: POOPInput) {
        timestamp = pi.readLong()
        // Skip any unknown fields until the end marker
        var `val` = pi.readLong().toInt()
        while (`val` != 0) {
            pi.skipField(`val`)
            `val` = pi.readLong().toInt()
        }
        super.read(pi)
    }

}
