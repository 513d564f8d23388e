/*
 * Carries a required name and three optional fields; writeTo emits the name, then each non-null
 * optional behind its own tag, then a zero, and readFrom loops on tags until that zero.
 */
package unnamed

import plato.lib.common.POOPInput

open class GroupInfo : PoopSerializable {
    lateinit var name: String
    var label: String? = null
    var note: String? = null
    var acl: GroupAcl? = null

    override fun writeTo(out: PoopOutput) {
        out.writeString(name)
        if (null != this.label) {
            // Tag 6 shifted right by 2 is 1, which readFrom maps to label; 10 gives 2 for note and
            // 13 gives 3 for acl.
            out.writeLong(6L)
            out.writeString(this.label as String)
        }

        if (null != this.note) {
            out.writeLong(10L)
            out.writeString(this.note as String)
        }

        if (null != this.acl) {
            out.writeLong(13L)
            out.writeLengthPrefixed(this.acl as GroupAcl)
        }

        out.writeInt(0)
    }

    open fun readFrom(input: POOPInput) {
        this.name = input.readString()

        while (true) {
            val tag = input.readLong().toInt()
            // the field number sits above the two wire-type bits
            when (tag shr 2) {
                1 -> this.label = input.readString()
                2 -> this.note = input.readString()
                3 -> {
                    // One long is read and dropped before the nested GroupAcl is parsed.
                    input.readLong()
                    this.acl = GroupAcl.read(input)
                }
                0 -> return
                else -> input.skipField(tag)
            }


        }
    }

    companion object {
        fun read(input: POOPInput): GroupInfo {
            val out = GroupInfo()
            out.readFrom(input)
            return out
        }
    }
}
