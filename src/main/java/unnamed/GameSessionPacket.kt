/*
 * Abstract addressed packet carrying a session id and a seat list, plus an optional
 * length-prefixed finish order; its own section is written and read before the superclass section.
 */
package unnamed

import plato.lib.common.POOPInput

abstract class GameSessionPacket() : AddressedMessage() {
    public lateinit var psessionId: VersionId
    public lateinit var isTurn: SeatList
    public var finishOrder: ItemListPayload? = null

    public override fun writeTo(out: PoopOutput) {
        out.writeObject(psessionId)
        out.writeObject(isTurn)
        val finishOrder = this.finishOrder
        if (finishOrder != null) {
            out.writeVarint(5L)
            out.writeWithLength(finishOrder)
        }
        out.writeEnd(0)
        super.writeTo(out)
    }

    public override fun read(input: POOPInput) {
        psessionId = VersionId.parse(input)
        isTurn = SeatList.read(input)
        while (true) {
            val tag: Int = input.readVarint().toInt()
            // Shifting the tag right by 2 selects the field: the 5 written by writeTo gives k = 1.
            // Tags 0 to 3 all give k = 0 and end the loop.
            val k: Int = tag shr 2
            if (k == 0) break
            when (k) {
                1 -> {
                    input.readVarint()
                    finishOrder = ItemListPayload.readFrom(input)
                }
                else -> {
                    input.skipField(tag)
                }
            }
        }
        super.read(input)
    }

    companion object GameSessionPacketCompanion {
    }

}
