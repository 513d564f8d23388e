/*
 * Request that writes its timestamp, default -1, and an int zero ahead of superclass fields.
 */
package unnamed

import java.io.IOException

abstract class SequencedRequest : AbstractPoopMessage() {

    var timestamp: Long = -1

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(timestamp)
        out.writeInt(0)
        super.writeTo(out)
    }

    companion object
}
