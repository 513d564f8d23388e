/*
 * Serializes a version, a boolean flag, a counted list of VersionIds and an optional extra id as a
 * PoolEvent. writeTo and read handle these fields in the same order before delegating to
 * PoolEvent.
 */
package unnamed

import plato.lib.common.POOPInput

abstract class VersionedIdListUpdate: PoolEvent() {

    lateinit var version: VersionId

    var flag: Boolean = false

    var ids: Array<VersionId> = arrayOf()

    var extraId: VersionId? = null

    override fun writeTo(out: PoopOutput) {
        out.writeObject(version)
        out.writeBoolean(flag)
        out.writeLong(ids.size.toLong())
        for (arrayValue in ids) {
            out.writeObject(arrayValue)
        }
        // Optional field, written only when set, with tag 0x5 and a sized object.
        extraId?.let {
            out.writeLong(0x5L)
            out.writeSizedObject(it)
        }
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        version = VersionId.parse(input)
        // Only a byte equal to 1 reads as true.
        flag = input.readByte().toInt() == 0x1
        val count = input.readLong()
        // Rejects negative counts and counts beyond Int.MAX_VALUE.
        require(count in 0..Int.MAX_VALUE.toLong()) { "Invalid array size: $count" }
        val readIds = ArrayList<VersionId>()
        for (i in 0 until count) {
            readIds.add(VersionId.parse(input))
        }
        ids = readIds.toTypedArray()
        do {
            val tag = input.readLong().toInt()
            // Tag 0x5 shifted right by two gives 1, the extra id, and one long is read and
            // discarded before it; any tag below 4 ends the loop, and other tags are skipped.
            when (tag shr 0x2) {
                0x1 -> {
                    input.readLong()
                    extraId = VersionId.parse(input)
                }
                0x0 -> break
                else -> {
                    input.skipField(tag)
                }
            }
        } while (true)
        super.read(input)
    }

    companion object {
    }
}
