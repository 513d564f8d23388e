/*
 * Serializes an array of provider ids as the constant 61, a count, each long, and a zero, followed
 * by the BaseMessage part.
 */
package unnamed

import plato.lib.common.POOPInput

open class ProviderList : BaseMessage() {
    companion object;

    lateinit var provider: LongArray

    override fun writeTo(out: PoopOutput) {
        out.writeLong(61L)
        out.writeLong(provider.size.toLong())
        for (id in provider) {
            out.writeLong(id)
        }
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        // A count of 0 yields an empty array and reads no ids.
        provider = LongArray(input.readLong().toInt()) {
            input.readLong()
        }
        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
        super.read(input)
    }
}
