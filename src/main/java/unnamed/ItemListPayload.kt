package unnamed

import plato.lib.common.POOPInput

class ItemListPayload : PoopSerializable {

    var items: Array<SeatList> = arrayOf()

    /**
     * Unlike the message classes, writes no leading number: only the count, the items and the zero
     * terminator.
     */
    override fun write(out: PoopOutput) {
        out.writeLong(items.size.toLong())
        for (item in items) {
            out.writeObject(item)
        }
        out.writeInt(0)
    }

    fun readFrom(input: POOPInput) {
        val count = input.readLong()
        // Rejects negative counts and counts above Int range before converting.
        require(count in 0L..Int.MAX_VALUE.toLong()) { "Invalid element count: $count" }
        val list = ArrayList<SeatList>()
        for (i in 0 until count.toInt()) {
            list.add(SeatList.read(input))
        }
        items = list.toTypedArray()
        // Skip unknown fields until the zero terminator
        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
    }

    companion object {

        /**
         * Creates an instance and fills it from input in write order.
         */
        fun readFrom(input: POOPInput) : ItemListPayload {
            val instance = ItemListPayload()
            instance.readFrom(input)
            return instance
        }
    }
}
