/*
 * Group status packet: the id, expiresAt and updatedAt are always written, -1 included, and an
 * optional length-prefixed status follows under tag 5. read follows the same order, then hands the
 * rest to the superclass.
 */
package unnamed

import plato.lib.common.POOPInput

open class PrivateGroupStatusPacket() : BaseMessage() {
    public lateinit var publicGroupId: VersionId
    public var status: PairMessage? = null
    public var expiresAt = -1L

    public override fun writeTo(out: PoopOutput) {
        out.writeVarint(55L)
        out.writeObject(publicGroupId)
        out.writeVarint(expiresAt)
        out.writeVarint(updatedAt)
        val status = this.status
        if (status != null) {
            out.writeVarint(5L)
            out.writeWithLength(status)
        }
        out.writeEnd(0)
        super.writeTo(out)
    }

    /**
     * Declared after writeTo but initialized at construction, so it is -1 until set.
     */
    public var updatedAt = -1L

    public override fun read(input: POOPInput) {
        publicGroupId = VersionId.parse(input)
        expiresAt = input.readVarint()
        updatedAt = input.readVarint()
        while (true) {
            val tag: Int = input.readVarint().toInt()
            // Tag 5 gives k = 1, so the length varint is discarded and the status is parsed; tags
            // 0 to 3 end the loop.
            val k: Int = tag shr 2
            if (k == 0) break
            when (k) {
                1 -> {
                    input.readVarint()
                    status = PairMessage.parse(input)
                }
                else -> {
                    input.skipField(tag)
                }
            }
        }
        super.read(input)
    }

    companion object PrivateGroupStatusPacketCompanion {
    }

}
