/*
 * Writes a count-prefixed array of uuid-version items and a zero terminator before the parent
 * request's fields.
 */
package unnamed

abstract class UuidVersionListRequest : SequencedRequest() {
    var items: Array<UuidVersion> = arrayOf()

    override fun writeTo(out: PoopOutput) {
        out.writeLong(items.size.toLong())
        items.forEach { out.writeObject(it) }
        out.writeInt(0)
        super.writeTo(out)
    }

    companion object {
    }
}
