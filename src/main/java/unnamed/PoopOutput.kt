package unnamed

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import plato.lib.common.POOPInput

/**
 * Writes the wire format that POOPInput reads: every number is an unsigned LEB128 varint of its
 * 64 bits, strings and byte arrays are a varint length and then the bytes, and a length-prefixed
 * object is the varint size of its bytes and then the bytes.
 */
open class PoopOutput(private val stream: OutputStream) {

    private var logger: POOPInput.Logger? = null

    fun setLogger(logger: POOPInput.Logger?) {
        this.logger = logger
    }

    fun writeVarLong(value: Long) {
        var v = value
        while (v and 0x7FL.inv() != 0L) {
            stream.write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
        stream.write(v.toInt())
    }

    fun writeLong(value: Long) = writeVarLong(value)
    fun writeVarint(value: Long) = writeVarLong(value)
    fun writeVarInt(value: Int) = writeVarLong(value.toLong())
    fun writeUInt64(value: Long) = writeVarLong(value)
    fun writeSignedLong(value: Long) = writeVarLong(value)
    fun writeRawLong(value: Long) = writeVarLong(value)
    fun writeTag(tag: Int) = writeVarLong(tag.toLong())
    fun writeTag(tag: Long) = writeVarLong(tag)
    fun writeInt(value: Int) = writeVarLong(value.toLong())
    fun writeByte(value: Int) = writeVarLong(value.toLong())
    fun writeByte(value: Byte) = writeVarLong(value.toLong())
    fun writeBoolean(value: Boolean) = writeVarLong(if (value) 1 else 0)

    /** Ends a section: the 0 tag. */
    fun writeEnd(zero: Int = 0) = writeVarLong(zero.toLong())

    fun writeBytes(bytes: ByteArray) {
        writeVarLong(bytes.size.toLong())
        stream.write(bytes)
    }

    fun writeByteArray(bytes: ByteArray) = writeBytes(bytes)

    fun writeString(value: String) = writeBytes(value.toByteArray(Charsets.UTF_8))

    /** Writes the object's own sections in place. */
    fun writeObject(value: PoopSerializable?) {
        value?.writeTo(this)
    }

    fun writeMessage(value: PoopSerializable?) = writeObject(value)

    /** Writes the object's size and then its bytes. */
    fun writeWithLength(value: PoopSerializable) {
        val buffer = ByteArrayOutputStream()
        value.writeTo(PoopOutput(buffer))
        writeBytes(buffer.toByteArray())
    }

    fun writeSizedObject(value: PoopSerializable) = writeWithLength(value)
    fun writeLengthPrefixed(value: PoopSerializable) = writeWithLength(value)
    fun writeNestedMessage(value: PoopSerializable) = writeWithLength(value)

    @Throws(IOException::class)
    fun write(value: PoopSerializable?) = writeObject(value)
    fun write(value: String) = writeString(value)
    fun write(value: Boolean) = writeBoolean(value)
    fun write(value: Int) = writeInt(value)
    fun write(value: Long) = writeVarLong(value)
    fun write(value: ByteArray) = writeBytes(value)

    fun a(value: Int) = writeInt(value)
    fun a(value: Long) = writeVarLong(value)
    fun a(value: String) = writeString(value)
    fun a(value: PoopSerializable?) = writeObject(value)
    fun b(value: PoopSerializable) = writeWithLength(value)
    fun c(value: Long) = writeVarLong(value)
    fun c(value: Int) = writeInt(value)

    @Throws(IOException::class)
    fun flush() = stream.flush()
}
