package plato.lib.common

import java.io.EOFException
import java.io.IOException
import java.io.InputStream

/**
 * Reads the wire format that the message classes write through PoopOutput: every number is an
 * unsigned LEB128 varint of its 64 bits, strings and byte arrays are a varint length and then the
 * bytes, and an optional field's tag is its number shl 2 with low bits 1 when a length-prefixed
 * object follows, 2 when a string or bytes follow.
 */
open class POOPInput(private val stream: InputStream) {

    /** Receives warnings of the reader and of PoopOutput. */
    fun interface Logger {
        fun log(message: String)
    }

    /** A type id that no message class is known for. */
    class UnknownEventException(val type: Int) : IOException("Unknown event type $type")

    private var logger: Logger? = null
    private var counting = false
    private var count = 0L

    fun setLogger(logger: Logger?) {
        this.logger = logger
    }

    fun startByteCount() {
        count = 0
        counting = true
    }

    /** Stops counting and returns the bytes read since startByteCount. */
    fun stopByteCount(): Long {
        counting = false
        return count
    }

    private fun readRawByte(): Int {
        val b = stream.read()
        if (b < 0) throw EOFException()
        if (counting) count++
        return b
    }

    fun readVarLong(): Long {
        var result = 0L
        var shift = 0
        while (shift < 64) {
            val b = readRawByte()
            result = result or ((b and 0x7F).toLong() shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
        }
        throw IOException("Malformed varint")
    }

    fun readLong(): Long = readVarLong()
    fun readVarint(): Long = readVarLong()
    fun readUInt64(): Long = readVarLong()
    fun readSignedLong(): Long = readVarLong()
    fun readRawLong(): Long = readVarLong()
    fun h(): Long = readVarLong()
    fun g(): Long = readVarLong()

    fun readInt(): Int = readVarLong().toInt()
    fun readTag(): Int = readVarLong().toInt()
    fun readByte(): Byte = readVarLong().toByte()
    fun c(): Byte = readByte()
    fun readBoolean(): Boolean = readVarLong() != 0L

    fun readByteArray(): ByteArray {
        val length = readVarLong()
        if (length < 0 || length > Int.MAX_VALUE) throw IOException("Bad length $length")
        val bytes = ByteArray(length.toInt())
        var done = 0
        while (done < bytes.size) {
            val n = stream.read(bytes, done, bytes.size - done)
            if (n < 0) throw EOFException()
            done += n
        }
        if (counting) count += bytes.size
        return bytes
    }

    fun readBytes(): ByteArray = readByteArray()
    fun d(): ByteArray = readByteArray()

    fun readString(): String = String(readByteArray(), Charsets.UTF_8)
    fun f(): String = readString()

    /**
     * Skips the value of an unknown optional field: a varint when the tag's low two bits are 0,
     * else a length-prefixed value (1 an object, 2 a string or bytes).
     */
    fun skipField(tag: Int) {
        if (tag and 3 != 0) readByteArray() else readVarLong()
        logger?.log("Skipped unknown field ${tag shr 2}")
    }

    fun skipField(tag: Long) = skipField(tag.toInt())
    fun a(tag: Int) = skipField(tag)
    fun skip(tag: Int) = skipField(tag)
    fun handleUnknownTag(tag: Int) = skipField(tag)
}
