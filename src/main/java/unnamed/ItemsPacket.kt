/*
 * Writes tag 4, a session id, raw state bytes and a count-prefixed list of items, then an end
 * marker and the superclass's fields. read parses the same order without a leading tag and skips
 * tagged extras until it reaches zero.
 */
package unnamed

import plato.lib.common.POOPInput

class ItemsPacket : PoolEvent() {
    lateinit var psessionId: VersionId
    lateinit var state: ByteArray
    var items: Array<UuidMessage> = emptyArray()

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(4)
        out.write(psessionId)
        out.writeBytes(state)
        // An empty list is written as count 0 and read back as an empty array.
        out.writeVarLong(items.size.toLong())
        for (value in items) {
            out.write(value)
        }
        out.writeVarInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        psessionId = VersionId.parse(input)
        state = input.readByteArray()
        items = (0 until input.readVarLong().toInt()).map { UuidMessage.parse(input) }.toTypedArray()
        var tag: Int
        while ((input.readVarLong().toInt()).also { tag = it } != 0) {
            input.skipField(tag)
        }
        super.read(input)
    }

    companion object
}
