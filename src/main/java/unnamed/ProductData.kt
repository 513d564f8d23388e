/*
 * A BaseMessage carrying an opaque byte array. writeTo emits type code 65, the bytes, a zero
 * terminator and then the base fields. read takes the bytes, skips any tags up to a zero one and
 * hands over to the base class.
 */
package unnamed

import java.io.IOException

import plato.lib.common.POOPInput

open class ProductData : BaseMessage() {
    lateinit var product: ByteArray

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarint(65)
        out.writeBytes(product)
        out.writeInt(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        product = input.readByteArray()
        var tag = input.readVarint()
        while (true) {
            when (tag.toInt()) {
                0 -> break
                else -> input.skipField(tag.toInt())
            }
            tag = input.readVarint()
        }
        super.read(input)
    }
}
