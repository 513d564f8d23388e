/*
 * Group snapshot without an event type id: writes its fixed fields and a count-prefixed member
 * list, then an optional userProfile, then an end marker. Read parses in the same order and is
 * reached through the companion read.
 */
package unnamed

import plato.lib.common.POOPInput

open class GroupState : PoopSerializable {

    lateinit var psessionId: VersionId
    lateinit var game: IdTimestampMessage
    lateinit var settings: ByteArray
    lateinit var groupId: VersionId
    lateinit var groupProfile: NamedVersionPacket
    /**
     * Null means absent; it is only written when set, under tag 0x5.
     */
    var userProfile: UserProfile? = null
    var sequence: Long = -1
    var members: Array<UserProfile> = emptyArray()

    companion object {

        fun read(input: POOPInput) : GroupState {
            val state = GroupState()
            state.read(input)
            return state
        }
    }

    override fun writeTo(out: PoopOutput) {
        out.writeMessage(psessionId)
        out.writeMessage(game)
        out.writeBytes(settings)
        out.writeMessage(groupId)
        out.writeMessage(groupProfile)
        out.writeVarLong(sequence)
        out.writeVarLong(members.size.toLong())
        for (member in members) {
            out.writeMessage(member)
        }
        // Tag 0x5 shifted right by two is field 1, which read maps back to userProfile; the value
        // is written with a length prefix.
        userProfile?.let {
            out.writeVarLong(0x5)
            out.writeWithLength(it)
        }
        out.writeEnd(0)
    }

    internal open fun read(input: POOPInput) {
        psessionId = VersionId.parse(input)
        game = IdTimestampMessage.fromInput(input)
        settings = input.readByteArray()
        groupId = VersionId.parse(input)
        groupProfile = NamedVersionPacket.parse(input)
        sequence = input.readVarLong()
        val count = input.readVarLong()
        // A negative or oversized count fails with IllegalArgumentException before any member is
        // read.
        require(count in 0..Int.MAX_VALUE) { "Invalid member count: $count" }
        val memberList = ArrayList<UserProfile>()
        for (i in 0 until count.toInt()) {
            memberList.add(UserProfile.parse(input))
        }
        members = memberList.toTypedArray()
        loop@ while (true) {
            val tag = input.readVarLong().toInt()
            when (tag shr 2) {
                0 -> break@loop
                1 -> {
                    // Discards the length prefix written by writeWithLength, then parses the
                    // profile directly from the stream.
                    input.readVarLong()
                    userProfile = UserProfile.parse(input)
                }
                else -> input.skipField(tag)
            }
        }
    }
}
