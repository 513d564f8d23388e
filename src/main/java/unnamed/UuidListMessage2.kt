package unnamed

import java.io.IOException

/**
 * A request carrying an optional UUID list
 */
open class UuidListMessage2 : PoopRequestBase() {
    /**
     * The UUIDs to send; written as field 5 when present
     */
    var uuids: IdList? = null

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(94L)
        uuids?.let {
            out.writeLong(5L)
            out.writeWithLength(it)
        }
        out.writeInt(0)
        super.writeTo(out)
    }

    companion object
}
