package unnamed

import plato.lib.common.POOPInput

/**
 * An id and its version, as Network.sendGroupRequestSessionUpdate fills it (uuid, version) and
 * UserProfilePair reads it. Both ids are written in place, then the 0 end marker.
 */
open class UuidVersion : PoopSerializable {
    lateinit var uuid: VersionId
    lateinit var version: VersionId

    override fun writeTo(out: PoopOutput) {
        out.writeObject(uuid)
        out.writeObject(version)
        out.writeInt(0)
    }

    open fun readFrom(input: POOPInput) {
        uuid = VersionId.parse(input)
        version = VersionId.parse(input)
        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
    }

    companion object {
        fun readFrom(input: POOPInput): UuidVersion {
            val result = UuidVersion()
            result.readFrom(input)
            return result
        }
    }
}
