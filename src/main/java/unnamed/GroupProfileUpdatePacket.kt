/*
 * Pairs a VersionId with a NamedVersionPacket profile as a PoolEvent. writeTo emits tag 0x29, both
 * objects, a zero end marker and the PoolEvent fields, and read parses them in the same order,
 * skipping extra tagged fields.
 */
package unnamed

import plato.lib.common.POOPInput

class GroupProfileUpdatePacket: PoolEvent() {

    lateinit var id: VersionId

    lateinit var profile: NamedVersionPacket

    override fun writeTo(out: PoopOutput) {
        out.writeLong(0x29)
        out.writeObject(id)
        out.writeObject(profile)
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        id = VersionId.parse(input)
        profile = NamedVersionPacket.parse(input)
        do {
            val key = input.readLong().toInt()
            if (key == 0) break
            input.skipField(key)
        } while (true)
        super.read(input)
    }

    companion object {
    }
}
