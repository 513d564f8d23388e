/*
 * Serializes an optional name and retrieval time, writing each only when set (name non-null,
 * retrievedAt not -1) behind its own tag, then an end marker.
 */
package unnamed

open class ClientStatus : PoopSerializable {
    public var name: String? = null

    constructor() {
    }

    public var retrievedAt = -1L

    public override fun writeTo(out: PoopOutput) {
        val name = this.name
        if (name != null) {
            out.writeVarint(6L)
            out.writeString(name)
        }
        if (retrievedAt != -1L) {
            out.writeVarint(8L)
            out.writeVarint(retrievedAt)
        }
        out.writeEnd(0)
    }

    companion object ClientStatusCompanion {
    }

}
