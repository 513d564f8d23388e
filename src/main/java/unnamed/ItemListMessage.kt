/*
 * Carries an array of SessionRequest items as a PoolEvent with tag 58. Writing emits the tag, a
 * long count, each item, a zero, and then the parent's fields. Reading takes the count, parses
 * that many items, skips tagged fields up to a zero tag and hands over to PoolEvent.
 */
package unnamed

import plato.lib.common.POOPInput

class ItemListMessage : PoolEvent() {

    override fun writeTo(out: PoopOutput) {
        out.writeLong(58)
        out.writeLong(items.size.toLong())
        for (item in items) {
            out.writeObject(item)
        }
        out.writeInt(0)
        super.writeTo(out)
    }

    var items: Array<SessionRequest> = arrayOf()

    override fun read(input: POOPInput) {
            val count = input.readLong()
            // Rejects a count such as -1 or 2147483648 before toInt could wrap it.
            require(count in 0L..Int.MAX_VALUE.toLong()) { "Invalid element count: $count" }
            val list = ArrayList<SessionRequest>()
            for (i in 0 until count.toInt()) {
                list.add(SessionRequest.parse(input))
            }
            // Assigned only after every parse succeeds, so a throwing parse leaves the old array
            // in place.
            items = list.toTypedArray()
            // Skip unknown fields until the zero terminator
            var tag = input.readLong().toInt()
            while (tag != 0) {
                input.skipField(tag)
                tag = input.readLong().toInt()
            }
        super.read(input)
    }

    companion object

}
