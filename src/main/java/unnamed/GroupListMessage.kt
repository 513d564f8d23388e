/*
 * Event 0x40 carrying GameVersionInfo entries, written as a varint count followed by each entry,
 * then an end marker and BaseMessage's block.
 */
package unnamed

import plato.lib.common.POOPInput

open class GroupListMessage : BaseMessage() {

    var members: Array<GameVersionInfo> = emptyArray()

    companion object {

    }

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(0x40)
        out.writeVarLong(members.size.toLong())
        for (member in members) {
            out.writeMessage(member)
        }
        out.writeEnd(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        val count = input.readVarLong()
        // A count that is negative or above Int.MAX_VALUE fails with IllegalArgumentException, so
        // toInt below cannot wrap; a count of 0 yields an empty array.
        require(count in 0..Int.MAX_VALUE) { "Invalid member count: $count" }
        val memberList = ArrayList<GameVersionInfo>()
        for (i in 0 until count.toInt()) {
            memberList.add(GameVersionInfo.parse(input))
        }
        members = memberList.toTypedArray()
        loop@ while (true) {
            val tag = input.readVarLong().toInt()
            when (tag) {
                0 -> break@loop
                else -> input.skipField(tag)
            }
        }
        super.read(input)
    }
}
