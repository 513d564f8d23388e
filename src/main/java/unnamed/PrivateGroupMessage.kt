/*
 * Serializes a private group id, then an optional GroupInfo as sized tagged field 1 using tag 5,
 * then a zero and AddressedMessage's fields. read follows the same order and skips unknown fields.
 */
package unnamed

import plato.lib.common.POOPInput

open class PrivateGroupMessage : AddressedMessage() {
    lateinit var privateGroupUid: VersionId
    var groupDefinition: GroupInfo? = null

    override fun writeTo(out: PoopOutput) {
        out.writeLong(80)
        out.writeObject(privateGroupUid)
        if (groupDefinition != null) { out.writeLong(5); out.writeSizedObject(groupDefinition!!) }
        out.writeInt(0)

        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        privateGroupUid = VersionId.parse(input)

        var tag = input.readLong().toInt()
        while ((tag shr 2) != 0) {
            when (tag shr 2) {
                1 -> {
                    // Consumes the length that precedes the sized GroupInfo. The parser does not
                    // use it.
                    input.readLong()
                    groupDefinition = GroupInfo.read(input)
                }
                else -> input.skipField(tag)
            }

            tag = input.readLong().toInt()
        }

        super.read(input)
    }

    companion object
}
