/*
 * Serializes a game-definition update. The fields are a message, a version, a revision string, a
 * counted list of byte arrays, a title and a UI blob, always in this order, followed by a zero
 * tag. read mirrors write field for field and then skips unknown tagged fields until it reaches
 * zero.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

class GameDefinitionUpdate : PoopSerializable
{
    lateinit var game: IdTimestampMessage;
    var version: Long = -1
    lateinit var revision: String;
    var extraData: Array<ByteArray> = arrayOf();
    lateinit var titleTLTL: String;
    lateinit var uiData: ByteArray;

    @Throws(IOException::class)
    override fun write(out: PoopOutput) {
        out.writeMessage(this.game)
        out.writeUInt64(this.version)
        out.writeString(this.revision)
        // The list is written as its length followed by each array, which is the layout read
        // expects when it rebuilds extraData.
        out.writeUInt64(this.extraData.size.toLong())
        run {
            var i = 0
            while (i < this.extraData.size) {
                out.writeBytes(this.extraData[i])

                ++i
            }
        }
        out.writeString(this.titleTLTL)
        out.writeBytes(this.uiData)
        out.writeTag(0)
    }

    @Throws(IOException::class)
    fun read(input: POOPInput) {
        this.game = IdTimestampMessage.fromInput(input)
        this.version = input.readUInt64()
        this.revision = input.readString()
        val extraDataCount = input.readUInt64()
        // The count arrives as a Long. Any value outside 0..Int.MAX_VALUE is rejected, because
        // toInt would otherwise wrap it. For example, 2147483648 would become a negative loop
        // bound.
        if (extraDataCount < 0L || extraDataCount > Int.MAX_VALUE.toLong()) {
            throw IOException("Invalid extraData count: $extraDataCount")
        }
        val extraDataList = ArrayList<ByteArray>()
        for (i in 0 until extraDataCount.toInt()) {
            extraDataList.add(input.readByteArray())
        }
        // The array is replaced as a whole, so on success the old extraData is dropped even when
        // the new count is 0.
        this.extraData = extraDataList.toTypedArray()
        this.titleTLTL = input.readString()
        this.uiData = input.readByteArray()
        var tag = input.readUInt64().toInt()

        while (tag !== 0) {
            input.skipField(tag)
            tag = input.readUInt64().toInt()
        }
    }

    companion object READER {
        @Throws(IOException::class)
        fun read(input: POOPInput): GameDefinitionUpdate {
            val nh = GameDefinitionUpdate()
            nh.read(input)
            return nh
        }
    }
}
