/*
 * Pool event carrying a version id and a counted array of timestamped messages. writeTo emits a
 * key, the version, the count, each item, a zero terminator, then the base fields. read follows
 * the same order from the version onward, skips tagged fields until a zero key, then calls the
 * base reader.
 */
package unnamed

import plato.lib.common.POOPInput

open class VersionedItemsEvent : PoolEvent() {

    lateinit var version: VersionId
    var items: Array<TimestampedMessage> = arrayOf()

    override fun writeTo(out: PoopOutput) {

        out.writeVarLong(72L)

        out.writeObject(version)

        out.writeVarLong(items.size.toLong())
        items.forEach {
            out.writeObject(it)
        }

        out.writeInt(0)

        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        version = VersionId.parse(input)

        val itemsCount = input.readVarLong()
        // The count must fit in 0..Int.MAX_VALUE to size an array; otherwise it throws before
        // reading any item.
        if (itemsCount < 0L || itemsCount > Int.MAX_VALUE.toLong()) {
            throw IllegalStateException("Invalid item count: $itemsCount")
        }
        // Items gathered here replace the array only after all of them parse, so a failure partway
        // through leaves the old array in place.
        val readItems = ArrayList<TimestampedMessage>()
        for (i in 0L until itemsCount) {
            readItems.add(TimestampedMessage.parseFrom(input))
        }
        items = readItems.toTypedArray()

        var fieldKey = input.readVarLong().toInt()
        while(fieldKey != 0) {
            input.skipField(fieldKey)
            fieldKey = input.readVarLong().toInt()
        }

        super.read(input)
    }

    companion object {

    }

}
