/*
 * Base message carrying a public group id, sequence and version, written and read in the same
 * order. read accepts no tagged extras: it skips every nonzero key until the zero terminator. The
 * parent's fields follow in both directions.
 */
package unnamed

import plato.lib.common.POOPInput

abstract class PublicGroupMessage: PoolEvent() {

    lateinit var publicGroupId: VersionId
    var sequence: Long = -1L
    var version: Long = -1L

    override fun writeTo(out: PoopOutput) {
        out.writeMessage(publicGroupId)
        out.writeLong(sequence)
        out.writeLong(version)

        out.writeInt(0)

        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        publicGroupId = VersionId.parse(input)
        sequence = input.readLong()
        version = input.readLong()

        var fb = input.readLong()

        readerloop@ while (true) {
            when ((fb.toInt() shr 0)) {
                0 -> break@readerloop
            }

            input.skipField(fb.toInt())
            fb = input.readLong()
        }

        super.read(input)
    }

}
