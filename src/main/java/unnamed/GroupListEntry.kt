/*
 * Holds one group listing and moves it to and from the wire. The fixed fields come first in a set
 * order, then optional fields, each written only when present and prefixed by a tag. The reader
 * shifts each tag right by two to pick the field, and it stops at a zero. A field left unset keeps
 * its default: -1 for timestamp, null for membership and acl.
 */
package unnamed

import plato.lib.common.POOPInput

open class GroupListEntry : PoopSerializable {
    lateinit var publicGroupId: VersionId
    lateinit var name: String
    lateinit var description: String
    lateinit var profilePictureToken: String
    var tags: Array<String>  = emptyArray()
    var hidden: Boolean = false
    var members: Array<StoredBlobMessage>  = emptyArray()
    /**
     * version is always written and read as a required field, unlike timestamp, which shares the
     * -1 default but is optional.
     */
    var version: Long = -1
    /** Optional field 1 */
    var timestamp: Long = -1
    /** Optional field 2 */
    var membership: Membership? = null
    /** Optional field 3 */
    var acl: GroupAcl? = null


    override fun writeTo(out: PoopOutput) {
        out.write(publicGroupId)

        out.write(name)

        out.write(description)

        out.write(profilePictureToken)

        out.writeLong(tags.size.toLong())

        for (i in tags.indices) {
            out.write(tags[i])

        }

        out.write(hidden)

        out.writeLong(members.size.toLong())

        for (i in members.indices) {
            out.write(members[i])

        }

        out.writeLong(version)

        // -1 means absent, so a timestamp of exactly -1 is never written and reads back as -1.
        if (timestamp != -1.toLong()) {
            out.writeLong(0x4)
            out.writeLong(timestamp)

        }

        // writeWithLength is used for the nested objects, and the reader reads a length value
        // before parsing each body.
        membership?.let {
            out.writeLong(0x9)
            out.writeWithLength(it)

        }

        acl?.let {
            out.writeLong(0xd)
            out.writeWithLength(it)

        }

        out.write(0)
    }

    fun readFrom(input: POOPInput) {
        this.publicGroupId = VersionId.parse(input)

        this.name = input.f()

        this.description = input.f()

        this.profilePictureToken = input.f()

        val tags__count = input.h()
        require(tags__count >= 0) { "Negative tags count: $tags__count" }
        val tags__list = ArrayList<String>()
        for (n in 0 until tags__count) {
            tags__list.add(input.f())
        }
        this.tags = tags__list.toTypedArray()

        this.hidden = input.c() == 1.toByte()

        val members__count = input.h()
        require(members__count >= 0) { "Negative members count: $members__count" }
        val members__list = ArrayList<StoredBlobMessage>()
        for (n in 0 until members__count) {
            members__list.add(StoredBlobMessage.parseFrom(input))
        }
        this.members = members__list.toTypedArray()

        // The version is read before the optional tag loop, which matches its place in writeTo.
        this.version = input.h()


        // Tags are handled until a zero is found; the zero written at the end of writeTo ends the
        // loop.
        var idx = input.h().toInt()
        while (true) {
            // For example, tag 0x9 shifted right by 2 gives 2, the membership branch, and tag 0xd
            // gives 3, the acl branch. Tag 0x4 gives 1, which is the timestamp branch.
            val fieldIndex = idx shr 2
            when (fieldIndex) {
                0 -> break
                1 -> {
                    this.timestamp = input.h()

                }
                2 -> {
                    val membership__length = input.h()
                    this.membership = Membership.read(input)

                }
                3 -> {
                    val acl__length = input.h()
                    this.acl = GroupAcl.read(input)

                }
                else -> {
                    // An unrecognized index is passed to input.a unshifted, as it was read.
                    input.a(idx)
                }
            }
            idx = input.h().toInt()
        }
    }

    companion object {
        fun parse(input: POOPInput): GroupListEntry {
            val packet = GroupListEntry()
            packet.readFrom(input)
            return packet
        }
    }
}
