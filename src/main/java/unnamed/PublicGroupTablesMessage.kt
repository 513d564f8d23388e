package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

/**
 * A message carrying a flag, a list of [GroupState]s and a list of [VersionId]s
 */
open class PublicGroupTablesMessage : PublicGroupMessage() {
    /**
     * Active flag
     */
    private var active: Boolean = false

    /**
     * The collections identified in this message
     */
    private var items: Array<GroupState> = emptyArray()

    /**
     * The version IDs carried by this message
     */
    private var refs: Array<VersionId> = emptyArray()

    /**
     * @see active
     */
    fun isActive(): Boolean {
        return active
    }

    /**
     * @see items
     */
    fun getItems(): Array<GroupState> {
        return items
    }

    /**
     * @see refs
     */
    fun getRefs(): Array<VersionId> {
        return refs
    }

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(52L)
        out.writeBoolean(active)
        out.writeLong(items.size.toLong())
        items.forEach { out.writeObject(it) }
        out.writeLong(refs.size.toLong())
        refs.forEach { out.writeObject(it) }
        out.writeInt(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        active = input.readInt().toInt() == 1
        items = Array(input.readLong().toInt(), {GroupState.read(input)})
        refs = Array(input.readLong().toInt(), {VersionId.parse(input)})
        // skip any further fields up to the 0 terminator
        var tag = input.readLong().toInt()
        while (tag != 0x00) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
        super.read(input)
    }

    companion object
}
