/*
 * User state record: a timestamp, user id and revision in fixed order, then tags, profile and
 * lastSeenTime as optional tagged fields, then a zero terminator. Long.MIN_VALUE marks
 * lastSeenTime as unset, so it is written only when set.
 */
package unnamed

import plato.lib.common.POOPInput

open class UserStateEvent : PoopSerializable {

    var timestamp: Long = -1
    lateinit var userId: VersionId
    var revision: Long = -1

    var tags: StringList? = null
    var profile: UserProfile? = null
    var lastSeenTime = Long.MIN_VALUE

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(timestamp)
        out.writeObject(userId)
        out.writeVarLong(revision)
        tags?.let {
            out.writeVarLong(5L)
            out.writeLengthPrefixed(it)
        }
        profile?.let {
            out.writeVarLong(9L)
            out.writeLengthPrefixed(it)
        }
        if(lastSeenTime != Long.MIN_VALUE) {
            out.writeVarLong(12L)
            out.writeLong(lastSeenTime)
        }

        out.writeInt(0)
    }

    open fun readFrom(input: POOPInput) {
        timestamp = input.readVarLong()
        userId = VersionId.parse(input)
        revision = input.readVarLong()

        // The field number is the key shifted right by two, e.g. 5 gives 1 (tags), 9 gives 2
        // (profile), 12 gives 3 (lastSeenTime). Any key below 4 gives 0 and ends the loop.
        whiling@ while(true) {
            val fieldKey = input.readVarLong()
            val fieldNumber = (fieldKey.toInt() shr 2)
            when (fieldNumber) {
                0 ->
                    break@whiling
                1 -> {
                    // Discards one leading varlong before parsing the nested value.
                    input.readVarLong()
                    tags = StringList.read(input)
                }
                2 -> {
                    input.readVarLong()
                    profile = UserProfile.parse(input)
                }
                3 ->
                    lastSeenTime = input.readLong()
                else ->
                    input.skipField(fieldKey.toInt())
            }
        }
    }

    companion object {
        fun parse(input: POOPInput) : UserStateEvent {
            val result = UserStateEvent()

            result.readFrom(input)

            return result
        }
    }

}
