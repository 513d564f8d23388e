/*
 * Writes type tag 0x5a, the item object and a zero end marker, then SequencedRequest's fields.
 */
package unnamed

class EquipItemRequest: SequencedRequest() {

    lateinit var item: TimestampedMessage

    override fun writeTo(out: PoopOutput) {
        out.writeLong(0x5a)
        out.writeObject(item)
        out.writeInt(0)
        super.writeTo(out)
    }

    companion object {
    }
}
