/*
 * Encodes an id, then optional timestamp and blob fields, then a zero end tag. Each optional
 * field's tag is its field number shifted left two bits. readFrom reverses this by switching on
 * tag shr 2 and skipping unknown fields. parseFrom reads into a fresh instance, because readFrom
 * does not reset fields that are absent.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class StoredBlobMessage : PoopSerializable {
    lateinit var id: String
    var timestamp: Long = -1
    var blob: ByteArray? = null

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeString(id)

        // -1 means no timestamp, so nothing is written. The tag is 1 shl 2 or 0, which is 4, and
        // readFrom maps 4 shr 2 back to 1.
        if (this.timestamp != -1L) {
            out.writeVarint((1 shl 2 or 0).toLong())
            out.writeVarint(this.timestamp)
        }
        this.blob?.let {
            // The tag is 2 shl 2 or 3, which is 11, and 11 shr 2 is 2.
            out.writeVarint((2 shl 2 or 3).toLong())
            out.writeBytes(it)
        }

        out.writeTag(0)
    }

    @Throws(IOException::class)
    open fun readFrom(input: POOPInput) {
        this.id = input.readString()

        loop@ while (true) {
            val tag = input.readVarint().toInt()
            when (tag shr 2) {
                0 -> break@loop
                1 -> this.timestamp = input.readVarint()
                2 -> this.blob = input.readBytes()
                else -> input.skipField(tag)
            }
        }
    }

    companion object {
        @Throws(IOException::class)
        fun parseFrom(input: POOPInput): StoredBlobMessage {
            return StoredBlobMessage().apply { readFrom(input) }
        }
    }
}
