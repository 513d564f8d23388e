/*
 * Writes the constant 49, version, enabled, the addressees list with its count, the optional
 * single addressee under tag 5, a zero, then the BaseMessage part; read parses the same fields in
 * order and hands the rest to the superclass.
 */
package unnamed

import plato.lib.common.POOPInput

open class VersionedMessage : BaseMessage() {
    companion object;

    lateinit var version: VersionId
    var enabled: Boolean = false
    var addressee: BasePoopEvent? = null
    var addressees: Array<BasePoopEvent> = emptyArray()

    override fun writeTo(out: PoopOutput) {
        out.writeLong(49L)
        out.writeObject(version)
        out.writeBoolean(enabled)
        out.writeLong(addressees.size.toLong())
        for (addresee in addressees) {
            out.writeObject(addresee)
        }
        if (null != addressee) {
            out.writeLong(5L)
            out.writeLengthPrefixed(addressee as BasePoopEvent)
        }
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        version = VersionId.parse(input)
        // Only a byte of exactly 1 reads as true; any other value gives false.
        enabled = 1 == input.readByte().toInt()
        addressees = Array(input.readLong().toInt()) {
            BasePoopEvent.parse(input)
        }
        while (true) {
            val tag = input.readLong().toInt()
            when (tag shr 2) {
                // Tag 5 shifted right by 2 is 1; a long is dropped before the event is parsed.
                1 -> {
                    input.readLong()
                    addressee = BasePoopEvent.parse(input)
                }
                0 -> break
                else -> input.skipField(tag)
            }
        }
        super.read(input)
    }
}
