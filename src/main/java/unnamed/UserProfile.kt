/*
 * Encodes a profile as its version, a required platoId and optional tagged fields closed by a
 * zero. read picks the field by the tag shifted right by two: 6 gives 1 (displayName), 10 gives 2
 * (nickname), 13 gives 3 (effects) and 17 gives 4 (profileId).
 */
package unnamed

import plato.lib.common.POOPInput

class UserProfile : PoopSerializable  {
    /**
     * Set only by read inside this class, and writeTo throws if called before it is set.
     */
    lateinit var version: VersionId
        private set
    lateinit var platoId: String
    var displayName: String? = null
        private set
    var nickname: String? = null
    var effects: EntryList? = null
        private set
    var profileId: VersionId? = null
        private set

    override fun writeTo(out: PoopOutput) {
        out.write(version)
        out.write(platoId)
        if (displayName != null) {
            out.writeTag(6)
            out.write(displayName as String)
        }
        if (nickname != null) {
            out.writeTag(10)
            out.write(nickname as String)
        }
        if (effects != null) {
            out.writeTag(13)
            // These two fields carry a length, which read consumes with readLong and ignores
            // before parsing.
            out.writeWithLength(effects as EntryList)
        }
        if (profileId != null) {
            out.writeTag(17)
            out.writeWithLength(profileId as VersionId)
        }
        // Tag 0, like any tag below 4, shifts to 0 and ends read's loop.
        out.write(0)
    }

    companion object {
        fun parse(input: POOPInput): UserProfile {
            val io = UserProfile()
            io.read(input)
            return io
        }
    }

    fun read(input: POOPInput) {
        this.version = VersionId.parse(input)
        this.platoId = input.readString()
            while (true) {
                val i = input.readLong().toInt()
                when (i shr 2) {
                    0 -> return
                    2 -> {
                        this.nickname = input.readString()
                    }
                    1 -> {
                        this.displayName = input.readString()
                    }
                    3 -> {
                        input.readLong()
                        this.effects = EntryList.read(input)
                    }
                    4 -> {
                        input.readLong()
                        this.profileId = VersionId.parse(input)
                    }
                    else -> input.skip(i)
                }
            }
        }
    }
