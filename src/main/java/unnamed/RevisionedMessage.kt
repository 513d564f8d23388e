/*
 * Adds a required id and an optional revision, tagged as field 1, ahead of StringValueMessage's
 * data, and reads them back in the same order before the parent.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class RevisionedMessage : StringValueMessage() {

    var id: Long = -1
    /**
     * -1 means no revision: write omits the field, and read keeps -1 unless field 1 arrives.
     */
    var revision: Long = -1

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(0x9E)
        out.writeLong(id)
        // optional field 1, written only when set
        if (revision != -1L) {
            out.writeLong(1L shl 2)
            out.writeLong(revision)
        }
        // end of fields
        out.writeInt(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        // read first field
        id = input.readLong()

        var field = input.readLong().toInt()

        // Header 4 shifted right by 2 is field 1; headers below 4 end the loop.
        while (field shr 2 != 0) {
            when (field shr 2) {
                1 -> {
                    revision = input.readLong()
                }
                else -> {
                    // skip unknown field
                    input.skipField(field)
                }
            }
            field = input.readLong().toInt()
        }

        super.read(input)
    }

    companion object
}
