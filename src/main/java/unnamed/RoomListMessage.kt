/*
 * Room list event that holds profile pairs and an optional id list. writeTo writes a count and the
 * entries, then the list under tag 5 if it is present. read checks the count, then loops over
 * tagged fields until a zero tag hands control to the parent.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class RoomListMessage : PoolEvent() {

    var uuidList: IdList? = null

    var entries = arrayOf<UserProfilePair>()

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(83)
        out.writeLong(entries.size.toLong())
        for (o in entries) {
            out.writeObject(o)
        }
        if (uuidList != null) {
            out.writeLong(5)
            out.writeLengthPrefixed(uuidList as IdList)
        }
        out.writeInt(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        val entryCount = input.readLong()
        // A count that is negative or too large for toInt fails with IOException before any entry
        // is read.
        if (entryCount < 0 || entryCount > Int.MAX_VALUE) {
            throw IOException("Invalid entry count: $entryCount")
        }

        val parsedEntries = ArrayList<UserProfilePair>()
        for (i in 0 until entryCount.toInt()) {
            parsedEntries.add(UserProfilePair.readFrom(input))
        }
        entries = parsedEntries.toTypedArray()

        // Optional tagged fields until a zero tag
        while (true) {
            val t = input.readLong().toInt()

            when (t shr 2) {
                0 -> {
                    super.read(input)
                    return
                }

                // Tag 5 shifts down to 1; the long read first is the length prefix that
                // writeLengthPrefixed emits.
                1 -> {
                    input.readLong()
                    uuidList = IdList.read(input)
                }

                else -> input.skipField(t)
            }
        }
    }

    companion object
}
