/*
 * Holds an id, title, format, version and a list of UserStateEvent items, and moves them to and
 * from the POOP stream. write emits the three strings, the version, a long item count, each item
 * and a zero end marker. read takes them in the same order, rejects counts outside
 * 0..Int.MAX_VALUE, then skips tagged fields until it reads zero. create builds an empty instance
 * and fills it through read.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class GameCatalog : PoopSerializable {
    lateinit var id: String

    lateinit var title: String

    lateinit var format: String

    lateinit var version: VersionId

    /**
     * Starts empty, so write emits a count of 0 when no items were set. The lateinit fields above
     * must be assigned before write, or Kotlin throws UninitializedPropertyAccessException.
     */
    var items: Array<UserStateEvent> = emptyArray()

    @Throws(IOException::class)
    override fun write(poopOutput: PoopOutput) {
        poopOutput.writeString(id)
        poopOutput.writeString(title)
        poopOutput.writeString(format)
        poopOutput.writeObject(version)
        poopOutput.writeLong(items.size.toLong())
        for (i in items.indices) {
            poopOutput.writeObject(items[i])
        }

        poopOutput.writeInt(0)
    }

    @Throws(IOException::class)
    open fun read(poopInput: POOPInput) {
        id = poopInput.readString()
        title = poopInput.readString()
        format = poopInput.readString()
        version = VersionId.parse(poopInput)

        val count = poopInput.readLong()
        // A bad count aborts before any item is parsed: for example, -1 or 3000000000 throws, and
        // 0 yields an empty array.
        if (count < 0L || count > Int.MAX_VALUE) {
            throw IOException("Invalid item count: $count")
        }
        val readItems = ArrayList<UserStateEvent>()
        for (i in 0 until count.toInt()) {
            readItems.add(UserStateEvent.parse(poopInput))
        }
        this.items = readItems.toTypedArray()

        // Skip unknown fields until the 0 end tag
        var tag: Int = poopInput.readLong().toInt()
        while (tag != 0) {
            poopInput.skipField(tag)
            tag = poopInput.readLong().toInt()
        }
    }

    companion object {
        @Throws(IOException::class)
        fun create(poopInput: POOPInput): GameCatalog {
            val result = GameCatalog()
            result.read(poopInput)
            return result
        }
    }
}
