/*
 * Serializes a list of byte chunks as a varint count, then each chunk, then a zero terminator.
 * readFrom reverses this and then skips any tagged fields until it reads a zero tag. The chunks
 * carry no tags of their own, so the count must match the number of chunks for the reader to stay
 * aligned.
 */
package unnamed

import java.io.IOException

import plato.lib.common.POOPInput

open class ApplyEffects : PoopSerializable {

    var chunks: Array<ByteArray> = arrayOf()

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarint(chunks.size.toLong())
        for (x in chunks) {
            out.writeBytes(x)
        }
        out.writeInt(0)
    }


    @Throws(IOException::class)
    open fun readFrom(input: POOPInput) {
        val chunksLength = input.readVarint()
        // A negative count, or one beyond Int range, is rejected before anything is allocated. A
        // count of 0 yields an empty array.
        if (chunksLength < 0 || chunksLength > Int.MAX_VALUE) {
            throw IOException("invalid length")
        }
        val chunksList = ArrayList<ByteArray>()
        for (i in 0 until chunksLength.toInt()) {
            chunksList.add(input.readByteArray())
        }

        chunks = chunksList.toTypedArray()
        var tag = input.readVarint()
        while (true) {
            // The whole tag is compared with zero here, not tag shr 2, so only an exact 0 ends the
            // loop.
            when (tag.toInt()) {
                0 -> return
                else -> {
                    input.skipField(tag.toInt())
                    tag = input.readVarint()
                }
            }
        }
    }

    companion object {

        @Throws(IOException::class)
        fun parse(input: POOPInput): ApplyEffects {
            val result = ApplyEffects()
            result.readFrom(input)
            return result
        }
    }
}
