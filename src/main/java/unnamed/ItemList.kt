/*
 * Serializes an array of PendingMessageRef: the item count, then each item in array order, then 0.
 */
package unnamed

open class ItemList : PoopSerializable {
    var items: Array<PendingMessageRef> = arrayOf()

    override fun writeTo(out: PoopOutput) {
        out.c(items.count().toLong())
        for (item: PendingMessageRef in items) {
            out.a(item)
        }
        out.a(0)
    }
}
