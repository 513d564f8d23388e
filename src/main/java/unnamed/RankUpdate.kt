/*
 * A BaseMessage that carries optional rankFrom and rankTo values, where -1 means absent. writeTo
 * emits only the fields that are set. read fills whichever fields appear and skips unknown ones.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

class RankUpdate : BaseMessage()
{
    var rankFrom: Long = -1
    var rankTo: Long = -1

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeUInt64(68L)
        if (this.rankFrom != -1L) {
            // Tag 4 shifted right by 2 is 1, and 8 shifted right by 2 is 2, which match the cases
            // in read. For example, with rankFrom = 5 and rankTo = -1, only 4 and 5 are written,
            // and read leaves rankTo at -1.
            out.writeUInt64(4L)
            out.writeUInt64(this.rankFrom)
        }
        if (this.rankTo != -1L) {
            out.writeUInt64(8L)
            out.writeUInt64(this.rankTo)
        }
        out.writeTag(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        // the optional fields end at a tag whose field number is 0
        loop@ while (true) {
            val tag = input.readUInt64().toInt()
            when (tag shr 2) {
                0 -> break@loop
                1 -> {
                    this.rankFrom = input.readUInt64()
                }
                2 -> {
                    this.rankTo = input.readUInt64()
                }
                else -> input.skipField(tag)
            }
        }
        super.read(input)
    }

    companion object Factory
}
