/*
 * A BaseMessage carrying a VersionId, an EntryListPacket and an optional title. writeTo emits type
 * code 15, the two required messages, the optional tagged title, a zero terminator and then the
 * base class fields. read consumes the same sequence except the type code, which it does not read
 * back.
 */
package unnamed

import java.io.IOException

import plato.lib.common.POOPInput

open class CatalogPack: BaseMessage() {
    lateinit var version: VersionId
    lateinit var items: EntryListPacket
    var title: String? = null

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarint(15)
        out.writeMessage(version)
        out.writeMessage(items)
        if (title != null) {
            out.writeVarint(6)
            out.writeString(title!!)
        }
        out.writeInt(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        version = VersionId.parse(input)
        // A ClassCastException from parsing the item list is rethrown as IOException, the
        // exception type this method declares.
        try {
            items = EntryListPacket.parse(input)
        } catch (e: ClassCastException) {
            throw IOException("unexpected type")
        }

        while (true) {
            val tag = input.readVarint().toInt()
            when (tag shr 2) {
                // The loop uses break rather than return, so super.read still runs after the
                // terminator.
                0 -> break
                1 -> title = input.readString()
                else -> input.skipField(tag)
            }
        }
        super.read(input)
    }
}
